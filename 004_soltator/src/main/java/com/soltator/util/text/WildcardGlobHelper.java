package com.soltator.util.text;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Glob matching: "*" matches any run of characters, "?" any single character, and
 * "{a,b,c}" any one of the alternatives (which may themselves hold globs and nested braces).
 */
public class WildcardGlobHelper {

    private WildcardGlobHelper() {
    }

    /** A glob pattern that cannot be read, e.g. with unbalanced braces. */
    public static class InvalidPatternException extends Exception {
        private static final long serialVersionUID = -1969068264338310749L;

        public InvalidPatternException(String message) {
            super(message);
        }
    }

    /**
     * How a kind of bracketing character (quotes, parentheses) is treated when expanding braces.
     */
    public enum PhraseTreatment {
        /** An ordinary character: braces and commas inside the phrase are expanded as anywhere else. */
        NOT_A_SPECIAL_CHAR,
        /** The phrase is kept as it is: braces and commas inside it are not special. */
        INTERIOR_NOT_EXPANDABLE
    }

    /** Whether the whole of the subject matches the glob. */
    public static boolean isGlobMatched(String glob, String subject) throws InvalidPatternException {
        // Numeric ranges are off and quotes and parentheses are ordinary, so only braces, '*' and
        // '?' are special.
        List<String> alternatives = new SpecialistGlobExpander(false, PhraseTreatment.NOT_A_SPECIAL_CHAR, PhraseTreatment.NOT_A_SPECIAL_CHAR).expand(glob);
        for (String alternative : alternatives) {
            if (isWildcardMatched(alternative, subject)) return true;
        }
        return false;
    }

    /** Whether the subject matches a glob that has only "*" and "?" wildcards. */
    static boolean isWildcardMatched(String wildcards, String subject) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < wildcards.length(); i++) {
            char c = wildcards.charAt(i);
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    // Quoted, so regex characters such as '.' or '[' in the glob match only
                    // themselves.
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
        // DOTALL lets '*' and '?' match line breaks too. matches() requires the whole subject to
        // match, not just a part of it.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(subject).matches();
    }
}
