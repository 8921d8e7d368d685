package com.soltator.util.exception;

/**
 * Unchecked wrapper for a checked exception; {@link ExceptionUtils#unwrapThrowable(Throwable)}
 * takes it off again.
 */
public class RuntimeWrappedException extends RuntimeException {

    private static final long serialVersionUID = 2476938012553925620L;

    /**
     * The message becomes the target's toString; unwrapThrowable looks past this wrapper to the
     * target.
     */
    public RuntimeWrappedException(Throwable target) {
        super(target);
    }

    public RuntimeWrappedException(String message, Throwable target) {
        super(message, target);
    }

    /** The wrapped exception. */
    public Throwable getTargetException() {
        // Same object as getCause.
        return getCause();
    }
}
