/*
 * Tracks each segment handover at the control plane until every affected node has reported, and
 * builds a recovery transition when the handover cannot finish. createHandover registers an
 * ActiveHandoverAtControl under its transition uid, and processMessage routes State, RouterUpdate
 * and DownstreamComplete messages to it by that uid. onHandoverComplete drops the entry. A
 * handover tells the old mediator to begin; after the state transfer it asks every live MR to
 * update its routing, announces cross-stream completion once they all reply, and succeeds once
 * every awaited LPP has reported downstream complete. A lost mediator or mediator target marks the
 * handover POSSIBLY_AFFECTED, and generateFixingTransition then yields an ActiveHandoverRecovery
 * that drives aborts and re-homing as a chain of receipted tasklets. preAttach must run first,
 * because node is used by message handling, the handovers and toString.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.executors.Tasklets;
import com.soltator.util.javalang.ReflectionUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For each segment-handover, track the processing at the control plane, waiting for all downstream nodes etc to complete
 */
class HandoverControlProcessorForUniDir implements HandoverControlProcessor, MessageProcessor.ControlMessageProcessor, NodeAttachable {

    /**
     * Used only to warn when a discard-backup message cannot be sent; other progress goes to the
     * transitions logger.
     */
    private static final Logger LOG = Loggers.getLogger(HandoverControlProcessorForUniDir.class);
    
    /**
     * Keyed by the transition uid. The map is locked for insert, remove and lookup.
     */
    private final Map<String,ActiveHandoverAtControl> activeHandoverMap = new LinkedHashMap<String,ActiveHandoverAtControl>();
    /**
     * Assigned only in preAttach and never cleared in postDetach, so any message handling or
     * toString before attachment has no node to use.
     */
    private Node node;
    private final Dmn1NetworkInfo networkInfo;
    private final SimpleNodeComms comms;
    /**
     * Consulted only by generateFixingTransition, to choose the node that should end up owning the
     * segment.
     */
    private final ResilienceManager resilienceStrategy;
    
    public HandoverControlProcessorForUniDir(Dmn1NetworkInfo networkInfo, SimpleNodeComms comms, ResilienceManager resilienceManager) {
        this.networkInfo = networkInfo;
        this.comms = comms;
        this.resilienceStrategy = resilienceManager;
    }
    
    @Override
    public boolean acceptsMessage(Message msg) {
        // The prefix match claims every message in the handover family, including types
        // processMessage does not handle; those reach its final branch and are reported through
        // node.error instead of being passed to another processor.
        String type = new Dmn1MessageFactory().getType(msg);
        return (type.startsWith("cloudsoft.dmn1.mediation.management.handover."));
    }

    @Override
    public void processMessage(Message msg) {
        // Every exception is reported to node.error rather than thrown. This includes
        // UnknownHandover for a uid that was never created or has already been removed by
        // onHandoverComplete.
        try {
            String type = new Dmn1MessageFactory().getType(msg);
            
            if ("cloudsoft.dmn1.mediation.management.handover.State".equals(type)) {
                // The State payload deserialises to a StateTransferRecord, and its id is the
                // transition uid used as the map key.
                Dmn1MessageFactory.StateTransferRecord record = (Dmn1MessageFactory.StateTransferRecord) node.getProperties().instantiate(msg.getPayload());
                getHandover(record.getId()).onStateTransferComplete(record);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.RouterUpdate".equals(type)) {
                // RouterUpdate and DownstreamComplete both carry a properties payload, with the
                // transition uid under "handover.uid".
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                getHandover(props.getProperty("handover.uid")).onUpdatedRouter(props);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamComplete".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                getHandover(props.getProperty("handover.uid")).onDownstreamComplete(props);
                
            } else {
                node.error("Control plane's handover-controller received unknown message type "+type+" ("+msg+")");
            }
        } catch (Exception e) {
            node.error(e);
        }
    }

    /**
     * Throws instead of returning null, so processMessage can treat a missing handover like any
     * other failure.
     */
    private ActiveHandoverAtControl getHandover(String id) throws UnknownHandover {
        ActiveHandoverAtControl handover;
        // Only the lookup holds the lock. The returned handover is then used outside it, so its
        // methods are not serialised against each other by this lock.
        synchronized(activeHandoverMap) {
            handover = activeHandoverMap.get(id);
        }
        if (handover == null) throw new UnknownHandover(id);
        return handover;
    }
    
