package com.soltator.monterey.node.api;

/**
 * Told of errors that occur at a node.
 */
public interface NodeErrorHandler {

    /**
     * @param errorMessage may be null
     * @param cause may be null
     */
    void onNodeError(String errorMessage, Throwable cause);
}
