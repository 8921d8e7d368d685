package com.soltator.util.exception;

/**
 * Unchecked form of {@link InterruptedException}.
 */
public class RuntimeInterruptedException extends RuntimeException {

    private static final long serialVersionUID = -5290385867154442423L;

    /**
     * Only InterruptedException is accepted as the cause, so unwrapping always finds one.
     */
    public RuntimeInterruptedException(InterruptedException cause) {
        super(cause);
    }

    public RuntimeInterruptedException(String message, InterruptedException cause) {
        super(message, cause);
    }
}
