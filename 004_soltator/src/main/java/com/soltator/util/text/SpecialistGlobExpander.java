package com.soltator.util.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.soltator.util.text.WildcardGlobHelper.InvalidPatternException;
import com.soltator.util.text.WildcardGlobHelper.PhraseTreatment;

/**
 * Expands brace alternatives in a glob: "a{b,c}d" gives "abd" and "acd"; braces nest. Optionally a
 * numeric range "{1-3}" gives "1", "2", "3" (zero-padded to the width of the first number when that
 * has a leading zero, e.g. "{08-10}" gives "08", "09", "10"). Double-quoted phrases and
 * parenthesised phrases can be kept as they are (see {@link PhraseTreatment}).
 */
public class SpecialistGlobExpander {

    /**
     * Applied with matches() to the whole raw alternative, so "{1-3x}" stays a plain alternative.
     */
    private static final Pattern NUMERIC_RANGE = Pattern.compile("([0-9]+)-([0-9]+)");

    private final boolean expandNumericRanges;
    private final PhraseTreatment quoteTreatment;
    private final PhraseTreatment parenthesesTreatment;

    public SpecialistGlobExpander(boolean expandNumericRanges, PhraseTreatment quoteTreatment, PhraseTreatment parenthesesTreatment) {
        this.expandNumericRanges = expandNumericRanges;
        this.quoteTreatment = quoteTreatment;
        this.parenthesesTreatment = parenthesesTreatment;
    }

    /** All the expansions of the pattern, in order (a new, modifiable list). */
    public List<String> expand(String pattern) throws InvalidPatternException {
        // A one-element array lets the recursive calls advance a shared position.
        int[] pos = new int[] {0};
        List<String> result = expandSequence(pattern, pos, false);
        if (pos[0] < pattern.length()) {
            throw new InvalidPatternException("Unexpected '" + pattern.charAt(pos[0]) + "' at position " + pos[0] + " in " + pattern);
        }
        return result;
    }

    /** Whether the subject matches any expansion of the glob (numeric ranges, "*", "?", braces). */
    public boolean isGlobMatchedNumeric(String glob, String subject) throws InvalidPatternException {
        for (String alternative : expand(glob)) {
            if (WildcardGlobHelper.isWildcardMatched(alternative, subject)) return true;
        }
        return false;
    }

    /**
     * Expands from pos up to the end, or (inside braces) up to the next top-level ',' or '}',
     * leaving pos there.
     */
    private List<String> expandSequence(String s, int[] pos, boolean insideBraces) throws InvalidPatternException {
        // Holds every expansion made so far, before the pending literal. Starting from one empty
        // string makes a pattern with no braces give just itself.
        List<String> prefixes = new ArrayList<String>(Collections.singletonList(""));
        StringBuilder literal = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            // At top level ',' is ordinary, e.g. "a,b" expands to "a,b" alone.
            if (insideBraces && (c == ',' || c == '}')) break;
            if (c == '}') throw new InvalidPatternException("Unmatched '}' at position " + pos[0] + " in " + s);
            if (c == '"' && quoteTreatment == PhraseTreatment.INTERIOR_NOT_EXPANDABLE) {
                int end = s.indexOf('"', pos[0] + 1);
                while (end > 0 && s.charAt(end - 1) == '\\') end = s.indexOf('"', end + 1);
                if (end < 0) throw new InvalidPatternException("Unterminated quote at position " + pos[0] + " in " + s);
                // The quotes stay in the output.
                literal.append(s, pos[0], end + 1);
                pos[0] = end + 1;
            } else if (c == '(' && parenthesesTreatment == PhraseTreatment.INTERIOR_NOT_EXPANDABLE) {
                // Nested parentheses are counted, so "(a(b)c)" is one phrase.
                int depth = 0;
                int i = pos[0];
                for (; i < s.length(); i++) {
                    if (s.charAt(i) == '(') depth++;
                    else if (s.charAt(i) == ')' && --depth == 0) break;
                }
                if (i >= s.length()) throw new InvalidPatternException("Unterminated '(' at position " + pos[0] + " in " + s);
                literal.append(s, pos[0], i + 1);
                pos[0] = i + 1;
            } else if (c == '{') {
                int start = pos[0];
                pos[0]++;
                List<String> alternatives = new ArrayList<String>();
                List<String> rawAlternatives = new ArrayList<String>();
                while (true) {
                    int altStart = pos[0];
                    alternatives.addAll(expandSequence(s, pos, true));
                    // The raw text is kept so that a lone alternative such as "1-3" can be
                    // recognised as a range.
                    rawAlternatives.add(s.substring(altStart, Math.min(pos[0], s.length())));
                    if (pos[0] >= s.length()) throw new InvalidPatternException("Unmatched '{' at position " + start + " in " + s);
                    // Consumes the ',' or '}' that ended the alternative.
                    if (s.charAt(pos[0]++) == '}') break;
                }
                // Only a single alternative is read as a range. In "{1-3,5}", "1-3" and "5" stay
                // literal alternatives.
                if (expandNumericRanges && rawAlternatives.size() == 1) {
                    Matcher m = NUMERIC_RANGE.matcher(rawAlternatives.get(0));
                    // The range replaces the literal expansion, e.g. "{1-3}" gives 1, 2, 3 instead
                    // of "1-3".
                    if (m.matches()) alternatives = numericRange(m.group(1), m.group(2));
                }
                List<String> next = new ArrayList<String>();
                for (String prefix : prefixes) {
                    for (String alternative : alternatives) {
                        // Cross product: "{a,b}{c,d}" gives ac, ad, bc, bd, so the count
                        // multiplies with each brace group.
                        next.add(prefix + literal + alternative);
                    }
                }
                prefixes = next;
                literal.setLength(0);
            } else {
                literal.append(c);
                pos[0]++;
            }
        }
        List<String> result = new ArrayList<String>(prefixes.size());
        for (String prefix : prefixes) {
            result.add(prefix + literal);
        }
        return result;
    }

    private static List<String> numericRange(String from, String to) {
        // Numbers too large for a long make parseLong throw NumberFormatException, not
        // InvalidPatternException.
        long start = Long.parseLong(from);
        long end = Long.parseLong(to);
        // Padding comes from the first number only: "{08-10}" gives 08, 09, 10, but "{8-10}" gives
        // 8, 9, 10.
        int width = (from.length() > 1 && from.charAt(0) == '0') ? from.length() : 0;
        List<String> result = new ArrayList<String>();
        // Descending ranges count down, e.g. "{3-1}" gives 3, 2, 1. Both ends are always included.
        long step = (start <= end) ? 1 : -1;
        for (long i = start; ; i += step) {
            String n = Long.toString(i);
            while (n.length() < width) n = "0" + n;
            result.add(n);
            if (i == end) break;
        }
        return result;
    }
}
