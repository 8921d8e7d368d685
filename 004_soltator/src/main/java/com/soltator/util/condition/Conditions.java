package com.soltator.util.condition;

import com.google.common.base.Objects;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
public class Conditions {

    private Conditions() {
    }

    /**
     * A condition with a description, shown by toString (e.g. in timeout messages).
     */
    public static abstract class AbstractCondition implements Condition {
        private final String description;

        public AbstractCondition(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    /**
     * A condition that explains itself through {@link #getMessage()}, shown when it is not met.
     */
    public static abstract class ConditionWithMessage implements Condition {
        /**
         * Called on every toString, so the text can describe the state at that moment.
         */
        public abstract String getMessage();

        @Override
        public String toString() {
            return getMessage();
        }
    }

    /**
     * True when the functor's current value equals the expected one.
     */
    public static <T> Condition EQUALS(final Object expected, final Functor<T> actual) {
        return new Condition() {
            @Override
            public Boolean evaluate() {
                // The functor is evaluated on every call; expected is fixed. Guava's equal counts
                // two nulls as equal.
                return Objects.equal(expected, actual.evaluate());
            }

            @Override
            public String toString() {
                // Relies on the functor's own toString to say what was compared.
                return "equals(" + expected + ", " + actual + ")";
            }
        };
    }
}
