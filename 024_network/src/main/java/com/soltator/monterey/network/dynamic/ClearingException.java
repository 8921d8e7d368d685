package com.soltator.monterey.network.dynamic;

import com.soltator.util.exception.KnownRuntimeException;

/**
 * Thrown when nodes cannot be cleared (offloaded, reverted or released) because their work has
 * nowhere else to go.
 */
public class ClearingException extends KnownRuntimeException {

    private static final long serialVersionUID = -5027146286917350671L;

    public ClearingException(String message) {
        super(message);
    }
}