    @Override
    public ActiveHandoverAtControl createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
        // The key is the descriptor's transition id as a string. A second descriptor with the same
        // id replaces the earlier entry, and messages then reach only the newer handover.
        ActiveHandoverAtControl handover = new ActiveHandoverAtControl(transitionDescriptor);
        synchronized(activeHandoverMap) {
            activeHandoverMap.put(handover.uid, handover);
        }
        return handover;
    }
    
    @Override
    public void onHandoverComplete(String transitionId) {
        synchronized(activeHandoverMap) {
            // Removing an id that is not present does nothing. After removal, late messages for
            // this uid end in UnknownHandover.
            activeHandoverMap.remove(transitionId);
        }
    }
    
    @Override
    public void postDetach(Node node) {
    }

    @Override
    public void preAttach(Node node) {
        // Needed before any handover work, since every handover sends through this node's
        // communications.
        this.node = node;
    }
    
    @Override
    public String toString() {
        // Reads node.getAddress(), so it depends on preAttach having run.
        return getClass().getSimpleName() + "[" + node.getAddress() + "]";
    }

    /**
     * Raised by getHandover when no active handover has the given uid. Its message names that uid.
     */
    public static class UnknownHandover extends Exception {
        private static final long serialVersionUID = 1L;
        public UnknownHandover(String id) {
            super("handover for "+id+" is not known");
        }
    }

    /**
     * One handover's progress. doStart stores the canonical topology and records the LPPs to wait
     * for; onStateTransferComplete records the MRs to wait for; checkIfComplete turns the emptying
     * of those sets into cross-stream completion and then success. failedNodes accumulates
     * node-down reports and is handed to any recovery transition.
     */
    private class ActiveHandoverAtControl extends Transition {
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        private final Collection<NodeId> targetsOld;
        private final Collection<NodeId> targetsNew;
        private boolean beginReceived = false;
        private boolean stateTransferComplete = false;
        private boolean crossStreamComplete = false;
        /**
         * Stays empty until onStateTransferComplete fills it, so an empty set means nothing until
         * stateTransferComplete is true.
         */
        private final Collection<NodeId> routersToReportUpdated = new HashSet<NodeId>();
        /**
         * Filled in doStart and emptied by DownstreamComplete messages and node-down reports.
         */
        private final Set<NodeId> lppsNeedingUpdate = new LinkedHashSet<NodeId>();
        /**
         * Computed once at construction and unmodifiable; later node-down reports do not change
         * it.
         */
        private final Set<NodeId> affectedNodes;
        /**
         * Only ever grows. Besides pruning, it filters the MRs awaited after the state transfer
         * and is passed on to the recovery transition.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private ManagementNodeExpectedTopology canonicalTopology;
        
        public ActiveHandoverAtControl(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
            super(transitionDescriptor);
            this.uid = transitionDescriptor.getId().getTransitionIdAsString();
            this.segment = transitionDescriptor.getSegment();
            this.mOld = transitionDescriptor.getOldMediator();
            this.mNew = transitionDescriptor.getNewMediator();
            // Both target lists are taken from the topology at construction. doOnNodeDown and
            // deduceAffectedNodes use these lists, not the live topology.
            this.targetsOld = networkInfo.getTopology().getTargetsOf(mOld);
            this.targetsNew = networkInfo.getTopology().getTargetsOf(mNew);
            // At this point failedNodes is still the empty set from its initialiser. The result is
            // therefore all five groups in insertion order, with duplicates merged.
            affectedNodes = Collections.<NodeId>unmodifiableSet(deduceAffectedNodes());
        }

        /**
         * The old and new mediators, their targets and all MRs, excluding any nodes already known to have failed.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            result.add(mOld);
            result.add(mNew);
            result.addAll(targetsOld);
            result.addAll(targetsNew);
            result.addAll(networkInfo.getAllMRs());
            result.removeAll(failedNodes);

            return result;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            // Kept for onStateTransferComplete, which dereferences it. The State message therefore
            // has to follow doStart.
            this.canonicalTopology = canonicalTopology;
            
            // "expect" this segment to now be on the new node
            canonicalTopology.expectSegmentMoving(segment, mOld, mNew);
            
            // Every LPP that is still up is expected to report downstream complete
            lppsNeedingUpdate.addAll(networkInfo.getAllLpps());
            // removeAll returns true only when at least one LPP was already known to be down, and
            // only that case is logged.
            if (lppsNeedingUpdate.removeAll(failedNodes)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" removed expectation of messages from down LPPs");
            }
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) { 
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" beginning: segment="+(segment)+"; mOld="+mOld+"; mNew="+mNew+"; lpps="+lppsNeedingUpdate+"; mrs="+routersToReportUpdated);
            }
            // The begin message goes to the old mediator alone. The later replies come from that
            // mediator's state transfer and from the MRs and LPPs.
            node.getCommunications().sendMessage(new Dmn1MessageFactory().newMediationSegmentHandoverBegin(
                    new BasicControlMessageFactory.TransitionId(uid), segment, mOld, mNew), mOld);
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Every reported node is recorded first, so later steps such as filling the MR set
            // after state transfer skip it even when this method returns early.
            failedNodes.addAll(nodes);
            // The first node that is a mediator or one of their targets returns POSSIBLY_AFFECTED
            // at once. Nodes after it in the batch are not pruned and checkIfComplete is skipped.
            // For example, with nodes [mNew, lpp1], lpp1 stays in lppsNeedingUpdate.
            for (NodeId node : nodes) {
                if (node.equals(mOld)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" old mediator "+mOld+" is down");
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else if (node.equals(mNew)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" new mediator "+mNew+" is down");
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else if (targetsOld.contains(node)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" old mediator's TP "+node+" is down");
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else if (targetsNew.contains(node)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" new mediator's TP "+node+" is down");
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else {
                    // Any other down node is simply no longer waited for, whether it was an
                    // awaited MR, an awaited LPP or neither.
                    if (routersToReportUpdated.contains(node)) {
                        DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" MR "+node+" is down");
                        routersToReportUpdated.remove(node);
                    }
                    if (lppsNeedingUpdate.contains(node)) {
                        DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" LPP "+node+" is down");
                        lppsNeedingUpdate.remove(node);
                    }
                }
            }
            // Pruning can remove the last outstanding reply. For example, if only lpp2 is awaited
            // after cross-stream completion and lpp2 goes down, the set becomes empty and
            // onSuccess runs here.
            checkIfComplete();
            return EventHandleResult.OK;
        }
        
        @Override
        public Transition generateFixingTransition(
                ManagementNodeExpectedTopology canonicalTopology) {
            // The recovery gets a new id that supersedes this handover's id, and the resilience
            // manager picks the target master for that id and this segment.
            BasicControlMessageFactory.TransitionId recoveryTransitionId = BasicControlMessageFactory.TransitionId.newSupersedingTransition(getId());
            NodeId mDesired = resilienceStrategy.pickPromotableSegmentMaster(recoveryTransitionId, segment);
            TransitionDescriptors.SegmentHandoverRecoveryDescriptor recoverDescriptor = new TransitionDescriptors.SegmentHandoverRecoveryDescriptor(recoveryTransitionId, segment, mOld, mNew, mDesired);
            // This handover's failedNodes is passed along so that the recovery leaves dead nodes
            // out of its affected set and abort decisions.
            return new ActiveHandoverRecovery(recoverDescriptor, this, failedNodes);
        }
        
        @Override
        public String toString() {
            // Stages are checked in order, so the first unmet one is reported. With state received
            // and 3 MRs outstanding, the text reads "awaiting 3 routers".
            String description = (!beginReceived) ? "awaiting initialisation" : 
                ((!stateTransferComplete) ? "awaiting segment state" : 
                (!routersToReportUpdated.isEmpty()) ? "awaiting "+routersToReportUpdated.size()+" routers" : 
                "cross-stream complete");
            return getDescriptor()+":["+description+"]";
        }
        
        /**
         * Moves the expected topology to mNew, releases backups that only mOld needed, then starts
         * the router-update round whose replies checkIfComplete counts.
         */
        public void onStateTransferComplete(Dmn1MessageFactory.StateTransferRecord stateTransferRecord) {
            // From now, the expectation is that it is really on mNew. Any T records for this segment, coming from 
            // any predecessor are expected to be routed to mNew.
            canonicalTopology.finishedSegmentMoved(segment, mNew);
            
            // Backups of mOld that are not backups of mNew no longer need this segment
            Collection<NodeId> discardedBackups = CollectionsUtils.findExtras(canonicalTopology.getBackupNodesFor(mOld), canonicalTopology.getBackupNodesFor(mNew));
            // Each discard goes to one backup that served mOld but not mNew. A send failure is
            // only logged and the loop continues, so backup clean-up never fails the handover.
            for (NodeId discardedBackup : discardedBackups) {
                try {
                    node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newDiscardSegmentBackupsMessage(getId(), mOld, Collections.singleton(segment)), discardedBackup);
                } catch (CommsException e) {
                    LOG.log(Level.WARNING, "Error sending discard-backup message to "+discardedBackup+" for segment "+segment, e);
                }
            }
            
            // Now mOld has sent the state to mNew. By inspecting the topology, we know how many MRs should report back
            // that they have updated their routing map.
            synchronized (networkInfo) {
                // The MR set is filled, stateTransferComplete is set and failed MRs are removed
                // under the networkInfo lock. From here on, an empty router set means every live
                // MR has replied.
                routersToReportUpdated.addAll(networkInfo.getAllMRs());
                stateTransferComplete = true;
                if (routersToReportUpdated.removeAll(failedNodes)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" removed expectation of messages from down MRs");
                }
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" detected state transfer complete at the control plane: "
                            +"segment="+segment+"; mrs="+routersToReportUpdated);
                }
            }
            
            // Message all the routers to let them know that the routing table entry must be updated.
            LinkedHashSet<NodeId> routers = new LinkedHashSet<NodeId>(routersToReportUpdated);
            // Iterates over a snapshot, so removals by onUpdatedRouter or doOnNodeDown while
            // messages are being sent do not disturb this loop.
            for (NodeId mr : routers) {
                try {
                    node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverUpdateRouter(
                            new BasicControlMessageFactory.TransitionId(uid), mr, segment, mOld, mNew), mr);
                } catch (CommsException e) {
                    // A failed send goes to onFailure, and the loop still goes on to the remaining
                    // MRs.
                    onFailure(e);
                }
            }
            
            // If no live MR was awaited, the router set is already empty and cross-stream
            // completion is announced immediately.
            checkIfComplete();
        }

        public void onUpdatedRouter(PropertiesContext props) {
            try {
                NodeId mr = (NodeId) props.instantiate(props.getProperty("handover.mr"));
                // remove returns false for an MR that was not awaited, including a second reply
                // from the same MR. That case is reported as an error and skips the completion
                // check.
                boolean removed = routersToReportUpdated.remove(mr);
                if (!removed) {
                    node.error("unexpected MR node "+mr+" replied on update-router-complete for handover "+uid);
                    return;
                }
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) { 
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" detected updated router at the control plane: "
                            +"segment="+segment+"; mr="+mr+"; remaining="+routersToReportUpdated);
                }
                checkIfComplete();
                
            } catch (Exception e) {
                node.error(e);
            }
        }

        public void onDownstreamComplete(PropertiesContext props) {
            try {
                // Unlike the router case, an LPP that is not awaited is not reported; remove is a
                // no-op and the check still runs.
                NodeId lpp = (NodeId) props.instantiateFromKey("handover.lpp");
                lppsNeedingUpdate.remove(lpp);
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) { 
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" detected downstream complete at the control plane: "
                            +"segment="+segment+"; lpp="+lpp+"; remaining="+lppsNeedingUpdate);
                }
                checkIfComplete();
                
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                node.error(e);
            }
        }
        
        private void onCrossStreamCompletion() {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE))
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+uid+" detected as complete at the control plane, now telling network ("+segment+" is now on "+mNew+")");
            try {
                // The notice goes to mOld, mNew and every MR in networkInfo, including MRs already
                // known to be down. The first CommsException stops the remaining sends and goes to
                // onFailure.
                node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(
                        new BasicControlMessageFactory.TransitionId(uid), segment), mOld);
                node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(
                        new BasicControlMessageFactory.TransitionId(uid), segment), mNew);
                for (NodeId mr : networkInfo.getAllMRs()) {
                    node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(
                            new BasicControlMessageFactory.TransitionId(uid), segment), mr);
                }
            } catch (CommsException e) {
                onFailure(e);
            }
        }
        
        /**
         * Announces cross-stream completion once all routers have reported, and succeeds once the
         * downstream LPPs have reported too.
         */
        private void checkIfComplete() {
            // If the cross-stream has completed, then just wait for the downstream to complete too.
            if (stateTransferComplete && routersToReportUpdated.isEmpty() && !crossStreamComplete) {
                // The flag is set before the sends, so this announcement is made once even if
                // checkIfComplete runs again while it is sending.
                crossStreamComplete = true;
                onCrossStreamCompletion();
            }
            
            // Requiring crossStreamComplete means LPPs that finish before the routers cannot
            // complete the handover early.
            if (stateTransferComplete && crossStreamComplete && lppsNeedingUpdate.isEmpty()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION END "+uid+" completed"
                            +" (node "+node.getAddress()+")");
                }
                onSuccess();
            }
        }
    }
    
    /**
     * Recovers a failed handover by moving the segment to mDesired. It aborts the handover at the
     * surviving previous mediators, prepares mDesired, repoints every MR, has mDesired recover
     * from the segment summary, and finally sends the abort to all MRs and LPPs. Each step is a
     * tasklet that waits for a receipt.
     */
    private class ActiveHandoverRecovery extends Transition {
        private final TransitionDescriptors.SegmentHandoverDescriptor failedTransition;
        private final BasicControlMessageFactory.TransitionId uid;
        private final String segment;
        private final NodeId mPreviousOld;
        private final NodeId mPreviousNew;
        private final NodeId mDesired;
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private volatile Set<NodeId> affectedNodes;
        /**
         * The three maps hold one receipted tasklet per node, in network-info order, for the
         * phases built in doStart.
         */
        private final Map<NodeId, Tasklets.Tasklet> mrUpdateParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private final Map<NodeId, Tasklets.Tasklet> mrAbortParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private final Map<NodeId, Tasklets.Tasklet> lppAbortParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private Tasklets.Tasklet transitionWork;
        
        public ActiveHandoverRecovery(TransitionDescriptors.SegmentHandoverRecoveryDescriptor transitionDescriptor, ActiveHandoverAtControl failedTransition, Set<NodeId> failedNodes) {
            super(transitionDescriptor);
            // The original descriptor is kept for its transition id, which the abort messages
            // carry alongside the recovery's own id.
            this.failedTransition = (TransitionDescriptors.SegmentHandoverDescriptor) failedTransition.getDescriptor();
            this.uid = transitionDescriptor.getId();
            this.mPreviousOld = transitionDescriptor.getPreviousOldMediator();
            this.mPreviousNew = transitionDescriptor.getPreviousNewMediator();
            this.mDesired = transitionDescriptor.getDesiredMediator();
            this.segment = transitionDescriptor.getSegment();
            // Copied, so later changes to the failed handover's set do not alter this recovery.
            this.failedNodes.addAll(failedNodes);
            affectedNodes = Collections.<NodeId>unmodifiableSet(deduceAffectedNodes());

            // Recovery only makes sense for the same segment, and the message includes both
            // descriptors for diagnosis.
            assert segment.equals(failedTransition.segment) : "recovery="+transitionDescriptor+"; failed="+failedTransition.getDescriptor();
        }

        /**
         * Unlike the handover's set, this one includes every LPP, and failedNodes is already
         * filled, so known-dead nodes are actually removed.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Dmn1Topology topology = networkInfo.getTopology();
            Set<NodeId> result = new LinkedHashSet<NodeId>();

            result.add(mPreviousOld);
            result.add(mPreviousNew);
            result.addAll(topology.getTargetsOf(mPreviousOld));
            result.addAll(topology.getTargetsOf(mPreviousNew));
            result.addAll(networkInfo.getAllLpps());
            result.addAll(networkInfo.getAllMRs());

            result.removeAll(failedNodes);

            return result;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            BasicControlMessageFactory.TransitionId failedHandoverId = failedTransition.getId();
            // These decide which previous mediators are skipped below. Neither is consulted for
            // mDesired, the MRs or the LPPs.
            boolean mOldFailed = failedNodes.contains(mPreviousOld);
            boolean mNewFailed = failedNodes.contains(mPreviousNew);
            Dmn1MessageFactory mf = Dmn1MessageFactory.INSTANCE;
            
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+this.uid+" starting recovery of "+failedHandoverId+", "+this);
            }
            
            // Tell each previous mediator that the handover is aborted.
            // If it failed, or it happens to be mDesired, then nothing is sent.
            Tasklets.Tasklet mPreviousOldAbort = (mOldFailed || mPreviousOld.equals(mDesired)) 
                    ? new Tasklets.NoopTasklet("mPreviousOld-handover-abort")
                    : TaskletHelpers.sendMessageWithReceipt(comms,
                        mf.newMediationSegmentHandoverAbortedMessage(getId(), 
                                getId().getTransitionIdAsString(), 
                                failedHandoverId.getTransitionIdAsString(), 
                                segment, 
                                mDesired), 
                        mPreviousOld,
                        "mPreviousOld-handover-abort("+uid+")");

            // Same rule as for the previous old mediator: a no-op when it is down or is itself the
            // chosen master, since mDesired receives recovery messages instead.
            Tasklets.Tasklet mPreviousNewAbort = (mNewFailed || mPreviousNew.equals(mDesired)) 
                    ? new Tasklets.NoopTasklet("mPreviousNew-handover-abort")
                    : TaskletHelpers.sendMessageWithReceipt(comms,
                        mf.newMediationSegmentHandoverAbortedMessage(getId(), 
                                getId().getTransitionIdAsString(), 
                                failedHandoverId.getTransitionIdAsString(), 
                                segment, 
                                mDesired), 
                        mPreviousNew,
                        "mPreviousNew-handover-abort("+uid+")");

            // Tell the intended new mediator to prepare for a recovery
            Tasklets.Tasklet mDesiredPreRecovery = TaskletHelpers.sendMessageWithReceipt(comms,
                    mf.newPreRecoverSegmentOnHandoverFailure(getId(), segment),
                    mDesired,
                    "mDesired-pre-handover-recovery("+uid+")");
            
            // Each MR is told to map this one segment to mDesired.
            for (NodeId mr : networkInfo.getAllMRs()) {
                mrUpdateParts.put(
                        mr,
                        TaskletHelpers.sendMessageWithReceipt(comms,
                                mf.newRouterUpdateRecoveryMessage(getId(), Collections.singletonMap(segment, mDesired)),
                                mr,
                                "mr-handover-abort("+uid+")"));
            }

            // Now notify all downstream nodes.
            SegmentSummary summary = canonicalTopology.getSegmentSummary(segment);
            // The recovery message carries the canonical segment summary for this segment, read
            // when doStart runs.
            Tasklets.Tasklet mDesiredRecovery = TaskletHelpers.sendMessageWithReceipt(comms,
                    mf.newRecoverSegmentOnHandoverFailure(getId(), summary), 
                    mDesired, 
                    "mDesired-handover-recovery("+uid+")");

            // A separate abort tasklet per MR, kept apart from the router updates, because it runs
            // in a later phase.
            for (NodeId mr : networkInfo.getAllMRs()) {
                mrAbortParts.put(
                        mr,
                        TaskletHelpers.sendMessageWithReceipt(comms,
                                mf.newMediationSegmentHandoverAbortedMessage(getId(), 
                                        getId().getTransitionIdAsString(), 
                                        failedHandoverId.getTransitionIdAsString(), 
                                        segment,
                                        mDesired),
                                mr,
                                "mr-handover-abort("+uid+")"));
            }

            for (NodeId lpp : networkInfo.getAllLpps()) {
                lppAbortParts.put(
                        lpp,
                        TaskletHelpers.sendMessageWithReceipt(comms,
                                mf.newMediationSegmentHandoverAbortedMessage(getId(), 
                                        getId().getTransitionIdAsString(), 
                                        failedHandoverId.getTransitionIdAsString(), 
                                        segment,
                                        mDesired),
                                lpp,
                                "lpp-handover-abort("+uid+")"));
            }

            // Four phases, each waiting on the one before: the mediator aborts and mDesired
            // preparation in parallel; then every MR update; then mDesired's recovery; then the MR
            // and LPP aborts together. So MRs point at mDesired before it recovers the segment.
            transitionWork = Tasklets.makeSequential(
                    Tasklets.makeParallel(mPreviousOldAbort, mPreviousNewAbort, mDesiredPreRecovery),
                    Tasklets.makeParallel(mrUpdateParts.values()),
                    mDesiredRecovery,
                    Tasklets.makeParallel(Tasklets.makeParallel(mrAbortParts.values()), Tasklets.makeParallel(lppAbortParts.values())));

            // The outcome of the whole chain is delivered through the callback from
            // createCallback, not returned here.
            transitionWork.run(createCallback());
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            // Fixed at construction from the surviving nodes, so failures after that are not
            // reflected.
            return affectedNodes;
        }
    }
}
