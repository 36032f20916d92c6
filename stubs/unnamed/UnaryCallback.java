// Stand-in for Kotlin's one-argument function type.
package unnamed;

public interface UnaryCallback
{
    Object invoke(Object argument);
}
