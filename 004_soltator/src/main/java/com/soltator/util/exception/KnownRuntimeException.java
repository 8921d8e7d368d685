package com.soltator.util.exception;

/**
 * A failure of a known kind (e.g. bad configuration), whose message explains it to the user.
 */
public class KnownRuntimeException extends RuntimeException implements UserFriendlyMessage {

    private static final long serialVersionUID = 5433567372519564373L;

    /**
     * getMessage inherited from RuntimeException fulfils UserFriendlyMessage, so this message is
     * what the user sees.
     */
    public KnownRuntimeException(String message) {
        super(message);
    }

    public KnownRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
