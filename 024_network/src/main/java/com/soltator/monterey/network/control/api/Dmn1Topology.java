package com.soltator.monterey.network.control.api;

import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * A snapshot of how the network's nodes are connected: each node's targets (where it sends its
 * messages, e.g. an LPP's router) and inputs (the nodes sending to it).
 */
public interface Dmn1Topology {

    /** the targets of every node */
    public Map<NodeId, Collection<NodeId>> getAllTargets();

    /** the nodes sending to the given node (empty if none) */
    public Collection<NodeId> getInputsTo(NodeId target);

    /** the nodes the given node sends to (empty if none) */
    public Collection<NodeId> getTargetsOf(NodeId source);
}
