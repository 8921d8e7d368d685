/*
 * Tracks segment handovers on the control plane and builds a recovery for a handover hit by node
 * failures. Each handover moves one segment from an old mediator to a new one. createHandover
 * registers an ActiveHandoverAtControl under its uid, and processMessage routes incoming handover
 * messages to it. The handover moves through state transfer, router updates and downstream reports
 * before calling onSuccess. generateFixingTransition turns a handover into an
 * ActiveHandoverRecovery, which sends abort, recovery and router-update messages as a chain of
 * tasklets. The registry map is locked on itself, and the node given to preAttach must be set
 * before messages are processed.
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
 * Filters and handles handover control messages, and creates and registers active handovers; it
 * has no node until preAttach runs.
 */
class HandoverControlProcessorForUniDir implements HandoverControlProcessor, MessageProcessor.ControlMessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(HandoverControlProcessorForUniDir.class);
    
    // keyed by handover-id
    private final Map<String,ActiveHandoverAtControl> activeHandoverMap = new LinkedHashMap<String, ActiveHandoverAtControl>();
    /**
     * Set in preAttach and not cleared in postDetach; processMessage, toString and every handover
     * send go through it.
     */
    private Node node;
    private final Dmn1NetworkInfo networkInfo;
    /**
     * Used only by the recovery's tasklets; the handover itself sends through
     * node.getCommunications().
     */
    private final SimpleNodeComms comms;
    /**
     * Consulted only in generateFixingTransition to pick the mediator that should end up with the
     * segment.
     */
    private final ResilienceManager resilienceStrategy;
    
    
    public HandoverControlProcessorForUniDir(Dmn1NetworkInfo networkInfo, SimpleNodeComms comms, ResilienceManager resilienceManager) {
        this.networkInfo = networkInfo;
        this.comms = comms;
        this.resilienceStrategy = resilienceManager;
    }
    
    /**
     * Matches by prefix alone, so a type under this prefix that processMessage does not know still
     * gets accepted and reaches its error branch.
     */
    public boolean acceptsMessage(Message msg) {
        String type = new Dmn1MessageFactory().getType(msg);
        return type.startsWith("cloudsoft.dmn1.mediation.management.handover.");
    }

    public void processMessage(Message msg) {
        try {
            String type = new Dmn1MessageFactory().getType(msg);
            
            // Each branch finds the handover by id, and getHandover throws UnknownHandover if it
            // is not registered.
            if ("cloudsoft.dmn1.mediation.management.handover.State".equals(type)) {
                // The payload is instantiated and cast to a StateTransferRecord, whose getId must
                // equal the uid the handover was registered under.
                Dmn1MessageFactory.StateTransferRecord stateTransferRecord = (Dmn1MessageFactory.StateTransferRecord) node.getProperties().instantiate(msg.getPayload());
                getHandover(stateTransferRecord.getId()).onStateTransferComplete(stateTransferRecord);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.RouterUpdate".equals(type)) {
                // RouterUpdate and DownstreamComplete payloads are property sets that carry the
                // handover id under "handover.uid".
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                getHandover(p.getProperty("handover.uid")).onUpdatedRouter(p);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamComplete".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                getHandover(p.getProperty("handover.uid")).onDownstreamComplete(p);
            } else {
                node.error("Control plane's handover-controller received unknown message type "+type+" ("+msg+")");
            }
            
        } catch (Exception e) {
            node.error(e);
        }
    }

    /**
     * The lookup is synchronized, like createHandover and onHandoverComplete.
     */
    private ActiveHandoverAtControl getHandover(String id) throws UnknownHandover {
        // Only the map read holds the lock; the handover it finds is then driven without that
        // lock.
        ActiveHandoverAtControl h;
        synchronized (activeHandoverMap) {
            h = activeHandoverMap.get(id);
        }
        // A missing id throws rather than returning null, and this includes one already removed by
        // onHandoverComplete.
        if (h == null) throw new UnknownHandover(id);
        return h;
    }

    public ActiveHandoverAtControl createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
        // The constructor reads the targets of both mediators from the topology as it stands now.
        ActiveHandoverAtControl h = new ActiveHandoverAtControl(transitionDescriptor);
        synchronized (activeHandoverMap) {
            // Map.put replaces any existing entry under the same uid.
            activeHandoverMap.put(h.uid, h);
        }
        return h;
    }

    public void onHandoverComplete(String transitionId) {
        synchronized (activeHandoverMap) {
            // Removing an id that is absent does nothing, so repeated calls are harmless.
            activeHandoverMap.remove(transitionId);
        }
    }

    public void postDetach(Node node) {
    }

    public void preAttach(Node node) {
        this.node = node;
    }

    @Override
    public String toString() {
        // Uses the attached node, so this needs preAttach to have run.
        return getClass().getSimpleName()+"["+node.getAddress()+"]";
    }
    
    /**
     * Checked exception thrown by getHandover; processMessage catches it and reports it through
     * node.error.
     */
    public static class UnknownHandover extends Exception {
        private static final long serialVersionUID = 1L;
        
        public UnknownHandover(String id) {
           super("handover for "+id+" is not known");
        }
    }
    
    /**
     * One in-progress move of a segment from mOld to mNew. It succeeds after three things: the
     * state-transfer message, an update report from every live MR sent a router update, and a
     * downstream report from every live LPP. checkIfComplete re-tests these after each event.
     */
    private class ActiveHandoverAtControl extends Transition {
        /**
         * The transition id as a string; it is both the registry key and the id put in outgoing
         * messages.
         */
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        /**
         * Captured once at construction, so later topology changes are not seen by doOnNodeDown.
         */
        private final Collection<NodeId> targetsOld;
        private final Collection<NodeId> targetsNew;
        
        private boolean beginReceived = false;
        private boolean stateTransferComplete = false;
        private boolean crossStreamComplete = false;
        private boolean crossStreamFailed = false;
        /**
         * Stays empty until onStateTransferComplete fills it, so MRs going down before then are
         * handled by subtracting failedNodes at that point.
         */
        private final Collection<NodeId> routersToReportUpdated = new HashSet<NodeId>();
        /**
         * Filled in doStart, so downstream reports can be counted even before state transfer.
         */
        private final Set<NodeId> lppsNeedingUpdate = new LinkedHashSet<NodeId>();
        private final Set<NodeId> affectedNodes;
        /**
         * Accumulates every node reported down; it is passed to the recovery built by
         * generateFixingTransition.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private ManagementNodeExpectedTopology canonicalTopology;
        
        public ActiveHandoverAtControl(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
            super(transitionDescriptor);
            
            uid = transitionDescriptor.getId().getTransitionIdAsString();
            segment = transitionDescriptor.getSegment();
            mOld = transitionDescriptor.getOldMediator();
            mNew = transitionDescriptor.getNewMediator();
            targetsOld = networkInfo.getTopology().getTargetsOf(mOld);
            targetsNew = networkInfo.getTopology().getTargetsOf(mNew);
            
            // Wrapped unmodifiable so callers of getAffectedNodes cannot change it.
            this.affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
        }

        /**
         * Collects mOld, mNew, the targets of both and all MRs, but no LPPs, unlike the recovery's
         * set. Example: mOld A with target T1, mNew B with targets T1 and T2, and MRs R1 and R2
         * give [A, B, T1, T2, R1, R2], with T1 held once.
         */
        private Set<NodeId> deduceAffectedNodes() {
            // TODO Could put in the (shared) topology object "getAllNodesThatUseSegment(s)"
            // TODO Could listen for non-membership from the LPP, so that can stop waiting for it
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
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            // Kept for onStateTransferComplete, which calls it, so the State message must follow
            // doStart.
            this.canonicalTopology = canonicalTopology;
            
            // Marks the segment as in transit in the expected topology; onStateTransferComplete
            // later calls finishedSegmentMoved.
            canonicalTopology.expectSegmentMoving(segment, mOld, mNew);
            
            // LPPs are awaited from the start, unlike MRs, and those already down are dropped so
            // the handover does not wait on them.
            lppsNeedingUpdate.addAll(networkInfo.getAllLpps());
            if (lppsNeedingUpdate.removeAll(failedNodes)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" removed expectation of messages from down LPPs");
            }
            
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" beginning: segment="+segment+"; mOld="+mOld+"; mNew="+mNew+"; lpps="+lppsNeedingUpdate+"; mrs="+routersToReportUpdated);
            }
            
            // Begin goes only to mOld; later progress arrives as State, RouterUpdate and
            // DownstreamComplete messages through processMessage.
            node.getCommunications().sendMessage(
                new Dmn1MessageFactory().newMediationSegmentHandoverBegin(new BasicControlMessageFactory.TransitionId(uid), segment, mOld, mNew), 
                mOld);
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Records every node first, so failures are kept for generateFixingTransition even
            // when the loop returns early.
            failedNodes.addAll(nodes);
            
            // The first node that is a mediator or a target of either returns POSSIBLY_AFFECTED at
            // once. Later nodes in the collection are then skipped and no completion check runs.
            // Example: [R1, mOld] removes R1 from the awaited MRs, then returns on mOld.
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
                    
                } else if (routersToReportUpdated.contains(node)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" MR "+node+" is down");
                    routersToReportUpdated.remove(node);
                }
                
                // A separate if rather than another else, so a node that is both an awaited MR and
                // an LPP is cleared from both.
                if (lppsNeedingUpdate.contains(node)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" LPP "+node+" is down");
                    lppsNeedingUpdate.remove(node);
                }
            }
            // Losing the last awaited MR or LPP can complete the handover by itself.
            checkIfComplete();
            return EventHandleResult.OK;
        }

        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            // The recovery gets a new id derived from this one. The resilience manager picks the
            // desired master for that id and segment.
            BasicControlMessageFactory.TransitionId recoveryTransitionId = BasicControlMessageFactory.TransitionId.newSupersedingTransition(this.getId());
            NodeId mDesired = resilienceStrategy.pickPromotableSegmentMaster(recoveryTransitionId, segment);
            TransitionDescriptors.SegmentHandoverRecoveryDescriptor recoverDescriptor = new TransitionDescriptors.SegmentHandoverRecoveryDescriptor(recoveryTransitionId, segment, mOld, mNew, mDesired);
            // Passes the live failedNodes set; the recovery copies it, so failures recorded here
            // later do not reach it.
            return new ActiveHandoverRecovery(recoverDescriptor, this, failedNodes);
        }

        @Override
        public String toString() {
            // Shows the first unmet stage in the order the stages are checked.
            String description = 
                    (!beginReceived) ? "awaiting initialisation" : 
                    (!stateTransferComplete) ? "awaiting segment state" :
                    (!routersToReportUpdated.isEmpty()) ? "awaiting "+routersToReportUpdated.size()+" routers" :
                    "cross-stream complete";
            return getDescriptor()+":["+description+"]";
        }

        public void onStateTransferComplete(Dmn1MessageFactory.StateTransferRecord stateTransferRecord) {
            // Records in the expected topology that the segment now sits on mNew.
            canonicalTopology.finishedSegmentMoved(segment, mNew);
            
            // Tell the backup nodes no longer needed that they can discard their backup of the segment
            Collection<NodeId> discardedBackups = CollectionsUtils.findExtras(canonicalTopology.getBackupNodesFor(mOld), canonicalTopology.getBackupNodesFor(mNew));
            for (NodeId discardedBackup : discardedBackups) {
                try {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newDiscardSegmentBackupsMessage(
                                    getId(), mOld, Collections.singleton(segment)), 
                            discardedBackup);
                } catch (CommsException e) {
                    LOG.log(Level.WARNING, "Error sending discard-backup message to "+discardedBackup+" for segment "+segment, e);
                }
            }
            
            // The MR list is read and the flag set under the networkInfo lock. MRs already down
            // are removed so that nothing waits on them.
            synchronized (networkInfo) {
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
            
            // Iterates over a copy, so MRs removed by onUpdatedRouter or doOnNodeDown during the
            // sends do not touch the loop. A failed send calls onFailure, and the remaining MRs
            // are still sent to.
            LinkedHashSet<NodeId> routers = new LinkedHashSet<NodeId>(routersToReportUpdated);
            for (NodeId mr : routers) {
                try {
                    node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverUpdateRouter(
                                new BasicControlMessageFactory.TransitionId(uid), mr, segment, mOld, mNew), 
                        mr);
                } catch (CommsException e) {
                    onFailure(e);
                }
            }
            
            // With no live MRs the set is already empty, so this call can go straight to
            // cross-stream completion.
            checkIfComplete();
        }

        public void onUpdatedRouter(PropertiesContext p) {
            try {
                // The MR's node id is instantiated from the "handover.mr" property.
                NodeId mr = (NodeId) p.instantiate(p.getProperty("handover.mr"));
                boolean removed = routersToReportUpdated.remove(mr);
                // An MR that is not awaited is reported as an error and ignored without a
                // completion check. This covers a duplicate reply and a node already dropped as
                // down.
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
        
        public void onDownstreamComplete(PropertiesContext p) {
            try {
                NodeId lpp = (NodeId) p.instantiateFromKey("handover.lpp");
                // Unlike MR replies, an unknown or duplicate LPP is removed silently with no
                // error.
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

        /**
         * Sends cross-stream complete to mOld, mNew and every MR from networkInfo, with no
         * filtering by failedNodes.
         */
        private void onCrossStreamCompletion() {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+uid+" detected as complete at the control plane, now telling network "+
                    "("+segment+" is now on "+mNew+")");
            }
            
            // TODO Should synchronise on list of targets? 
            try {
                // TODO Do we want all the mrs, or just the affected mr nodes?
                node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(
                                new BasicControlMessageFactory.TransitionId(uid), segment), 
                        mOld);
                node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(
                                new BasicControlMessageFactory.TransitionId(uid), segment), 
                        mNew);
                for (NodeId mr : networkInfo.getAllMRs()) {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamComplete(
                                    new BasicControlMessageFactory.TransitionId(uid), segment), 
                            mr);
                }
            } catch (CommsException e) {
                // The first failed send skips the remaining sends. The flag then blocks onSuccess
                // for good, and onFailure reports the failure.
                crossStreamFailed = true;
                onFailure(e);
            }
        }

        /**
         * Works in two stages. The first fires when state transfer is done and no MR is awaited;
         * crossStreamComplete is set before the sends, so later calls skip it. The second also
         * needs every awaited LPP to have reported and no failed send, then calls onSuccess.
         * Example: state done, no MRs and LPPs {L1} sends cross-stream complete now, and success
         * waits for L1.
         */
        private void checkIfComplete() {
            if (stateTransferComplete && routersToReportUpdated.isEmpty() && !crossStreamComplete) {
                crossStreamComplete = true;
                onCrossStreamCompletion();
            }
            if (stateTransferComplete && crossStreamComplete && !crossStreamFailed && lppsNeedingUpdate.isEmpty()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION END "+uid+" completed"+
                            " (node "+node.getAddress()+")");
                }
                onSuccess();
            }
        }
    }
    
    /**
     * Brings a failed handover's segment to mDesired. Each abort, pre-recovery, recovery and
     * router-update message is a tasklet from TaskletHelpers.sendMessageWithReceipt, run as one
     * chain.
     */
    private class ActiveHandoverRecovery extends Transition {
        /**
         * The failed handover's descriptor; its id goes into every abort message.
         */
        private final TransitionDescriptors.SegmentHandoverDescriptor failedTransition;
        private final BasicControlMessageFactory.TransitionId uid;
        private final String segment;
        private final NodeId mPreviousOld;
        private final NodeId mPreviousNew;
        private final NodeId mDesired;

        /**
         * Copied at construction; nodes in it are skipped when sending and are left out of the
         * affected set.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        /**
         * Assigned once, in the constructor.
         */
        private volatile Set<NodeId> affectedNodes;
        
        /**
         * One tasklet per node, keyed by node, in the order networkInfo returns them.
         */
        private final Map<NodeId, Tasklets.Tasklet> mrUpdateParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private final Map<NodeId, Tasklets.Tasklet> mrAbortParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private final Map<NodeId, Tasklets.Tasklet> lppAbortParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private Tasklets.Tasklet transitionWork;

        public ActiveHandoverRecovery(TransitionDescriptors.SegmentHandoverRecoveryDescriptor transitionDescriptor, ActiveHandoverAtControl failedTransition, Set<NodeId> failedNodes) {
            super(transitionDescriptor);
            this.failedTransition = (TransitionDescriptors.SegmentHandoverDescriptor) failedTransition.getDescriptor();
            this.uid = transitionDescriptor.getId();
            this.mPreviousOld = transitionDescriptor.getPreviousOldMediator();
            this.mPreviousNew = transitionDescriptor.getPreviousNewMediator();
            this.mDesired = transitionDescriptor.getDesiredMediator();
            this.segment = transitionDescriptor.getSegment();
            this.failedNodes.addAll(failedNodes);
            affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
            // Checked only when assertions are enabled: the recovery must be for the failed
            // handover's segment.
            assert segment.equals(failedTransition.segment) : "recovery="+transitionDescriptor+"; failed="+failedTransition.getDescriptor();
        }
        
        /**
         * Unlike the handover's set, this adds all LPPs and removes nodes already down. Example:
         * previous old A with target T1, previous new B (down) with target T2, LPP L1 and MR R1
         * give [A, T1, T2, L1, R1].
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
            boolean mOldFailed = failedNodes.contains(mPreviousOld);
            boolean mNewFailed = failedNodes.contains(mPreviousNew);
            Dmn1MessageFactory mf = Dmn1MessageFactory.INSTANCE;
            
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting recovery of "+failedHandoverId+", "+this);
            }

            Tasklets.Tasklet mPreviousOldAbort;
            // No abort goes to a previous mediator that is down, or that is mDesired itself and
            // gets the pre-recovery and recovery messages instead. A NoopTasklet takes its place
            // in the parallel group.
            if (mOldFailed || mPreviousOld.equals(mDesired)) {
                mPreviousOldAbort = new Tasklets.NoopTasklet("mPreviousOld-handover-abort");
            } else {
                mPreviousOldAbort = TaskletHelpers.sendMessageWithReceipt(comms, mf.newMediationSegmentHandoverAbortedMessage(getId(), getId().getTransitionIdAsString(), failedHandoverId.getTransitionIdAsString(), segment, mDesired), mPreviousOld, "mPreviousOld-handover-abort("+uid+")");
            }
            
            Tasklets.Tasklet mPreviousNewAbort;
            if (mNewFailed || mPreviousNew.equals(mDesired)) {
                mPreviousNewAbort = new Tasklets.NoopTasklet("mPreviousNew-handover-abort");
            } else {
                mPreviousNewAbort = TaskletHelpers.sendMessageWithReceipt(comms, mf.newMediationSegmentHandoverAbortedMessage(getId(), getId().getTransitionIdAsString(), failedHandoverId.getTransitionIdAsString(), segment, mDesired), mPreviousNew, "mPreviousNew-handover-abort("+uid+")");
            }
            Tasklets.Tasklet mDesiredPreRecovery = TaskletHelpers.sendMessageWithReceipt(comms, mf.newPreRecoverSegmentOnHandoverFailure(getId(), segment), mDesired, "mDesired-pre-handover-recovery("+uid+")");
            
            // Do each one separately, one tasklet per MR
            for (NodeId mr : networkInfo.getAllMRs()) {
                // Down MRs get no tasklet; each live MR is told the segment now maps to mDesired.
                if (failedNodes.contains(mr)) continue;
                mrUpdateParts.put(mr, 
                        TaskletHelpers.sendMessageWithReceipt(comms, mf.newRouterUpdateRecoveryMessage(getId(), Collections.singletonMap(segment, mDesired)), mr, "mr-handover-abort("+uid+")"));
            }
            
            // The summary is read from the canonical topology at doStart, before any tasklet runs,
            // and is sent to mDesired.
            SegmentSummary summary = canonicalTopology.getSegmentSummary(segment);
            Tasklets.Tasklet mDesiredRecovery = TaskletHelpers.sendMessageWithReceipt(comms, mf.newRecoverSegmentOnHandoverFailure(getId(), summary), mDesired, "mDesired-handover-recovery("+uid+")");
            
            // Do each one separately, one tasklet per MR
            for (NodeId mr : networkInfo.getAllMRs()) {
                if (failedNodes.contains(mr)) continue;
                mrAbortParts.put(mr, 
                        TaskletHelpers.sendMessageWithReceipt(comms, mf.newMediationSegmentHandoverAbortedMessage(getId(), getId().getTransitionIdAsString(), failedHandoverId.getTransitionIdAsString(), segment, mDesired), mr, "mr-handover-abort("+uid+")"));
            }
            
            // Do each one separately, one tasklet per LPP
            for (NodeId lpp : networkInfo.getAllLpps()) {
                if (failedNodes.contains(lpp)) continue;
                lppAbortParts.put(lpp, 
                        TaskletHelpers.sendMessageWithReceipt(comms, mf.newMediationSegmentHandoverAbortedMessage(getId(), getId().getTransitionIdAsString(), failedHandoverId.getTransitionIdAsString(), segment, mDesired), lpp, "lpp-handover-abort("+uid+")"));
            }

            // The groups go to makeSequential in this order. First come the aborts to the previous
            // mediators together with pre-recovery on mDesired. Then all router updates run, then
            // recovery on mDesired, then the aborts to MRs and LPPs together.
            transitionWork = Tasklets.makeSequential(
                Tasklets.makeParallel(
                        mPreviousOldAbort, 
                        mPreviousNewAbort,
                        mDesiredPreRecovery),
                Tasklets.makeParallel(mrUpdateParts.values()),
                mDesiredRecovery,
                Tasklets.makeParallel(
                    Tasklets.makeParallel(mrAbortParts.values()),
                    Tasklets.makeParallel(lppAbortParts.values())));
            // Runs the chain with the callback from createCallback, which receives the chain's
            // outcome.
            transitionWork.run(createCallback());
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
    }
}
