package com.soltator.util.condition;

/**
 * A condition that is true or false at the time it is evaluated.
 */
public interface Condition {

    /**
     * Each call evaluates the condition anew, so results may differ between calls.
     */
    public Boolean evaluate();

    /**
     * A condition on a given item.
     */
    public interface ParametrisedCondition<T> {
        /**
         * Evaluates the condition for the given item.
         */
        public Boolean evaluate(T item);
    }
}
