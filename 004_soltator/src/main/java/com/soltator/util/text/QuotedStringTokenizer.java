package com.soltator.util.text;

import java.util.NoSuchElementException;

/**
 * Splits a string at delimiter characters, except where they are inside quotes (a quote ends at
 * the next unescaped occurrence of the same quote character). Empty tokens are skipped.
 */
public class QuotedStringTokenizer {

    private final String source;
    private final String quoteChars;
    private final boolean includeQuotes;
    private final String delimiters;
    private final boolean includeDelimiters;
    private int pos = 0;
    private String next;

    /**
     * @param includeQuotes whether the quote characters are kept in the tokens
     * @param includeDelimiters whether each delimiter is also returned, as a token of its own
     */
    public QuotedStringTokenizer(String source, String quoteChars, boolean includeQuotes, String delimiters, boolean includeDelimiters) {
        this.source = source;
        this.quoteChars = quoteChars;
        this.includeQuotes = includeQuotes;
        this.delimiters = delimiters;
        this.includeDelimiters = includeDelimiters;
        // Reads one token ahead, so hasMoreTokens only has to check next.
        this.next = readToken();
    }

    public boolean hasMoreTokens() {
        return next != null;
    }

    public String nextToken() {
        if (next == null) throw new NoSuchElementException();
        String result = next;
        next = readToken();
        return result;
    }

    private String readToken() {
        while (pos < source.length()) {
            char c = source.charAt(pos);
            // Runs of delimiters give no empty token. With includeDelimiters, each delimiter is
            // still returned as its own token.
            if (delimiters.indexOf(c) >= 0) {
                pos++;
                if (includeDelimiters) return String.valueOf(c);
                continue;
            }
            StringBuilder token = new StringBuilder();
            // A token runs to the next delimiter outside quotes. Quotes may sit mid-token, e.g.
            // a"b c"d is one token.
            while (pos < source.length() && delimiters.indexOf(source.charAt(pos)) < 0) {
                char d = source.charAt(pos);
                if (quoteChars.indexOf(d) >= 0) {
                    if (includeQuotes) token.append(d);
                    pos++;
                    while (pos < source.length() && source.charAt(pos) != d) {
                        // Both the backslash and the character after it are kept, so an escaped
                        // quote does not close the quote.
                        if (source.charAt(pos) == '\\' && pos + 1 < source.length()) {
                            token.append(source.charAt(pos++));
                        }
                        token.append(source.charAt(pos++));
                    }
                    // An unterminated quote runs to the end of the source without error.
                    if (pos < source.length()) {
                        if (includeQuotes) token.append(d);
                        pos++;
                    }
                } else {
                    token.append(d);
                    pos++;
                }
            }
            // A pair of empty quotes with includeQuotes false yields an empty token.
            return token.toString();
        }
        return null;
    }
}
