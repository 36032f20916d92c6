// Stand-in for the encoder library's JSON writer context, handing on to android.util.JsonWriter.
package unnamed;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public final class JsonEncoderContext
{
    public final JsonWriter jsonWriter;
    private final Map<Class<?>, UnaryCallback> objectEncoders;
    private final Map<Class<?>, UnaryCallback> valueEncoders;
    private final UnaryCallback fallbackEncoder;
    private final boolean ignoreNullValues;

    public JsonEncoderContext(Writer writer, Map<Class<?>, UnaryCallback> objectEncoders, Map<Class<?>, UnaryCallback> valueEncoders,
            UnaryCallback fallbackEncoder, boolean ignoreNullValues) {
        jsonWriter = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    // Maps, collections, strings, numbers and booleans are written as they are. Any other class
    // goes to its object encoder, then its value encoder, then the fallback encoder.
    public JsonEncoderContext add(Object value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
        } else if (value instanceof Map) {
            jsonWriter.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null || !ignoreNullValues) {
                    // Any key is written as its string value here, while the encoder library's
                    // JSON context takes only String map keys and throws for others.
                    jsonWriter.name(String.valueOf(entry.getKey()));
                    add(entry.getValue());
                }
            }
            jsonWriter.endObject();
        } else if (value instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection<?>) value)
                add(item);
            jsonWriter.endArray();
        } else if (value instanceof String) {
            jsonWriter.value((String) value);
        } else if (value instanceof Number) {
            jsonWriter.value((Number) value);
        } else if (value instanceof Boolean) {
            jsonWriter.value((Boolean) value);
        } else {
            // Enums reach the encoder maps and the fallback here, unlike the library, which writes
            // an enum's name.
            UnaryCallback encoder = objectEncoders.get(value.getClass());
            if (encoder == null)
                encoder = valueEncoders.get(value.getClass());
            if (encoder == null)
                encoder = fallbackEncoder;
            add(encoder.invoke(value));
        }
        return this;
    }

    // Finishes the document without closing the writer: the caller flushes and closes it.
    public void close() throws IOException {
        jsonWriter.flush();
    }
}
