package com.soltator.util.condition;

/**
 * Decides whether a value is accepted.
 */
public interface Filter<T> {

    /**
     * True keeps the value, false drops it.
     */
    public boolean accept(T val);
}
