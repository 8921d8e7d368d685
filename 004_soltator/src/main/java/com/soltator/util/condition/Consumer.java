package com.soltator.util.condition;

/**
 * Receives values, e.g. messages handed on by a filter.
 */
public interface Consumer<T> {

    /**
     * Takes one value per call and returns nothing to the sender.
     */
    public void consume(T val);
}
