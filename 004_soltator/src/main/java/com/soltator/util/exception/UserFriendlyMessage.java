package com.soltator.util.exception;

/**
 * Marks an exception whose message is fit to show to a user as it stands, without its stack trace
 * or cause.
 */
public interface UserFriendlyMessage {

    /**
     * Matches Throwable's signature, so any exception implementing this needs no extra code.
     */
    public String getMessage();
}
