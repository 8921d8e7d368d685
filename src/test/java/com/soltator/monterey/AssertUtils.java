package com.soltator.monterey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.HashMultiset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Assertions the project's tests share, beyond those of JUnit.
 */
public class AssertUtils {

    public static void assertArraysEqual(double[] expected, double[] actual) {
        assertArraysEqual(null, expected, actual);
    }

    public static void assertArraysEqual(String message, double[] expected, double[] actual) {
        // Compared through their text, so a failure shows both arrays; NaN matches NaN, and -0.0
        // differs from 0.0.
        assertEquals(message, Arrays.toString(expected), Arrays.toString(actual));
    }

    public static void assertArraysEqual(byte[] expected, byte[] actual) {
        // The message gives only the lengths; equal lengths with different bytes give the same
        // message.
        assertTrue("expected "+expected.length+" bytes, got "+actual.length+" (or different content)", Arrays.equals(expected, actual));
    }

    /** the two hold the same elements, as many times each, in any order */
    public static void assertCollectionsEquals(Iterable<?> expected, Iterable<?> actual) {
        // Multisets count how often each element occurs, so order is ignored but duplicates count,
        // e.g. [a, a, b] differs from [a, b, b].
        assertEquals("expected "+toList(expected)+", got "+toList(actual), HashMultiset.create(expected), HashMultiset.create(actual));
    }

    /** each value is no greater than the next */
    public static void assertOrdered(long[] values) {
        // Empty and one-element arrays pass; equal neighbours are allowed.
        for (int i = 1; i < values.length; i++) {
            assertTrue("not in order at index "+i+": "+Arrays.toString(values), values[i-1] <= values[i]);
        }
    }

    /**
     * Equal, where numbers of different classes with the same value count as equal (e.g. an Integer
     * and the Double read back from JSON); maps and lists are compared entry by entry.
     */
    public static void assertEqualsAcceptingBigNumberEquality(Object expected, Object actual) {
        assertTrue("expected "+expected+", got "+actual, equalsAcceptingBigNumberEquality(expected, actual));
    }

    private static boolean equalsAcceptingBigNumberEquality(Object expected, Object actual) {
        if (expected instanceof Number && actual instanceof Number) {
            // Both go through toString into BigDecimal, and compareTo ignores scale: Integer 3
            // equals Double 3.0. A NaN or infinite Double cannot be parsed and throws
            // NumberFormatException.
            return new BigDecimal(expected.toString()).compareTo(new BigDecimal(actual.toString())) == 0;
        } else if (expected instanceof Map && actual instanceof Map) {
            Map<?, ?> e = (Map<?, ?>) expected;
            Map<?, ?> a = (Map<?, ?>) actual;
            // Keys are matched with plain equals, so an Integer key 1 and a Long key 1 differ;
            // only the values get the number rule.
            if (!e.keySet().equals(a.keySet())) return false;
            for (Object key : e.keySet()) {
                if (!equalsAcceptingBigNumberEquality(e.get(key), a.get(key))) return false;
            }
            return true;
        } else if (expected instanceof Iterable && actual instanceof Iterable) {
            // Any two Iterables are compared in iteration order, element by element.
            List<?> e = toList((Iterable<?>) expected);
            List<?> a = toList((Iterable<?>) actual);
            if (e.size() != a.size()) return false;
            for (int i = 0; i < e.size(); i++) {
                if (!equalsAcceptingBigNumberEquality(e.get(i), a.get(i))) return false;
            }
            return true;
        } else {
            // Anything else, including a number against a non-number, falls back to equals; two
            // nulls are equal.
            return (expected == null) ? actual == null : expected.equals(actual);
        }
    }

    private static List<Object> toList(Iterable<?> vals) {
        List<Object> result = new ArrayList<Object>();
        for (Iterator<?> i = vals.iterator(); i.hasNext();) {
            result.add(i.next());
        }
        return result;
    }
}
