package com.soltator.util.text;

/**
 * Quoting and unquoting of strings for Java-style literals and for bash.
 */
public class StringEscapeHelper {

    private StringEscapeHelper() {
    }

    /** The string as a Java string literal: in double quotes, with \\, \", \n, \r and \t escaped. */
    public static String wrapJavaString(String s) {
        // Only these five characters are escaped. Other control characters are written as they
        // are, and unwrapJavaString reads them back unchanged.
        StringBuilder result = new StringBuilder(s.length() + 2);
        result.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': result.append("\\\\"); break;
            case '"': result.append("\\\""); break;
            case '\n': result.append("\\n"); break;
            case '\r': result.append("\\r"); break;
            case '\t': result.append("\\t"); break;
            default: result.append(c);
            }
        }
        result.append('"');
        return result.toString();
    }

    /** The content of a Java string literal (in double quotes), with its escapes undone. */
    public static String unwrapJavaString(String s) {
        if (!isWrappedInDoubleQuotes(s)) {
            throw new IllegalArgumentException("String is not in double quotes: " + s);
        }
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 1; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            // A backslash just before the closing quote is not an escape, so it is rejected below
            // as unescaped.
            if (c == '\\' && i + 1 < s.length() - 1) {
                char next = s.charAt(++i);
                switch (next) {
                case 'n': result.append('\n'); break;
                case 'r': result.append('\r'); break;
                case 't': result.append('\t'); break;
                case 'b': result.append('\b'); break;
                case 'f': result.append('\f'); break;
                case 'u':
                    // Takes exactly four hex digits, e.g. u0041 gives 'A'. Fewer digits make this
                    // throw.
                    result.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                // Any other escaped character stands for itself, e.g. backslash-quote gives a
                // quote.
                default: result.append(next);
                }
            } else if (c == '"' || c == '\\') {
                // A bare quote or backslash inside the literal is rejected.
                throw new IllegalArgumentException("Unescaped " + c + " in string literal: " + s);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** As {@link #unwrapJavaString(String)} if the string is in double quotes, else the string itself. */
    public static String unwrapJavaStringIfWrapped(String s) {
        // Strings shorter than two characters, or not quoted at both ends, are returned as they
        // are.
        return isWrappedInDoubleQuotes(s) ? unwrapJavaString(s) : s;
    }

    /** The string as a single bash word: in single quotes, each ' written as '\''. */
    public static String wrapBash(String s) {
        // Single quotes stop all bash expansion. Each ' closes the quote, adds an escaped quote
        // and reopens, e.g. it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private static boolean isWrappedInDoubleQuotes(String s) {
        return s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"';
    }
}
