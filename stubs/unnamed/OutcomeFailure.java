// Stand-in for Kotlin's Result.Failure.
package unnamed;

/**
 * Unlike Kotlin's, defines no equals, hashCode or toString.
 */
public final class OutcomeFailure
{
    public final Throwable exception;

    public OutcomeFailure(Throwable exception) {
        this.exception = exception;
    }
}
