/*
 * Pins the behaviour of ArrayUtils and ClipboardContentFormat: value-based membership and deep
 * equality, range copying and filling, how joinToString reacts to its flag argument, and whether
 * asList and toSet copy the array or keep its order. Each test only states the expected outcomes
 * of calls with fixed inputs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ArrayUtilsTest
{
    @Test
    public void containsAndDeepEqualsCompareByValue() {
        // A null element is found by a null search value.
        assertTrue(ArrayUtils.contains(new Object[]{"a", null}, null));
        assertFalse(ArrayUtils.contains(new Object[]{"a"}, "b"));
        // Nested primitive and object arrays compare by their contents, not by identity.
        assertTrue(ArrayUtils.deepEquals(new Object[]{new int[]{1}, new Object[]{"x"}}, new Object[]{new int[]{1}, new Object[]{"x"}}));
        // Arrays of different types are never equal.
        assertFalse(ArrayUtils.deepEquals(new Object[]{new int[]{1}}, new Object[]{new long[]{1}}));
    }

    @Test
    public void rangesCopyAndFillWithTheDocumentedMasks() {
        Object[] source = {1, 2, 3, 4, 5};
        Object[] destination = new Object[5];
        // With start and end arguments far outside the five elements, the whole source is still
        // expected to be copied.
        ArrayUtils.copyObjectRangeDefault(source, destination, 9, 9, 12);
        assertArrayEquals(source, destination);
        int[] ints = new int[4];
        // Source indexes 2 up to 5 (values 3, 4, 5) land at destination index 1 onward, leaving
        // index 0 at zero.
        ArrayUtils.copyIntRange(new int[]{1, 2, 3, 4, 5}, ints, 1, 2, 5);
        assertArrayEquals(new int[]{0, 3, 4, 5}, ints);
        // The end index is exclusive: 1 to 3 gives the elements at 1 and 2.
        assertArrayEquals(new Object[]{2, 3}, ArrayUtils.copyOfRange(source, 1, 3));
        IndexOutOfBoundsException error = assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtils.copyOfRange(source, 0, 6));
        assertEquals("toIndex (6) is greater than size (5).", error.getMessage());
        SlotValue slot = new SlotValue();
        // Indexes 1 and 2 receive the same slot object; index 3 is untouched because the end is
        // exclusive.
        ArrayUtils.fillRange(destination, slot, 1, 3);
        assertArrayEquals(new Object[]{1, slot, slot, 4, 5}, destination);
    }

    @Test
    public void joinToStringAndCollectionsFollowTheirRules() throws Exception {
        // Bytes are signed, so 0xFF prints as -1; with no transform and flags 0 the result is
        // bracketed and uses the separator.
        assertEquals("[1, -1]", ArrayUtils.joinToString(new byte[]{1, (byte) 0xFF}, ", ", null, 0));
        // With flags 2|4|32 (38) the transform is expected to be ignored and no brackets added.
        assertEquals("1|2", ArrayUtils.joinToString(new byte[]{1, 2}, "|", value -> "x", 2 | 4 | 32));
        // With flags 6 the transform's text replaces each element and no brackets are added.
        assertEquals("<x>", ArrayUtils.joinToString(new byte[]{1}, "", value -> "<x>", 6));
        Object[] array = {"a", "b", "a"};
        // Changing the array afterwards does not change the list, so asList is expected to copy.
        List<?> list = ArrayUtils.asList(array);
        array[1] = "z";
        assertEquals(List.of("a", "b", "a"), list);
        assertEquals(List.of("a"), ArrayUtils.asList(new Object[]{"a"}));
        // An empty array always returns the shared empty list instance.
        assertSame(EmptyListHolder.INSTANCE, ArrayUtils.asList(new Object[0]));
        // The array now holds a, z, a: the duplicate is dropped and first-seen order is kept.
        assertEquals(List.of("a", "z"), new ArrayList<>(ArrayUtils.toSet(array)));
    }

    @Test
    public void fromMimeTypeKnowsOnlyPlainText() {
        assertEquals(ClipboardContentFormat.PLAIN_TEXT, ClipboardContentFormat.fromMimeType("text/plain"));
        // An unknown MIME type is expected to throw NoSuchFieldException rather than return null.
        assertThrows(NoSuchFieldException.class, () -> ClipboardContentFormat.fromMimeType("image/png"));
    }
}
