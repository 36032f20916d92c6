// Stand-in for the log transport's parsed upload response.
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogResponse
{
    public final long nextRequestWaitMillis;

    private LogResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    // A body without the field waits 0 ms. A body that is not a JSON object throws IOException.
    public static LogResponse parse(Reader reader) throws IOException {
        StringWriter body = new StringWriter();
        reader.transferTo(body);
        try {
            // The log transport throws IOException when the field is missing, while this stub
            // waits 0 ms.
            return new LogResponse(new JSONObject(body.toString()).optLong("nextRequestWaitMillis"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
