package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.executors.Callback;

import java.util.Collection;

/**
 * Passes every call to its current delegate, which the management node swaps on deploy and
 * undeploy; callers keep this object and so always reach the current application's plumber.
 */
class ManagementNodePlumberDelegator implements LegacyDmn1Plumber {

    /**
     * Volatile so a swap made by setDelegate is used by the next call on any thread.
     */
    private volatile LegacyDmn1Plumber delegate;

    /**
     * The delegate must be set before the first call, as every method calls it with no null check.
     */
    ManagementNodePlumberDelegator(LegacyDmn1Plumber delegate) {
        this.delegate = delegate;
    }

    /**
     * A call already running in the old delegate keeps running there; only calls begun after the
     * swap reach the new one.
     */
    void setDelegate(LegacyDmn1Plumber delegate) {
        this.delegate = delegate;
    }

    @Override
    public void runWithMutex(String name, Runnable task) {
        delegate.runWithMutex(name, task);
    }

    @Override
    public void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        delegate.runWithMutex(name, description, scopeToLock, task);
    }

    @Override
    public void shutdown(NodeId node) {
        delegate.shutdown(node);
    }

    @Override
    public void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex) {
        delegate.runWithMutex(name, task, waitEvenIfWeHaveMutex);
    }

    @Override
    public void migrateSegment(String segment, NodeId newMediator, String transitionId, Callback callback) {
        delegate.migrateSegment(segment, newMediator, transitionId, callback);
    }

    @Override
    public void routerSwitchover(NodeId node, NodeId newRouter, String transitionId, Callback callback) {
        delegate.routerSwitchover(node, newRouter, transitionId, callback);
    }

    @Override
    public void rolloutNodes(NodeType type, Collection<NodeId> spares) {
        delegate.rolloutNodes(type, spares);
    }

    @Override
    public void revert(NodeId node) {
        delegate.revert(node);
    }
}
