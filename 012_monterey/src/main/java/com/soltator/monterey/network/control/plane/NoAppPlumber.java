package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.executors.Callback;

import java.util.Collection;

/**
 * Legacy plumber used while no application is deployed: with no application there are no
 * transitions, so tasks run at once (one at a time); node operations throw IllegalStateException.
 */
class NoAppPlumber implements LegacyDmn1Plumber {

    /**
     * Used only by toString.
     */
    private final CdmClock clock;

    NoAppPlumber(CdmClock clock) {
        this.clock = clock;
    }

    /**
     * Synchronized on this plumber, so tasks given to any runWithMutex overload run one at a time
     * on the caller's thread; name, description and scope are ignored.
     */
    @Override
    public synchronized void runWithMutex(String name, Runnable task) {
        task.run();
    }

    @Override
    public synchronized void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
        task.run();
    }

    @Override
    public void shutdown(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public String toString() {
        return "NoAppPlumber[clock="+clock+"]";
    }

    /**
     * waitEvenIfWeHaveMutex has no effect here: the monitor is reentrant, so a task that calls
     * runWithMutex again runs at once.
     */
    @Override
    public synchronized void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex) {
        task.run();
    }

    @Override
    public void migrateSegment(String segment, NodeId newMediator, String transitionId, Callback callback) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void routerSwitchover(NodeId node, NodeId newRouter, String transitionId, Callback callback) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void rolloutNodes(NodeType type, Collection<NodeId> spares) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public void revert(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }
}
