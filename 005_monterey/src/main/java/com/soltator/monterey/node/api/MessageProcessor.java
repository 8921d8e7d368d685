package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Message;

/**
 * Handles messages received by a node. The node offers each message to its processors in turn; the
 * first one that accepts it processes it.
 */
public interface MessageProcessor {

    /**
     * Decides whether this processor takes the message; only the first processor that accepts it
     * gets processMessage.
     */
    boolean acceptsMessage(Message msg);

    void processMessage(Message msg);

    /**
     * A processor of control messages; these still run when a node with an overlong queue is
     * dropping its other (dataplane) messages.
     */
    public interface ControlMessageProcessor extends MessageProcessor {
    }
}
