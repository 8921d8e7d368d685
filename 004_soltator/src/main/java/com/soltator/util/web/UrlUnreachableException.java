package com.soltator.util.web;

/**
 * Nothing answered at the URL (unknown host, connection refused or timed out).
 */
public class UrlUnreachableException extends InvalidConnectionException {

    private static final long serialVersionUID = 4430216785512346032L;

    /**
     * The cause holds the underlying network exception, e.g. ConnectException.
     */
    public UrlUnreachableException(String message, Throwable cause) {
        super(message, cause);
    }
}
