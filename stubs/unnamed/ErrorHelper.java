// Stand-in for Kotlin's collection index checks.
package unnamed;

public final class ErrorHelper
{
    // Throws IndexOutOfBoundsException with the parts joined into one message.
    public static void outOfRange(Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts)
            message.append(part);
        throw new IndexOutOfBoundsException(message.toString());
    }
}
