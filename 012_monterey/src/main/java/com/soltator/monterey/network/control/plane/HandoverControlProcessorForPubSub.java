/*
 * Tracks segment handovers at the control node. createHandover builds an ActiveHandoverAtControl,
 * which is a Transition, from a descriptor and registers it under its uid. processMessage reads
 * three handover message types from payload properties and routes each one by uid to the matching
 * handover. A handover succeeds once the old mediator reports complete-at-old, the new mediator
 * reports complete-at-new and no LPP is left pending; at that point the segment is marked as moved
 * in the expected topology and onSuccess is called. preAttach must supply the node before messages
 * are processed, a handover starts or toString runs, and onHandoverComplete drops the handover
 * from the map, which is shared under its own lock.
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
 * Responsible for orchestrating a segment handover
 */
public class HandoverControlProcessorForPubSub implements HandoverControlProcessor, MessageProcessor.ControlMessageProcessor, NodeAttachable {

    private static final Logger LOG = Loggers.getLogger(HandoverControlProcessorForPubSub.class);

    /**
     * Keyed by handover uid. Creation, completion and lookups from processMessage lock this map.
     */
    private final Map<String, ActiveHandoverAtControl> activeHandoverMap = new LinkedHashMap<String, ActiveHandoverAtControl>();
    /**
     * Supplies the LPP and JMS broker node sets that each new handover reads once, at
     * construction.
     */
    private final Dmn1NetworkInfo networkInfo;

    /**
     * Null until preAttach; processMessage, doStart and toString all use it.
     */
    private Node node;
    
    public HandoverControlProcessorForPubSub(Dmn1NetworkInfo networkInfo){
        this.networkInfo = networkInfo;
    }
    
    /**
     * Any type with this prefix is accepted, including unknown suffixes; processMessage then
     * reports those through node.error.
     */
    public boolean acceptsMessage(Message msg) {
        Dmn1MessageFactory m = new Dmn1MessageFactory();
        String type = m.getType(msg);
        return type.startsWith("cloudsoft.dmn1.mediation.management.handover.");
    }

