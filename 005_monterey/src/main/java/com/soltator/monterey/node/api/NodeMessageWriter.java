package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Message;

/**
 * Sends messages to nodes, by node id.
 */
public interface NodeMessageWriter {

    /**
     * Addresses by node id, not by comms address; any NodeId kind is accepted.
     */
    void sendMessage(Message message, NodeId destinationNode);
}
