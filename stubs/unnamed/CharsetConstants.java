// Stand-in for Kotlin's Charsets, handing on to the JDK.
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetConstants
{
    public static final Charset DEFAULT = StandardCharsets.UTF_8;
}
