/*
 * Declares a policy runner's lifecycle (start, suspend, reconfigure, dispose) and makes it a
 * listener for node lifecycle, load reports, handovers and switchovers, so control events reach
 * it. PolicyRunnerQueueable adds requests to queue an update for one node, for all nodes or for
 * the pool only. DelegatingPolicyRunner forwards every call, toString included, unchanged to a
 * wrapped queueable runner, so a subclass can override single methods while the rest pass through.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;

public interface PolicyRunner 
    extends CdmControlClientAspects.NodeLifecycleListener, CdmControlClientAspects.NodeLoadListener,
    CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {

    /** starts a newly created policy runner */
    public void start();
    
    public boolean isDisposed();
    /** stops the policy runner */
    public void dispose();
    
    /** @return true if this policy runner is suspended */
    public boolean isSuspended();
    
    /** sets this policy runner either to be suspended, or un-suspended */
    public void setSuspended(boolean isSuspended);
    
    public String getStatus();
    public String getName();
    
    /** reloads the configuration */
    public void updateConfiguration();
    /** sets the configuration directly */
    public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config);

    /**
     * The three queue methods differ only in scope: one node, all nodes, or the pool only.
     */
    public static interface PolicyRunnerQueueable extends PolicyRunner {
        public void queueUpdatePoolOnly();
        public void queueUpdate(NodeId node);
        public void queueUpdateAllNodes();
    }

    public static class DelegatingPolicyRunner implements PolicyRunnerQueueable {

        /**
         * Fixed at construction, so every forwarded call reaches the same instance.
         */
        protected final PolicyRunnerQueueable delegate;
        
        /**
         * There is no null check, so a null delegate fails with NullPointerException on the first
         * forwarded call.
         */
        public DelegatingPolicyRunner(PolicyRunnerQueueable delegate) {
            this.delegate = delegate;
        }

        @Override
        public String toString() {
            // Forwarding toString makes logs that print the wrapper show the delegate's text.
            return delegate.toString();
        }

        /**
         * The wrapper keeps no state of its own, so isDisposed, isSuspended and getStatus always
         * report the delegate's state.
         */
        @Override
        public void start() {
            delegate.start();
        }

        @Override
        public void dispose() {
            delegate.dispose();
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        @Override
        public String getStatus() {
            return delegate.getStatus();
        }

        @Override
        public boolean isDisposed() {
            return delegate.isDisposed();
        }

        @Override
        public boolean isSuspended() {
            return delegate.isSuspended();
        }

        @Override
        public void setSuspended(boolean suspended) {
            delegate.setSuspended(suspended);
        }

        @Override
        public void updateConfiguration() {
            delegate.updateConfiguration();
        }

        @Override
        public void updateConfiguration(DmnPolicyManager.PolicyConfiguration config) {
            delegate.updateConfiguration(config);
        }

        /**
         * Node lifecycle and load events are forwarded with the same arguments and no filtering,
         * so the delegate sees every event this wrapper receives.
         */
        @Override
        public void onNodeProvisioned(NodeRecord machine) {
            delegate.onNodeProvisioned(machine);
        }

        @Override
        public void onNodeReleased(NodeRecord machine) {
            delegate.onNodeReleased(machine);
        }

        @Override
        public void onNodeReverted(NodeRecord machine) {
            delegate.onNodeReverted(machine);
        }

        @Override
        public void onNodeRolledOut(NodeRecord machine) {
            delegate.onNodeRolledOut(machine);
        }

        @Override
        public void onMachineLoadReport(MachineLoadReport report) {
            delegate.onMachineLoadReport(report);
        }

        @Override
        public void onWorkrateReport(WorkrateReport report) {
            delegate.onWorkrateReport(report);
        }

        /**
         * Handover callbacks are forwarded argument for argument; a superseded handover also
         * carries the id of the recovery transition.
         */
        @Override
        public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
            delegate.onHandoverStart(transitionId, segmentName, oldMediator, newMediator);
        }

        @Override
        public void onHandoverComplete(String transitionId) {
            delegate.onHandoverComplete(transitionId);
        }

        @Override
        public void onHandoverFailure(String transitionId, String reason) {
            delegate.onHandoverFailure(transitionId, reason);
        }

        @Override
        public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
            delegate.onHandoverSuperseded(transitionId, recoveryTransitionId, segmentName, oldMediator, newMediator);
        }

        /**
         * Switchover callbacks mirror the handover ones but name the node being re-routed and its
         * old and new router.
         */
        @Override
        public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
            delegate.onSwitchoverStart(transitionId, nodeBeingReRouted, oldRouter, newRouter);
        }

        @Override
        public void onSwitchoverComplete(String transitionId) {
            delegate.onSwitchoverComplete(transitionId);
        }

        @Override
        public void onSwitchoverFailure(String transitionId, String reason) {
            delegate.onSwitchoverFailure(transitionId, reason);
        }

        @Override
        public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
            delegate.onSwitchoverSuperseded(transitionId, recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
        }

        /**
         * Queue requests go straight to the delegate; this wrapper holds no queue of its own.
         */
        @Override
        public void queueUpdate(NodeId node) {
            delegate.queueUpdate(node);
        }

        @Override
        public void queueUpdateAllNodes() {
            delegate.queueUpdateAllNodes();
        }

        @Override
        public void queueUpdatePoolOnly() {
            delegate.queueUpdatePoolOnly();
        }
        
    }
}
