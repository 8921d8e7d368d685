package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Runs one policy periodically. The events it is told about queue updates: a report from a node
 * queues that node, a node joining or leaving queues all the pool's nodes, and the end of a
 * transition queues the pool; every period, if anything was queued, the policy is run once on the
 * queued nodes of its pool (with none, it only looks at the pool as a whole).
 */
public class SinglePolicyRunner extends AbstractPolicyRunner {

    private final LegacyPolicy policy;
    private final long periodMillis;
    /**
     * When true, the runner does not depend on being registered for events: every run checks all
     * the nodes of the pool.
     */
    private final boolean addListenersAutomatically;

    /**
     * Both fields are guarded by locking dirtyNodes, not the runner, so events can queue nodes
     * while start or dispose holds the runner's lock.
     */
    private final Set<NodeId> dirtyNodes = new LinkedHashSet<NodeId>();
    /**
     * This is kept apart from dirtyNodes being empty, because a pool-only update or a policy
     * without a source queues a run with no nodes.
     */
    private boolean updateQueued = false;

    private ScheduledExecutorService executor;

    public SinglePolicyRunner(LegacyPolicy policy, long periodMillis, boolean addListenersAutomatically) {
        this.policy = policy;
        this.periodMillis = periodMillis;
        this.addListenersAutomatically = addListenersAutomatically;
    }

    @Override
    public String getName() {
        return policy.getName();
    }

    /** starts the policy and the periodic runs; the first run checks all the nodes of the pool */
    @Override
    public synchronized void start() {
        if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("POLICY "+getName()+" starting");
        policy.start();
        // The pool is queued before scheduling, so the first run, one period after start, checks
        // every node.
        queueUpdateAllNodes();
        // One thread per policy means runs of one policy never overlap.
        executor = Executors.newSingleThreadScheduledExecutor(CloudsoftThreadFactory.newThreadFactory("Policy-"+getName()));
        // With a fixed delay, the next run starts a full period after the previous one ends, so a
        // slow policy is not run back to back.
        executor.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                runOnce();
            }
        }, periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the policy on the nodes queued since the last run, unless nothing was queued or the
     * runner is suspended (the queue is then kept for when it resumes). Errors are logged, so the
     * next period runs again.
     */
    protected void runOnce() {
        // While suspended, nothing is taken from the queue, so updates queued meanwhile are kept
        // for the resume.
        if (isSuspended() || isDisposed()) return;
        // Every node is queued each period, so the policy runs every period whether or not events
        // arrived.
        if (addListenersAutomatically) queueUpdateAllNodes();
        Collection<NodeId> nodes;
        synchronized (dirtyNodes) {
            if (!updateQueued) return;
            // The queue is copied and cleared under the lock and run outside it, so events during
            // a run queue for the next one without blocking.
            nodes = new ArrayList<NodeId>(dirtyNodes);
            dirtyNodes.clear();
            updateQueued = false;
        }
        try {
            policy.checkAndApplyOn(nodes);
        } catch (RuntimeInterruptedException e) {
            // dispose interrupts a running policy through shutdownNow, so interruption is only
            // logged while the runner is not disposed.
            if (!isDisposed()) DmnLoggers.POLICY.log(Level.INFO, "POLICY "+getName()+" interrupted", e);
        } catch (Throwable t) {
            // Catching everything keeps the schedule alive, because an exception escaping a
            // scheduleWithFixedDelay task cancels all later runs.
            DmnLoggers.POLICY.log(Level.WARNING, "POLICY "+getName()+" failed (will run again): "+t, t);
        }
    }

    @Override
    protected void onSuspend() {
        policy.suspend();
    }

    @Override
    protected void onResume() {
        // Resuming restarts the policy and queues the whole pool, as events seen while suspended
        // may have queued only some nodes.
        policy.start();
        queueUpdateAllNodes();
    }

    @Override
    protected synchronized void onDispose() {
        // The executor is null if the runner was never started; shutdownNow also interrupts a run
        // in progress.
        if (executor != null) executor.shutdownNow();
        policy.dispose();
    }

    @Override
    public void updateConfiguration() {
        policy.updateConfiguration();
        // A new configuration can change the outcome for any node, so all are queued.
        queueUpdateAllNodes();
    }

    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        policy.updateConfiguration(config);
        queueUpdateAllNodes();
    }

    @Override
    public void queueUpdatePoolOnly() {
        synchronized (dirtyNodes) {
            updateQueued = true;
        }
    }

    /** queues the node, if it is in the policy's pool (any node, for a policy with no pool source) */
    @Override
    public void queueUpdate(NodeId node) {
        LegacyPolicySourceAndActor<?> source = policy.getDataProvider();
        // Nodes outside the pool are dropped before taking the lock.
        if (source != null && !source.isInterestedIn(node)) return;
        synchronized (dirtyNodes) {
            dirtyNodes.add(node);
            updateQueued = true;
        }
    }

    @Override
    public void queueUpdateAllNodes() {
        LegacyPolicySourceAndActor<?> source = policy.getDataProvider();
        synchronized (dirtyNodes) {
            // Without a source, only the flag is set, and the policy runs with just the nodes
            // queued one by one.
            if (source != null) dirtyNodes.addAll(source.getPoolContents());
            updateQueued = true;
        }
    }

    @Override
    public void onNodeProvisioned(NodeRecord machine) {
        // Provisioning and release queue only the pool, while roll-out and revert queue every node
        // of it.
        queueUpdatePoolOnly();
    }

    @Override
    public void onNodeRolledOut(NodeRecord machine) {
        queueUpdateAllNodes();
    }

    @Override
    public void onNodeReverted(NodeRecord machine) {
        queueUpdateAllNodes();
    }

    @Override
    public void onNodeReleased(NodeRecord machine) {
        queueUpdatePoolOnly();
    }

    @Override
    public void onWorkrateReport(WorkrateReport report) {
        queueUpdate(report.getSourceNodeAddress());
    }

    @Override
    public void onMachineLoadReport(MachineLoadReport report) {
        queueUpdate(report.getSourceNodeAddress());
    }

    @Override
    public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        queueUpdate(oldMediator);
        queueUpdate(newMediator);
    }

    @Override
    public void onHandoverComplete(String transitionId) {
        queueUpdatePoolOnly();
    }

    @Override
    public void onHandoverFailure(String transitionId, String reason) {
        queueUpdatePoolOnly();
    }

    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        queueUpdatePoolOnly();
    }

    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        queueUpdate(oldRouter);
        // A switchover may come without a new router, and only a given one is queued.
        if (newRouter != null) queueUpdate(newRouter);
    }

    @Override
    public void onSwitchoverComplete(String transitionId) {
        queueUpdatePoolOnly();
    }

    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        queueUpdatePoolOnly();
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        queueUpdatePoolOnly();
    }
}
