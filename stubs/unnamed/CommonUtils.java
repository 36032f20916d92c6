// Stand-in for the log transport's logging helpers and Kotlin's equality check.
package unnamed;

import android.util.Log;

import java.util.Objects;

public final class CommonUtils
{
    // Android log tags are cut to 23 characters.
    public static String getTag(String name) {
        String tag = "TRuntime." + name;
        // Tags are always cut here, while the log transport cuts them to 23 characters only below
        // API level 26.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void logError(String name, String message, Throwable error) {
        Log.e(getTag(name), message, error);
    }

    public static void logDebug(String name, String format, Object argument) {
        String tag = getTag(name);
        if (Log.isLoggable(tag, Log.DEBUG))
            Log.d(tag, String.format(format, argument));
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
