package com.soltator.monterey.comms.api;

import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.node.api.NodeId;

/**
 * A failure to send or receive. When the remote node involved is known, the failure could mean
 * that node is down, and {@link #getRemoteNode()} names it.
 */
public class CommsException extends RuntimeException {

    private static final long serialVersionUID = 4172307145962850321L;

    private final NodeId remoteNode;

    public CommsException(String message) {
        // The cast picks the NodeId constructor, since a bare null would match both the Address
        // and NodeId overloads.
        this(message, (NodeId) null, null);
    }

    public CommsException(String message, Throwable cause) {
        this(message, (NodeId) null, cause);
    }

    public CommsException(Address remote, Throwable cause) {
        // The message includes the cause's own text.
        this("Comms failure with "+remote+": "+cause, remote, cause);
    }

    public CommsException(String message, Address remote, Throwable cause) {
        // The address is wrapped as a BasicNodeId so getRemoteNode works either way; a null
        // address names no node.
        this(message, (remote != null) ? new BasicNodeId(remote) : null, cause);
    }

    public CommsException(String message, NodeId remoteNode) {
        this(message, remoteNode, null);
    }

    public CommsException(String message, NodeId remoteNode, Throwable cause) {
        super(message, cause);
        this.remoteNode = remoteNode;
    }

    /**
     * True when a remote node is named, so the failure may be because that node is down.
     */
    public boolean couldBeNodeRemoteNodeFailure() {
        return remoteNode != null;
    }

    public NodeId getRemoteNode() {
        return remoteNode;
    }
}
