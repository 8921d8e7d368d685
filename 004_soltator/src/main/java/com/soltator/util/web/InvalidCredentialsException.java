package com.soltator.util.web;

/**
 * The web server refused the credentials (HTTP 401).
 */
public class InvalidCredentialsException extends InvalidConnectionException {

    private static final long serialVersionUID = -4200936446386187155L;

    /**
     * WebApiClient throws this for status 401 only; other error statuses become
     * HttpServerException.
     */
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
