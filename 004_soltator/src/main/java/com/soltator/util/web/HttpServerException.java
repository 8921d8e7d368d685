package com.soltator.util.web;

/**
 * The web server answered a request with an error status.
 */
public class HttpServerException extends RuntimeException {

    private static final long serialVersionUID = 1857386327050718216L;

    private final int statusCode;

    public HttpServerException(int statusCode, String message) {
        // E.g. status 404 gives a message starting "HTTP 404: ". The code is also kept for
        // callers.
        super("HTTP "+statusCode+": "+message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
