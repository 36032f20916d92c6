// Stand-in for the encoder library's JSON data encoder, which holds its settings.
package unnamed;

public final class DataEncoder
{
    public final EncoderSettings settings;

    public DataEncoder(EncoderSettings settings) {
        this.settings = settings;
    }
}
