package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.CommsException;

/**
 * A message that could not be delivered anywhere; carries the message in its serialized form so the
 * report can include it.
 */
public class UndeliverableMessageException extends CommsException {

    private static final long serialVersionUID = 2301594431866015937L;

    private final byte[] serializedMessage;

    /**
     * The array is stored without copying, so later changes to it by the caller show in the
     * exception.
     */
    public UndeliverableMessageException(String message, byte[] serializedMessage, Throwable cause) {
        super(message, cause);
        this.serializedMessage = serializedMessage;
    }
}
