package com.soltator.util.web;

/**
 * A web server could not be used with the given connection details (address or credentials).
 */
public class InvalidConnectionException extends RuntimeException {

    private static final long serialVersionUID = -2902475390573066227L;

    /**
     * Unchecked, so WebApiClient callers need not catch it. Subclasses name the specific failure.
     */
    public InvalidConnectionException(String message) {
        super(message);
    }

    public InvalidConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
