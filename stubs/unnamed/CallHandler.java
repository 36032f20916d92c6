// Stand-in for the UI engine's method channel API, which no registry here serves.
package unnamed;

public interface CallHandler
{
    void onMethodCall(MethodInvocation call, CallResult result);
}
