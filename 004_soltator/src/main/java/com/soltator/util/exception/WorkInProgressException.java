package com.soltator.util.exception;

/**
 * Marks code paths that are not finished yet.
 */
public class WorkInProgressException extends RuntimeException {

    private static final long serialVersionUID = -1773180396385406547L;

    /**
     * Unchecked, so unfinished paths can throw it from any method.
     */
    public WorkInProgressException() {
        super("Work in progress: not yet supported");
    }

    public WorkInProgressException(String message) {
        super(message);
    }
}
