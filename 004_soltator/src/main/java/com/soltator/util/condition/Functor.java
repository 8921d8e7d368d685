package com.soltator.util.condition;

/**
 * Computes a value each time it is evaluated.
 */
public interface Functor<T> {

    /**
     * Called anew each time; EQUALS depends on seeing fresh values.
     */
    public T evaluate();
}
