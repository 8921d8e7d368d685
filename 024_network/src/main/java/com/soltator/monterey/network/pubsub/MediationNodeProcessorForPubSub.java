/*
 * Runs a mediation node that receives segment traffic from upstream routers through pub/sub topics
 * named "segments.<segmentUid>" and publishes downstream results to "LPP.broadcast" or
 * "LPP.private.<destination>". It also moves a segment between two mediators using handover
 * control messages. On the old mediator, a Begin message replaces the segment's client handler
 * with HandlerForHandoverAtOldMediator, which shuts the handler down and sends its state to the
 * new mediator. It then forwards each router's traffic until that router's completion message has
 * passed through. On the new mediator, the State message installs HandlerForHandoverAtNewMediator,
 * which reorders forwarded and direct traffic and then hands the segment to a fresh client
 * handler. The handlers share the segmentsHere map, the node-wide segmentsInTransition counter and
 * pubSubComms, which InitProcessorForPubSub.doInit must create before segments are added or any
 * handover runs.
 */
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

/**
 * Mediation node processor that talks to the routers via pub/sub.
 * At pre-attach it also registers a processor for segment handover control messages.
 * It will receive downstream all messages from the application processors.
 * 
 */
public class MediationNodeProcessorForPubSub extends AbstractMediationNodeProcessor {

    /**
     * Used for handover requests and per-message handover tracing, mostly at FINE level, so the
     * string building is guarded by isLoggable.
     */
    private static final Logger LOG = Loggers.getLogger(MediationNodeProcessorForPubSub.class);

    /** prefixes of the transition markers recorded for a segment hand-over */
    private static final String MARK_TRANSITION_M_BEGIN = "TRANSITION M BEGIN";

    /**
     * Each marker is extended with " OLD " or " NEW ", the handover uid and the segment, e.g.
     * "TRANSITION M END OLD <uid> <segment>".
     */
    private static final String MARK_TRANSITION_M_END = "TRANSITION M END";

    /** 
     * the number of segment handovers at this mediator that have begun
     * and not yet completed (either as old or as new mediator)
     */
    private final AtomicInteger segmentsInTransition = new AtomicInteger();

    /**
     * Assigned only in InitProcessorForPubSub.doInit. addSegments and every handover path
     * dereference it without a check, so init must come first; postDetach null-checks it because a
     * node can be detached without having been initialised.
     */
    private SimplePubSubCommunications pubSubComms;

    /** 
     * All upstream routers, as configured at initialisation.
     */
    private List<NodeId> upstreamRouters;

