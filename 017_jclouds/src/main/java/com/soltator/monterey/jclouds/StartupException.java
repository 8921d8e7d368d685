package com.soltator.monterey.jclouds;

/**
 * A step of starting a VM or the management node on it failed.
 */
public class StartupException extends Exception {

    private static final long serialVersionUID = -2981837021519541553L;

    /**
     * Takes a message only; the cause of a failed step must be put into the message.
     */
    public StartupException(String message) {
        super(message);
    }
}
