package com.ralnoro.iquery.execution.util;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers for primitive arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Returns an array holding the same character a number of times.
     *
     * @param c the character
     * @param count the length of the array
     * @return the array
     */
    public static char[] repeat(char c, int count) {
        // A count of zero gives an empty array. A negative count throws
        // NegativeArraySizeException.
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return chars;
    }

    /**
     * Returns the values of a list of integers as an array.
     *
     * @param values the values; null elements are not allowed
     * @return the array, in list order
     */
    public static int[] makeIntArray(List<Integer> values) {
        int[] array = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            // Unboxing a null element throws NullPointerException. The size is read once, so the
            // list must not change while it is copied.
            array[i++] = value.intValue();
        }
        return array;
    }

    /**
     * Returns the values of two arrays, the first one's then the second one's.
     *
     * @param first the first array
     * @param second the second array
     * @return the concatenation
     */
    public static int[] concatenate(int[] first, int[] second) {
        // Both arrays must be non-null. If the combined length exceeds Integer.MAX_VALUE it wraps
        // negative, and allocation throws NegativeArraySizeException.
        int[] array = new int[first.length + second.length];
        System.arraycopy(first, 0, array, 0, first.length);
        System.arraycopy(second, 0, array, first.length, second.length);
        return array;
    }
}
