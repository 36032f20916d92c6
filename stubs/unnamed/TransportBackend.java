// Stand-in for the log transport's backend, which no registry here serves: its read timeout and
// the encoder that writes a LogBatch as JSON.
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TransportBackend
{
    public final int readTimeout;
    public final DataEncoder encoder;

    public TransportBackend(int readTimeout) {
        this.readTimeout = readTimeout;
        Map<Class<?>, UnaryCallback> objectEncoders = new HashMap<>();
        // Only the batch has an encoder here, unlike the log transport, which also encodes each
        // request and its parts, so other classes reach the fallback and throw.
        objectEncoders.put(LogBatch.class, batch -> Collections.singletonMap("logRequest", ((LogBatch) batch).logRequests));
        UnaryCallback fallbackEncoder = value -> {
            throw new RequestEncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        };
        encoder = new DataEncoder(new EncoderSettings(objectEncoders, new HashMap<>(), fallbackEncoder, true));
    }
}
