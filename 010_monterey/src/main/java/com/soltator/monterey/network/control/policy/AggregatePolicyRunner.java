package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs several policy runners as one: every call is passed on to each of its children.
 */
public class AggregatePolicyRunner extends AbstractPolicyRunner {

    private final String name;
    /**
     * Copy-on-write, so every loop runs over a snapshot. A child added or removed during a pass
     * neither breaks it nor is seen by it. Suits rare changes and frequent passes.
     */
    private final List<PolicyRunnerQueueable> children = new CopyOnWriteArrayList<PolicyRunnerQueueable>();

    public AggregatePolicyRunner(String name) {
        this.name = name;
    }

    public void add(PolicyRunnerQueueable child) {
        // A child added after start() is not started, and one added while the aggregate is
        // suspended is not suspended.
        children.add(child);
    }

    /** the children, live: removing from this list removes the child */
    public List<PolicyRunnerQueueable> getChildren() {
        return children;
    }

    @Override
    public String getName() {
        // The name given at construction; it does not depend on the children.
        return name;
    }

    @Override
    public void start() {
        // Children are called in list order. If one throws, the loop stops and the later children
        // are not reached; the same holds for every loop here.
        for (PolicyRunnerQueueable child : children) child.start();
    }

    @Override
    protected void onSuspend() {
        // Runs only when the aggregate's own state changes. A child suspended on its own stays
        // suspended after a repeated setSuspended(false) on the aggregate.
        for (PolicyRunnerQueueable child : children) child.setSuspended(true);
    }

    @Override
    protected void onResume() {
        for (PolicyRunnerQueueable child : children) child.setSuspended(false);
    }

    @Override
    protected void onDispose() {
        // Runs once, because the base class calls onDispose only once. The children stay in the
        // list afterwards.
        for (PolicyRunnerQueueable child : children) child.dispose();
    }

    @Override
    public void updateConfiguration() {
        for (PolicyRunnerQueueable child : children) child.updateConfiguration();
    }

    @Override
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
        // Every child is given the same whole configuration.
        for (PolicyRunnerQueueable child : children) child.updateConfiguration(config);
    }

    @Override
    public void queueUpdatePoolOnly() {
        // Forwarded as is: nothing is merged or dropped, so each child does its own queueing.
        for (PolicyRunnerQueueable child : children) child.queueUpdatePoolOnly();
    }

    @Override
    public void queueUpdate(NodeId node) {
        for (PolicyRunnerQueueable child : children) child.queueUpdate(node);
    }

    @Override
    public void queueUpdateAllNodes() {
        for (PolicyRunnerQueueable child : children) child.queueUpdateAllNodes();
    }

    @Override
    public void onNodeProvisioned(NodeRecord machine) {
        for (PolicyRunnerQueueable child : children) child.onNodeProvisioned(machine);
    }

    @Override
    public void onNodeRolledOut(NodeRecord machine) {
        for (PolicyRunnerQueueable child : children) child.onNodeRolledOut(machine);
    }

    @Override
    public void onNodeReverted(NodeRecord machine) {
        for (PolicyRunnerQueueable child : children) child.onNodeReverted(machine);
    }

    @Override
    public void onNodeReleased(NodeRecord machine) {
        for (PolicyRunnerQueueable child : children) child.onNodeReleased(machine);
    }

    @Override
    public void onWorkrateReport(WorkrateReport report) {
        // Every child sees every report, whichever child it concerns.
        for (PolicyRunnerQueueable child : children) child.onWorkrateReport(report);
    }

    @Override
    public void onMachineLoadReport(MachineLoadReport report) {
        for (PolicyRunnerQueueable child : children) child.onMachineLoadReport(report);
    }

    @Override
    public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        // Transition events go to all children, not only to the child whose recommendation started
        // the transition.
        for (PolicyRunnerQueueable child : children) child.onHandoverStart(transitionId, segmentName, oldMediator, newMediator);
    }

    @Override
    public void onHandoverComplete(String transitionId) {
        for (PolicyRunnerQueueable child : children) child.onHandoverComplete(transitionId);
    }

    @Override
    public void onHandoverFailure(String transitionId, String reason) {
        for (PolicyRunnerQueueable child : children) child.onHandoverFailure(transitionId, reason);
    }

    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        for (PolicyRunnerQueueable child : children) child.onHandoverSuperseded(transitionId, recoveryTransitionId, segmentName, oldMediator, newMediator);
    }

    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        for (PolicyRunnerQueueable child : children) child.onSwitchoverStart(transitionId, nodeBeingReRouted, oldRouter, newRouter);
    }

    @Override
    public void onSwitchoverComplete(String transitionId) {
        for (PolicyRunnerQueueable child : children) child.onSwitchoverComplete(transitionId);
    }

    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        for (PolicyRunnerQueueable child : children) child.onSwitchoverFailure(transitionId, reason);
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        for (PolicyRunnerQueueable child : children) child.onSwitchoverSuperseded(transitionId, recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
    }
}
