package com.soltator.monterey.servicebean.access.api;

import com.soltator.util.exception.KnownRuntimeException;

/**
 * Thrown when the network cannot serve a request in its current state (e.g. no router for a new
 * client endpoint); the web api answers it with "service unavailable".
 */
public class InvalidNetworkStateException extends KnownRuntimeException {

    /**
     * Kept fixed so serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = -6830424862960637313L;

    public InvalidNetworkStateException(String message) {
        super(message);
    }

    public InvalidNetworkStateException(String message, Throwable cause) {
        // Keeps the cause, so the underlying failure is not lost behind the message.
        super(message, cause);
    }
}
