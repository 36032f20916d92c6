// Stand-in for the encoder library's configuration. Each encoder turns a value of its class into
// a map, list, string, number or boolean that is written in its place.
package unnamed;

import java.util.Map;

public final class EncoderSettings
{
    public final Map<Class<?>, UnaryCallback> objectEncoders;
    public final Map<Class<?>, UnaryCallback> valueEncoders;
    public final UnaryCallback fallbackEncoder;
    public final boolean ignoreNullValues;

    public EncoderSettings(Map<Class<?>, UnaryCallback> objectEncoders, Map<Class<?>, UnaryCallback> valueEncoders,
            UnaryCallback fallbackEncoder, boolean ignoreNullValues) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }
}
