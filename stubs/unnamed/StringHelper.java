// Stand-in for Kotlin's string concatenation helper.
package unnamed;

public final class StringHelper
{
    public static String concat(String first, Object second) {
        return first + second;
    }
}
