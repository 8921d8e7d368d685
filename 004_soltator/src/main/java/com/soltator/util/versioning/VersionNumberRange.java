/*
 * Parses and tests version ranges bounded by OSGi Version values: either a bare version, meaning
 * that version and everything above it, or an interval whose square brackets mark inclusive ends
 * and parentheses exclusive ones. The constructor checks the text against a regex, fills the
 * bounds, and builds a canonical form that drives equality and hashing.
 */
package com.soltator.util.versioning;

import java.io.Serializable;

import org.osgi.framework.Version;

public class VersionNumberRange implements Serializable {
    private static final long serialVersionUID = -6583722857128933363L;
    
    /**
     * Upper bound given to bare versions; because fullRange tests for it, any range whose max
     * equals it prints as its min alone.
     */
    private static final Version MAX_VERSION = new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
    
    public static final VersionNumberRange DEFAULT = new VersionNumberRange("0.0.0");
    
    private static final String VERSION_NUMBER = "\\d+(\\.\\d+){0,2}(\\.[0-9a-zA-Z_\\-]+)?";
    
    /**
     * Accepts "1.2" or "[1.0,2.0)" but no spaces around the comma; the interval is split into its
     * two versions at the first comma.
     */
    private static final String VERSION_NUMBER_RANGE = "("+VERSION_NUMBER+"|"+"(\\[|\\()"+VERSION_NUMBER+","+VERSION_NUMBER+"(\\]|\\)))";
    
    private final Version min;
    private final Version max;
    private final boolean minInclusive;
    private final boolean maxInclusive;
    private final String range;
    private final String fullRange;
    
    public VersionNumberRange(String range) {
        if (range == null) throw new NullPointerException("Range must not be null");
        if (!range.matches(VERSION_NUMBER_RANGE)) throw new IllegalArgumentException("Malformed version number range: "+range);
        
        int commaIndex = range.indexOf(",");
        char firstChar = range.charAt(0);
        char lastChar = range.charAt(range.length()-1);
        if ('[' == firstChar || '(' == firstChar) {
            minInclusive = '['==firstChar;
            maxInclusive = ']'==lastChar;
            min = new Version(range.substring(1, commaIndex));
            max = new Version(range.substring(commaIndex+1, range.length()-1));
        } else {
            // A bare version such as "1.5" becomes [1.5.0, MAX_VERSION), so contains(3.0) is true
            // and contains(1.4) is false.
            minInclusive = true;
            min = new Version(range);
            max = MAX_VERSION;
            maxInclusive = false;
        }
        this.range = range;
        // fullRange is built from parsed Versions, so "1" and "1.0.0" both yield "1.0.0" and
        // compare equal, while toString still returns the text as given.
        if (max.equals(MAX_VERSION)) {
            fullRange = min.toString();
        } else {
            fullRange = (minInclusive?"[":"(") + min + "," + max + (maxInclusive?"]":")");
        }
    }
    
    public Version getMin() {
        return min;
    }
    
    public Version getMax() {
        return max;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }
    
    public boolean isMaxInclusive() {
        return maxInclusive;
    }
    
    public boolean contains(Version version) {
        // For "[1.0,2.0)", 1.0 passes the inclusive min and 2.0 fails the exclusive max, so 2.0
        // lies outside the range.
        boolean minok = minInclusive 
                ? min.compareTo(version) <= 0 
                : min.compareTo(version) < 0;
        boolean maxok = maxInclusive
                ? max.compareTo(version) >= 0 
                : max.compareTo(version) > 0;
        return minok && maxok;
    }
    
    public String toFullString() {
        return fullRange;
    }
    
    @Override
    public String toString() {
        return range;
    }
    
    @Override
    public boolean equals(Object obj) {
        return (obj instanceof VersionNumberRange) && fullRange.equals(((VersionNumberRange)obj).fullRange); 
    }
    
    @Override
    public int hashCode() {
        return fullRange.hashCode();
    }
}
