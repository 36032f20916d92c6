// Stand-in for Kotlin's Result: a value, or an OutcomeFailure that carries the exception.
package unnamed;

public final class Outcome
{
    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }
}
