// Stand-in for Kotlin's map helpers, handing on to the JDK.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapHelper
{
    // A capacity that holds expectedSize entries without a rehash at the default load factor.
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3)
            return expectedSize + 1;
        if (expectedSize < (1 << 30))
            return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }

    // Keeps the entries in the order given.
    public static Map<String, Object> mapOf(KeyValue[] entries) {
        // An empty array still gives a new LinkedHashMap here, while Kotlin's mapOf gives its
        // shared empty map.
        Map<String, Object> map = new LinkedHashMap<>(mapCapacity(entries.length));
        for (KeyValue entry : entries)
            map.put(entry.key, entry.value);
        return map;
    }
}
