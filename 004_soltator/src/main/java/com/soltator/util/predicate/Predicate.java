package com.soltator.util.predicate;

/**
 * A test on a subject; the same as {@link java.util.function.Predicate}, under the name the
 * project's code uses.
 */
public interface Predicate<T> extends java.util.function.Predicate<T> {
}
