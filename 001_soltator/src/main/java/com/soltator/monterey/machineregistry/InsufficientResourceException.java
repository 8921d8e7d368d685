/*
 * Unchecked exception for a request that cannot be met from available resources, with an optional
 * underlying cause.
 */
package com.soltator.monterey.machineregistry;

public class InsufficientResourceException extends RuntimeException {
    private static final long serialVersionUID = 9183484152641842072L;

    public InsufficientResourceException(String msg) {
        super(msg);
    }
    public InsufficientResourceException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
