package com.soltator.util.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes one-line configuration entries: whitespace-separated elements, each either
 * {@code key=value} or a bare {@code element}. A value (or bare element) containing whitespace,
 * quotes or "=" is written as a Java-style double-quoted string, e.g.
 * {@code host1 london sshPort=22 normalisedCoordinates="[0.2, 0.7]"}.
 */
public class ConfigParser {

    private ConfigParser() {
    }

    /**
     * The elements of the line in order; a bare element is a key with a null value.
     * 
     * @throws IllegalArgumentException if a quoted string is not terminated
     */
    public static Map<String, String> parseMap(String line) {
        // Keeps element order. A repeated key takes its last value but stays at its first
        // position.
        Map<String, String> result = new LinkedHashMap<String, String>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            while (i < n && Character.isWhitespace(line.charAt(i))) i++;
            if (i >= n) break;
            int keyStart = i;
            String key;
            if (line.charAt(i) == '"') {
                i = endOfQuoted(line, i);
                // A key may itself be quoted, e.g. "a b"=1 gives the key a b.
                key = StringEscapeHelper.unwrapJavaString(line.substring(keyStart, i));
            } else {
                while (i < n && !Character.isWhitespace(line.charAt(i)) && line.charAt(i) != '=') i++;
                key = line.substring(keyStart, i);
            }
            String value = null;
            // Whitespace before '=' ends the key. So a = b gives bare a, an empty key with an
            // empty value, and bare b.
            if (i < n && line.charAt(i) == '=') {
                i++;
                int valueStart = i;
                if (i < n && line.charAt(i) == '"') {
                    i = endOfQuoted(line, i);
                    value = StringEscapeHelper.unwrapJavaString(line.substring(valueStart, i));
                } else {
                    while (i < n && !Character.isWhitespace(line.charAt(i))) i++;
                    value = line.substring(valueStart, i);
                }
            }
            result.put(key, value);
        }
        return result;
    }

    /** Index just after the closing quote of the quoted string starting at start. */
    private static int endOfQuoted(String line, int start) {
        int i = start + 1;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == '\\') {
                // Skips the escaped character, so an escaped quote does not end the string.
                i += 2;
            } else if (c == '"') {
                return i + 1;
            } else {
                i++;
            }
        }
        throw new IllegalArgumentException("Unterminated quoted string in configuration: " + line);
    }

    /** The inverse of {@link #parseMap(String)}: a null value writes a bare element. */
    public static String toLine(Map<String, String> map) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (result.length() > 0) result.append(' ');
            result.append(quoteIfNeeded(entry.getKey()));
            if (entry.getValue() != null) {
                result.append('=').append(quoteIfNeeded(entry.getValue()));
            }
        }
        return result.toString();
    }

    private static String quoteIfNeeded(String s) {
        // Empty strings are written as a pair of quotes, which parseMap reads back as empty.
        if (s.length() == 0) return StringEscapeHelper.wrapJavaString(s);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Whitespace would split the element, '=' would split key from value, and a leading
            // quote would start a quoted string.
            if (Character.isWhitespace(c) || c == '"' || c == '=' || c == '\\') {
                return StringEscapeHelper.wrapJavaString(s);
            }
        }
        return s;
    }
}
