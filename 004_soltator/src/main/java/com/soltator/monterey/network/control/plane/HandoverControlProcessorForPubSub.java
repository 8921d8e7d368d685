/*
 * Coordinates mediation segment handovers at the control node. createHandover registers an
 * ActiveHandoverAtControl under its uid. Its doStart records the segment as moving in the expected
 * topology and sends the begin message to the old mediator. Incoming handover messages are parsed
 * and routed by uid to that handover. A handover completes once both mediators have reported
 * cross-stream completion and every LPP known at creation has reported downstream completion or
 * gone down; it then marks the segment moved and calls onSuccess. preAttach must run before
 * messages arrive or handovers start, because both use the attached node.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;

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
 * Mediation segment handover control processor; handles:
 * 
 * <ul>
 * <li>
 * <code>cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtOld</code> - sent from
 * old M to control to inform that it has completed cross-streams
 * <li>
 * <code>cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtNew</code> - sent from
 * new M to control to inform that it has completed cross-streams
 * <li>
 * <code>cloudsoft.dmn1.mediation.management.handover.DownstreamComplete</code> - sent from
 * an LPP to control to inform that it has been updated
 * </ul>
 * 
 */
public class HandoverControlProcessorForPubSub implements HandoverControlProcessor, MessageProcessor.ControlMessageProcessor, NodeAttachable {
    
    private static final Logger LOG = Loggers.getLogger(HandoverControlProcessorForPubSub.class);

    /**
     * Keyed by the handover uid, which is the descriptor id's string form. Entries are added by
     * createHandover and removed by onHandoverComplete, and processMessage finds them through
     * getHandover.
     */
    private final Map<String, ActiveHandoverAtControl> activeHandoverMap = new LinkedHashMap<String, ActiveHandoverAtControl>();

    private final Dmn1NetworkInfo networkInfo;

    /**
     * Set only by preAttach and null until then, so processMessage, doStart and toString all need
     * the processor to be attached first.
     */
    private Node node;
    
    public HandoverControlProcessorForPubSub(Dmn1NetworkInfo networkInfo) {
        this.networkInfo= networkInfo;
    }
    
    @Override
    public boolean acceptsMessage(Message msg) {
        // Selection is by prefix alone, so any type under the handover namespace is accepted,
        // including types processMessage does not recognise and reports as errors.
        String type = new Dmn1MessageFactory().getType(msg);
        
        return type.startsWith("cloudsoft.dmn1.mediation.management.handover.");
    }

