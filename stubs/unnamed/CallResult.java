// Stand-in for the UI engine's method channel API: the host hands in the reply to a call.
package unnamed;

public interface CallResult
{
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
