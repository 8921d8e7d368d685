package com.soltator.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

/**
 * Static helpers for building and formatting strings; the private constructor keeps the class from
 * being instantiated.
 */
public class StringUtils {

    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * A SecureRandom, so an id cannot be predicted from ids made earlier; one instance is shared
     * by all callers.
     */
    private static final Random RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /** A random id of the given length, made of letters and digits. */
    public static String makeRandomId(int length) {
        // A negative length throws NegativeArraySizeException; zero gives an empty string.
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            // Each of the 62 characters is equally likely at every position.
            result[i] = ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length()));
        }
        return new String(result);
    }

    /** The toString of each item, with the separator between them. */
    public static String join(Iterable<?> items, String separator) {
        // A null item is written as "null"; without useForNull, Joiner would throw on it.
        return Joiner.on(separator).useForNull("null").join(items);
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    /** The given character repeated count times. */
    public static String makeRepeated(char c, int count) {
        return Strings.repeat(String.valueOf(c), count);
    }

    /** The string without trailing whitespace. */
    public static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) end--;
        // A string of only whitespace gives "".
        return s.substring(0, end);
    }

    /**
     * Pads the string to the given length, adding padStart at the front and padEnd at the end in
     * turn until it is long enough; an empty pad is never added.
     * For example ("12", 5, " ", "") gives "   12".
     */
    public static String makePaddedString(String s, int length, String padStart, String padEnd) {
        // Without this guard the loop below would never end, because nothing would be added.
        if (padStart.length() == 0 && padEnd.length() == 0) return s;
        StringBuilder result = new StringBuilder(s);
        while (result.length() < length) {
            // Pads longer than one character can overshoot: ("1", 4, "ab", "") gives "abab1".
            if (padStart.length() > 0) result.insert(0, padStart);
            // Checked again so that padEnd is not added once padStart has reached the length.
            if (result.length() < length && padEnd.length() > 0) result.append(padEnd);
        }
        return result.toString();
    }

    /**
     * A decimal form of x with at most prec significant digits (the digits before the point are
     * always kept), no trailing zeros, and at most maxLen characters where the digits after the
     * point allow it (scientific notation is used when even the whole number is longer), left
     * padded with spaces to leftPadLen.
     * For example (3.14159, 5, 2, 0) gives "3.1" and (1234.5678, 8, 5, 0) gives "1234.6".
     */
    public static String makeRealString(double x, int maxLen, int prec, int leftPadLen) {
        String result;
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            result = Double.toString(x);
        } else {
            // A precision of 0 would mean unlimited, so at least one digit is kept.
            BigDecimal value = new BigDecimal(x).round(new MathContext(Math.max(prec, 1)));
            // never round away digits before the point
            BigDecimal whole = new BigDecimal(x).setScale(0, RoundingMode.HALF_UP);
            // A negative scale means rounding dropped whole digits; for example, 1234.5678 at
            // precision 2 is 1.2E+3, so 1235 is used instead.
            if (value.scale() < 0) value = whole;
            result = stripZeros(value.toPlainString());
            if (result.length() > maxLen) {
                int pointIndex = result.indexOf('.');
                // Only the digits after the point are cut; for example, (1234.5678, 5, 8) gives
                // "1235".
                if (pointIndex >= 0 && pointIndex <= maxLen) {
                    int decimals = Math.max(0, maxLen - pointIndex - 1);
                    result = stripZeros(value.setScale(decimals, RoundingMode.HALF_UP).toPlainString());
                }
                if (result.length() > maxLen) {
                    // The number is too long even as a whole number; for example, (123456789.0, 5,
                    // 3) gives "1.23E+08". The result may still be longer than maxLen.
                    result = String.format("%." + Math.max(0, prec - 1) + "E", x);
                }
            }
        }
        // Strings already leftPadLen long or longer are returned unchanged.
        return Strings.padStart(result, leftPadLen, ' ');
    }

    /**
     * Strips trailing zeros after the point and a trailing point: "1.500" gives "1.5", "2.0" gives
     * "2", and "-0.00" gives "0". Strings without a point are left alone.
     */
    private static String stripZeros(String s) {
        if (s.indexOf('.') < 0) return s;
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        s = s.substring(0, end);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        if (s.equals("-0")) s = "0";
        return s;
    }
}
