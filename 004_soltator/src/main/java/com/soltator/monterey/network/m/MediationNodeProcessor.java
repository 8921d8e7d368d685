/*
 * Runs the mediation side of a node for a one-directional route: client handlers stamp downstream
 * messages with the route id and any active handover id, and control processors registered in
 * preAttach handle segment handovers and router switchovers. A handover moves a segment between
 * two mediators through control messages in a set order. Begin at the old mediator swaps in a
 * forwarding handler and ships the segment state. State at the new mediator starts a client
 * handler behind a queuing handler, RouterUpdate releases each router's queue, and
 * CrossStreamComplete puts the final handler in place at both ends. The shared map segmentsHere,
 * keyed by segment id, holds the handler for each segment and is what these steps swap, while
 * routingLock keeps downstream sends apart from router changes.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediationNodeProcessor extends AbstractMediationNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(MediationNodeProcessor.class);

    /**
     * Prefixes for marks given to the recorder; each mark appends OLD or NEW, the handover uid and
     * the segment, e.g. "TRANSITION M BEGIN OLD h1 seg7".
     */
    private static final String MARK_TRANSITION_M_BEGIN = "TRANSITION M BEGIN";
    private static final String MARK_TRANSITION_M_END = "TRANSITION M END";
    
    
    /**
     * Number of segments currently in a handover at this node.
     */
    private AtomicInteger segmentsInTransition = new AtomicInteger();

    /**
     * Runs the base setup, then registers the handover processor and the three router-switchover
     * processors; the cast means this processor can only attach to a BasicNode.
     */
    @Override
    public void preAttach(Node node) {
        super.preAttach(node);
        ((BasicNode)node).addProcessor(new SegmentHandoverProcessor());
        ((BasicNode)node).addProcessor(new RouterSwitchoverProcessor());
        ((BasicNode)node).addProcessor(new RouterSwitchoverRecoveryProcessor());
        ((BasicNode)node).addProcessor(new RouterSwitchoverOnOldRouterFailureProcessor());
    }
    
    /**
     * Every client handler made here, including the one a new mediator builds from handed-over
     * state, is the one-directional variant below, so all its downstream sends go through the
     * routeId and handover.uid stamping.
     */
    @Override
    protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) throws ReflectionUtils.ReflectionNotFoundException {
        return new HandlerForClientProcessorUniDir(processorState);
    }

    /**
     * Client handler that adds tracing while any handover is under way on this node and tags
     * downstream messages with the active handover uid and the current route id.
     */
    private class HandlerForClientProcessorUniDir extends HandlerForClientProcessor {
        /**
         * Set by the new mediator when a segment arrives; while null, no handover.uid header is
         * added.
         */
        private String activeHandoverUid = null;
        
        public HandlerForClientProcessorUniDir(SegmentProcessorState state) {
            super(state);
        }

        @Override
        public void processMediationRequest(Message msg) {
            // segmentsInTransition counts handovers for every segment on this node, so a request
            // is traced as near a transition even when its own segment is not the one moving.
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                if (segmentsInTransition.get()>0) {
                    DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION NEAR ON "+segmentName+" AT "+node.getAddress()+" FOR "+msg.getHeader("UserReference"));
                }
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                if (segmentsInTransition.get()>0) {
                    // Appends MNEAR to a comma-separated trail in the envelope: an existing "A"
                    // becomes "A,MNEAR", and a missing header becomes just "MNEAR".
                    String old = msg.getHeader("TRACER_EVENTSTAMP");
                    old = (old != null) ? old + "," : "";
                    msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old + "MNEAR");
                }
            }

            super.processMediationRequest(msg);
        }
        
        @Override
        public void sendDownstream(Message m) {
            // Once setActiveHandover has been called, every downstream message from this handler
            // carries that uid in the handover.uid header.
            if (activeHandoverUid != null) {
                m.addHeader("handover.uid", activeHandoverUid);
            }
            // resetRouterOnSwitchover and resetRouterOnRecovery change the router and route id
            // while holding this same lock, so the routeId stamped here and the send happen
            // together, wholly before or wholly after any such reset.
            synchronized (routingLock) {
                if (getRouteId() != null) {
                    m.addHeader("routeId", getRouteId());
                }
                getSegmentContextHandler().send(m);
            }
        }
        
        @Override
        public void setActiveHandover(String uid) {
            this.activeHandoverUid = uid;
        }

        @Override
        public String getActiveHandoverId() {
            return activeHandoverUid;
        }
    }
    
    @Override
    protected InitProcessor newInitProcessor() {
        return new InitProcessorForUniDir();
    }

    /**
     * On init, sends the monitor a node-type-gained status for Dmn1NodeType.M at this node's
     * address.
     */
    public class InitProcessorForUniDir extends InitProcessor implements MessageProcessor.ControlMessageProcessor {
        public InitProcessorForUniDir() {
        }

        @Override protected void doInit(PropertiesContext props) {
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.M, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);
        }
    }

    /* ---------------------------------------------------------------------------------------------- 
     * segment transition
     * ----------------------------------------------------------------------------------------------  */
    

    protected abstract class HandlerForHandover extends AbstractMediationNodeProcessor.MediationSegmentHandler {
        /**
         * Identifies the handover; router-update and completion messages for a segment are
         * asserted to carry this uid before they are dispatched to the handler.
         */
        public abstract String getUid();
        /**
         * Called when the handover's RouterUpdate arrives for its segment.
         */
        protected abstract void onRouterUpdate(Message msg, PropertiesContext props);
        /**
         * Called on CrossStreamComplete; each implementation replaces itself in segmentsHere with
         * the handler that stays afterwards.
         */
        protected abstract void onXStreamComplete(Message msg, PropertiesContext props);
    }
    
    /**
     * Stands in for a segment at the mediator it is leaving: from Begin until CrossStreamComplete
     * it forwards every request and router update to the new mediator, while the replaced client
     * handler keeps supplying stats.
     */
    private class HandlerForHandoverAtOldMediator extends HandlerForHandover {
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        
        /**
         * Read only by toString; moves from waiting-to-start to shutting down to forwarding.
         */
        private String status = "waiting-to-start";
        /**
         * The segment's client handler taken out of segmentsHere; its stats are reported while
         * forwarding, and after completion it is wrapped in a WorkrateHolderOnly.
         */
        private HandlerForClientProcessor oldHandler = null;
        
        /**
         * Reads the handover uid, segment and both mediator addresses from the Begin properties;
         * an address whose class can't be found raises ReflectionNotFoundException, which
         * onHandoverBegin reports.
         */
        public HandlerForHandoverAtOldMediator(PropertiesContext p) throws ReflectionUtils.ReflectionNotFoundException {
            super();
            uid = p.getProperty("handover.uid");
            segment = p.getProperty("handover.segment");
            mOld = (NodeId) p.instantiateFromKey("handover.m.old");
            mNew = (NodeId) p.instantiateFromKey("handover.m.new");
        }
        
        @Override
        public String toString() {
            return "MediationSegmentHandover/OldM["+uid+"; "+segment+"; "+mOld+"->"+mNew+"; "+status+"]";
        }
        
        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getSegmentId() {
            return segment;
        }
        
        /**
         * isReallyHere false with isDeparting true marks a segment that is only being forwarded
         * from this node.
         */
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
        
        /**
         * Starts handover ('this.uid') at old m:
         * - informs monitor that this (old) segment is now departed
         * - sends state to new m
         */
        public void onHandoverBeginReceived() {
            // Two checks come before anything changes: the segment must be known here, and no
            // other handover may already hold it; either failure reports an error and leaves the
            // map untouched.
            MediationSegmentHandler currentHandler = segmentsHere.get(segment);
            if (currentHandler == null) {
                node.error("No segment '"+segment+"'; cannot do migration "+uid);
                return;
            }
            if (currentHandler instanceof HandlerForHandover) {
                node.error("Handover already in progress: "
                        +"segment="+segment+"; "
                        +"current="+((HandlerForHandover)currentHandler).getUid()+" "+currentHandler.getClass().getSimpleName()+"; "
                        +"new="+uid+" "+mOld+"->"+mNew);
                return;
            }

            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN FOR "+segment+" AT OLD NODE ("+uid+")");
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" OLD "+uid+" "+segment, Level.FINE, uid);
            
            // The counter rises here and falls only in onXStreamComplete, turning on
            // near-transition tracing for every client handler on this node in between.
            segmentsInTransition.incrementAndGet();
            // The type check and the swap happen under the map's monitor, so the handler taken out
            // is the one mastering the segment at that moment; anything else, including a
            // WorkrateHolderOnly from an earlier handover, throws.
            synchronized (segmentsHere) {
                MediationSegmentHandler x = segmentsHere.get(segment);
                if (!(x instanceof HandlerForClientProcessor)) {
                    throw new IllegalStateException("Attempt to migrate segment when not mastered here: "+toString());
                }
                // From this point all messages for segment will be redirected.
                oldHandler = (HandlerForClientProcessor) segmentsHere.put(segment, this);
            }
            assert (oldHandler != null) : 
                    "No processor for segment '"+segment+"'; has it already been migrated away?"
                    +" aborting handover "+uid;
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION starting handover "+uid+" of segment "+segment+" from "+node.getAddress()+" to "+mNew);
            }
            
            // Tell monitor that the segment has departed from this M.
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentDepartedStatusMessage(segment, node.getAddress(), mNew), NodeCommunications.ControlDestination.MONITOR);
            
            // Order matters: the old handler is shut down only after the swap has redirected the
            // segment, and its state, the resilience state and its metrics then go in one State
            // message to the new mediator, which starts from them.
            status = "shutting down";
            Serializable state = oldHandler.shutdown();
            ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState = resilience.onStoppedMasteringSegment(segment);
            MetricHandoverState metricState = oldHandler.getMetricHandoverState();
            node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverState(new BasicControlMessageFactory.TransitionId(uid), node.getAddress(), mNew, state, resilienceState, metricState, oldHandler.getSegmentSummary()), mNew);
            
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION sent state for handover "+uid+" of segment "+segment+" from "+node.getAddress()+" to "+mNew);
            }

            // After the state is on its way, the handover's downstream-last-from-old message goes
            // to the current downstream router; status then becomes forwarding.
            Message dLast = Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamLastFromOld(new BasicControlMessageFactory.TransitionId(uid), uid, segment);
            node.getCommunications().sendMessage(dLast, getDownstreamRouter());
            
            status = "forwarding";
        }

        @Override
        public void processMediationRequest(Message msg) {
            // Each request arriving after the swap goes to the new mediator with a
            // mediation.forwarded.by header naming this node; the new mediator sees that header
            // and passes the request straight through instead of queuing it.
            assert node.isDataplaneThread();

            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION HIT-FORWARD ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old != null) ? old + "," : "";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old + "HIT-FORWARD");
            }
            
            msg.addHeader("mediation.forwarded.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            node.getCommunications().sendMessage(msg, mNew);
        }
        
        /**
         * A handover holds no segment state of its own, so shutting it down is refused.
         */
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown a handover");
        }
        
        /**
         * Forwards the router update to the new m, marked as forwarded by this node.
         */
        @Override
        public void onRouterUpdate(Message msg, PropertiesContext props) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS.finer("TRANSITION received router update from handover: "
                        +"node="+node.getAddress()+"; "
                        +"segment="+segment+"; "
                        +"handoverId="+uid+"; "
                        +mOld+"->"+mNew+"; "
                        +"msg="+msg);
            }
            
            // Marked the same way as forwarded requests; the new mediator's onRouterUpdate takes
            // the router whose queue to release from the handover.mr property, not from this
            // header.
            msg.addHeader("mediation.forwarded.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            node.getCommunications().sendMessage(msg, mNew);
        }

        
        /** @see HandlerForClientProcessor#setActiveHandover(String) */
        @Override
        public void setActiveHandover(String uid) {
            // With assertions on, any call is a failure; with them off it does nothing.
            assert false : "active handover should not apply to segment moving out";
        }

        
        /** @see HandlerForClientProcessor#getActiveHandoverId() */
        @Override
        public String getActiveHandoverId() {
            // With assertions off, this returns null.
            assert false : "active handover should not apply to segment moving out";
            return null;
        }

        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            // Stats come from the replaced handler, so the segment's figures are still reported
            // from this node while forwarding.
            return oldHandler.peekStats();
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            // The caller's includeEmpty is ignored; false is always passed to the replaced
            // handler.
            return oldHandler.contributeStats(report, false);
        }

        /**
         * A departing segment reports no app metrics.
         */
        @Override public void contributeAppMetrics(WorkrateReport report) { }
        @Override public Collection<WorkrateItem> peekAppMetrics() {
            return Collections.emptyList();
        }

        @Override
        public void onXStreamComplete(Message msg, PropertiesContext props) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT OLD NODE "+uid);
            }
            DmnLoggers.TRANSITIONS.fine("TRANSITION "+uid+" cross-stream complete, received at old mediator "+node.getAddress());
            
            recorder.markTransition(MARK_TRANSITION_M_END+" OLD "+uid+" "+segment, Level.FINE, uid);
            
            // Ends this node's count for the handover and then replaces the forwarding handler
            // with a WorkrateHolderOnly built from the segment and the old handler; the new
            // mediator's checks treat such an entry as an empty slot, so the segment can later be
            // handed back here.
            segmentsInTransition.decrementAndGet();
            synchronized (segmentsHere) {
                MediationSegmentHandler old = segmentsHere.put(segment, new WorkrateHolderOnly(segment, oldHandler));
                // equals(old) asserts that the entry replaced is this handler, i.e. no other
                // handover took the slot meanwhile.
                assert equals(old);
            }
        }
    }
    
    /**
     * Handles a segment handover at the mediator that the segment is moving to.
     */
    private class HandlerForHandoverAtNewMediator extends HandlerForHandover {
        private final NodeId oldM;
        private final ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState;
        /**
         * Length in bytes of the state payload, kept only for the trace log.
         */
        private final int payloadSize;
        private final String uid;
        private final String segment;
        /**
         * Built from the transfer record; supplies the segment state and summary to resilience and
         * to the new client handler.
         */
        private final SegmentProcessorState processorState;

        private String status = "waiting-to-start";

        /**
         * Client handler that will master the segment; null until onHandoverStateReceived builds
         * it, which is why the stats methods check for null.
         */
        private HandlerForClientProcessor impl;
        
        /**
         * Per router, the requests it routed here before its RouterUpdate arrived. No key: neither
         * requests nor update yet; non-empty list: still queuing; empty list: update seen, so
         * requests pass through. Null until the state is received.
         */
        private Map<NodeId,List<Message>> queuesByMRouter = null;
        
        /**
         * Deserialises the payload through the node's properties into the StateTransferRecord the
         * old mediator sent; any failure to read it is thrown and reported by onHandoverState.
         */
        public HandlerForHandoverAtNewMediator(Message msg) throws IOException, ClassNotFoundException {
            super();
            Dmn1MessageFactory.StateTransferRecord p = (Dmn1MessageFactory.StateTransferRecord) node.getProperties().instantiate(msg.getPayload());
            payloadSize = msg.getPayload().getLength();
            this.uid = p.getId();
            this.segment = p.getSegmentSummary().getUid();
            resilienceState = p.getResilienceState();
            oldM = p.getSourceNode();
            processorState = SegmentProcessorState.handoverState(p);
        }
        
        @Override
        public String getUid() {
            return uid;
        }

        @Override
        public String getSegmentId() {
            return segment;
        }

        @Override
        public String toString() {
            return "MediationSegmentHandover/NewM["+uid+"; "+segment+"; "+oldM+"->"+node.getAddress()+"; "+status+"]";
        }
        
        /**
         * isReallyHere and isArriving are both true: the segment is processed here, through impl,
         * while it arrives.
         */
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

        
        /**
         * Retrieves state, starts up a mediator-processor for the segment; informs monitor and downstream that
         * now have state.
         */
        public void onHandoverStateReceived() {
            // An existing handover for the segment is reported here and also fails the next check,
            // as it is not a WorkrateHolderOnly, so the method returns without touching the map.
            assert node.isDataplaneThread();
            MediationSegmentHandler proc = segmentsHere.get(segment);
            
            if (proc instanceof HandlerForHandover) {
                node.error("Handover already in progress: "
                        +"segment="+segment+"; "
                        +"current="+((HandlerForHandover)proc).getUid()+" "+proc.getClass().getSimpleName()+"; "
                        +"new="+uid+" "+oldM+"->"+node.getAddress());
            }

            // Only an empty slot or a WorkrateHolderOnly left by an earlier handover away from
            // this node may be replaced; a live client handler means the segment is already
            // mastered here.
            if (proc != null && !(proc instanceof WorkrateHolderOnly)) {
                node.error("segment '"+segment+"' is already being processed at "+node.getAddress());
                return;
            }

            if (LOG.isLoggable(Level.FINER)) LOG.finer("new M node begun buffering");
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN FOR "+segment+" AT NEW NODE "+node.getAddress()+" ("+uid+")");
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" NEW "+uid+" "+segment, Level.FINE, uid);
            
            // Counted as in transition at this node until onXStreamComplete; the map swap follows,
            // so requests for the segment reach this handler from then on.
            segmentsInTransition.incrementAndGet();
            try {
                // messages for the segment are handled by this handler until the handover completes
                MediationSegmentHandler old = segmentsHere.put(segment, this);
                
                if (old instanceof WorkrateHolderOnly)
                    old = null;
                assert old == null : "already had handler for "+segment+" at "+node.getAddress();

                // Resilience is told this node now masters the segment, from the handed-over
                // state, before the client handler is built from the same processor state.
                resilience.onMasteringSegment(resilienceState, processorState.getSegmentState(), processorState.getSegmentSummary());
                impl = newClientProcessor(processorState);
                queuesByMRouter = new HashMap<NodeId,List<Message>>();

                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS.fine("TRANSITION received handover "+uid+" at new node "+node.getAddress()+", starting segment "+segment+" from state size "+payloadSize+" bytes");
                }
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                    DmnLoggers.TRANSITIONS.finer("TRANSITION informing monitor and downstream of handover "+uid+" beginning segment "+segment+", from new node "+node.getAddress());
                }

                // Tell monitor that this m is now really servicing the segment
                node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverState(new BasicControlMessageFactory.TransitionId(uid), oldM, node.getAddress(), null, null, null, processorState.getSegmentSummary()), NodeCommunications.ControlDestination.MONITOR);
                // From here every downstream message of the new client handler carries this
                // handover uid; this delegates to impl, so it must come after impl is created.
                setActiveHandover(uid);
                
                // Tell monitor that the segment has arrived at this M.
                node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, oldM, node.getAddress()), NodeCommunications.ControlDestination.MONITOR);

                // Tell downstream router that the handover has begun at this M.
                Message dFirst = Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamFirstFromNew(new BasicControlMessageFactory.TransitionId(uid), uid, segment);
                // Tells the downstream router that the new mediator's first output for this
                // handover follows; an exception from any step is rethrown unchecked and reported
                // by onHandoverState.
                node.getCommunications().sendMessage(dFirst, getDownstreamRouter());

            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        /**
         * Queues messages routed directly by a router until that router's update has been received;
         * messages forwarded by the old m, or from a router whose queue is released, pass through.
         * 
         * @param msg
         */
        @Override
        public void processMediationRequest(Message msg) {
            try {
                String routerS = msg.getHeader("mediation.routed.by");
                String forwarderS = msg.getHeader("mediation.forwarded.by");
                // Only requests a router sent directly are held back; a request carrying
                // forwarded.by came through the old mediator, and one with neither header goes
                // straight through. E.g. router R sends a then b before its update: both queue as
                // [a,b]; the update replays them in order, and a later c from R finds an empty
                // list and passes through.
                if (forwarderS == null && routerS != null) {
                    NodeId router = (NodeId) node.getProperties().instantiate(routerS);
                    List<Message> q = queuesByMRouter.get(router);
                    // A null q gets a new queue; a non-empty q means the update is still awaited;
                    // only an empty list, set on release or by an early update, lets the request
                    // through.
                    if (q == null || !q.isEmpty()) {
                        // Queue it until a Router Update is received.
                        if (q == null) {
                            q = new ArrayList<Message>();
                            queuesByMRouter.put(router, q);
                        }

                        if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                            DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION MQUEUE ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")+" FROM "+router);
                        }
                        if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                            String old = msg.getHeader("TRACER_EVENTSTAMP");
                            old = (old != null) ? old + "," : "";
                            msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old + "MQUEUE");
                        }

                        q.add(msg);
                        return;
                    }
                }
                
                if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                    DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION P-THRU ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")+" FROM "+ (routerS!=null ? routerS : "M-OLD"));
                }
                if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                    String old = msg.getHeader("TRACER_EVENTSTAMP");
                    old = (old != null) ? old + "," : "";
                    msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old + "P-THRU");
                }

                // Forwarded by the old m, or the router's queue is already released; so do pass-thru
                passthroughMessage(msg);

            } catch (Exception e) {
                // Errors are reported to the node and not rethrown; the request is neither queued
                // nor processed.
                node.error("Cannot process inbound message during handover ("+msg+"): "+e, e);
            }
        }

        /**
         * Hands the request to the new client handler as it is; unlike at the old mediator, no
         * forwarded.by header is added here.
         */
        private void passthroughMessage(Message msg) {
            // This is pass-thru, not forwarding. No info added to header.
            impl.processMediationRequest(msg);
        }
        
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown segment-handover: segment="+segment+"; uid="+uid+"; node="+node.getAddress());
        }
        
        /**
         * Releases the messages queued for the router named in the update.
         * @see HandlerForHandoverAtOldMediator#onRouterUpdate(Message, PropertiesContext)
         */
        @Override
        public void onRouterUpdate(Message msg, PropertiesContext props) {
            // Pass the update on to the manager.
            node.getCommunications().sendControlMessage(msg, NodeCommunications.ControlDestination.MANAGER);
            
            // The router whose queue is released is named by the handover.mr property; a failure
            // to read it, or any failure while releasing, is reported through node.error.
            try {
                NodeId router = (NodeId) node.getProperties().instantiate(props.getProperty("handover.mr"));
                List<Message> q = queuesByMRouter.get(router);
                // An update that comes before any queued request installs an immutable empty list,
                // so later requests from that router pass straight through and never queue.
                if (q == null) {
                    if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                        DmnLoggers.TRANSITIONS.finer("TRANSITION detected upstream complete for segment handover "+segment+" "+uid+" from router "+router+" to "+node.getAddress()+"; no queue formed");
                    }
                    queuesByMRouter.put(router, Collections.<Message>emptyList());
                } else {
                    // A present but empty queue means this router's update was already handled;
                    // assertions reject a second one.
                    assert !q.isEmpty() : "queue for router "+router+" in handover "+uid+" already released!";
                    if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                        DmnLoggers.TRANSITIONS.finer("TRANSITION detected upstream complete for segment handover "+segment+" "+uid+" from router "+router+" to "+node.getAddress()+"; releasing queue size "+q.size());
                    }

                    // Queued requests are replayed in arrival order through the client handler;
                    // each failure is logged and collected so the rest still run, while an
                    // interruption stops the loop at once.
                    Iterator<Message> qi = null;
                    List<Throwable> exceptions = new ArrayList<Throwable>();
                    try {
                        qi = q.iterator();
                        while (qi.hasNext()) {
                            Message qm = qi.next();
                            qi.remove(); // remove before attempting to process, so that queue is "empty" even if error that is caught 
                            try {
                                passthroughMessage(qm);
                            } catch (RuntimeInterruptedException e) {
                                throw e;
                            } catch (Exception e) {
                                if (e instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException)e);
                                LOG.log(Level.WARNING, "Error executing previously-queued request message", e);;
                                exceptions.add(e);
                            }
                        }
                    } finally {
                        // Clearing in finally leaves the queue empty, i.e. released, even when
                        // replay stops early; collected failures are then thrown as one runtime
                        // exception and end in node.error below.
                        q.clear();
                        if (exceptions.size() > 0) 
                            throw ExceptionUtils.toRuntime(exceptions);
                    }
                }
            } catch (Exception e) {
                node.error("Unable to release queue on router update for handover "+uid+" ("+msg+"): "+e, e);
            }
        }

        
        /** @see HandlerForClientProcessor#setActiveHandover(String) */
        @Override
        public void setActiveHandover(String uid) {
            // Delegates to the new client handler, so impl must already exist.
            this.impl.setActiveHandover(uid);
        }

        
        /** @see HandlerForClientProcessor#getActiveHandoverId() */
        @Override
        public String getActiveHandoverId() {
            return this.impl.getActiveHandoverId();
        }

        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            // Null until the state has been received and impl built.
            if (impl==null) return null;

            return impl.peekStats();
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            if (impl==null) return null;
            
            return impl.contributeStats(report, includeEmpty);
        }
        
        @Override public void contributeAppMetrics(WorkrateReport report) { 
            if (impl != null) impl.contributeAppMetrics(report);
        }
        
        /**
         * An empty set until impl exists.
         */
        @Override public Collection<WorkrateItem> peekAppMetrics() {
            if (impl != null) return impl.peekAppMetrics();
            return Collections.emptySet();
        }
        
        @Override
        public void onXStreamComplete(Message msg, PropertiesContext props) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT NEW NODE "+uid);
            }
            
            recorder.markTransition(MARK_TRANSITION_M_END+" NEW "+uid+" "+segment, Level.FINE, uid);
            
            // At completion the real client handler takes the slot, ending queuing and
            // pass-through for the segment; equals(old) asserts this handler still held it.
            segmentsInTransition.decrementAndGet();
            synchronized (segmentsHere) {
                MediationSegmentHandler old = segmentsHere.put(segment, impl);
                assert equals(old);
            }
        }
    }
    
    /**
     * Control processor for every message type under the handover prefix; each type goes to one
     * step of the handover, which either creates a handler or finds the current one in
     * segmentsHere.
     */
    private class SegmentHandoverProcessor implements MessageProcessor.ControlMessageProcessor {
        
        @Override
        public boolean acceptsMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            return type!=null && type.startsWith("cloudsoft.dmn1.mediation.management.handover.");
        }
        
        @Override
        public void processMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            
            if ("cloudsoft.dmn1.mediation.management.handover.Begin".equals(type)) {
                onHandoverBegin(msg);
            } else if ("cloudsoft.dmn1.mediation.management.handover.State".equals(type)) {
                onHandoverState(msg);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.RouterUpdate".equals(type)) {
                onHandoverRouterUpdate(msg);
            } else if ("cloudsoft.dmn1.mediation.management.handover.CrossStreamComplete".equals(type)) {
                onHandoverXStreamComplete(msg);
                
            } else if ("cloudsoft.dmn1.mediation.management.handover.Aborted".equals(type)) {
                onHandoverAborted(msg);
                
            } else {
                // A type under the prefix that matches no step is reported, not thrown.
                node.error("unexpected message type for segment-handover at "+node+": " + msg);
            }
        }

        
        /**
         * Begin arrives at the old mediator; the handler is built from the payload properties and
         * installs itself only if its checks pass. An unreadable payload gives null properties and
         * an IllegalStateException.
         */
        private void onHandoverBegin(Message msg) {
            PropertiesContext p = getPropertiesFromPayload(msg);
            if (p == null) throw new IllegalStateException("missing properties in M_HANDOVER_BEGIN message: "+msg);
            try {
                HandlerForHandoverAtOldMediator h = new HandlerForHandoverAtOldMediator(p);
                h.onHandoverBeginReceived();
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                node.error("invalid properties in M_HANDOVER_BEGIN message: "+e, e);
            }
        }
        
        /**
         * State arrives at the new mediator; any failure to read the record or start the segment
         * is reported to the node rather than thrown.
         */
        private void onHandoverState(Message msg) {
            try {
                HandlerForHandoverAtNewMediator h = new HandlerForHandoverAtNewMediator(msg);
                h.onHandoverStateReceived();
            } catch (Exception e) {
                node.error(e);
            }
        }
        
        /**
         * The handler in the slot must be a handover with the same uid; both are asserted, not
         * checked, and the update then goes to whichever side of the handover this node plays.
         */
        private void onHandoverRouterUpdate(Message msg) {
            PropertiesContext props = getPropertiesFromPayload(msg);
            String segment = props.getProperty("handover.segment");
            String id = props.getProperty("handover.uid");
            MediationSegmentHandler proc = segmentsHere.get(segment);
            assert proc instanceof HandlerForHandover : "no handover known for segment "+segment+", on receipt of "+msg+" at "+this+" ("+proc+")";
            assert ((HandlerForHandover)proc).getUid().equals(id) : "router update on segment "+segment+" received for handover "+id+" when current active handover is "+proc;
            ((HandlerForHandover)proc).onRouterUpdate(msg, props);
        }
        
        /**
         * Same lookup and asserts as for a router update; completion then puts the final handler
         * in place on this side.
         */
        private void onHandoverXStreamComplete(Message msg) {
            PropertiesContext props = getPropertiesFromPayload(msg);
            String segment = props.getProperty("handover.segment");
            String id = props.getProperty("handover.uid");
            MediationSegmentHandler proc = segmentsHere.get(segment);
            assert proc instanceof HandlerForHandover : "no handover known for segment "+segment+", on receipt of "+msg+" at "+this+" ("+proc+")";
            assert ((HandlerForHandover)proc).getUid().equals(id) : "router update on segment "+segment+" received for handover "+id+" when current active handover is "+proc;
            ((HandlerForHandover)proc).onXStreamComplete(msg, props);
        }

        /**
         * An aborted handover removes whatever handler holds the segment at this node, handover or
         * not; the removal is logged only at FINE.
         */
        private void onHandoverAborted(Message msg) {
            PropertiesContext props = getPropertiesFromPayload(msg);

            String failedHandoverId = props.getProperty("handover.uid");
            String segment = props.getProperty("handover.segment");

            MediationSegmentHandler proc = segmentsHere.remove(segment);
            if (proc != null && DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_NODES.fine("Removed segment processor "+proc+" for '"+segment+"' due "+
                                           "to failure of handover '"+failedHandoverId);
            }
        }
    }
    
    /**
     * Handles a planned change of downstream router, given the new route id and the old and new
     * router addresses.
     */
    public class RouterSwitchoverProcessor extends ControlMessageProcessorForType {
        public RouterSwitchoverProcessor() {
            super("cloudsoft.dmn1.RouterSwitchover");
        }

        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId suggestedOldRouter = (NodeId) props.instantiateFromKey("oldRouterAddress");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                
                resetRouterOnSwitchover(suggestedOldRouter, newRouter, newRouteId);
                
            } catch (Exception e) {
                // Any failure, including unreadable properties or address classes, is rethrown
                // unchecked with context.
                throw ExceptionUtils.throwRuntime("Error handling router-switchover message", e);
            }
        }
    }
    
    /**
     * Handles a change of router after the old one has failed: the message carries no old address,
     * and the same recovery reset is used as for RouterSwitchoverRecovery.
     */
    public class RouterSwitchoverOnOldRouterFailureProcessor extends ControlMessageProcessorForType {
        public RouterSwitchoverOnOldRouterFailureProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure");
        }

        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                
                resetRouterOnRecovery(newRouter, newRouteId);
                
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Error handling router-switchover message", e);
            }
        }
    }

    /**
     * Same handling as RouterSwitchoverOnOldRouterFailureProcessor under its own message type;
     * only the error text differs.
     */
    public class RouterSwitchoverRecoveryProcessor extends ControlMessageProcessorForType {
        public RouterSwitchoverRecoveryProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverRecovery");
        }

        @Override
        public void processMessage(Message msg) {
            assert node.isControlThread();
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                String newRouteId = props.getProperty("routeId");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                
                resetRouterOnRecovery(newRouter, newRouteId);
                
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Caught exception while handling router-switchover message", e);
            }
        }
    }
    
    /**
     * Returns null when the payload can't be read, after a warning log and a node error, so
     * callers must cope with null or fail on it.
     */
    private PropertiesContext getPropertiesFromPayload(Message msg) {
        try {
            return node.getProperties().instantiateProperties(msg.getPayload());
        } catch (Exception e) {
            String logMessage = "cannot read properties for "+msg+": "+e;
            NodeLoggers.MESSAGES.warning(logMessage);
            node.error(logMessage, e);
            return null;
        }
    }

    /**
     * All of this runs under routingLock, so validation, goodbye to the old router, the switch and
     * hello to the new router form one step relative to sendDownstream.
     */
    private void resetRouterOnSwitchover(NodeId suggestedOldRouter, NodeId newRouter, String newRouteId) {
        try {
            synchronized (routingLock) {
                NodeId oldRouter = getDownstreamRouter();
                String oldRouteId = getRouteId();
                // Switching to the router already in use is rejected. E.g. current R1: a message
                // with old R1 and new R2 passes; new R1 fails here; old R3 fails the next check.
                if (newRouter.equals(oldRouter)) {
                    throw new IllegalStateException("Received router switchover with same new router address as currently in use: "+
                            "node="+node.getAddress()+"; id="+newRouteId+"; old="+oldRouter+"; new="+newRouter);
                }
                // With a current router set, the suggested old router must equal it.
                if (oldRouter != null ? !oldRouter.equals(suggestedOldRouter) : suggestedOldRouter == null) {
                    throw new IllegalStateException("Received router switchover with unexpected old-router address: "+
                            "node="+node.getAddress()+"; id="+newRouteId+"; old="+oldRouter+"; suggested-old="+suggestedOldRouter+"; new="+newRouter);
                }

                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator beginning switchover: "+
                            "node="+node.getAddress()+"; newRouteId="+newRouteId+"; "+
                            "node="+node.getAddress()+"; new="+newRouter+"; oldRouteId="+oldRouteId+"; old="+oldRouter);
                }
                // Goodbye goes out before the reset so it reaches the router being left; it is
                // tagged with the new route id.
                node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), oldRouter);

                // After the reset, the hello goes to the new router with the same new route id.
                resetDownstreamRouter(newRouter, newRouteId);
                
                // then send hello to new downstream-router
                node.getCommunications().sendMessage(Dmn1MessageFactory.INSTANCE.newRouterSwitchoverHelloRouterMessage(new BasicControlMessageFactory.TransitionId(newRouteId), newRouteId), newRouter);
            }
        } catch (Exception e) {
            // Validation failures become unchecked exceptions, which the switchover processor
            // wraps again.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Recovery skips the old-router checks and the goodbye; after the switch, still under the
     * lock, resilience is told the old router failed.
     */
    private void resetRouterOnRecovery(NodeId newRouter, String newRouteId) {
        try {
            synchronized (routingLock) {
                NodeId oldRouter = getDownstreamRouter();
                String oldRouteId = getRouteId();

                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator recovering by resetting router: "+
                            "node="+node.getAddress()+"; newRouteId="+newRouteId+"; newRouter="+newRouter+"; oldRouteId="+oldRouteId+"; oldRouter="+oldRouter);
                }
                
                resetDownstreamRouter(newRouter, newRouteId);
                
                resilience.onOldRouterFailed();
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