    /**
     * Calls the superclass first, then registers SegmentHandoverProcessor on the node so control
     * messages whose type starts with the handover prefix reach it.
     */
    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        ((BasicNode)node).addProcessor(new SegmentHandoverProcessor());
    }

    @Override
    public void postDetach(Node node) {
        super.postDetach(node);
        
        // Closed only if doInit created it; a node detached before init has nothing to close.
        if (pubSubComms != null) pubSubComms.close();
    }
    
    /**
     * Builds one topic per segment by prefixing its uid, e.g. uid "s7" gives "segments.s7", and
     * subscribes to all of them in one call before the superclass records the segments. An empty
     * collection still calls addSubscriptions, with no topics.
     */
    @Override
    public void addSegments(Collection<SegmentSummary> summaries) {
        Collection<String> segmentTopics = new ArrayList<String>(summaries.size());
        for (SegmentSummary summary : summaries) {
            String topic = new StringBuilder().append("segments.").append(summary.getUid()).toString();
            segmentTopics.add(topic);
        }
        pubSubComms.addSubscriptions(segmentTopics);

        super.addSegments(summaries);
    }

    /**
     * Also called from onHandoverBeginAtNew to build the handler that will take over a segment
     * migrating in, so it must accept state created by SegmentProcessorState.handoverState.
     */
    @Override
    protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) throws ReflectionUtils.ReflectionNotFoundException {
        return new HandlerForClientProcessorPubSub(processorState);
    }
    
    @Override
    protected InitProcessor newInitProcessor() {
        return new InitProcessorForPubSub();
    }

    /**
     * Direct mastery without a handover is not supported by this processor; every call throws.
     */
    @Override
    public void becomeMasterImmediately(String transitionId, SegmentSummary summary) {
        throw new WorkInProgressException();
    }

    /**
     * Per-mediator, node-level initialisation
     * 
     */
    public class InitProcessorForPubSub extends InitProcessor implements MessageProcessor.ControlMessageProcessor {

        /**
         * Reads every "upstreamRouterAddress" property, instantiates each as a NodeId, then wraps
         * the node's communications in SimplePubSubCommunications. The cast fails with
         * ClassCastException if the node's communications are not pub/sub. The monitor is told the
         * node gained the M type only after the comms object is ready.
         */
        @Override
        protected void doInit(PropertiesContext props) {

            // Rebuilt on each init; with no upstreamRouterAddress properties the list stays empty
            // and no upstream routers are registered.
            MediationNodeProcessorForPubSub.this.upstreamRouters = new ArrayList<NodeId>();
            for (String addressString : props.getProperties().getAll("upstreamRouterAddress")) {
                @SuppressWarnings("unchecked")
                NodeId address = (NodeId) instantiate(addressString);
                MediationNodeProcessorForPubSub.this.upstreamRouters.add(address);
            }
            
            pubSubComms = new SimplePubSubCommunications((NodePubSubCommunications)node.getCommunications());
            pubSubComms.setDefaultDownstreamRouter(getDownstreamRouter());
            // The array is sized exactly to the list, so toArray fills it rather than allocating a
            // new one.
            pubSubComms.addUpstreamRouters(MediationNodeProcessorForPubSub.this.upstreamRouters.toArray(new NodeId[MediationNodeProcessorForPubSub.this.upstreamRouters.size()]));
            
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.M, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
        }
        
    }

    /**
     * Per-segment handler implementation for pub/sub
     * 
     */
    private class HandlerForClientProcessorPubSub extends HandlerForClientProcessor {

        public HandlerForClientProcessorPubSub(SegmentProcessorState processorState) {
            super(processorState);
        }

        /**
         * Non-null only while this handler is the target of an incoming handover;
         * HandlerForHandoverAtNewMediator.doHandover sets it to the handover uid.
         */
        private String activeHandoverUid;

        @Override
        public void setActiveHandover(String uid) {
            this.activeHandoverUid = uid;
        }

        @Override
        public String getActiveHandoverId() {
            return activeHandoverUid;
        }

        /**
         * Both tracing blocks fire when any segment on this node is in transition, not only this
         * one, because segmentsInTransition is shared by the whole node.
         */
        @Override
        public void processMediationRequest(Message msg) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE) && segmentsInTransition.get() > 0) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION NEAR ON "+segmentName+
                        " AT "+node.getAddress()+
                        " FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE) && segmentsInTransition.get() > 0) {
                // Appends to a comma-separated trail: a header of "A" becomes "A,MNEAR", and a
                // missing header becomes "MNEAR".
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old!=null) ? old+"," : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"MNEAR");
            }

            super.processMediationRequest(msg);
        }
        
        @Override
        public void sendDownstream(Message msg) {
            // Downstream messages are stamped with "handover.uid" while a handover into this
            // segment is active, so receivers can relate them to the transition.
            if (activeHandoverUid != null) {
                msg.addHeader("handover.uid", activeHandoverUid);
            }
            sendDownstreamImpl(msg);
        }

        /**
         * Broadcast-typed messages go to the shared "LPP.broadcast" topic. Every other message
         * needs a DestinationAddress header, instantiated as a SourceId, and is published on
         * "LPP.private." plus that id's string form.
         */
        private void sendDownstreamImpl(Message original) {
            String type = Dmn1MessageFactory.INSTANCE.getType(original);
            if ("cloudsoft.dmn1.mediation.Broadcast".equals(type)) {
                pubSubComms.publish("LPP.broadcast", original);
            } else {
                SourceId recipientAddress;
                String addressString = original.getHeader("DestinationAddress");
                if (addressString != null) {
                    recipientAddress = (SourceId) instantiate(addressString);
                    pubSubComms.publish("LPP.private."+recipientAddress, original);
                } else {
                    // Without the header the message is not published at all; it is logged as a
                    // warning and reported through node.error.
                    String message = "Required DestinationAddress header missing from message: " + original;
                    NodeLoggers.MESSAGES.warning(message);
                    node.error(message);
                }
            }
        }
    }

    /**
     * Handles the segment handover control messages.
     *
     */
    private class SegmentHandoverProcessor implements MessageProcessor.ControlMessageProcessor {

        /**
         * A null type, or any type outside the handover prefix, is rejected so other processors
         * can take the message.
         */
        @Override
        public boolean acceptsMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            if (type != null && type.startsWith("cloudsoft.dmn1.mediation.management.handover.")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Begin arrives at the old mediator and State, carrying the transferred segment state, at
         * the new one. CompleteForUpstreamRouter is handed to the enclosing processor's own
         * processMessage. The two downstream boundary notices are accepted but ignored here, and
         * any other handover type is reported as an error.
         */
        @Override
        public void processMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            if ("cloudsoft.dmn1.mediation.management.handover.Begin".equals(type)) {

                onHandoverBeginAtOld(msg);

            } else if ("cloudsoft.dmn1.mediation.management.handover.State".equals(type)) {

                onHandoverBeginAtNew(msg);

            } else if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {

                MediationNodeProcessorForPubSub.this.processMessage(msg);

            } else if ("cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld".equals(type) || 
                       "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew".equals(type)) {
                // ignore
            } else {
                node.error("unexpected message type at "+node+": "+msg);
            }
        }

        /**
         * Reads uid, segment and both mediator addresses from the message properties. It checks
         * that this node is the old mediator and that the segment is mastered here by a plain
         * pub/sub client handler; any failed check throws IllegalStateException before any state
         * changes.
         */
        private void onHandoverBeginAtOld(Message msg) {
            PropertiesContext p = instantiateProperties(msg);

            String uid = p.getProperty("handover.uid");
            String segment = p.getProperty("handover.segment");
            NodeId mOld = (NodeId) instantiateProperty(p, "handover.m.old");
            NodeId mNew = (NodeId) instantiateProperty(p, "handover.m.new");
            MediationSegmentHandler oldHandler = segmentsHere.get(segment);
            // The routers come from this node's current pub/sub set, not from the message; they
            // are the routers the handover must wait on.
            Collection<NodeId> upstreamRouters = pubSubComms.getUpstreamRouters();

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Segment handover request: node="+node.getAddress()+ "; segment="+segment+
                        "; old="+mOld+"; new="+mNew+"; uid="+uid);
            }

            if (!node.getAddress().equals(mOld)) {
                throw new IllegalStateException("Invalid segment handover request - old address does not match: " +
                        "segment="+segment+"; node="+node.getAddress()+
                        "; old="+mOld+"; new="+mNew+"; uid="+uid);
            }
            // A WorkrateHolderOnly entry means the segment already left this node and only its
            // workrate is kept, so it counts as absent.
            if (oldHandler == null || (oldHandler instanceof WorkrateHolderOnly)) {
                throw new IllegalStateException("Invalid segment handover request - segment not at node "+node.getAddress()+
                        "; cannot handover: segment="+segment+"; new="+mNew+"; uid="+uid);
            } else if (oldHandler instanceof HandlerForHandoverAtOldMediator) {
                throw new IllegalStateException("Invalid segment handover request - segment already migrating "+
                        node.getAddress()+"->"+((HandlerForHandoverAtOldMediator)oldHandler).mNew+
                        ": segment="+segment+"; new="+mNew+"; uid="+uid);
            } else if (oldHandler instanceof HandlerForHandoverAtNewMediator) {
                throw new IllegalStateException("Invalid segment handover request - segment still incoming "+
                        ((HandlerForHandoverAtNewMediator)oldHandler).mOld+"->"+node.getAddress()+
                        ": segment="+segment+"; new="+mNew+"; uid="+uid);
            } else if (!(oldHandler instanceof HandlerForClientProcessorPubSub)) {
                throw new IllegalStateException("Invalid segment handover request - unexpected handler type "+
                        oldHandler.getClass()+" ("+oldHandler+"):"+
                        ": segment="+segment+"; new="+mNew+"; uid="+uid);
            }

            if(DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN AT OLD NODE"+": uid="+uid+
                        "; segment="+segment+"; old="+mOld+"; new="+mNew);
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" OLD "+uid+" "+segment, Level.FINE, uid);

            // The constructor repeats the mastery check under the segmentsHere lock before
            // capturing the old handler.
            HandlerForHandoverAtOldMediator newHandler = new HandlerForHandoverAtOldMediator(uid, mNew, segment, upstreamRouters);

            newHandler.doHandover();
        }

        /**
         * Begins the handover at the new mediator, using the segment state
         * transferred from the old mediator.
         */
        protected void onHandoverBeginAtNew(Message msg) {
            // The payload is a StateTransferRecord built by the old mediator's doHandover; its
            // byte length is used only for the trace line.
            Dmn1MessageFactory.StateTransferRecord p = (Dmn1MessageFactory.StateTransferRecord)instantiatePayload(msg);
            int payloadSize = msg.getPayload().getLength();

            String uid = p.getId();
            String segment = p.getSegmentSummary().getUid();
            NodeId mOld = p.getSourceNode();
            NodeId mNew = p.getDestinationNode();
            // The client processor state is rebuilt from the transferred record rather than
            // created fresh, so the new handler continues where the old one stopped.
            SegmentProcessorState processorState = SegmentProcessorState.handoverState(p);
            MediationSegmentHandler oldHandler = segmentsHere.get(segment);
            // The upstream routers are taken from the old mediator's record, so both ends wait on
            // the same router set.
            Collection<NodeId> upstreamRouters = p.getUpstreamRouters();

            if (!node.getAddress().equals(mNew)) {
                throw new IllegalStateException("Invalid segment handover request - new address does not match: " +
                        "segment="+segment+"; node="+node.getAddress()+
                        "; old="+mOld+"; new="+mNew+"; uid="+uid);
            }
            // The segment must be absent here or held only as a WorkrateHolderOnly, e.g. a segment
            // that left this node earlier may come back. Even a plain client handler is rejected;
            // for it the message carries no migration note.
            if (oldHandler != null && !(oldHandler instanceof WorkrateHolderOnly)) {
                String migrating = null;
                if (oldHandler instanceof HandlerForHandoverAtOldMediator) {
                    migrating = "outbound migration "+node.getAddress()+"->"+((HandlerForHandoverAtOldMediator)oldHandler).mNew;
                } else if (oldHandler instanceof HandlerForHandoverAtNewMediator) {
                    migrating = "inbound migration "+((HandlerForHandoverAtNewMediator)oldHandler).mOld+"->"+node.getAddress();
                } else if (oldHandler instanceof HandlerForClientProcessorPubSub) {
                    migrating = null;
                } else {
                    migrating = "unexpected handler type " + oldHandler.getClass();
                }
                throw new IllegalStateException("Invalid segment handover request - segment already at new node "+node.getAddress()+
                        (migrating!=null ? "("+migrating+")" : "")+
                        ": segment="+segment+"; old="+mOld+"; new="+mNew+"; uid="+uid);
            }

            if(DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN AT NEW NODE"+
                        ": uid="+uid+
                        "; segment="+segment+
                        "; old="+mOld+
                        "; new="+mNew+
                        "; payloadSize="+payloadSize+"b"+
                        (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER) ? "; upstreamRouters="+upstreamRouters : ""));
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" NEW "+uid+" "+segment, Level.FINE, uid);

            // Any ReflectionNotFoundException is rethrown unchecked, aborting the handover before
            // segmentsHere is touched.
            HandlerForClientProcessor newClientHandler;
            try {
                newClientHandler = newClientProcessor(processorState);
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }

            // The new handler installs itself in segmentsHere in doHandover, wrapping the freshly
            // built client handler until the handover completes.
            HandlerForHandoverAtNewMediator newHandler = new HandlerForHandoverAtNewMediator(uid, segment, mOld, newClientHandler, upstreamRouters);
            newHandler.doHandover();
        }
    }

    /**
     * Used at the old mediator while a segment migrates out: messages from the
     * upstream routers are forwarded to the new mediator until every upstream
     * router has signalled completion, after which only the workrate is kept here.
     * 
     */
    private class HandlerForHandoverAtOldMediator extends MediationSegmentHandler {

        private final String uid;
        private final NodeId mNew, mOld;
        private final String segment;
        private final Collection<NodeId> upstreamRouters;
        /**
         * Starts as a copy of all routers and shrinks as each router's completion message passes
         * through; once it is empty the handover is complete at this end.
         */
        private final Collection<NodeId> uncompletedUpstreamRouters;
        /**
         * Captured in the constructor and kept after shutdown so workrate statistics keep coming
         * from it, and so completed() can wrap it in a WorkrateHolderOnly.
         */
        private final HandlerForClientProcessor oldHandler;

        HandlerForHandoverAtOldMediator(String uid, NodeId mNew, String segment,
                Collection<NodeId> upstreamRouters) {
            super();
            this.uid = uid;
            this.mNew = mNew;
            // The old mediator is always this node, since this handler is only built in
            // onHandoverBeginAtOld after the address check.
            this.mOld = node.getAddress();
            this.segment = segment;
            this.upstreamRouters = upstreamRouters;
            this.uncompletedUpstreamRouters = new HashSet<NodeId>(upstreamRouters);

            // Ensure an instance of this can only be created if segment is mastered on this node
            synchronized (segmentsHere) {
                // Checked and read inside one synchronized block so the entry cannot change
                // between the instanceof test and the cast.
                if (!(segmentsHere.get(segment) instanceof HandlerForClientProcessor)) {
                    throw new IllegalStateException("Attempt to migrate segment when not mastered here: "+toString());
                }
                this.oldHandler = (HandlerForClientProcessor) segmentsHere.get(segment);
            }
        }

        @Override
        public String getSegmentId() {
            return segment;
        }

        @Override
        public boolean isReallyHere() {
            // Reports the segment as no longer really here and departing, while messages for it
            // still pass through this handler to be forwarded.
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

        /**
         * The order matters: the counter goes up first, the summary is read before shutdown, and
         * shutdown yields the serialisable state. The map entry is replaced before any message
         * leaves, so requests arriving from now on are forwarded instead of processed. The
         * downstream "last from old" broadcast precedes the state transfer to the new mediator,
         * which arrives there as the State message.
         */
        public void doHandover() {
            segmentsInTransition.incrementAndGet();
            
            // This local SegmentSummary hides the String field of the same name; this.segment is
            // used below wherever the id is needed.
            SegmentSummary segment = oldHandler.getSegmentSummary();
            Serializable state = oldHandler.shutdown();
            // Resilience is told mastering has stopped as soon as the client handler is shut down,
            // before the state reaches the new mediator.
            resilience.onStoppedMasteringSegment(this.segment);

            MetricHandoverState metricHandoverState = oldHandler.getMetricHandoverState();

            // do not remove the segment; this handler replaces the client processor
            segmentsHere.put(this.segment, this);
            
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentDepartedStatusMessage(this.segment, node.getAddress(), mNew), NodeCommunications.ControlDestination.MONITOR);

            // announce the last downstream message from the old mediator
            pubSubComms.publish("LPP.broadcast", Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamLastFromOld(new BasicControlMessageFactory.TransitionId(uid), uid, this.segment));

            // finally, send the segment state to the new mediator
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverPrepareForAcceptingSegment(
                            new BasicControlMessageFactory.TransitionId(uid), 
                            mOld, 
                            mNew, 
                            upstreamRouters, 
                            state, 
                            metricHandoverState, 
                            segment), 
                    mNew);
        }

        /**
         * The sending router comes from the "mediation.routed.by" header. Without that header the
         * message is reported and dropped. Messages from routers not yet completed are forwarded
         * to the new mediator, including each router's completion message itself, which lets the
         * new mediator know that router's forwarded stream has ended. For example, with routers
         * {R1, R2}, R1's completion leaves {R2}, and R2's completion empties the set and calls
         * completed().
         */
        @Override
        public void processMediationRequest(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            String routerS = msg.getHeader("mediation.routed.by");
            @SuppressWarnings("unchecked")
            NodeId upstreamRouter = (routerS != null) ? (NodeId)instantiate(routerS) : null;

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Received at node="+node.getAddress()+
                        "; upstreamRouter="+upstreamRouter+
                        "; type="+type+
                        "; msg="+msg+
                        "; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
            }

            if (upstreamRouter == null) {
                String message = "Unexpected message received by old mediator during migration, not from an upstream router: " +
                        "node="+node.getAddress()+"; segment="+segment+"; msg="+msg;
                NodeLoggers.MESSAGES.warning(message);
                node.error(message);
            } else if (uncompletedUpstreamRouters.contains(upstreamRouter)) {

                forwardMessage(msg);

                if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {
                    // make sure this one applies to this handler
                    assert uid.equals(instantiateProperties(msg).getProperty("handover.uid"));
                    assert segment.equals(instantiateProperties(msg).getProperty("handover.segment"));
                    assert upstreamRouter.equals(instantiateProperty(instantiateProperties(msg), "handover.upstreamrouter"));

                    uncompletedUpstreamRouters.remove(upstreamRouter);

                    // After its completion, this node drops its subscription to the segment topic
                    // at that router.
                    pubSubComms.removeSubscriptions("segments."+segment, upstreamRouter);

                    if (uncompletedUpstreamRouters.isEmpty()) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("All upstream routers complete at node="+node.getAddress()+
                                    "; segment="+segment+
                                    "; uid="+uid);
                        }
                        completed();
                    } else {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine("Upstream router complete at node="+node.getAddress()+
                                    "; segment="+segment+
                                    "; uid="+uid+
                                    "; router="+upstreamRouter+
                                    "; uncompleted="+uncompletedUpstreamRouters);
                        }
                    }
                }
            }
        }

        /**
         * The "mediation.forwarded" = "true" header is how the new mediator tells forwarded
         * traffic from messages a router sent it directly. The message goes point to point to the
         * new mediator, not through pub/sub.
         */
        private void forwardMessage(Message msg) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION HIT-FORWARD ON "+segment+
                        " AT "+uid+
                        " FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old!=null) ?  old+"," : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"HIT-FORWARD");
            }
            
            msg.getEnvelope().add("mediation.forwarded", Boolean.TRUE.toString());
            node.getCommunications().sendMessage(msg, mNew);
        }

        /**
         * Decrements the shared counter and swaps this handler for a WorkrateHolderOnly around the
         * old client handler, so workrate is still reported while the segment counts as gone. The
         * monitor is then told cross-stream completion happened at the old side.
         */
        private void completed() {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT OLD NODE "+node.getAddress()+
                        ", "+uid);
            }
            // This line has no isLoggable guard; fine() applies the level check itself, but the
            // message string is built every time.
            DmnLoggers.TRANSITIONS.fine("trans "+uid+" segment handover complete at mediator: " +
                    "segment="+segment+"; old="+node.getAddress()+"; new="+mNew);
            recorder.markTransition(MARK_TRANSITION_M_END+" OLD "+uid+" "+segment, Level.FINE, uid);
            segmentsInTransition.decrementAndGet();

            // The displaced entry is expected to be this handler; the assert only checks it when
            // assertions are enabled.
            MediationSegmentHandler old = segmentsHere.put(segment, new WorkrateHolderOnly(segment, oldHandler));
            assert this.equals(old);
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtOld(new BasicControlMessageFactory.TransitionId(uid), uid, segment, mOld), NodeCommunications.ControlDestination.MONITOR);
        }

        /**
         * Statistics still come from the shut-down client handler, so work done before the
         * handover stays visible while the segment departs.
         */
        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            return oldHandler.peekStats();
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            // The caller's includeEmpty is ignored and false is passed, so an idle departing
            // segment adds no empty entry.
            return oldHandler.contributeStats(report, false);
        }

        /**
         * A departing segment contributes no application metrics.
         */
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
            
        }

        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return Collections.<WorkrateItem>emptyList();
        }

        /**
         * Handover ids belong to the incoming side; asking the outgoing handler for one is treated
         * as a programming error.
         */
        @Override
        public void setActiveHandover(String uid) {
            throw new IllegalStateException("active handover should not apply to segment moving out");
        }

        @Override
        public String getActiveHandoverId() {
            throw new IllegalStateException("active handover should not apply to segment moving out");
        }

        /**
         * The client handler was already shut down in doHandover, so a second shutdown is refused.
         */
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown a handover");
        }

        @Override
        public String toString() {
            return "MediationSegmentHandover/OldM["+uid+"; "+segment+"; "+mOld+"->"+mNew+"]";
        }
    }

    /**
     * The opposite end of HandlerForHandoverAtOldMediator, used at the new mediator
     * while a segment migrates in. Messages forwarded by the old mediator are passed
     * through; messages sent directly by an upstream router are queued until the old
     * mediator has forwarded that router's completion message, to keep the ordering.
     * Once every router has completed, the new client handler takes over the segment.
     */
    private class HandlerForHandoverAtNewMediator extends MediationSegmentHandler {

        private final String uid;
        private final String segment;
        private final NodeId mOld, mNew;
        private final HandlerForClientProcessor newClientHandler;
        private final Collection<NodeId> upstreamRouters;

        /** map from upstream-router to queued messages */
        private final Map<NodeId, List<Message>> queuedMessages;

        /** routers whose completion message has not yet been received directly */
        private final Set<NodeId> uncompletedUpstreamRouters;

        /** routers whose completion message has not yet been forwarded by the old mediator */
        private final Set<NodeId> forwardedUpstreamRouters;

        /**
         * Both router sets start as full copies of the routers, and each router gets an empty
         * queue up front. That way queueMessage can append without a null check.
         */
        public HandlerForHandoverAtNewMediator(String uid, String segment, NodeId mOld, 
                HandlerForClientProcessor newClientHandler, Collection<NodeId> upstreamRouters) {
            super();
            this.uid = uid;
            this.segment = segment;
            this.mOld = mOld;
            this.mNew = node.getAddress();
            this.newClientHandler = newClientHandler;
            this.upstreamRouters = upstreamRouters;
            this.uncompletedUpstreamRouters = new HashSet<NodeId>(upstreamRouters);
            this.forwardedUpstreamRouters = new HashSet<NodeId>(upstreamRouters);
            this.queuedMessages = new HashMap<NodeId, List<Message>>(upstreamRouters.size());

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
            // Unlike the old-side handler, this one reports the segment as really here and
            // arriving, because it processes messages through the new client handler.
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

        /**
         * The counter goes up and the client handler is marked with the handover uid, so its
         * downstream output is stamped, before this handler takes the map entry. Routers and the
         * segment topic subscription are added before any completion message is published, so
         * replies reach this node. Each completion message names one router;
         * processMediationRequest expects it back both directly from that router and forwarded by
         * the old mediator.
         */
        public void doHandover() {
            segmentsInTransition.incrementAndGet();
            
            newClientHandler.setActiveHandover(uid);
            segmentsHere.put(segment, this);

            pubSubComms.addUpstreamRouters(upstreamRouters);
            pubSubComms.addSubscriptions("segments."+segment);

            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, mOld, mNew), NodeCommunications.ControlDestination.MONITOR);

            // announce the first downstream message from this mediator
            pubSubComms.publish("LPP.broadcast", Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamFirstFromNew(new BasicControlMessageFactory.TransitionId(uid), uid, segment));

            // then a per-router completion message on the segment topic
            for (NodeId router : upstreamRouters) {
                pubSubComms.publish("segments."+segment, router, 
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCompleteForUpstreamRouter(
                                new BasicControlMessageFactory.TransitionId(uid), 
                                uid, 
                                segment,
                                router));
            }
        }

        /**
         * Forwarded messages other than completion notices are processed at once. A forwarded
         * completion drains that router's queue. A direct completion marks the router as sending
         * here directly. Later direct messages from that router are queued until its forwarded
         * completion arrives. For example, with routers {R1}: R1's direct completion leaves the
         * uncompleted set empty; a direct message m1 is then queued. A forwarded m0 passes through
         * immediately. R1's forwarded completion then passes m1 through and empties the forwarded
         * set, so the handover completes.
         */
        @Override
        public void processMediationRequest(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            String routerS = msg.getHeader("mediation.routed.by");
            @SuppressWarnings("unchecked")
            NodeId upstreamRouter = (routerS != null) ? (NodeId)instantiate(routerS) : null;
            // parseBoolean gives false for a missing header, so unmarked messages count as direct.
            boolean forwarded = Boolean.parseBoolean(msg.getHeader("mediation.forwarded"));

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Received at node="+node.getAddress()+
                        "; upstreamRouter="+upstreamRouter+
                        "; forwarded="+forwarded+
                        "; type="+type+
                        "; msg="+msg+
                        "; forwardedUpstreamRouters="+forwardedUpstreamRouters+
                        "; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
            }

            if ("cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld".equals(type) || 
                "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew".equals(type)) {

                // downstream handover notifications are ignored here

            } else if (forwarded) {
                if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {

                    // A forwarded completion for a router no longer awaited, e.g. a repeat, is
                    // logged as a warning before the drain is attempted.
                    if (!forwardedUpstreamRouters.contains(upstreamRouter)) {
                        LOG.warning("Received forwarded message from "+upstreamRouter+"; type="+type+"; msg="+msg+
                                "; forwarders="+forwardedUpstreamRouters);
                    }
                    
                    // the old mediator has forwarded everything for this router; dequeue all
                    // messages queued for it and clear them from queuedMessages
                    for (Message queuedMsg : queuedMessages.get(upstreamRouter)) {
                        // A null router is passed, so the trace line labels these queued messages
                        // "M-OLD".
                        passthroughMessage(null, queuedMsg);
                    }
                    // The queue is removed after draining; the router is no longer in
                    // forwardedUpstreamRouters, so no later message is queued for it.
                    queuedMessages.remove(upstreamRouter);
                    forwardedUpstreamRouters.remove(upstreamRouter);
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Last forwarded for router: node="+node.getAddress()+
                                "; upstreamRouter="+upstreamRouter+
                                "; forwardedUpstreamRouters="+forwardedUpstreamRouters+
                                "; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
                    }

                } else {

                    passthroughMessage(upstreamRouter, msg);

                }

            } else if ("cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter".equals(type)) {

                // this router now sends its messages for the segment directly to this mediator
                uncompletedUpstreamRouters.remove(upstreamRouter);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Completed for router: node="+node.getAddress()+
                            "; upstreamRouter="+upstreamRouter+
                            "; forwardedUpstreamRouters="+forwardedUpstreamRouters+
                            "; uncompletedUpstreamRouters="+uncompletedUpstreamRouters);
                }

            } else if (!uncompletedUpstreamRouters.contains(upstreamRouter)) {

                // direct message from a completed router; while the old mediator may still be
                // forwarding this router's earlier messages, queue it to prevent re-ordering
                if (forwardedUpstreamRouters.contains(upstreamRouter)) {
                    queueMessage(upstreamRouter, msg);
                } else {
                    passthroughMessage(upstreamRouter, msg);
                }

            } // else: direct message from a router that has not yet completed; not processed

            // Checked after every message, including ignored notices, so the handover ends on
            // whichever message empties the last of the two sets.
            if (isComplete()) {
                completed();
            }
        }

        private boolean isComplete() {
            // Both the direct and the forwarded completion must have been seen for every router;
            // either set alone is not enough.
            if (uncompletedUpstreamRouters.isEmpty() && forwardedUpstreamRouters.isEmpty()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The counter is decremented and the new client handler replaces this handler in
         * segmentsHere, so later messages go straight to it. The monitor is then told cross-stream
         * completion happened at the new side.
         */
        private void completed() {
            segmentsInTransition.decrementAndGet();
            
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT NEW NODE "+uid);
            }
            recorder.markTransition(MARK_TRANSITION_M_END+" NEW "+uid+" "+segment, Level.FINE, uid);
            MediationSegmentHandler old = segmentsHere.put(segment, newClientHandler);
            assert this.equals(old);
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverCrossStreamCompleteAtNew(new BasicControlMessageFactory.TransitionId(uid), uid, segment, mNew), NodeCommunications.ControlDestination.MONITOR);
        }

        /**
         * Messages are appended in arrival order and replayed in that order. Callers queue only
         * for routers still in forwardedUpstreamRouters, whose queue is still in the map.
         */
        private void queueMessage(NodeId upstreamRouter, Message msg) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION MQUEUE ON "+segment+
                        " AT "+uid+
                        " FOR "+msg.getHeader("UserReference")+
                        " FROM "+upstreamRouter);
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old!=null) ?  old+"," : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"MQUEUE");
            }
            
            queuedMessages.get(upstreamRouter).add(msg);
        }

        /**
         * A null router means the message came through the old mediator, and the trace shows
         * "M-OLD"; either way the message goes to the new client handler.
         */
        private void passthroughMessage(NodeId upstreamRouter, Message msg) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION P-THRU ON "+segment+
                        " AT "+uid+
                        " FOR "+msg.getHeader("UserReference")+
                        " FROM "+(upstreamRouter != null ? upstreamRouter : "M-OLD"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old!=null) ?  old+"," : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"P-THRU");
            }

            newClientHandler.processMediationRequest(msg);
        }

        /**
         * Statistics come from the new client handler, so counts start accumulating there during
         * the transition.
         */
        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            return newClientHandler.peekStats();
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            // Unlike the old-side handler, includeEmpty is passed through unchanged.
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

        /**
         * Returns the uid set on the new client handler in doHandover, i.e. this handover's uid.
         */
        @Override
        public String getActiveHandoverId() {
            return newClientHandler.getActiveHandoverId();
        }

        /**
         * Shutdown is refused while the segment is still arriving; after completion the client
         * handler itself is in the map.
         */
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown a handover");
        }

    }
}
