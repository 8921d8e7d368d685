package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.executors.Callback;

import java.util.Collection;

/**
 * The plumber as the (legacy) policies use it: running their changes under the plumber's mutex,
 * and shutting down nodes.
 */
public interface LegacyDmn1Plumber {

    /** runs the task while holding the plumber's mutex, so no other change runs at the same time */
    public void runWithMutex(String name, Runnable task);

    /** runs the task while holding the mutex for the given scope */
    public void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task);

    /** releases the node from the network, shutting it down */
    public void shutdown(NodeId node);

    /**
     * As {@link #runWithMutex(String, Runnable)}; when waitEvenIfWeHaveMutex is false, a thread that
     * already holds the mutex runs the task at once instead of waiting.
     */
    public void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex);

    /** starts handing the segment over to the new mediator, as transition transitionId; the callback is told the outcome */
    public void migrateSegment(String segment, NodeId newMediator, String transitionId, Callback callback);

    /** starts switching the node to the new router, as transition transitionId; the callback is told the outcome */
    public void routerSwitchover(NodeId node, NodeId newRouter, String transitionId, Callback callback);

    /** rolls out the given spare nodes as nodes of the given type */
    public void rolloutNodes(NodeType type, Collection<NodeId> spares);

    /** moves the node's work off and reverts it to a spare */
    public void revert(NodeId node);
}
