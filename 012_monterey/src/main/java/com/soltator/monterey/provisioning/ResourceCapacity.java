/*
 * An immutable, serializable capacity count where Integer.MAX_VALUE means unbounded and 0 means
 * none. The factory methods return the shared UNBOUNDED and NONE constants for those two values.
 * It converts to and from a string form in which "unbounded" stands for the maximum, and add and
 * subtract saturate instead of overflowing.
 */
package com.soltator.monterey.provisioning;

import com.soltator.util.javalang.StringConstructible;

import java.io.Serializable;

public final class ResourceCapacity implements Serializable, StringConstructible {

    private static final long serialVersionUID = -4085289226437080710L;

    public static ResourceCapacity newInstance(int capacity) {
        return valueOf(capacity);
    }

    /**
     * Negative counts are rejected. For example, valueOf(0) gives NONE and valueOf(5) gives a new
     * instance holding 5.
     */
    public static ResourceCapacity valueOf(int capacity) {
        if (capacity < 0) throw new IllegalArgumentException("Capacity must not be less than zero: "+capacity);
        if (capacity == 0) return NONE;
        if (capacity == Integer.MAX_VALUE) return UNBOUNDED;
        return new ResourceCapacity(capacity);
    }
    
    /**
     * Accepts "unbounded", "none" or a decimal integer, and parseInt throws NumberFormatException
     * for anything else. Unlike the int overload, this one does not reject negative numbers.
     */
    public static ResourceCapacity valueOf(String capacity) {
        if (UNBOUNDED_CONSTRUCTION_STRING.equals(capacity)) return UNBOUNDED;
        if (NONE_STRING.equals(capacity)) return NONE;
        int intCapacity = Integer.parseInt(capacity);
        if (intCapacity == 0) return NONE;
        if (intCapacity == Integer.MAX_VALUE) return UNBOUNDED;
        return new ResourceCapacity(intCapacity);
    }
    
    public static final ResourceCapacity UNBOUNDED = new ResourceCapacity(Integer.MAX_VALUE);
    public static final ResourceCapacity NONE = new ResourceCapacity(0);
    
    private final int capacity;
  
    /**
     * Accepts "unbounded" but not "none", and always builds a new object. Since equals compares
     * only the count, such an object still equals the matching constant.
     */
    public ResourceCapacity(String capacity) {
        if (capacity.equals(UNBOUNDED_CONSTRUCTION_STRING)) {
            this.capacity = Integer.MAX_VALUE;
        } else {
            this.capacity = Integer.parseInt(capacity);
        }
    }

    private ResourceCapacity(int capacity) {
        this.capacity = capacity;
    }
    
    public String getConstructionString() {
        // equals compares only the count, so any instance holding Integer.MAX_VALUE prints as
        // "unbounded".
        if (this.equals(UNBOUNDED)){
            return UNBOUNDED_CONSTRUCTION_STRING;
        } else {
            return capacity+"";
        }
    }
    
    public boolean isNone() {
        // Uses <= 0 rather than == 0, so negative counts, which only the string paths can produce,
        // also count as none.
        return capacity <= 0;
    }
    
    public boolean isUnbounded() {
        return this.equals(UNBOUNDED);
    }
    
    public int getCapacity() {
        return capacity; 
    }
    
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the stored count, and hashCode returns that same count to stay
        // consistent with it.
        return (obj instanceof ResourceCapacity) && capacity == (((ResourceCapacity)obj).capacity);
    }

    @Override
    public int hashCode() {
        return capacity;
    }
    
    @Override
    public String toString() {
        if (this.equals(UNBOUNDED)){
            return UNBOUNDED_CONSTRUCTION_STRING;
        } else {
            return capacity+"";
        }
    }
    
    public ResourceCapacity add(ResourceCapacity val) {
        if (this.equals(UNBOUNDED) || val.equals(UNBOUNDED)) return UNBOUNDED;
        // The sum is computed in long to catch overflow. For example, 2000000000 + 200000000
        // exceeds 2147483647, so the result is UNBOUNDED.
        if ((long)this.capacity+val.capacity > ((long)Integer.MAX_VALUE)) return UNBOUNDED;
        return ResourceCapacity.newInstance(capacity + val.capacity);
    }
    
    /**
     * Unbounded stays unbounded, and results at or below zero clamp to NONE. For example, 3 minus
     * 5 gives NONE.
     */
    public ResourceCapacity subtract(int num) {
        if (this.equals(UNBOUNDED)) return UNBOUNDED;
        int newCapacity = capacity - num;
        if (newCapacity <= 0) return NONE;
        return ResourceCapacity.newInstance(newCapacity);
    }
    
    private static final String UNBOUNDED_CONSTRUCTION_STRING = "unbounded";
    private static final String NONE_STRING = "none";
}