    @Override
    public void processMessage(Message msg) {
        // Any failure while parsing or dispatching is passed to node.error rather than thrown to
        // the caller. This includes an UnknownHandoverException for a uid that was never
        // registered or has already been removed.
        try {
            String type = new Dmn1MessageFactory().getType(msg);
            
            if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtOld".equals(type)) {
                // The payload is read as properties. The uid selects the handover, while the
                // segment and the reporting node are handed on for the assertion checks.
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                NodeId mOld = (NodeId) p.instantiateFromKey("handover.m.old");
                getHandover(uid).onCompleteAtOld(segment, mOld);

            } else if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtNew".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                // The node read from handover.m.new is the new mediator; onCompleteAtNew compares
                // it with mNew.
                NodeId mOld = (NodeId) p.instantiateFromKey("handover.m.new");
                getHandover(uid).onCompleteAtNew(segment, mOld);

            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamComplete".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                NodeId lpp = (NodeId) p.instantiateFromKey("handover.lpp");
                // The segment is passed along, but onDownstreamComplete does not compare it with
                // the handover's segment.
                getHandover(uid).onDownstreamComplete(segment, lpp);
            } else {
                node.error("Handover-controller received unknown message type " + type + " (" + msg + ")");
                return;
            }
        } catch (Exception e) {
            node.error(e);
        }
    }
    
    public static class UnknownHandoverException extends Exception {
        private static final long serialVersionUID = 1L;

        public UnknownHandoverException(String id) {
            super("handover for " + id + " is not known");
        }
    }

    /**
     * The containsKey check turns a missing id into a checked exception instead of a null that
     * would fail later with no context.
     */
    private ActiveHandoverAtControl getHandover(String id) throws UnknownHandoverException {
        if (!activeHandoverMap.containsKey(id))
            throw new UnknownHandoverException(id);
        return activeHandoverMap.get(id);
    }
    
    @Override
    public ActiveHandoverAtControl createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
        // The constructor snapshots the current LPPs and JMS brokers from networkInfo. The
        // handover is in the map from this point on, so replies to the begin message sent by
        // doStart can be matched.
        ActiveHandoverAtControl h = new ActiveHandoverAtControl(transitionDescriptor, networkInfo);
        synchronized (activeHandoverMap) {
            activeHandoverMap.put(h.uid, h);
        }
        return h;
    }

    @Override
    public void onHandoverComplete(String transitionId) {
        synchronized (activeHandoverMap) {
            // Removing an id that is not present leaves the map unchanged.
            activeHandoverMap.remove(transitionId);
        }
    }

    @Override
    public void postDetach(Node node) {
    }

    @Override
    public void preAttach(Node node) {
        this.node = node;
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+node.getAddress()+"]";
    }

    /**
     * Holds the state of one handover: two mediator completion flags and the set of LPPs still to
     * report. Completion is checked again after every event that can change that state.
     */
    private class ActiveHandoverAtControl extends Transition {
        private final Dmn1NetworkInfo netInfo;
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        private boolean completeAtOld = false;
        private boolean completeAtNew = false;
        /**
         * LPPs still expected to report. It shrinks when an LPP sends downstream-complete or is
         * reported down.
         */
        private final Set<NodeId> lppsNeedingUpdate = new LinkedHashSet<NodeId>();
        /**
         * Computed once in the constructor: the old mediator, the new mediator, then every JMS
         * broker, with duplicates collapsed by the ordered set.
         */
        final private Set<NodeId> affectedNodes;
        final private Set<NodeId> failedNodes = new HashSet<NodeId>();
        /**
         * Assigned in doStart and used on completion, so doStart must run before the last
         * completion event arrives.
         */
        private ManagementNodeExpectedTopology canonicalTopology;

        public ActiveHandoverAtControl(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor, Dmn1NetworkInfo networkInfo) {
            super(transitionDescriptor);
            this.netInfo= networkInfo;
            this.uid = transitionDescriptor.getId().toString();
            this.segment = transitionDescriptor.getSegment();
            this.mOld = transitionDescriptor.getOldMediator();
            this.mNew = transitionDescriptor.getNewMediator();
            // This is a snapshot, so an LPP that joins after the handover is created is not waited
            // for.
            lppsNeedingUpdate.addAll(netInfo.getAllOfType(Dmn1NodeType.LPP));
            affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
        }
        
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            result.add(mOld);
            result.add(mNew);
            result.addAll(HandoverControlProcessorForPubSub.this.networkInfo.getAllOfType(Dmn1NodeType.JMS_BROKER));
            // failedNodes is still empty when the constructor calls this, so nothing is removed at
            // that point.
            result.removeAll(failedNodes);
            return result;
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> affectedNodes) {
            // Every reported node is recorded as failed, whether or not it takes part in this
            // handover.
            failedNodes.addAll(affectedNodes);
            boolean affected= false;
            for (NodeId node : affectedNodes) {
                if (node.equals(mOld)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" old mediator "+mOld+" is down");
                    affected = true;
                }
                if (node.equals(mNew)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" new mediator "+mNew+" is down");
                    affected = true;
                }
                if (lppsNeedingUpdate.contains(node)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" LPP "+node+" is down");
                    lppsNeedingUpdate.remove(node);
                }
            }
            // Losing an LPP can be the last outstanding item. For example, if both mediators have
            // completed and only that LPP remained, the handover finishes here. If a mediator is
            // down, completion is not checked and the caller gets POSSIBLY_AFFECTED instead.
            if (!affected) updateListenersIfComplete();
            return affected?EventHandleResult.POSSIBLY_AFFECTED : EventHandleResult.OK;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            this.canonicalTopology = canonicalTopology;
            
            // The expected topology records the segment as moving before the begin message goes
            // out; the move is finished once the handover completes.
            canonicalTopology.expectSegmentMoving(segment, mOld, mNew);

            // The begin message carries the uid as a TransitionId. Replies carry the same uid
            // back, which is how getHandover finds this handover.
            HandoverControlProcessorForPubSub.this.node.getCommunications().sendMessage(
                new Dmn1MessageFactory().newMediationSegmentHandoverBegin(
                    new BasicControlMessageFactory.TransitionId(uid),
                    segment, 
                    mOld, 
                    mNew
                ),
                mOld
            );
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        public void onCompleteAtOld(String segment, NodeId mOld) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received complete-at-old: old="+mOld+"; segment="+segment);
            // These assertions run only when assertions are enabled; otherwise a mismatched
            // segment or mediator still sets the flag.
            assert this.segment.equals(segment) : "expected="+this.segment+"; actual="+segment;
            assert this.mOld.equals(mOld) : "expected="+this.mOld+"; actual="+mOld;
            
            completeAtOld = true;
            updateListenersIfComplete();
        }

        public void onCompleteAtNew(String segment, NodeId mNew) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received complete-at-new: new="+mNew+"; segment="+segment);
            assert this.segment.equals(segment) : "expected="+this.segment+"; actual="+segment;
            assert this.mNew.equals(mNew) : "expected="+this.mNew+"; actual="+mNew;
            
            completeAtNew = true;
            updateListenersIfComplete();
        }
        
        public void onDownstreamComplete(String segment, NodeId lpp) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received downstream-complete: lpp="+lpp+"; segment="+segment);
            // Removing an LPP that is not in the set, such as one reporting twice, leaves the set
            // unchanged, but completion is still rechecked.
            lppsNeedingUpdate.remove(lpp);
            updateListenersIfComplete();
        }
        
        /**
         * Each call that finds all three conditions met marks the segment as now belonging to mNew
         * and then reports success. For example, with both flags set and LPPs {A, B}, A's report
         * leaves {B} and nothing happens; B's report empties the set and completes.
         */
        private void updateListenersIfComplete() {
            if (isComplete()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+uid+" complete: segment="+segment+"; old="+mOld+"; new="+mNew);
                canonicalTopology.finishedSegmentMoved(segment, mNew);
                onSuccess();
            }
        }
       
        private boolean isComplete() {
            // With no LPPs at creation, the set starts empty, so the two mediator reports are
            // enough to complete.
            return completeAtOld && completeAtNew && lppsNeedingUpdate.isEmpty(); 
        }
        
        @Override
        public String toString() {
            // An example with only the old side done and two LPPs remaining gives
            // MediationSegmentHandover/Control[seg;old->new:old-completed:lpps-remaining=2]; once
            // complete it ends in :completed instead.
            return "MediationSegmentHandover/Control["+segment+";"+mOld+"->"+mNew+(isComplete() ? ":completed" : 
                    (completeAtOld ? ":old-completed" : "") + (completeAtNew ? ":new-completed" : "")+":lpps-remaining="+lppsNeedingUpdate.size())+"]";
        }
    }
}
