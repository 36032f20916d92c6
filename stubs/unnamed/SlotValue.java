// Stand-in for Kotlin's internal marker value that fills unused array slots.
package unnamed;

public final class SlotValue
{
}
