package com.soltator.monterey.network.pubsub;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.MetricHandoverState;
import com.soltator.monterey.network.m.SegmentProcessorState;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediationNodeProcessorForPubSub extends AbstractMediationNodeProcessor {

    /**
     * Prefix for recorder marks, completed with " OLD " or " NEW ", the uid and the segment, e.g.
     * "TRANSITION M BEGIN OLD h1 s1".
     */
    private static final String MARK_TRANSITION_M_BEGIN = "TRANSITION M BEGIN";

    /**
     * End-of-handover counterpart of the begin prefix, used in both completed() methods.
     */
    private static final String MARK_TRANSITION_M_END = "TRANSITION M END";

    private static final Logger LOG = Loggers.getLogger(MediationNodeProcessorForPubSub.class);
    
    /**
     * Number of handovers in progress on this node, counting both directions; each doHandover
     * increments it and the matching completed() decrements it. While it is above zero, every
     * client handler on the node adds extra tracing, not only the handler of the migrating
     * segment.
     */
    private final AtomicInteger segmentsInTransition = new AtomicInteger();
    /**
     * Stays null until doInit runs; addSegments and both handover paths dereference it without a
     * check, so they depend on init having run, while postDetach tolerates null.
     */
    private SimplePubSubCommunications pubSubComms;

    /**
     * Parsed from every "upstreamRouterAddress" property in doInit; the handover code reads
     * routers from pubSubComms or from the transfer record instead of this list.
     */
    private List<NodeId> upstreamRouters;
    
    @Override
    public void preAttach(Node node) {
        // The cast requires the node to be a BasicNode, otherwise it throws ClassCastException;
        // the added processor receives all handover control messages.
        super.preAttach(node);

        ((BasicNode)node).addProcessor(new SegmentHandoverProcessor());

    }

    @Override
    public void postDetach(Node node) {
        super.postDetach(node);

        // Close only when init has created the communications object, so detaching a node that
        // never initialised is harmless.
        if(pubSubComms != null){
            pubSubComms.close();
        }
    }

    @Override
    public void addSegments(Collection<SegmentSummary> segs) {
        // Maps each segment uid to a topic, e.g. uid "s7" becomes "segments.s7", and subscribes to
        // all of them in one call before the base class registers the segments.
        Collection<String> topics = new ArrayList<String>(segs.size());
        for(SegmentSummary seg : segs){
            topics.add("segments."+seg.getUid());
        }
        pubSubComms.addSubscriptions(topics);
        
        super.addSegments(segs);
    }
    
    @Override
    protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) throws ReflectionUtils.ReflectionNotFoundException {
        return new HandlerForClientProcessorPubSub(processorState);
    }

    @Override
    protected InitProcessor newInitProcessor() {
        return new InitProcessorForPubSub();
    }
    
    @Override
    public void becomeMasterImmediately(String transitionId, final SegmentSummary segmentSummary) {
        // TODO: Implement this
        throw new WorkInProgressException();
    }
    
    /**
     * Init hook that builds the pub/sub layer from node properties and then announces the node as
     * type M to the monitor.
     */
    public class InitProcessorForPubSub extends InitProcessor implements MessageProcessor.ControlMessageProcessor {
        @Override
        protected void doInit(PropertiesContext props) {
            // Each address string is parsed with instantiate; an empty property list gives no
            // upstream routers.
            upstreamRouters = new ArrayList<NodeId>();
            for (String addressString : props.getProperties().getAll("upstreamRouterAddress")) {
                NodeId address = instantiate(addressString);
                upstreamRouters.add(address);
            }
            
            // Requires the node's communications to implement NodePubSubCommunications, otherwise
            // the cast fails during init.
            pubSubComms = new SimplePubSubCommunications((NodePubSubCommunications) node.getCommunications());
            pubSubComms.setDefaultDownstreamRouter(MediationNodeProcessorForPubSub.this.getDownstreamRouter());
            pubSubComms.addUpstreamRouters(upstreamRouters.toArray(new NodeId[upstreamRouters.size()]));

            // Inform monitor that we're upgraded
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.M, node.getAddress()), 
                    NodeCommunications.ControlDestination.MONITOR);
        }        
    }
    
    /**
     * Client handler for a mastered segment that routes its downstream output over topics. When
     * the arriving handover sets activeHandoverUid, every downstream message is tagged with it.
     */
    private class HandlerForClientProcessorPubSub extends HandlerForClientProcessor {
        private String activeHandoverUid;
        
        public HandlerForClientProcessorPubSub(SegmentProcessorState processorState) {
            super(processorState);
        }

        @Override
        public void setActiveHandover(String uid) {
            activeHandoverUid = uid;
        }
        
        @Override
        public String getActiveHandoverId() {
            return activeHandoverUid;
        }
        
        @Override
        public void processMediationRequest(Message msg) {
            // The check covers any segment in transition on this node, so requests for unrelated
            // segments are traced too while a handover runs.
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE) && segmentsInTransition.get() > 0) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION NEAR ON "+segmentName+" AT "+node.getAddress()+" FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE) && segmentsInTransition.get() > 0) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                // Appends to the comma-separated trace, e.g. "A" becomes "A,MNEAR" and a missing
                // header becomes "MNEAR".
                old = (old != null) ? (old+",") : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"MNEAR");
            }
            super.processMediationRequest(msg);
        }
        
        @Override
        public void sendDownstream(Message msg) {
            // A null uid, which is the value before any handover sets one, adds no header.
            if (activeHandoverUid != null) {
                msg.addHeader("handover.uid", activeHandoverUid);
            }
            
            sendDownstreamImpl(msg);
        }
        
        private void sendDownstreamImpl(Message msg) {
            // Picks the topic from the message: the Broadcast type goes to "LPP.broadcast" and
            // everything else goes to a private topic named after the DestinationAddress.
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);

            if ("cloudsoft.dmn1.mediation.Broadcast".equals(type)) {
                pubSubComms.publish("LPP.broadcast", msg);
            } else {
                String addressString = msg.getHeader("DestinationAddress");
                if (addressString != null) {
                    SourceId recipientAddress = instantiate(addressString);
                    // The topic uses the parsed SourceId's string form, so the recipient's
                    // subscription must use the same form.
                    pubSubComms.publish("LPP.private." + recipientAddress, msg);
                    
                } else {
                    // A non-broadcast message without a destination is logged, reported through
                    // node.error and not published.
                    String logMessage = "Required DestinationAddress header missing from message: "+ msg;
                    NodeLoggers.MESSAGES.warning(logMessage);
                    node.error(logMessage);
                }
            }
        }
    }


    /**
     * Receives every control message whose type starts with the handover prefix and dispatches on
     * the full type; any other type under that prefix is reported as an error.
     */
    private class SegmentHandoverProcessor implements MessageProcessor.ControlMessageProcessor {

        @Override
        public boolean acceptsMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            return type != null && type.startsWith("cloudsoft.dmn1.mediation.management.handover.");
        }

        @SuppressWarnings("unchecked")
        @Override
        public void processMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);

            if ("cloudsoft.dmn1.mediation.management.handover.Begin".equals(type)) {
                onHandoverBeginAtOld(msg);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.State".equals(type)) {
                onHandoverBeginAtNew(msg);

            } else if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {
                // A completion that arrives as a control message goes to the enclosing processor's
                // own processMessage rather than to a segment handler.
                MediationNodeProcessorForPubSub.this.processMessage(msg);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld".equals(type) ||
                    "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew".equals(type)) {
                // ignore; our downstream "router" does not need to know
                // anything about our handovers.
                
            } else {
                node.error("unexpected message type at "+node+": "+msg);
            }
        }
        
        /**
         * Validates a Begin request at the old mediator and starts the outbound handover. The
         * request must name this node as old, and the segment must be mastered here by a plain
         * pub/sub client handler rather than absent, a workrate-only holder or already
         * mid-handover. Any other case throws IllegalStateException before any state changes.
         */
        private void onHandoverBeginAtOld(Message msg) {
            PropertiesContext p = instantiateProperties(msg);
            String uid = p.getProperty("handover.uid");
            String segment = p.getProperty("handover.segment");
            NodeId mOld = instantiateProperty(p, "handover.m.old");
            NodeId mNew = instantiateProperty(p, "handover.m.new");
            MediationSegmentHandler oldHandler = segmentsHere.get(segment);
            // Every upstream router known to pubSubComms takes part, not a list carried in the
            // request; this local shadows the outer field.
            Collection<NodeId> upstreamRouters = pubSubComms.getUpstreamRouters();
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Segment handover request: node="+node.getAddress()+"; segment="+segment+"; old="+mOld+"; new="+mNew+"; uid="+uid);
            }
            
            if (!node.getAddress().equals(mOld)) {
                throw new IllegalStateException("Invalid segment handover request - old address does not match: segment="+segment+"; node="+node.getAddress()+"; old="+mOld+"; new="+mNew+"; uid="+uid);
            } else if (oldHandler == null || oldHandler instanceof WorkrateHolderOnly) {
                throw new IllegalStateException("Invalid segment handover request - segment not at node "+node.getAddress()+"; cannot handover: segment="+segment+"; new="+mNew+"; uid="+uid);
            } else if (oldHandler instanceof HandlerForHandoverAtOldMediator) {
                throw new IllegalStateException("Invalid segment handover request - segment already migrating "+node.getAddress()+"->"+((HandlerForHandoverAtOldMediator)oldHandler).mNew+": segment="+segment+"; new="+mNew+"; uid="+uid);
            } else if (oldHandler instanceof HandlerForHandoverAtNewMediator) {
                throw new IllegalStateException("Invalid segment handover request - segment still incoming "+((HandlerForHandoverAtNewMediator)oldHandler).mOld+"->"+node.getAddress()+": segment="+segment+"; new="+mNew+"; uid="+uid);
            } else if (!(oldHandler instanceof HandlerForClientProcessorPubSub)) {
                throw new IllegalStateException("Invalid segment handover request - unexpected handler type "+oldHandler.getClass()+" ("+oldHandler+"):"+": segment="+segment+"; new="+mNew+"; uid="+uid);
            }
            
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN AT OLD NODE: uid="+uid+"; segment="+segment+"; old="+mOld+"; new="+mNew);
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" OLD "+uid+" "+segment, Level.FINE, uid);
            // The constructor re-checks, under the segmentsHere lock, that a client handler still
            // masters the segment.
            HandlerForHandoverAtOldMediator newHandler = new HandlerForHandoverAtOldMediator(uid, mNew, segment, upstreamRouters);
            newHandler.doHandover();
        }

        @SuppressWarnings("unchecked")
        protected void onHandoverBeginAtNew(Message msg) {
            Dmn1MessageFactory.StateTransferRecord p = instantiatePayload(msg);
            int payloadSize = msg.getPayload().getLength();
            String uid = p.getId();
            String segment = p.getSegmentSummary().getUid();
            NodeId mOld = p.getSourceNode();
            NodeId mNew = p.getDestinationNode();
            SegmentProcessorState processorState = SegmentProcessorState.handoverState(p);
            MediationSegmentHandler oldHandler = segmentsHere.get(segment);
            Collection<NodeId> upstreamRouters = p.getUpstreamRouters();

            if (!node.getAddress().equals(mNew)) {
                throw new IllegalStateException("Invalid segment handover request - new address does not match: segment="+segment+"; node="+node.getAddress()+"; old="+mOld+"; new="+mNew+"; uid="+uid);
            } else if (oldHandler == null || oldHandler instanceof WorkrateHolderOnly) {
                // do nothing; good
            } else {
                String migrating;
                if (oldHandler instanceof HandlerForHandoverAtOldMediator) {
                    migrating = "outbound migration "+node.getAddress()+"->"+((HandlerForHandoverAtOldMediator)oldHandler).mNew;
                } else if (oldHandler instanceof HandlerForHandoverAtNewMediator) {
                    migrating = "inbound migration "+((HandlerForHandoverAtNewMediator)oldHandler).mOld+"->"+node.getAddress();
                } else if (oldHandler instanceof HandlerForClientProcessorPubSub) {
                    // A segment mastered normally here needs no extra detail, so the message only
                    // says it is already at the new node.
                    migrating = null;
                } else {
                    migrating = "unexpected handler type "+oldHandler.getClass();
                }
                
                throw new IllegalStateException("Invalid segment handover request - segment already at new node "+node.getAddress()+(migrating != null ? "("+migrating+")" : "")+": segment="+segment+"; old="+mOld+"; new="+mNew+"; uid="+uid);
            }

            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN AT NEW NODE: uid="+uid+"; segment="+segment+"; old="+mOld+"; new="+mNew
                        +"; payloadSize="+payloadSize+"b"
                        +(DmnLoggers.TRANSITIONS.isLoggable(Level.FINER) ? "; upstreamRouters="+upstreamRouters : ""));
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" NEW "+uid+" "+segment, Level.FINE, uid);
            HandlerForClientProcessor newClientHandler;
            try {
                newClientHandler = newClientProcessor(processorState);
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                // The throw keyword lets the compiler treat the catch as never falling through, so
                // newClientHandler is definitely assigned afterwards.
                throw ExceptionUtils.throwRuntime(e);
            }
            HandlerForHandoverAtNewMediator newHandler = new HandlerForHandoverAtNewMediator(uid, segment, mOld, newClientHandler, upstreamRouters);
            newHandler.doHandover();
        }
    }
    
    private class HandlerForHandoverAtOldMediator extends MediationSegmentHandler {
        private final String uid;
        private final NodeId mNew;
        private final NodeId mOld;
        private final String segment;
        private final Collection<NodeId> upstreamRouters;
        /**
         * Working copy of the routers, so removals here never change the collection passed in.
         */
        private final Collection<NodeId> uncompletedUpstreamRouters;
        private final HandlerForClientProcessor oldHandler;

        HandlerForHandoverAtOldMediator(String uid, NodeId mNew, String segment, Collection<NodeId> upstreamRouters) {
            this.uid = uid;
            this.mNew = mNew;
            this.mOld = node.getAddress();
            this.segment = segment;
            this.upstreamRouters = upstreamRouters;
            this.uncompletedUpstreamRouters = new HashSet<NodeId>(upstreamRouters);

            // The type check and the capture of the current handler happen under one lock on
            // segmentsHere, so they see the same entry.
            synchronized (segmentsHere) {
                if (!(segmentsHere.get(segment) instanceof HandlerForClientProcessor)) {
                    throw new IllegalStateException("Attempt to migrate segment when not mastered here: "+toString());
                }
                oldHandler = (HandlerForClientProcessor) segmentsHere.get(segment);
            }
        }

        @Override
        public String getSegmentId() {
            return segment;
        }
        
        @Override
        public boolean isReallyHere() {
            return false;
        }
        
        @Override
        public boolean isArriving() {
            return false;
        }

        @Override
        public boolean isDeparting() {
            return true;
        }
        
        @SuppressWarnings("unchecked")
        public void doHandover() {
            segmentsInTransition.incrementAndGet();

            SegmentSummary segmentSummary = oldHandler.getSegmentSummary();
            Serializable state = oldHandler.shutdown();
            resilience.onStoppedMasteringSegment(segment);
            MetricHandoverState metricState = oldHandler.getMetricHandoverState();
            
            segmentsHere.put(segment, this);

            // Inform the Monitor that this segment has departed
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newSegmentDepartedStatusMessage(segment, node.getAddress(), mNew), 
                    NodeCommunications.ControlDestination.MONITOR);
            
            // Tell the downstream router that we are handing over
            pubSubComms.publish("LPP.broadcast", 
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamLastFromOld(new BasicControlMessageFactory.TransitionId(uid), uid, segment));
            
            // Cross-stream: initiate handover at the new mediator 
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverPrepareForAcceptingSegment(new BasicControlMessageFactory.TransitionId(uid), 
                            mOld, mNew, upstreamRouters, state, metricState, segmentSummary), 
                    mNew);
        }
        
        @Override
        public void processMediationRequest(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            String routerS = msg.getHeader("mediation.routed.by");
            NodeId upstreamRouter = (routerS != null) ? instantiate(routerS) : null;
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Received at node="+node.getAddress()+"; upstreamRouter="+upstreamRouter+"; type="+type+"; msg="+msg+"; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
            }
            
            if (upstreamRouter == null) {
                String logMessage = "Unexpected message received by old mediator during migration, not from an upstream router: node="+node.getAddress()+"; segment="+segment+"; msg="+msg;
                NodeLoggers.MESSAGES.warning(logMessage);
                node.error(logMessage);
                
            } else if (uncompletedUpstreamRouters.contains(upstreamRouter)) {
                // The router's completion message is itself forwarded before the bookkeeping, so
                // the new node sees it as forwarded and knows this router's forwarded stream has
                // ended.
                forwardMessage(msg);
                
                if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {
                    assert uid.equals(instantiateProperties(msg).getProperty("handover.uid"));
                    assert segment.equals(instantiateProperties(msg).getProperty("handover.segment"));
                    // These assertions check only that the completion belongs to this handover,
                    // segment and router, and they run only when assertions are enabled.
                    assert upstreamRouter.equals(instantiateProperty(instantiateProperties(msg), "handover.upstreamrouter"));
                    
                    uncompletedUpstreamRouters.remove(upstreamRouter);
                    // Drops only this router's subscription to the segment topic, leaving other
                    // routers still subscribed until they complete.
                    pubSubComms.removeSubscriptions("segments."+segment, upstreamRouter);
                    
                    // Example with routers {R1, R2}: completion from R1 leaves {R2} and logs;
                    // completion from R2 empties the set and finishes the handover.
                    if (uncompletedUpstreamRouters.isEmpty()) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("All upstream routers complete at node="+node.getAddress()+"; segment="+segment+"; uid="+uid);
                        }
                        completed();
                    } else {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Upstream router complete at node="+node.getAddress()+"; segment="+segment+"; uid="+uid+"; router="+upstreamRouter+"; uncompleted="+uncompletedUpstreamRouters);
                        }
                    }
                }
            }
        }

        /**
         * Marks the message with "mediation.forwarded"="true", which the new mediator reads to
         * tell relayed traffic from direct traffic, then sends it point to point to the new node.
         */
        private void forwardMessage(Message msg) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION HIT-FORWARD ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old != null) ? (old+",") : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"HIT-FORWARD");
            }
            msg.getEnvelope().add("mediation.forwarded", Boolean.TRUE.toString());
            node.getCommunications().sendMessage(msg, mNew);
        }

        /**
         * Ends the outbound side: it lowers the in-transition count, leaves a WorkrateHolderOnly
         * in place so the old handler's stats are still reported, and tells the monitor.
         */
        private void completed() {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT OLD NODE "+node.getAddress()+", "+uid);
            }
            DmnLoggers.TRANSITIONS.fine("trans "+uid+" segment handover complete at mediator: segment="+segment+"; old="+node.getAddress()+"; new="+mNew);
            recorder.markTransition(MARK_TRANSITION_M_END+" OLD "+uid+" "+segment, Level.FINE, uid);

            segmentsInTransition.decrementAndGet();
                
            // The holder counts as absent to both Begin handlers, so the segment can later be
            // handed back to this node.
            MediationSegmentHandler old = segmentsHere.put(segment, new WorkrateHolderOnly(segment, oldHandler));
            assert this.equals(old);
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtOld(new BasicControlMessageFactory.TransitionId(uid), uid, segment, mOld), 
                    NodeCommunications.ControlDestination.MONITOR);
        }
        
        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            return oldHandler.peekStats();
        }
        
        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            // Stats come from the shut-down handler with includeEmpty forced to false, whatever
            // the caller asked for.
            return oldHandler.contributeStats(report, false);
        }
        
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
            // These are contributed to by the "new" handler only
        }
        
        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return Collections.emptyList();
        }
        
        /**
         * A departing segment has no active handover id; both accessors throw.
         */
        @Override
        public void setActiveHandover(String uid) {
            throw new IllegalStateException("active handover should not apply to segment moving out");
        }
        
        @Override
        public String getActiveHandoverId() {
            throw new IllegalStateException("active handover should not apply to segment moving out");
        }
        
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown a handover");
        }
        
        @Override
        public String toString() {
            return "MediationSegmentHandover/OldM["+uid+"; "+segment+"; "+mOld+"->"+mNew+"]";
        }
    }
    
    private class HandlerForHandoverAtNewMediator extends MediationSegmentHandler {
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        private final HandlerForClientProcessor newClientHandler;
        private final Collection<NodeId> upstreamRouters;
        /**
         * Direct messages from a router held back until its forwarded completion arrives; every
         * router starts with an empty list, and its entry is removed on that completion.
         */
        private final Map<NodeId,List<Message>> queuedMessages;
        /**
         * Routers whose direct CompleteForUpstreamRouter has not arrived yet.
         */
        private final Set<NodeId> uncompletedUpstreamRouters;
        /**
         * Routers whose forwarded CompleteForUpstreamRouter, relayed by the old node, has not
         * arrived yet.
         */
        private final Set<NodeId> forwardedUpstreamRouters;
        
        public HandlerForHandoverAtNewMediator(String uid, String segment, NodeId mOld, HandlerForClientProcessor newClientHandler, Collection<NodeId> upstreamRouters) {
            this.uid = uid;
            this.segment = segment;
            this.mOld = mOld;
            this.mNew = node.getAddress();
            this.newClientHandler = newClientHandler;
            this.upstreamRouters = upstreamRouters;
            this.uncompletedUpstreamRouters = new HashSet<NodeId>(upstreamRouters);
            this.forwardedUpstreamRouters = new HashSet<NodeId>(upstreamRouters);
            this.queuedMessages = new HashMap<NodeId,List<Message>>(upstreamRouters.size());
            for (NodeId upstreamRouter : upstreamRouters) {
                queuedMessages.put(upstreamRouter, new ArrayList<Message>(0));
            }
        }

        @Override
        public String getSegmentId() {
            return segment;
        }
        
        @Override
        public boolean isReallyHere() {
            return true;
        }
        
        @Override
        public boolean isArriving() {
            return true;
        }

        @Override
        public boolean isDeparting() {
            return false;
        }
        
        @SuppressWarnings("unchecked")
        public void doHandover() {
            segmentsInTransition.incrementAndGet();
            
            newClientHandler.setActiveHandover(uid);
            segmentsHere.put(segment, this);

            pubSubComms.addUpstreamRouters(upstreamRouters);
            pubSubComms.addSubscriptions("segments."+segment);
            
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, mOld, mNew), 
                    NodeCommunications.ControlDestination.MONITOR);
            
            // Inform the downstream "router" that downstream messages now come from us
            pubSubComms.publish("LPP.broadcast", 
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamFirstFromNew(new BasicControlMessageFactory.TransitionId(uid), uid, segment));
            
            // Tell each upstream router to complete its part of the handover
            for (NodeId upstreamRouter : upstreamRouters) {
                pubSubComms.publish("segments."+segment, upstreamRouter,
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCompleteForUpstreamRouter(new BasicControlMessageFactory.TransitionId(uid), uid, segment, upstreamRouter));
            }
        }
        
        @Override
        public void processMediationRequest(Message msg) {
            // For a router R, the cases run in this order. Forwarded messages are processed at
            // once, and a forwarded completion flushes R's queue. A direct message before R's
            // direct completion is ignored because the old node relays it, while one after that
            // completion is queued until the forwarded completion. Once both completions are in,
            // messages pass straight through.
            final String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            String routerS = msg.getHeader("mediation.routed.by");
            final NodeId upstreamRouter = (routerS != null) ? instantiate(routerS) : null;
            boolean forwarded = Boolean.parseBoolean(msg.getHeader("mediation.forwarded"));

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Received at node="+node.getAddress()+"; upstreamRouter="+upstreamRouter+"; forwarded="+forwarded+"; type="+type+"; msg="+msg+"; forwardedUpstreamRouters="+forwardedUpstreamRouters+"; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
            }
            
            // The handover's own downstream notices can reach this handler on the segment and are
            // discarded.
            if ("cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld".equals(type) || 
                    "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew".equals(type)) {
                // we don't need these messages
                
            } else if (forwarded) {
                if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {
                    // An unexpected forwarded completion is only logged; the queue lookup and
                    // removal below still run.
                    if (!forwardedUpstreamRouters.contains(upstreamRouter)) {
                        LOG.warning("Received forwarded message from "+upstreamRouter+"; type="+type+"; msg="+msg+"; forwarders="+forwardedUpstreamRouters);
                    }
                    // Example: R's m1 was forwarded and m2 came directly after R's direct
                    // completion, so m2 waited in the queue. It runs here, after m1 has already
                    // been processed.
                    for (Message queuedMsg : queuedMessages.get(upstreamRouter)) {
                        passthroughMessage(null, queuedMsg);
                    }
                    queuedMessages.remove(upstreamRouter);
                    forwardedUpstreamRouters.remove(upstreamRouter);
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Last forwarded for router: node="+node.getAddress()+"; upstreamRouter="+upstreamRouter+"; forwardedUpstreamRouters="+forwardedUpstreamRouters+"; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
                    }
                } else {
                    passthroughMessage(upstreamRouter, msg);
                }
            } else {
                if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {
                    uncompletedUpstreamRouters.remove(upstreamRouter);
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Completed for router: node="+node.getAddress()+"; upstreamRouter="+upstreamRouter+"; forwardedUpstreamRouters="+forwardedUpstreamRouters+"; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
                    }

                } else if (uncompletedUpstreamRouters.contains(upstreamRouter)) {
                    // nothing to do, all message forwarded from the old node

                } else if (forwardedUpstreamRouters.contains(upstreamRouter)) {
                    queueMessage(upstreamRouter, msg);
                    
                } else {
                    // Also reached by direct messages without a "mediation.routed.by" header,
                    // because a null router is in neither set.
                    passthroughMessage(upstreamRouter, msg);
                }
            }

            // Checked after every message, because the final completion can arrive on either path.
            if (isComplete()) {
                completed();
            }
        }
        
        private boolean isComplete() {
            return uncompletedUpstreamRouters.isEmpty() && forwardedUpstreamRouters.isEmpty();
        }

        private void completed() {
            segmentsInTransition.decrementAndGet();

            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT NEW NODE "+uid);
            }
            recorder.markTransition(MARK_TRANSITION_M_END+" NEW "+uid+" "+segment, Level.FINE, uid);
            
            // Install the client handler
            MediationSegmentHandler old = segmentsHere.put(segment, newClientHandler);
            assert this.equals(old);

            // Tell monitor we are cross-over complete
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtNew(new BasicControlMessageFactory.TransitionId(uid), uid, segment, mNew), 
                    NodeCommunications.ControlDestination.MONITOR);
        }
        
        private void queueMessage(NodeId upstreamRouter, Message msg) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION MQUEUE ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")+" FROM "+upstreamRouter);
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old != null) ? (old+",") : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"MQUEUE");
            }
            // The list exists because the router is still in forwardedUpstreamRouters, and routers
            // leave that set in the same step that removes their list.
            queuedMessages.get(upstreamRouter).add(msg);
        }
        
        /**
         * The router argument only labels the trace, and null is shown as "M-OLD"; the message
         * always goes to the new client handler.
         */
        private void passthroughMessage(NodeId upstreamRouter, Message msg) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION P-THRU ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")+" FROM "+((upstreamRouter != null) ? upstreamRouter : "M-OLD"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old != null) ? (old+",") : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"P-THRU");
            }
            newClientHandler.processMediationRequest(msg);
        }
        
        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            return newClientHandler.peekStats();
        }
        
        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            return newClientHandler.contributeStats(report, includeEmpty);
        }
        
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
            newClientHandler.contributeAppMetrics(report);
        }

        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return newClientHandler.peekAppMetrics();
        }
        
        @Override
        public void setActiveHandover(String uid) {
            throw new IllegalStateException("active handover should not apply to segment moving in");
        }
        
        @Override
        public String getActiveHandoverId() {
            return newClientHandler.getActiveHandoverId();
        }
        
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown a handover");
        }
    }

}
