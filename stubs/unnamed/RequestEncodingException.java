// Stand-in for the encoder library's exception for a value that no encoder takes.
package unnamed;

public final class RequestEncodingException extends RuntimeException
{
    public RequestEncodingException(String message) {
        super(message);
    }
}
