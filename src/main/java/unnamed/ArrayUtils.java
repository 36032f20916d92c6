/*
 * Static array helpers for membership and deep equality checks, range copies and fills, byte-array
 * joining, and converting object arrays into lists and sets. Two entry points take an int mask
 * whose bits replace arguments with defaults. The list and set conversions choose among a shared
 * empty instance, a one-element collection and a full copy, based on array length.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ArrayUtils extends CollectionsBase
{
    /**
     * equals is called on the sought element, not on the items, so null items never cause a
     * NullPointerException. A null element is matched only against null slots. An empty array
     * gives false.
     */
    public static boolean contains(Object[] array, Object element) {
        if (element == null) {
            for (Object item : array) {
                if (item == null)
                    return true;
            }
        } else {
            for (Object item : array) {
                if (element.equals(item))
                    return true;
            }
        }
        return false;
    }

    /**
     * Compares pairs in order, recursing into nested Object arrays and using the matching
     * Arrays.equals for each primitive array type. Any other pair falls back to equals on the left
     * element. Identical references return true at once. Otherwise a null argument throws on the
     * length read.
     */
    public static boolean deepEquals(Object[] first, Object[] second) {
        if (first == second)
            return true;
        if (first.length != second.length)
            return false;
        int length = first.length;
        for (int index = 0; index < length; index++) {
            Object left = first[index];
            Object right = second[index];
            // The same reference, including both null, counts as equal. A single null gives false.
            // Arrays of different component types, such as int[] against long[], fall through to
            // left.equals(right), which compares identity and so gives false.
            if (left != right) {
                if (left == null || right == null || ((left instanceof Object[] && right instanceof Object[]) ? !deepEquals((Object[]) left, (Object[]) right) :
                        (left instanceof byte[] && right instanceof byte[]) ? !Arrays.equals((byte[]) left, (byte[]) right) :
                                (left instanceof short[] && right instanceof short[]) ? !Arrays.equals((short[]) left, (short[]) right) :
                                        (left instanceof int[] && right instanceof int[]) ? !Arrays.equals((int[]) left, (int[]) right) :
                                                (left instanceof long[] && right instanceof long[]) ? !Arrays.equals((long[]) left, (long[]) right) :
                                                        (left instanceof float[] && right instanceof float[]) ? !Arrays.equals((float[]) left, (float[]) right) :
                                                                (left instanceof double[] && right instanceof double[]) ? !Arrays.equals((double[]) left, (double[]) right) :
                                                                        (left instanceof char[] && right instanceof char[]) ? !Arrays.equals((char[]) left, (char[]) right) :
                                                                                (left instanceof boolean[] && right instanceof boolean[]) ? !Arrays.equals((boolean[]) left, (boolean[]) right) : !left.equals(right))
                )
                    return false;
            }
        }

        return true;
    }

    /**
     * Copies the half-open range [startIndex, endIndex) into destination at destinationOffset; for
     * example, start 2 and end 5 copy three elements. System.arraycopy throws if the range passes
     * the end of either array.
     */
    public static void copyIntRange(int[] source, int[] destination, int destinationOffset, int startIndex, int endIndex) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static void copyObjectRange(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    /**
     * Bit 4 of mask resets startIndex to 0 and bit 8 sets endIndex to the source length, so mask
     * 12 copies the whole source. The destination offset is always 0, and other mask bits have no
     * effect.
     */
    public static void copyObjectRangeDefault(Object[] source, Object[] destination, int startIndex, int endIndex, int mask) {
        startIndex = (mask & 4) != 0 ? 0 : startIndex;
        endIndex = (mask & 8) != 0 ? source.length : endIndex;
        copyObjectRange(source, destination, 0, startIndex, endIndex);
    }

    /**
     * A toIndex above the size is reported through ErrorHelper.outOfRange before
     * Arrays.copyOfRange sees it. null is what the caller gets if that report does not throw.
     */
    public static Object[] copyOfRange(Object[] array, int fromIndex, int toIndex) {
        int size = array.length;
        if (toIndex <= size) {
            return Arrays.copyOfRange(array, fromIndex, toIndex);
        } else {
            ErrorHelper.outOfRange("toIndex (", toIndex, ") is greater than size (", size, ").");
            return null;
        }
    }

    public static final void fillRange(Object[] array, SlotValue value, int fromIndex, int toIndex) {
        Arrays.fill(array, fromIndex, toIndex, value);
    }

    /**
     * Bit 2 of mask drops the opening bracket, bit 4 the closing one, and bit 32 discards
     * transform so that decimal values are used. For example, bytes {1, -2} with separator ", ",
     * mask 0 and no transform give "[1, -2]".
     */
    public static String joinToString(byte[] bytes, String separator, UnaryCallback transform, int mask) throws IOException {
        String prefix = (mask & 2) != 0 ? "" : "[";
        String postfix = (mask & 4) != 0 ? "" : "]";
        if ((mask & 32) != 0)
            transform = null;
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        int count = 0;
        int length = bytes.length;
        for (int index = 0; index < length; index++) {
            byte value = bytes[index];
            // The counter puts the separator before every element except the first, so an empty
            // array yields only the prefix and postfix.
            count++;
            if (count > 1)
                builder.append(separator);
            if (transform != null)
                builder.append((CharSequence) transform.invoke(value));
            else
                builder.append(String.valueOf(value));
        }

        builder.append(postfix);
        return builder.toString();
    }

    /**
     * With two or more elements the array is copied first, so the fixed-size list does not write
     * through to the caller's array.
     */
    public static List asList(Object[] array) {
        int length = array.length;
        if (length != 0) {
            if (length != 1) {
                return Arrays.asList(Arrays.copyOf(array, array.length));
            } else {
                return ListHelper.listOf(array[0]);
            }
        } else {
            return EmptyListHolder.INSTANCE;
        }
    }

    public static Set toSet(Object[] array) {
        int length = array.length;
        if (length != 0) {
            if (length != 1) {
                // Sizing from mapCapacity lets the set fill without rehashing. Insertion order is
                // kept, and a duplicate keeps its first position.
                LinkedHashSet set = new LinkedHashSet(MapHelper.mapCapacity(array.length));
                length = array.length;
                for (int index = 0; index < length; index++) {
                    Object element = array[index];
                    set.add(element);
                }

                return set;
            } else {
                return Collections.singleton(array[0]);
            }
        } else {
            return EmptySetHolder.INSTANCE;
        }
    }
}
