package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;

/**
 * Creates the transition that repairs the network after the given node has failed.
 */
interface NetworkRecovery {

    /**
     * Each call returns a new transition for the given failed node.
     */
    public Transition newFailureRecoveryTransition(NodeId node);
}
