package com.soltator.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class MathsUtils {

    private MathsUtils() {
    }

    public static double max(double... values) {
        // Empty input throws rather than returning a default; the first value seeds the result,
        // and any NaN makes the result NaN.
        if (values.length == 0) throw new IllegalArgumentException("No values");
        double result = values[0];
        for (double v : values) result = Math.max(result, v);
        return result;
    }

    public static double min(double... values) {
        // Same rules as max: empty input throws and NaN wins.
        if (values.length == 0) throw new IllegalArgumentException("No values");
        double result = values[0];
        for (double v : values) result = Math.min(result, v);
        return result;
    }

    public static <T extends Comparable<? super T>> T min(T[] values) {
        // Empty input throws NoSuchElementException from Collections.min.
        return Collections.min(Arrays.asList(values));
    }

    public static <T extends Comparable<? super T>> T min(Collection<? extends T> values) {
        return Collections.min(values);
    }
}
