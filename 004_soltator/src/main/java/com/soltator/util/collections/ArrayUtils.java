package com.soltator.util.collections;

import java.util.Arrays;

public class ArrayUtils {

    private ArrayUtils() {
    }

    /** The count consecutive ints from start, e.g. (3, 4) gives {3, 4, 5, 6}. */
    public static int[] newIntArray(int start, int count) {
        // A negative count throws NegativeArraySizeException; start + i wraps on int overflow.
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = start + i;
        }
        return result;
    }

    /** The elements from index from (inclusive) to index to (exclusive). */
    public static int[] subArray(int[] array, int from, int to) {
        // to may exceed the array length, in which case the missing elements are 0; from greater
        // than to throws.
        return Arrays.copyOfRange(array, from, to);
    }
}
