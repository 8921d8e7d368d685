package com.soltator.util.text;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Orders strings so that runs of digits compare by their numeric value, e.g. "node2" before
 * "node10"; other characters compare as usual.
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int endA = i;
                while (endA < a.length() && Character.isDigit(a.charAt(endA))) endA++;
                int endB = j;
                while (endB < b.length() && Character.isDigit(b.charAt(endB))) endB++;
                // Uses BigInteger so digit runs of any length compare without overflowing int or
                // long.
                int c = new BigInteger(a.substring(i, endA)).compareTo(new BigInteger(b.substring(j, endB)));
                if (c != 0) return c;
                // same value: fewer leading zeros first
                c = (endA - i) - (endB - j);
                if (c != 0) return c;
                i = endA;
                j = endB;
            } else {
                // Compares char codes, so case matters: "Z" sorts before "a".
                if (ca != cb) return ca - cb;
                i++;
                j++;
            }
        }
        // When one string is a prefix of the other, the shorter comes first, e.g. "node" before
        // "node1".
        return (a.length() - i) - (b.length() - j);
    }
}
