package com.soltator.monterey.network.control.main;

import com.soltator.util.exception.KnownRuntimeException;

/**
 * Thrown when the management node cannot be set up from its arguments or configuration files
 * (missing or unreadable file, bad property value). It is a known failure: the starter reports
 * only its message.
 */
public class NodeInitialisationException extends KnownRuntimeException {

    private static final long serialVersionUID = 1L;

    public NodeInitialisationException(String message) {
        // Only this message reaches the user, so it should name the file or property that could
        // not be used.
        super(message);
    }
}