    /**
     * Every failure, including an UnknownHandoverException for a uid that was never registered or
     * has already been removed, is passed to node.error instead of being thrown to the caller.
     */
    public void processMessage(Message msg) {
        try {
            Dmn1MessageFactory m = new Dmn1MessageFactory();
            String type = m.getType(msg);
            
            if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtOld".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                NodeId mOld = (NodeId) p.instantiateFromKey("handover.m.old");
                getHandover(uid).onCompleteAtOld(segment, mOld);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtNew".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                // The id read from handover.m.new is passed to onCompleteAtNew, which asserts that
                // it equals the handover's new mediator.
                NodeId mOld = (NodeId) p.instantiateFromKey("handover.m.new");
                getHandover(uid).onCompleteAtNew(segment, mOld);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamComplete".equals(type)) {
                PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                String uid = p.getProperty("handover.uid");
                String segment = p.getProperty("handover.segment");
                // The LPP id names which pending LPP has updated its push channel.
                NodeId lpp = (NodeId) p.instantiateFromKey("handover.lpp");
                getHandover(uid).onDownstreamComplete(segment, lpp);
                
            } else {
                node.error("Handover-controller received unknown message type "+type+" ("+msg+")");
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
     * The containsKey check and the get run under one lock, so a concurrent onHandoverComplete
     * cannot remove the entry between them and make this return null.
     */
    private ActiveHandoverAtControl getHandover(String id) throws UnknownHandoverException {
        synchronized (activeHandoverMap) {
            if (!activeHandoverMap.containsKey(id))
                throw new UnknownHandoverException(id);
            return activeHandoverMap.get(id);
        }
    }
    

    /**
     * Instantiate a handover and register it as active.
     */
    public ActiveHandoverAtControl createHandover(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor) {
        // Built outside the lock; its constructor snapshots the LPP and broker sets from
        // networkInfo at this moment.
        ActiveHandoverAtControl h = new ActiveHandoverAtControl(transitionDescriptor, networkInfo);
        
        synchronized (activeHandoverMap) {
            // Keyed by the descriptor id's string form; a second descriptor with the same id
            // replaces the earlier handover.
            activeHandoverMap.put(h.uid, h);
        }
        return h;
    }
    
    /**
     * Retrieve from active transitions (i.e. forget about). Doesn't matter if not in active-transition map.
     * 
     * This is assumed to be called when the transition is complete.
     */
    public void onHandoverComplete(String transitionId) {
        synchronized (activeHandoverMap) {
            activeHandoverMap.remove(transitionId);
        }
    }

    public void postDetach(Node node) {
    }

    public void preAttach(Node node) {
        this.node = node;
    }
    
    public String toString() {
        return getClass().getSimpleName()+"["+node.getAddress()+"]";
    }
    
    /**
     * Packages the activity of executing a handover. Successful completion of the handover means:
     * - the old mediator is complete-at-old; 
     * - the new mediator is complete-at-new; 
     * - all lpps have now updated their push-channel.
     */
    private class ActiveHandoverAtControl extends Transition {
        /**
         * The same network info as the outer networkInfo, kept here for the LPP lookup.
         */
        private final Dmn1NetworkInfo netInfo;
        private final String uid;
        private final String segment;
        private final NodeId mOld; 
        private final NodeId mNew;

        /**
         * Each flag is set by its completion message and never reset.
         */
        private boolean completeAtOld = false;
        private boolean completeAtNew = false;
        
        /**
         * LPPs present at construction; each one leaves the set on downstream-complete or when it
         * goes down, and LPPs that appear later are not waited for.
         */
        private final Set<NodeId> lppsNeedingUpdate = new LinkedHashSet<NodeId>();

        /**
         * Fixed at construction and unmodifiable, so callers of getAffectedNodes cannot change it.
         */
        private final Set<NodeId> affectedNodes;
        /**
         * Collects every node reported down to this handover.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        /**
         * Assigned by doStart; updateListenersIfComplete uses it to mark the segment as moved.
         */
        private ManagementNodeExpectedTopology canonicalTopology;
        
        public ActiveHandoverAtControl(TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor, Dmn1NetworkInfo networkInfo) {
            super(transitionDescriptor);
            this.netInfo = networkInfo;
            this.uid = transitionDescriptor.getId().toString();
            this.segment = transitionDescriptor.getSegment();
            this.mOld = transitionDescriptor.getOldMediator();
            this.mNew = transitionDescriptor.getNewMediator();
            lppsNeedingUpdate.addAll(netInfo.getAllOfType(Dmn1NodeType.LPP));
            affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
        }
        
        /**
         * For example, with old mediator A, new mediator B and brokers J1 and J2 the result is {A,
         * B, J1, J2} in that order; if A equals B the set keeps it once.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            
            result.add(mOld);
            result.add(mNew);
            result.addAll(networkInfo.getAllOfType(Dmn1NodeType.JMS_BROKER));
            result.removeAll(failedNodes);
            return result;
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            boolean affected = false;
            
            for (NodeId node : nodes) {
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
            // If the last pending LPP goes down, completion is re-checked here.
            updateListenersIfComplete();
            return (affected) ? EventHandleResult.POSSIBLY_AFFECTED : EventHandleResult.OK;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            this.canonicalTopology = canonicalTopology;
            // The expected topology records the segment as moving to mNew before the begin message
            // is sent; the move is finished once the handover completes. Only the old mediator
            // receives the begin message.
            canonicalTopology.expectSegmentMoving(segment, mOld, mNew);
            
            Dmn1MessageFactory m = new Dmn1MessageFactory();
            node.getCommunications().sendMessage(
                    m.newMediationSegmentHandoverBegin(new BasicControlMessageFactory.TransitionId(uid), segment, mOld, mNew),
                    mOld);
        }
    
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes; 
        }

        /**
         * The asserts run only when assertions are enabled; without them a mismatched segment or
         * mediator is not checked and the flag is still set.
         */
        public void onCompleteAtOld(String segment, NodeId mOld) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER))
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received complete-at-old: old="+mOld+"; segment="+segment);
            
            assert this.segment.equals(segment): "expected="+this.segment+"; actual="+segment;
            assert this.mOld.equals(mOld) : "expected="+this.mOld+"; actual="+mOld;
            
            completeAtOld = true;
            updateListenersIfComplete();
        }
        
        public void onCompleteAtNew(String segment, NodeId mNew) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER))
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received complete-at-new: new="+mNew+"; segment="+segment);
            
            assert this.segment.equals(segment): "expected="+this.segment+"; actual="+segment;
            assert this.mNew.equals(mNew) : "expected="+this.mNew+"; actual="+mNew;
            
            completeAtNew = true;
            updateListenersIfComplete();
        }

        /**
         * The segment is not checked, and an LPP that is unknown or already removed leaves the set
         * unchanged.
         */
        public void onDownstreamComplete(String segment, NodeId lpp) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER))
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" received downstream-complete: lpp="+lpp+"; segment="+segment);

            lppsNeedingUpdate.remove(lpp);
            updateListenersIfComplete();
        }
        
        /**
         * Called after every completion event and node-down event; the topology update and
         * onSuccess happen only once all three conditions hold.
         */
        private void updateListenersIfComplete() {
            if (isComplete()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) 
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+uid+" complete: segment="+segment+"; old="+mOld+"; new="+mNew);
                canonicalTopology.finishedSegmentMoved(segment, mNew);
                onSuccess();
            }
        }
        
        /**
         * For example, with both mediators complete but one LPP still pending, this returns false
         * until that LPP reports or goes down.
         */
        private boolean isComplete() {
            return completeAtOld && completeAtNew && lppsNeedingUpdate.isEmpty();
        }
        
        /**
         * For example, segment s1 moving from A to B with only the old side done and two LPPs
         * pending prints MediationSegmentHandover/Control[s1;A->B:old-completed:lpps-remaining=2].
         */
        public String toString() {
            return "MediationSegmentHandover/Control["+segment+";"+mOld+"->"+mNew+
                    ((isComplete()) ? ((":"+"completed")) : 
                         (((completeAtOld) ? (":old-completed") : (""))+
                          ((completeAtNew) ? (":new-completed") : (""))+":lpps-remaining="+lppsNeedingUpdate.size()))+"]";
        }
    }
}
