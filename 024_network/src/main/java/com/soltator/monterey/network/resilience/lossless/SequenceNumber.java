/*
 * Immutable, ordered message sequence number that round-trips through its string form in message
 * headers, with NONE (-1) meaning no number yet.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

public final class SequenceNumber implements StringConstructible, Serializable, Comparable<SequenceNumber> {

    private static final long serialVersionUID = -7855941261590418612L;
    
    /**
     * Built through the private constructor because the public long constructor rejects -1;
     * NONE.increment() gives 0.
     */
    public static final SequenceNumber NONE = new SequenceNumber(-1, true);

    private final long num;
    
    public SequenceNumber(String val) {
        if (val == null) throw new NullPointerException("Sequence number value must not be null");
        try {
            this.num = Long.parseLong(val);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Sequence number is not a number: "+val);
        }
        // Unlike the long constructor, the string form accepts "-1", which yields a value equal to
        // NONE.
        if (num < -1) throw new IllegalArgumentException("Cannot create sequence number with a negative number: "+val);
    }

    private SequenceNumber(long val, boolean enforcesPrivate) {
        this.num = val;
    }
    
    public SequenceNumber(long val) {
        this.num = val;
        if (num < 0) throw new IllegalArgumentException("Cannot create sequence number with a negative number: "+val);
    }
    
    public SequenceNumber increment() {
        // Goes through the checking constructor, so incrementing Long.MAX_VALUE wraps negative and
        // throws IllegalArgumentException.
        return new SequenceNumber(num+1);
    }
    
    public long toLong() {
        return num;
    }
    
    @Override
    public String toString() {
        return ""+num;
    }
    
    public String getConstructionString() {
        return ""+num;
    }
    
    @Override
    public int hashCode() {
        // Truncates to the low 32 bits; equal numbers still hash equally.
        return (int) num;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SequenceNumber && num == ((SequenceNumber)obj).num) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int compareTo(SequenceNumber other) {
        // Compares directly rather than by subtraction, which could overflow for far-apart longs.
        return (num == other.num) ? 0 : (num < other.num) ? -1 : 1;
    }
    
}
