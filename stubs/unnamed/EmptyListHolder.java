// Stand-in for Kotlin's EmptyList, handing on to the JDK.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyListHolder
{
    public static final List<Object> INSTANCE = Collections.emptyList();
}
