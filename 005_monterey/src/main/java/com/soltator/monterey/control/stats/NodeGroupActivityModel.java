package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * One view (last known, rolled up, or predicted) of the activity of a group of nodes: each node's
 * activity, and aggregates over the group.
 */
public interface NodeGroupActivityModel {

    /**
     * The nodes currently in the group.
     */
    Collection<NodeRecord> getNodes();

    /** The activity of that node, or null if the node is not in the group. */
    NodeActivityModel getActivity(NodeId address);

    /**
     * Every node's activity, keyed by the node's id.
     */
    Map<NodeId, ? extends NodeActivityModel> getAllActivity();

    /** Average machine load (CPU percentage) of the nodes. */
    SetAverager getMachineLoad();

    /** Average inbound messages per second of the nodes. */
    SetAverager getMsgsPerSecInbound();

    /** Longest comms queue among the nodes. */
    SetMaxer getCommsQueueLength();

    /** Marks the aggregates as stale, so they are recomputed when next read. */
    void dirty();
}
