/*
 * Routes dataplane mediation requests to the handler registered for each segment on this mediator
 * node, and runs the control-side protocols that move a segment between mediators and switch the
 * downstream router. On attach, four control processors are registered. SegmentHandoverProcessor
 * dispatches handover messages to a HandlerForHandoverAtOldMediator (Begin) or a
 * HandlerForHandoverAtNewMediator (State), and each temporarily replaces the segment's entry in
 * the inherited segmentsHere map. The old side ships the segment state, then forwards late
 * requests to the new node. The new side buffers router-delivered requests until that router's
 * update releases them, and CrossStreamComplete installs the final handler on each side.
 * segmentsInTransition counts handovers in progress across all segments, and routingLock guards
 * the downstream router and route id.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.StateTransferRecord;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.BasicSegmentWorkrateItem;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications.ControlDestination;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory.TransitionId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ReflectionUtils.ReflectionNotFoundException;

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

/**
 * Handles receipt or issue dataplane messages for mediation segments, detecting
 * messages for a segment and passing to the corresponding {@link MessageProcessor}.
 */
public class MediationNodeProcessor extends AbstractMediationNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(MediationNodeProcessor.class);
    
    // prefixes for transition markers in the recorder
    private static final String MARK_TRANSITION_M_BEGIN = "TRANSITION M BEGIN";
    /**
     * Pairs with MARK_TRANSITION_M_BEGIN; each marker string gets OLD or NEW, the handover uid and
     * the segment appended before being passed to recorder.markTransition.
     */
    private static final String MARK_TRANSITION_M_END = "TRANSITION M END";
    
    /**
     * Shared by all segments on this node: incremented when a handover begins at either side and
     * decremented in onXStreamComplete, so while any handover is open here, every UniDir client
     * processor adds the extra near-transition tracing.
     */
    private AtomicInteger segmentsInTransition = new AtomicInteger();

    /**
     * Calls the superclass first so the base attach steps run before the four handover and
     * switchover control processors are added; the cast requires the node to be a BasicNode.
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
     * Factory hook used by becomeMasterImmediately and by the new-mediator handover, so every
     * client processor created in this class is the UniDir variant that tags downstream messages
     * with handover uid and route id.
     */
    @Override
    protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState seginitState) throws ReflectionNotFoundException {
        return new HandlerForClientProcessorUniDir(seginitState);
    }
    
    /**
     * Hook returning the init processor that announces this node as type M to the monitor.
     */
    @Override
    protected InitProcessor newInitProcessor() {
        return new InitProcessorForUniDir();
    }
    
    /**
     * Makes this node master of the segment without waiting for a state transfer, choosing by the
     * segment's current handler: an existing client processor keeps its state, an arriving
     * handover is cut short and its processor promoted, and anything else is replaced with an
     * empty-state processor. Must run on the control thread. The monitor is told the segment
     * arrived in every case.
     */
    @Override
    public void becomeMasterImmediately(String handoverId, SegmentSummary summary) {
        assert node.isControlThread();
        
        String segment = summary.getUid();
        MediationSegmentHandler proc = segmentsHere.get(segment);
        // Already mastered here; only the handover id changes, so later downstream messages carry
        // it in the handover.uid header.
        if (proc instanceof HandlerForClientProcessor) {
            proc.setActiveHandover(handoverId);
            
        } else if (proc instanceof HandlerForHandoverAtNewMediator) {
            // segment is still arriving here by handover; take over its client processor immediately
            HandlerForClientProcessor clientProc = ((HandlerForHandoverAtNewMediator)proc).impl;
            
            // Relies on onHandoverStateReceived having already created the impl processor from the
            // transferred state.
            assert clientProc != null : "";
            
            DmnLoggers.TRANSITIONS_AT_NODES.info("Node "+node.getAddress()+" becoming immediate master of segment "+segment+"; abandoning handover: "+proc);
            
            clientProc.setActiveHandover(handoverId);
            // Replacing the handover handler means later requests go straight to the client
            // processor instead of through the per-router queues.
            segmentsHere.put(segment, clientProc);
        } else {
            // This loses the segment-state
            DmnLoggers.TRANSITIONS_AT_NODES.severe("Node "+node.getAddress()+" becoming immediate master of segment "+segment+"; lost segment-state"+(proc != null ? ("; discarded old: "+proc) : ""));
            // Reached when there is no entry, or a stats-only WorkrateHolderOnly, or an
            // old-mediator handler; whatever was there is overwritten by a fresh processor built
            // from an empty state.
            try {
                resilience.onMasteringSegment(null, null, summary); // segment-state will be empty
                HandlerForClientProcessor clientProc = newClientProcessor(SegmentProcessorState.emptyState(summary));
                clientProc.setActiveHandover(handoverId);
                segmentsHere.put(segment, clientProc);
            } catch (ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        // The previous-mediator argument is null because the segment did not come from another
        // node by a completed handover.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, null, node.getAddress()),
                ControlDestination.MONITOR);
    }
    
    /**
     * Client processor used on this node: tags outbound downstream messages with the active
     * handover uid and the current route id, and adds tracing to inbound requests while any
     * handover on this node is in progress.
     */
    private class HandlerForClientProcessorUniDir extends HandlerForClientProcessor {

        /** Used to populate header `handover.uid` on messages to downstream router, so identify migration of segment. */
        private String activeHandoverUid = null;
        
        public HandlerForClientProcessorUniDir(SegmentProcessorState initState) {
            super(initState);
        }
        
        @Override
        public void processMediationRequest(final Message msg) {
            // Both tracing blocks test the cheap log level first and only act while
            // segmentsInTransition is positive.
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE) && segmentsInTransition.get() > 0) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION NEAR ON "+segmentName+" AT "+node.getAddress()+" FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE) && segmentsInTransition.get() > 0) {
                // Appends a comma-separated marker: a header of "A" becomes "A,MNEAR", and an
                // absent header becomes just "MNEAR".
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old!=null ? old+"," : "");
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"MNEAR");
            }
            
            super.processMediationRequest(msg);
        }
        
        @Override
        public void sendDownstream(Message m) {
            // The handover header is added outside the lock because activeHandoverUid belongs to
            // this processor alone, unlike the routing fields.
            if (activeHandoverUid != null) {
                m.addHeader("handover.uid", activeHandoverUid);
            }
            // Tagging and sending happen under the same lock that resetRouterOnSwitchover and
            // resetRouterOnRecovery hold while changing the downstream router, so a message cannot
            // be tagged with one route id and sent mid-switch.
            synchronized (routingLock) {
                if (getRouteId() != null) m.addHeader("routeId", getRouteId());
                getSegmentContextHandler().send(m);
            }
        }
        /**
         * Set by becomeMasterImmediately and by the new-mediator handover; nothing in this class
         * sets it back to null, so the uid stays on downstream messages until another handover
         * replaces it.
         */
        @Override
        public void setActiveHandover(String uid) {
            activeHandoverUid = uid;
        }
        @Override
        public String getActiveHandoverId() {
            return activeHandoverUid;
        }
    }

    /****************************************************************************************************/

    /**
     * Registers the node-type M with the monitor.
     */
    public class InitProcessorForUniDir extends InitProcessor implements ControlMessageProcessor {
        
        public InitProcessorForUniDir() {
            super();
        }

        /**
         * Informs the M-M that this is an M.
         */
        @Override
        protected void doInit(PropertiesContext props) {
            // Sent once during init, so the monitor records this node's address as a node of type
            // M.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(Dmn1NodeType.M, node.getAddress()),
                    ControlDestination.MONITOR);
        }
    }
    
    /****************************************************************************************************/

    protected abstract class HandlerForHandover extends MediationSegmentHandler {

        /**
         * Base for the two sides of a segment migration; while one is the segment's entry in
         * segmentsHere, dataplane requests and handover control messages for that segment are
         * routed to it.
         */
        protected HandlerForHandover() {
            super();
        }

        /**
         * Compared by SegmentHandoverProcessor against the handover.uid of router-update and
         * cross-stream messages, to check they belong to the handover in progress.
         */
        public abstract String getUid();
        
        /**
         * Called for a RouterUpdate message; the old side forwards it and the new side releases
         * that router's queue.
         */
        protected abstract void onRouterUpdate(Message msg, PropertiesContext props);

        /**
         * Called when the CrossStreamComplete message arrives, ending the handover by installing
         * the segment's final handler.
         */
        protected abstract void onXStreamComplete(Message msg, PropertiesContext props);
    }
    
    /****************************************************************************************************/

    private class HandlerForHandoverAtOldMediator extends HandlerForHandover {
        private final String uid;
        private final String segment;
        private final NodeId mOld;
        private final NodeId mNew;
        /**
         * Only shown by toString; moves from waiting-to-start to shutting down to forwarding as
         * onHandoverBeginReceived progresses.
         */
        private String status = "waiting-to-start";
        /**
         * The client processor displaced at handover begin; kept after shutdown so its stats can
         * still be reported, and wrapped in a WorkrateHolderOnly when the handover ends.
         */
        private HandlerForClientProcessor oldHandler = null;
        
        /**
         * Reads the handover properties; instantiateFromKey may throw ReflectionNotFoundException,
         * which onHandoverBegin reports as invalid properties.
         */
        public HandlerForHandoverAtOldMediator(PropertiesContext p) throws ReflectionNotFoundException {
            this.uid  = p.getProperty("handover.uid");
            this.segment = p.getProperty("handover.segment");
            this.mOld = (NodeId) p.instantiateFromKey("handover.m.old");
            this.mNew = (NodeId) p.instantiateFromKey("handover.m.new");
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
         * False because the segment is no longer mastered here, even though this handler still
         * occupies its entry.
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
         * Runs the old mediator's part of the handover in a fixed order: take over the segment's
         * entry, tell the monitor the segment departed, shut the old processor down and send its
         * state to the new mediator, then tell the downstream router that this node has sent its
         * last messages. Errors in the prechecks are reported and the handover is ignored.
         */
        public void onHandoverBeginReceived() {
            // First, unlocked check: a missing segment or a handover already in progress is
            // reported and the begin is dropped without changing any state.
            MediationSegmentHandler currentHandler = segmentsHere.get(segment);
            if (currentHandler == null) {
                node.error("No segment '"+segment+"'; cannot do migration "+uid);
                return;
            } else if (currentHandler instanceof HandlerForHandover) {
                node.error("Handover already in progress: segment="+segment+"; current="+((HandlerForHandover)currentHandler).getUid()+" "+currentHandler.getClass().getSimpleName()+"; new="+uid+" "+mOld+"->"+mNew);
                return;
            }
            
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) { DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN FOR "+segment+" AT OLD NODE ("+uid+")"); }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" OLD "+uid+" "+segment, Level.FINE, uid);
            
            // Incremented before the swap so that near-transition tracing already covers the
            // window in which the entry changes.
            segmentsInTransition.incrementAndGet();
            // Rechecks under the lock because the entry may have changed since the unlocked check;
            // the swap returns the displaced client processor.
            synchronized (segmentsHere) {
                if (segmentsHere.get(segment) instanceof HandlerForClientProcessor) {
                    oldHandler = (HandlerForClientProcessor) segmentsHere.put(segment, this);
                } else {
                    // Also hit when the entry is a WorkrateHolderOnly left by an earlier handover
                    // away from this node.
                    throw new IllegalStateException("Attempt to migrate segment when not mastered here: "+toString());
                }
            }
            // With assertions off, a null oldHandler would instead fail at shutdown just below.
            assert oldHandler != null : "No processor for segment '"+segment+"'; "
                    + "has it already been migrated away? aborting handover "+uid;
            
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION starting handover "+uid+" of segment "+segment+" from "+node.getAddress()+" to "+mNew);
            }
            
            // Inform monitor that M-old is no longer processing this segment
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newSegmentDepartedStatusMessage(segment, node.getAddress(), mNew),
                    ControlDestination.MONITOR);
            
            // Shutdown must come before the state is collected and sent, so that no request is
            // processed here after the state snapshot.
            status = "shutting down";
            
            // Stop processing and collect the state to hand over
            Serializable state = oldHandler.shutdown();
            // Taken after shutdown, so the resilience state matches the segment state just
            // returned.
            ResilienceHandoverState resilienceState = resilience.onStoppedMasteringSegment(segment);
            MetricHandoverState metricState = oldHandler.getMetricHandoverState();
            
            // Sent directly to the new mediator, where SegmentHandoverProcessor builds a
            // HandlerForHandoverAtNewMediator from this payload.
            node.getCommunications().sendMessage(
                    Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverState(
                            new TransitionId(uid),
                            node.getAddress(), mNew,
                            state, resilienceState, metricState,
                            oldHandler.getSegmentSummary()),
                    mNew);
            
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION sent state for handover "+uid+" of segment "+segment+" from "+node.getAddress()+" to "+mNew);
            }
            
            // Instruct downstream router that it can now route to the new mN.
            // Must be sent after all dataplane messages for old mediator.
            Message dLast = Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamLastFromOld(new TransitionId(uid), uid, segment);
            
            // Uses the same TransitionId as the state message, so both are attributed to one
            // handover; any request that still reaches this node afterwards is forwarded by
            // processMediationRequest.
            node.getCommunications().sendMessage(dLast, getDownstreamRouter());
            
            status = "forwarding";
        }

        /**
         * Forwards late requests to the new mediator instead of processing them. The
         * mediation.forwarded.by header makes the new mediator pass them straight through rather
         * than queue them by router.
         */
        @Override
        public void processMediationRequest(final Message msg) {
            // Only the dataplane thread may call this.
            assert node.isDataplaneThread();
            
            // need to forward msg
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) { DmnLoggers.TRANSITIONS.fine("TRANSITION HIT-FORWARD ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")); }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old!=null ? old+"," : "");
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"HIT-FORWARD");
            }
                    
            // The header holds this node's address rendered as a string.
            msg.addHeader("mediation.forwarded.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            node.getCommunications().sendMessage(msg, mNew);
        }
        
        /**
         * Only client processors hold segment state to hand back; a handover handler has none, so
         * shutting it down is rejected.
         */
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown a handover");
        }
        
        /**
         * The new mediator owns the router queues, so the update is passed on there, tagged with
         * this node as forwarder.
         */
        @Override
        public void onRouterUpdate(Message msg, PropertiesContext props) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS.finer("TRANSITION received router update from handover: node="+node.getAddress()+"; segment="+segment+"; handoverId="+uid+"; "+mOld+"->"+mNew+"; msg="+msg);
            }
            
            // Forward the router-update to the new M-new. 
            msg.addHeader("mediation.forwarded.by", JarUrlUtils.toStringUsingDefaultClassloadingContext(node.getAddress()));
            node.getCommunications().sendMessage(msg, mNew);
        }
     
        /**
         * With assertions disabled this silently ignores the uid, and getActiveHandoverId returns
         * null.
         */
        @Override
        public void setActiveHandover(String uid) {
            assert false : "active handover should not apply to segment moving out";
        }
        
        @Override
        public String getActiveHandoverId() {
            assert false : "active handover should not apply to segment moving out";
            return null;
        }
        
        /**
         * Delegates to the shut-down processor, so the figures freeze at the moment the handover
         * began.
         */
        @Override
        public BasicSegmentWorkrateItem peekStats() {
            // Does not include stats since beginning of handover
            return oldHandler.peekStats();
        }
        
        /**
         * includeEmpty is always passed as false here, whatever the caller asked for.
         */
        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            // Does not include stats since beginning of handover
            MediationWorkrateStats result = oldHandler.contributeStats(report, false);
            return result;
        }
        
        /**
         * No application metrics are contributed while the segment is departing.
         */
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
        }
        
        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return Collections.emptyList();
        }
        
        
        /**
         * Ends the handover at the old node: the in-transition count drops, and the entry becomes
         * a stats-only holder, so this node no longer forwards requests for the segment.
         */
        @Override
        public void onXStreamComplete(Message msg, PropertiesContext props) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT OLD NODE "+uid);
            }
            
            DmnLoggers.TRANSITIONS.fine("TRANSITION "+uid+" cross-stream complete, received at old mediator "+node.getAddress());
            
            recorder.markTransition(MARK_TRANSITION_M_END+" OLD "+uid+" "+segment, Level.FINE, uid);
            // Balances the increment made in onHandoverBeginReceived.
            segmentsInTransition.decrementAndGet();
            
            synchronized (segmentsHere) {
                // WorkrateHolderOnly keeps oldHandler's stats reportable; a later handover of the
                // segment back to this node treats such an entry as absent.
                MediationSegmentHandler old = segmentsHere.put(segment, new WorkrateHolderOnly(segment, oldHandler));
                // Expects the replaced entry to still be this handler.
                assert equals(old);
            }
        }
    }
    
    private class HandlerForHandoverAtNewMediator extends HandlerForHandover {
        /**
         * Source mediator of the segment, taken from the transferred record; used in monitor
         * messages and toString.
         */
        private final NodeId oldM;
        private final ResilienceHandoverState resilienceState;
        /**
         * Byte length of the received state payload, kept only for logging.
         */
        private final int payloadSize;
        private final String uid;
        private final String segment;
        private final SegmentProcessorState processorState;
        private String status = "waiting-to-start";
        private HandlerForClientProcessor impl; // set once state is received from old M
        /**
         * Null until the state is received. Per router: no key means nothing seen yet, a non-empty
         * list means requests are being buffered, and an empty list means released, so requests
         * pass straight through.
         */
        private Map<NodeId, List<Message>> queuesByMRouter = null;
        
        /**
         * Deserialises the StateTransferRecord sent by the old mediator; IOException or
         * ClassNotFoundException propagate to onHandoverState, which reports them.
         */
        public HandlerForHandoverAtNewMediator(final Message msg) throws IOException, ClassNotFoundException {
            StateTransferRecord p = (StateTransferRecord) node.getProperties().instantiate(msg.getPayload());
            payloadSize = msg.getPayload().getLength();
            this.uid = p.getId();
            this.segment = p.getSegmentSummary().getUid();
            this.resilienceState = p.getResilienceState();
            this.oldM = p.getSourceNode();
            this.processorState = SegmentProcessorState.handoverState(p);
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
         * True because the segment's processor lives here from the moment the state is received,
         * even while the handover is open.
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
         * Starts the new mediator's part: registers this handler for the segment, restores
         * resilience and processor state, then tells the monitor and the downstream router that
         * the segment is here. Must run on the dataplane thread.
         */
        public void onHandoverStateReceived() {
            assert node.isDataplaneThread();
            
            // Accepted only when there is no entry or just a WorkrateHolderOnly, for example when
            // the segment earlier migrated away from this node; a handover entry logs both errors
            // and returns.
            MediationSegmentHandler proc = segmentsHere.get(this.segment);
            if (proc instanceof HandlerForHandover) {
                node.error("Handover already in progress: segment="+segment+"; current="+((HandlerForHandover)proc).getUid()+" "+proc.getClass().getSimpleName()+"; new="+uid+" "+oldM+"->"+node.getAddress());
            }
            if (proc!=null && !(proc instanceof WorkrateHolderOnly)) {
                node.error("segment '"+segment+"' is already being processed at "+node.getAddress());
                return;
            }
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("new M node begun buffering");

            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION BEGIN FOR "+segment+" AT NEW NODE "+node.getAddress()+" ("+uid+")");
            }
            recorder.markTransition(MARK_TRANSITION_M_BEGIN+" NEW "+uid+" "+segment, Level.FINE, uid);
            
            // Balanced by the decrement in onXStreamComplete.
            segmentsInTransition.incrementAndGet();
            
            try {
                MediationSegmentHandler old = segmentsHere.put(segment, this);
                // A stats-only holder is simply replaced; its stats are not carried into the new
                // processor.
                if (old instanceof WorkrateHolderOnly) old = null;
                assert old == null : "already had handler for "+segment+" at "+node.getAddress();
                // Resilience takes over with the state sent by the old mediator, before the
                // processor that will use it is created.
                resilience.onMasteringSegment(resilienceState, processorState.getSegmentState(), processorState.getSegmentSummary());
                
                this.impl = newClientProcessor(processorState);
                
                // Queues start empty; each router gets its own list on its first buffered request.
                this.queuesByMRouter = new HashMap<NodeId, List<Message>>();
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS.fine("TRANSITION received handover "+uid+" at new node "+node.getAddress()+", starting segment "+segment+" from state size "+payloadSize+" bytes");
                }
                if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                    DmnLoggers.TRANSITIONS.finer("TRANSITION informing monitor and downstream of handover "+uid+" beginning segment "+segment+", from new node "+node.getAddress());
                }
                
                // Tell monitor where the current segment-master is
                node.getCommunications().sendControlMessage(
                        Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverState(
                                new TransitionId(uid),
                                oldM, node.getAddress(),
                                null, null, null,
                                processorState.getSegmentSummary()),
                                ControlDestination.MONITOR);
                
                // Start processing. Must be setup on processor before informing 
                // monitor+downstream that segment has arrived, so if asked for the
                // contributed stats that will be included.
                setActiveHandover(uid);
                
                // Sent after setActiveHandover, as the comment above requires.
                node.getCommunications().sendControlMessage(
                        Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, oldM, node.getAddress()),
                        ControlDestination.MONITOR);
                
                // Tell downstream router to switch to routing messages to us
                Message dFirst = Dmn1MessageFactory.INSTANCE.newMediationSegmentHandoverDownstreamFirstFromNew(new TransitionId(uid), uid, segment);
                // The downstream router is told to expect messages from this node, paired with the
                // last-from-old message sent by the old mediator.
                node.getCommunications().sendMessage(dFirst, getDownstreamRouter());
            } catch (Exception e) {
                // Any failure, including the reflection failure from newClientProcessor, is
                // rethrown unchecked; the entry stays as this handler.
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        /**
         * Decides per request whether to buffer or pass through. A request carrying
         * mediation.routed.by and no mediation.forwarded.by came through a router: for router R1,
         * the first such request creates R1's queue and is buffered, and later ones join it until
         * R1's router update releases it. Once the list is empty they pass through. Forwarded
         * requests, and those without a router header, go straight to impl.
         */
        @Override
        public void processMediationRequest(final Message msg) {
            try {
                String routerS = msg.getHeader("mediation.routed.by");
                String forwarderS = msg.getHeader("mediation.forwarded.by");
                boolean isFromNew = forwarderS == null && routerS != null;
                
                if (isFromNew) {
                    // The header string is turned back into a NodeId, so map lookups depend on
                    // NodeId equality.
                    NodeId router = (NodeId) node.getProperties().instantiate(routerS);
                    List<Message> q = queuesByMRouter.get(router);
                    // A missing queue or one still holding messages means R1's update has not yet
                    // arrived; only an empty list means released.
                    if (q==null || !q.isEmpty()) {
                        // more things may arrive from this router

                        if (q == null) {
                            q = new ArrayList<Message>();
                            queuesByMRouter.put(router, q);
                        }
                        if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                            DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION MQUEUE ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")+" FROM "+router);
                        }
                        if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                            String old = msg.getHeader("TRACER_EVENTSTAMP");
                            old = (old!=null ? old+"," : "");
                            msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"MQUEUE");
                        }
                        // Keeps arrival order, which the release loop in onRouterUpdate preserves.
                        q.add(msg);
                        return;
                    }
                }
                
                // Either from old M, or from a router whose queue has already been released.
                if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                    DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION P-THRU ON "+segment+" AT "+uid+" FOR "+msg.getHeader("UserReference")+" FROM "+(routerS!=null ? routerS : "M-OLD"));
                }
                if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                    String old = msg.getHeader("TRACER_EVENTSTAMP");
                    old = (old!=null ? old+"," : "");
                    msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"P-THRU");
                }
                // Reached for forwarded requests from the old mediator, requests without a router
                // header, and requests whose router queue is already released.
                passthroughMessage(msg);
            } catch (Exception e) {
                // Failures are reported to the node and the request is dropped; nothing is
                // rethrown to the dataplane caller.
                node.error("Cannot process inbound message during handover ("+msg+"): "+e, e);
            }
        }
        
        /**
         * Requires impl, so it works only after onHandoverStateReceived has run.
         */
        private void passthroughMessage(final Message msg) {
            impl.processMediationRequest(msg);
        }
        
        /**
         * Rejected for the same reason as on the old side: only the wrapped client processor holds
         * state.
         */
        @Override
        public Serializable shutdown() {
            throw new IllegalStateException("attempt to shutdown segment-handover: segment="+segment+"; uid="+uid+"; node="+node.getAddress());
        }
        
        /**
         * Handles a router's update by first passing the message on to the MANAGER destination,
         * then releasing that router's queue. Requests queued from it are processed in arrival
         * order and the router is marked released, so its later requests pass through.
         */
        @Override
        public void onRouterUpdate(final Message msg, final PropertiesContext props) {
            node.getCommunications().sendControlMessage(msg, ControlDestination.MANAGER);
            
            try {
                // The handover.mr property names the router whose queue this update releases.
                NodeId router = (NodeId) node.getProperties().instantiate(props.getProperty("handover.mr"));
                List<Message> q = queuesByMRouter.get(router);
                if (q==null) {
                    // Don't expect anything further on that router, so will have a null queue.
                    if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                        DmnLoggers.TRANSITIONS.finer("TRANSITION detected upstream complete for segment handover "+segment+" "+uid+" from router "+router+" to "+node.getAddress()+"; no queue formed"); 
                    }
                    // The update came before any buffered request from that router, so it is
                    // marked released at once with an immutable empty list; later requests see
                    // isEmpty and pass through, and no add is attempted.
                    queuesByMRouter.put(router, Collections.<Message>emptyList());
                } else {
                    // switched to new router and sent "complete"; process queued requests
                    assert !q.isEmpty() : "queue for router "+router+" in handover "+uid+" already released!";
                    
                    if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINER)) {
                        DmnLoggers.TRANSITIONS.finer("TRANSITION detected upstream complete for segment handover "+segment+" "+uid+" from router "+router+" to "+node.getAddress()+"; releasing queue size "+q.size());
                    }
                    
                    // Drains in arrival order and removes each message before processing it.
                    // Failures are logged and collected while the loop continues, and interrupts
                    // propagate at once.
                    List<Throwable> exceptions = new ArrayList<Throwable>();
                    try {
                        Iterator<Message> qi = q.iterator();
                        while (qi.hasNext()) {
                            Message qm = qi.next();
                            qi.remove();
                            try {
                                passthroughMessage(qm);
                            } catch (RuntimeInterruptedException e) {
                                throw e;
                            } catch (Exception e) {
                                if (e instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException)e);
                                LOG.log(Level.WARNING, "Error executing previously-queued request message", e);
                                exceptions.add(e);
                            }
                            
                        }
                    } finally {
                        // After clearing, the list is empty, so the router counts as released even
                        // if the drain stopped early. Collected failures are then combined into
                        // one runtime exception, which the outer catch reports.
                        q.clear();
                        if (exceptions.size() > 0) throw ExceptionUtils.toRuntime(exceptions);
                    }
                }
            } catch (Exception e) {
                // Errors here are reported to the node and not rethrown to the control-message
                // caller.
                node.error("Unable to release queue on router update for handover "+uid+" ("+msg+"): "+e, e);
            }
        }

        // setActiveHandover and getActiveHandoverId delegate to impl

        @Override
        public void setActiveHandover(String uid) {
            // Delegates to impl, so it needs onHandoverStateReceived to have created the processor
            // first.
            impl.setActiveHandover(uid);
        }
        @Override
        public String getActiveHandoverId() {
            return impl.getActiveHandoverId();
        }
        
        // workrate methods must be safe to use before initialised

        @Override
        public BasicSegmentWorkrateItem peekStats() {
            // Before the state is received there is no processor, so null means no stats for this
            // segment.
            if (impl==null) return null;
            return impl.peekStats();
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            if (impl==null) return null;
            MediationWorkrateStats result = impl.contributeStats(report, includeEmpty);
            return result;
        }
        
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
            if (impl != null) impl.contributeAppMetrics(report);
        }
        
        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            if (impl != null) return impl.peekAppMetrics();
            // An empty collection is returned before the processor exists, so callers can iterate
            // without a null check.
            return Collections.emptySet();
        }
        
        /**
         * Ends the handover at the new node by putting the real client processor in the segment's
         * entry; from then on requests go to it directly without router checks.
         */
        @Override
        public void onXStreamComplete(final Message msg, PropertiesContext props) {
            if (DmnLoggers.TRANSITIONS.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS.fine("TRANSITION END FOR "+segment+" AT NEW NODE "+uid);
            }
            
            recorder.markTransition(MARK_TRANSITION_M_END+" NEW "+uid+" "+segment, Level.FINE, uid);
            
            // Balances the increment in onHandoverStateReceived.
            segmentsInTransition.decrementAndGet();
            
            synchronized (segmentsHere) {
                // Expects the replaced entry to still be this handler.
                MediationSegmentHandler old = segmentsHere.put(segment, impl);
                assert equals(old);
            }
        }
    }
    
    /**
     * Handles every control message whose type begins with the handover prefix, dispatching by
     * full type to the matching per-stage method; an unknown subtype is reported as an error.
     */
    private class SegmentHandoverProcessor implements ControlMessageProcessor {
        
        @Override
        public boolean acceptsMessage(Message msg) {
            // handover message types share a common prefix
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            // A null type never matches, so messages without a type are left to other processors.
            if (type!=null && type.startsWith("cloudsoft.dmn1.mediation.management.handover.")) {
                return true;
            } else {
                return false;
            }
        }
        
        @Override
        public void processMessage(final Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);
            
            // Exact type strings select the stage; the order of these checks does not matter
            // because the names are distinct.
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
                node.error("unexpected message type for segment-handover at "+node+": "+msg);
            }
        }

        /**
         * Received by the old mediator. A new handler is built from the payload properties and
         * registers itself only if the checks in onHandoverBeginReceived pass.
         */
        private void onHandoverBegin(final Message msg) {
            PropertiesContext p = getPropertiesFromPayload(msg);
            // getPropertiesFromPayload has already logged and reported the failure; the throw
            // stops the handover here.
            if (p == null) {
                throw new IllegalStateException("missing properties in M_HANDOVER_BEGIN message: "+msg);
            }
            try {
                HandlerForHandoverAtOldMediator h = new HandlerForHandoverAtOldMediator(p);
                h.onHandoverBeginReceived();
            } catch (ReflectionNotFoundException e) {
                node.error("invalid properties in M_HANDOVER_BEGIN message: "+e, e);
            }
        }
        
        /**
         * Received by the new mediator. Failures in deserialising the state or in starting the
         * segment are reported to the node instead of propagated.
         */
        private void onHandoverState(final Message msg) {
            try {
                HandlerForHandoverAtNewMediator h = new HandlerForHandoverAtNewMediator(msg);
                h.onHandoverStateReceived();
            } catch (Exception e) {
                node.error(e);
            }
        }
        
        /**
         * Both mediators receive router updates; the handler type in segmentsHere decides the
         * action: the old side forwards and the new side releases queues. The asserts require an
         * open handover whose uid matches the message.
         */
        private void onHandoverRouterUpdate(final Message msg) {
            PropertiesContext props = getPropertiesFromPayload(msg);
            
            String segment = props.getProperty("handover.segment");
            String id = props.getProperty("handover.uid");
            MediationSegmentHandler proc = segmentsHere.get(segment);
            
            assert (proc instanceof HandlerForHandover) : "no handover known for segment "+segment+", on receipt of "+msg+" at "+this+" ("+proc+")";
            assert ((HandlerForHandover)proc).getUid().equals(id) : "router update on segment "+segment+" received for handover "+id+" when current active handover is "+proc;
            
            ((HandlerForHandover)proc).onRouterUpdate(msg, props);
        }

        /**
         * Finds the open handover by segment and lets its handler install the segment's final
         * entry; the same uid check as for router updates applies.
         */
        private void onHandoverXStreamComplete(final Message msg) {
            PropertiesContext props = getPropertiesFromPayload(msg);
            
            String segment = props.getProperty("handover.segment");
            String id = props.getProperty("handover.uid");
            MediationSegmentHandler proc = segmentsHere.get(segment);
            
            assert (proc instanceof HandlerForHandover) : "no handover known for segment "+segment+", on receipt of "+msg+" at "+this+" ("+proc+")";
            assert ((HandlerForHandover)proc).getUid().equals(id) : "router update on segment "+segment+" received for handover "+id+" when current active handover is "+proc;
            
            ((HandlerForHandover)proc).onXStreamComplete(msg, props);
        }
        
        /**
         * Drops the segment's entry whatever its kind, so this node stops handling the segment; no
         * earlier handler is put back and segmentsInTransition is not changed here.
         */
        private void onHandoverAborted(final Message msg) {
            PropertiesContext props = getPropertiesFromPayload(msg);
            String failedHandoverId = props.getProperty("handover.uid");
            String segment = props.getProperty("handover.segment");
            MediationSegmentHandler proc = segmentsHere.remove(segment);
            
            if (proc != null) {
                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("Removed segment processor "+proc+" for '"+segment+"' due to failure of handover '"+failedHandoverId);
                }
            }
        }
    }
    
    /**
     * Handles a planned switchover: reads the new route id and both router addresses from the
     * payload and applies them through resetRouterOnSwitchover, which checks the suggested old
     * router first.
     */
    public class RouterSwitchoverProcessor extends ControlMessageProcessorForType {

        public RouterSwitchoverProcessor() {
            super("cloudsoft.dmn1.RouterSwitchover");
        }

        @Override
        public void processMessage(final Message msg) {
            assert node.isControlThread();
            
            try {
                PropertiesContext props = getPropertiesFromPayload(msg);
                // A null properties result would fail here, and the catch below rethrows it with
                // the switchover context.
                String newRouteId = props.getProperty("routeId");
                NodeId suggestedOldRouter = (NodeId) props.instantiateFromKey("oldRouterAddress");
                NodeId newRouter = (NodeId) props.instantiateFromKey("newRouterAddress");
                resetRouterOnSwitchover(suggestedOldRouter, newRouter, newRouteId);
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Error handling router-switchover message", e);
            }
        }
    }
    
    /**
     * Handles recovery: only the new router and route id are read, and the old router is neither
     * checked nor contacted.
     */
    public class RouterSwitchoverRecoveryProcessor extends ControlMessageProcessorForType {

        public RouterSwitchoverRecoveryProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverRecovery");
        }

        @Override
        public void processMessage(final Message msg) {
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
     * Handled exactly like RouterSwitchoverRecovery, through resetRouterOnRecovery.
     */
    public class RouterSwitchoverOnOldRouterFailureProcessor extends ControlMessageProcessorForType {

        public RouterSwitchoverOnOldRouterFailureProcessor() {
            super("cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure");
        }

        @Override
        public void processMessage(final Message msg) {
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
     * Returns null when the payload cannot be read, after logging a warning and reporting the
     * error to the node; callers either check for null or fail on first use inside their own try
     * blocks.
     */
    private PropertiesContext getPropertiesFromPayload(final Message msg) {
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
     * Moves this mediator to a new downstream router. The new router must differ from the current
     * one, and a known current router must equal the suggested old one. Then goodbye goes to the
     * old router, the routing fields change, and hello goes to the new router, all under
     * routingLock.
     */
    private void resetRouterOnSwitchover(NodeId suggestedOldRouter, NodeId newRouter, String newRouteId) {
        try {
            synchronized (routingLock) {
                NodeId oldRouter = getDownstreamRouter();
                String oldRouteId = getRouteId();
                
                // A switchover to the router already in use is rejected before any message is
                // sent.
                if (newRouter.equals(oldRouter)) {
                    throw new IllegalStateException("Received router switchover with same new router address as currently in use: node="+node.getAddress()+"; id="+newRouteId+"; old="+oldRouter+"; new="+newRouter);
                }
                if (oldRouter != null ? !oldRouter.equals(suggestedOldRouter) : suggestedOldRouter == null) {
                    throw new IllegalStateException("Received router switchover with unexpected old-router address: node="+node.getAddress()+"; id="+newRouteId+"; old="+oldRouter+"; suggested-old="+suggestedOldRouter+"; new="+newRouter);
                }
                // Because sendDownstream also holds routingLock, no downstream message can be sent
                // between the goodbye and the reset; earlier ones precede the goodbye and later
                // ones follow the hello.
                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator beginning switchover: node="+node.getAddress()+"; newRouteId="+newRouteId+"; node="+node.getAddress()+"; new="+newRouter+"; oldRouteId="+oldRouteId+"; old="+oldRouter);
                }
                
                // First inform old router that we're leaving
                node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverGoodbyeRouterMessage(new TransitionId(newRouteId), newRouteId), 
                        oldRouter);
                
                // Switch allegiance to the new router
                resetDownstreamRouter(newRouter, newRouteId);
                
                // Inform new router to start expecting messages from us
                node.getCommunications().sendMessage(
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverHelloRouterMessage(new TransitionId(newRouteId), newRouteId),
                        newRouter);
            }
        } catch (Exception e) {
            // Validation failures and send failures reach the control-message processor as
            // unchecked exceptions.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Used when the old router has failed or recovery is needed: it resets the router and route id
     * with no goodbye or hello and no check against the current router, then tells resilience the
     * old router failed, all under routingLock.
     */
    private void resetRouterOnRecovery(NodeId newRouter, String newRouteId) {
        try {
            synchronized (routingLock) {
                NodeId oldRouter = getDownstreamRouter();
                String oldRouteId = getRouteId();
                
                if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION mediator recovering by resetting router: node="+node.getAddress()+"; newRouteId="+newRouteId+"; newRouter="+newRouter+"; oldRouteId="+oldRouteId+"; oldRouter="+oldRouter);
                }
                
                // Switch allegiance to the new router
                resetDownstreamRouter(newRouter, newRouteId);
                // Called after the reset, while still holding routingLock, so resilience sees the
                // new routing in place.
                resilience.onOldRouterFailed();
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
}
