package com.soltator.util;

/**
 * A value together with a description of why it is what it is (e.g. why a check failed).
 */
public class DescribedResult<T> {

    private final T value;
    private final String description;

    public DescribedResult(T value) {
        // No description: toString shows only the value.
        this(value, null);
    }

    public DescribedResult(T value, String description) {
        this.value = value;
        this.description = description;
    }

    public T getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // e.g. "false (timed out)"; a null value prints as "null".
        return (description != null) ? value + " (" + description + ")" : String.valueOf(value);
    }
}
