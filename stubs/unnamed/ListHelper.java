// Stand-in for Kotlin's collection helpers, handing on to the JDK.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListHelper
{
    public static List<Object> listOf(Object element) {
        return Collections.singletonList(element);
    }
}
