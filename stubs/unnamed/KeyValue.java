// Stand-in for Kotlin's Pair of a map key and its value.
package unnamed;

public final class KeyValue
{
    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
