/*
 * Maps a MIME type string to a clipboard format; plain text is the only constant, and an unmatched
 * type throws.
 */
package unnamed;

public enum ClipboardContentFormat {
    PLAIN_TEXT;

    public static ClipboardContentFormat fromMimeType(String mimeType) {
        try {
            ClipboardContentFormat[] formats = values();
            int length = formats.length;
            for (int index = 0; index < length; index++) {
                ClipboardContentFormat format = formats[index];
                // Every format maps to "text/plain".
                if ("text/plain".equals(mimeType)) {
                    return format;
                }
            }
            throw new NoSuchFieldException(StringHelper.concat("No such ClipboardContentFormat: ", mimeType));
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Throws the given Throwable through an unchecked generic cast, so checked exceptions such as
     * NoSuchFieldException escape without a throws clause. The RuntimeException return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
