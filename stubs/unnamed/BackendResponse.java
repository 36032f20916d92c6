// Stand-in for the log transport's backend response: the HTTP status, a redirect and the wait
// the server asks for before the next request.
package unnamed;

import java.net.URL;

public final class BackendResponse
{
    public final int code;
    public final URL redirectUrl;
    public final long nextRequestMillis;

    public BackendResponse(int code, URL redirectUrl, long nextRequestMillis) {
        this.code = code;
        this.redirectUrl = redirectUrl;
        this.nextRequestMillis = nextRequestMillis;
    }
}
