package com.soltator.util.exception;

import java.util.concurrent.TimeoutException;

/**
 * Unchecked form of {@link TimeoutException}.
 */
public class RuntimeTimeoutException extends RuntimeException {

    private static final long serialVersionUID = -3359163414517355809L;

    /**
     * The Throwable(cause) constructor makes the message the cause's toString.
     */
    public RuntimeTimeoutException(TimeoutException cause) {
        super(cause);
    }
}
