package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.executors.Callback;

import java.util.Collection;
import java.util.Collections;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;

/**
 * The legacy (blocking, mutex-based) plumber API over the management node's
 * {@link ManagementNodePlumber}, as used by the policies.
 */
class Dmn1PlumberClientSimpleAdapter implements LegacyDmn1Plumber {

    private final ManagementNodePlumber plumber;

    Dmn1PlumberClientSimpleAdapter(ManagementNodePlumber plumber) {
        this.plumber = plumber;
    }

    @Override
    public void runWithMutex(String name, Runnable task) {
        plumber.runWithMutex(name, task);
    }

    @Override
    public void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        plumber.runWithMutex(name, description, scopeToLock, task);
    }

    /** Releases the node: its work is moved off and it is told to shut down. */
    @Override
    public void shutdown(NodeId node) {
        // This forwards without waiting, so release is not complete when this returns.
        plumber.release(node);
    }

    @Override
    public void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex) {
        plumber.runWithMutex(name, task, waitEvenIfWeHaveMutex);
    }

    @Override
    public void migrateSegment(String segment, NodeId newMediator, String transitionId, Callback callback) {
        plumber.migrateSegment(segment, newMediator, transitionId, callback);
    }

    @Override
    public void routerSwitchover(NodeId node, NodeId newRouter, String transitionId, Callback callback) {
        plumber.routerSwitchover(node, newRouter, transitionId, callback);
    }

    @Override
    public void rolloutNodes(NodeType type, Collection<NodeId> spares) {
        // The count is the number of spares, so one node of the converted type is rolled out per
        // spare given. An empty collection asks for zero nodes.
        plumber.rolloutNodes(new NodesRolloutConfiguration.Builder()
                .ofType(Dmn1NodeType.valueOf(type), spares.size())
                .nodesToUse(spares)
                .build());
    }

    @Override
    public void revert(NodeId node) {
        // The single node is wrapped so that the collection form of revert is used.
        plumber.revert(Collections.singleton(node));
    }
}
