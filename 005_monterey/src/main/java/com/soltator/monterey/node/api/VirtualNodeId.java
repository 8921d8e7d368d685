package com.soltator.monterey.node.api;

import com.soltator.monterey.comms.api.Address;

/**
 * A node id that is not bound to one address, but is resolved at send time (from the sending
 * node's properties) to the addresses that currently stand for it.
 */
public interface VirtualNodeId extends NodeId {

    /**
     * Uses the sending node's properties, so two nodes may resolve the same id differently.
     */
    Address[] resolveFrom(PropertiesContext properties);
}
