// Stand-in for Kotlin's EmptySet, handing on to the JDK.
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptySetHolder
{
    public static final Set<Object> INSTANCE = Collections.emptySet();
}
