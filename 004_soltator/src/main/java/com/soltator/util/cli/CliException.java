package com.soltator.util.cli;

/**
 * Invalid command-line arguments; the message says which.
 */
public class CliException extends RuntimeException {

    private static final long serialVersionUID = -6112874384735210529L;

    public CliException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a number that failed to parse.
     */
    public CliException(String message, Throwable cause) {
        super(message, cause);
    }
}
