/*
 * Runs a mediation node. On attach it registers control and data processors on the node. An init
 * control message then loads the application descriptor, starts its bundles, sets a downstream
 * router with a random route id, and builds the resilience processor by reflection. Segments are
 * added or promoted on the control thread into the shared segmentsHere map. Mediation requests
 * arrive on the dataplane thread, may be held by the switchover buffer, and are routed by message
 * tag to a per-segment handler that runs the application's segment service between resilience
 * hooks. Each handler counts requests, responses and broadcasts, and the workrate methods drain or
 * peek those counters and add them into a mediator-wide total.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.MediationSegmentService;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.dynamic.BufferSwitchoverControlProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceSupportImpl;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.BasicRecorder;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.proc.ThreadStack;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base for the mediation node's own processor. It answers describe requests itself and is the
 * workrate contributor for every segment held here. Subclasses supply the client-processor and
 * init-processor and decide how messages go downstream.
 */
public abstract class AbstractMediationNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {
    
    private static final Logger LOG = Loggers.getLogger(AbstractMediationNodeProcessor.class);
    
    protected BasicNode node;
    protected BasicRecorder recorder;
    private BufferSwitchoverControlProcessor bufferingSupport;
    /**
     * Keyed by segment uid. Values are live handlers or WorkrateHolderOnly placeholders, which
     * keep a departed segment's last counters until the next drain. Code that must check and then
     * change the map, or walk it while summing workrate, synchronizes on the map itself.
     */
    protected final Map<String, MediationSegmentHandler> segmentsHere = new ConcurrentHashMap<String, MediationSegmentHandler>();

    /** local lpp-wide object handling the segment-support of the context */
    private SegmentSupportImpl segmentSupport;
    /**
     * Set in preAttach. The switchover buffer is given it as its target, and injectMessages calls
     * its processMediationRequest directly, which skips bufferIfNecessary.
     */
    private MediationProcessor mediationProcessor;
    private MontereyApplicationDescriptor appDescriptor;
    private BundleManager bundleManager;
    /**
     * Null until the init message runs initResilience. Handler constructors and
     * addSegments/promoteSegment call it, so segments can only be handled after init.
     */
    protected ResilienceProcessor.MediationResilienceProcessor resilience;
    private NodeId downstreamRouter;
    private String routeId;
    /**
     * Set only as the last step of init. Until then, mediation requests are logged and dropped.
     */
    private boolean isInitialised;
    
    /**
     * Held while downstreamRouter and routeId are changed together in resetDownstreamRouter.
     * Subclasses can hold it to read a consistent router/route pair.
     */
    protected final Object routingLock = new Object();

    /**
     * Builds the handler for one segment. addSegments calls it with an empty state and
     * promoteSegment with a handed-over state.
     */
    protected abstract HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) throws ReflectionUtils.ReflectionNotFoundException;
    protected abstract InitProcessor newInitProcessor();

    
    public abstract void becomeMasterImmediately(String segment, SegmentSummary segmentSummary);

    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"[@"+node+"]";
    }

    /**
     * Order matters here: segmentSupport must exist before its inner message processor is created,
     * and mediationProcessor and recorder must be assigned before the buffering processor that
     * takes them is built. The recorder's processors are added after that, and the bundle manager
     * is kept for init and postDetach.
     */
    public void preAttach(Node node) {
        this.node = (BasicNode) node;
        segmentSupport = new SegmentSupportImpl(node);
        this.node.addProcessor(newInitProcessor());
        this.node.addProcessor(mediationProcessor = new MediationProcessor());
        this.node.addProcessor(new SegmentAdditionProcessor());
        this.node.addProcessor(segmentSupport.new SegmentSupportMessageProcessor());
        recorder = new BasicRecorder();
        this.node.addProcessor(bufferingSupport = new BufferSwitchoverControlProcessor(
                "switchover(node="+node.getAddress()+")", mediationProcessor, recorder));
        recorder.addProcessors(this.node);
        bundleManager = this.node.getBundleManager();
    }

    /**
     * Shuts down every handler and discards the returned state. It tells resilience it stopped
     * mastering each segment that is still really here, releases resilience, empties the map and
     * reports the loss of the M node type to the monitor. Bundles are stopped in the finally
     * block, so they stop even if an earlier step throws.
     */
    @Override
    public void postDetach(Node node) {
        try {
            for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
                entry.getValue().shutdown();
                if (entry.getValue().isReallyHere()) {
                    resilience.onStoppedMasteringSegment(entry.getKey());
                }
            }
            if (resilience != null) {
                resilience.release();
            }
            segmentsHere.clear();
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.M, node.getAddress()),
                    NodeCommunications.ControlDestination.MONITOR
            );
        } finally {
            bundleManager.stopAllBundles();
        }
    }

    /**
     * One entry of segmentsHere. The isReallyHere, isArriving and isDeparting flags decide which
     * segment list a segment appears in within the describe response; a segment reporting all
     * three false appears in none.
     */
    protected abstract class MediationSegmentHandler {
        public abstract void processMediationRequest(Message msg);

        public abstract String getSegmentId();

        /** shutdown and return the state of this handler */
        public abstract Serializable shutdown();

        public abstract void setActiveHandover(String handoverId);
        public abstract String getActiveHandoverId();

        /**
         * Drains this segment's counters into the report. It returns the drained counts, or null
         * when nothing was added.
         */
        public abstract MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty);
        public abstract AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats();

        public abstract void contributeAppMetrics(WorkrateReport report);
        public abstract Collection<WorkrateItem> peekAppMetrics();

        /** whether this segment is 'really here' and will be accepting client messages and generating responses 
         * (e.g. not true during arriving segment or departing segment!)
         **/
        public abstract boolean isReallyHere();
        public abstract boolean isArriving();
        public abstract boolean isDeparting();
    }
    
    /**
     * Wraps one application segment service. The constructor builds the segment context and
     * initializes the service with the segment state. It asks resilience for a segment context
     * handler, so it needs init to have completed.
     */
    protected abstract class HandlerForClientProcessor extends MediationSegmentHandler {
        
        /** id of the segment */
        protected final String segmentName;
        
        /** client processor. */
        private final MediationSegmentService sh;

        /** Context passed to the client processor. Methods proxy to the parent node. */
        private final MediationNodeSegmentContext context;
        private final ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler segmentContextHandler;
        private final MetricSupportImpl metricSupport;
        private final SegmentSummary summary;
        
        /**
         * Replaced as a whole by contributeStats under this handler's lock. The increment methods
         * change its fields in place.
         */
        private MediationWorkrateStats stats = new MediationWorkrateStats();

        /**
         * Order of steps: take the summary, get the resilience context handler, build metrics from
         * the handed-over metric state with item names derived from the segment uid, then wrap
         * these in the context. The service is created and initialized last, so it receives a
         * fully built context.
         */
        public HandlerForClientProcessor(SegmentProcessorState processorState) {
            this.segmentName = processorState.getSegmentSummary().getUid();
            this.summary = processorState.getSegmentSummary();
            this.segmentContextHandler = resilience.getSegmentContextHandler(segmentName);
            this.metricSupport = new MetricSupportImpl(processorState.getMetricState(), MetricSupport.PropertiesWorkrateItemNameFactory.forSegment(processorState.getSegmentSummary().getUid()));
            this.context = new MediationNodeSegmentContext(this, node, segmentName, segmentSupport, metricSupport, segmentContextHandler);
            this.sh = newSegmentService(segmentName);
            this.sh.initialize(context, processorState.getSegmentState());
        }

        /**
         * The descriptor names a factory for the segment, and the loader resolves that name using
         * the node properties. The factory is asked for a new service on each call, so each
         * handler gets the result of its own call.
         */
        private MediationSegmentService newSegmentService(String segment) {
            String factoryName = appDescriptor.getSegmentServiceFactoryName(segment);
            MediationSegmentServiceFactory factory = MontereyAppFactoryLoader.loadSegmentServiceFactory(factoryName, node.getProperties());
            return factory.newSegmentService(segment);
        }
        
        @Override
        public String getSegmentId() {
            return segmentName;
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }
        
        /**
         * A live client handler is always really here and never arriving or departing; those
         * states belong to other handler kinds.
         */
        @Override
        public boolean isReallyHere() {
            return true;
        }

        @Override
        public boolean isArriving() {
            return false;
        }
        
        @Override
        public boolean isDeparting() {
            return false;
        }
        
        public MetricHandoverState getMetricHandoverState() {
            return metricSupport.getHandoverState();
        }
        
        protected ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler getSegmentContextHandler() {
            return segmentContextHandler;
        }
        
        public abstract void sendDownstream(Message m);
        
        public NodeId getAddress() {
            return node.getAddress();
        }
        
        public MediationWorkrateStats getStats() {
            return stats;
        }
        
        private void incrementRequestCount(String segmentName) {
            stats.receivedRequestCount++;
        }
        
        private void incrementResponseCount(String segmentName) {
            stats.sentResponseCount++;
        }
        
        private void incrementBroadcastCount(String segmentName) {
            stats.sentBroadcastCount++;
        }

        /**
         * If resilience.preProcessMessage returns true, the message is taken by resilience: it is
         * neither counted nor given to the service. Otherwise the request is counted and a sender
         * reference is built from the envelope's DestinationAddress, UserReference and
         * TRACER_EVENTSTAMP headers. The payload is deserialized through the node properties and
         * passed to doMediation.
         */
        @Override
        public void processMediationRequest(Message msg) {
            // FIXME not synchronised
            assert node.isDataplaneThread();

            boolean consumed = resilience.preProcessMessage(msg);
            if (!consumed) {
                Exception error = null;
                try {
                    incrementRequestCount(segmentName);
                    sh.doMediation(new BasicSenderReference(
                            msg.getEnvelope().getFirst("DestinationAddress"),
                            msg.getEnvelope().getFirst("UserReference"),
                            msg.getEnvelope().getFirst("TRACER_EVENTSTAMP")
                    ), node.getProperties().instantiate(msg.getPayload()));

                } catch (Exception e) {
                    error = e;
                    // Rethrows the failure as a runtime exception, but the finally block first
                    // reports it to resilience through onProcessMessageError.
                    throw ExceptionUtils.throwRuntime(e);
                } finally {
                    try {
                        // A null error means doMediation returned normally, so resilience gets
                        // postProcessMessage instead of the error hook.
                        if (error == null) {
                            resilience.postProcessMessage(msg);
                        } else {
                            resilience.onProcessMessageError(msg, error);
                        }
                    } catch (Exception e) {
                        // rethrows the original processing error if there was one
                        LOG.log(Level.WARNING, "Error in resilience post-process", e);
                        // The original processing error takes precedence over a failure in the
                        // hook. For example, if doMediation throws X and onProcessMessageError
                        // then throws Y, X is thrown and Y is only logged. With no processing
                        // error, Y itself is thrown.
                        throw ExceptionUtils.throwRuntime(error != null ? error : e);
                    }
                }
            }
        }

        @Override
        public Serializable shutdown() {
            // Returns whatever state the service's own shutdown gives back.
            return sh.shutdown();
        }

        /** used to forward exceptions to the parent node */
        public void error(String message, Throwable optionalException) {
            node.error(message, optionalException);
        }
        
        /** properties context of the parent node */
        public PropertiesContext getProperties() {
            return node.getProperties();
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+"["+segmentName+"@"+node.getAddress()+"]";
        }
        
        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            // Reads the counters without resetting them. Locking on the handler keeps the read
            // from straddling the stats swap in contributeStats.
            synchronized (this) {
                return new AbstractMediationWorkrateItem.BasicSegmentWorkrateItem(segmentName, stats.receivedRequestCount, stats.sentResponseCount, stats.sentBroadcastCount);
            }
        }

        /**
         * The swap happens under the handler lock, so counts made after it go into the fresh
         * object while the old one is reported. Example: with 3 requests, 2 responses and 0
         * broadcasts, item (segment,3,2,0) is added and those stats are returned. A following call
         * with no traffic and includeEmpty false adds nothing and returns null.
         */
        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            MediationWorkrateStats oldStats;
            synchronized (this) {
                oldStats = stats;
                stats = new MediationWorkrateStats();
            }

            if (includeEmpty || (oldStats.receivedRequestCount > 0 || oldStats.sentBroadcastCount > 0 || oldStats.sentResponseCount > 0)) {
                MediationWorkrateItem.SegmentWorkrateItem item = new AbstractMediationWorkrateItem.BasicSegmentWorkrateItem(
                        segmentName, oldStats.receivedRequestCount, oldStats.sentResponseCount, oldStats.sentBroadcastCount);
                report.addItem(item);
                return oldStats;
            } else {
                return null;
            }
        }
        
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
            metricSupport.contributeWorkrateItems(report);
        }
        
        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return metricSupport.peekWorkrateItems();
        }
        
        ResilienceSupportImpl getResilienceContext() {
            // Exposes the ResilienceSupportImpl that the context created for this segment.
            return context.resilienceSupport;
        }
    }
    
    public Collection<String> getSegments() {
        // A live key view of the map. It includes placeholders and segments that are not really
        // here.
        return segmentsHere.keySet();
    }

    /** 
     * The method addSegments() has an inherent race-condition: how does the 
     * mediator know when it can begin processing a given segment?
     * 
     * The solutio is to make addSegments() a pure control method, i.e.
     * never touches the data-plane threads.
     **/
    public void addSegments(Collection<SegmentSummary> segments) {
        // Runs on the control thread, needs init to have set the descriptor, and never touches
        // data-plane threads.
        assert node.isControlThread() : "thread="+Thread.currentThread().getName();
        assert appDescriptor != null : "Application-descriptor not set before add-segments called: node="+node.getAddress()+"; segments="+segments;

        StringBuilder logMessageBuf = new StringBuilder("added segments to "+this+":");

        // TODO Want atomic operation
        for (SegmentSummary summary : segments) {
            String segment = summary.getUid();
            
            try {
                // For each summary, resilience is told it masters the segment with no handover
                // state, and a handler is built from an empty state. Both happen before the
                // duplicate check below.
                resilience.onMasteringSegment(null, null, summary);
                HandlerForClientProcessor h = newClientProcessor(SegmentProcessorState.emptyState(summary));
                // Locking the map makes the containsKey check and the put one step with respect to
                // other code that locks the map. A duplicate uid is reported and skipped, leaving
                // the existing handler in place.
                synchronized (segmentsHere) {
                    if (segmentsHere.containsKey(segment)) {
                        node.error("segment '"+segment+"' already known at "+this);
                        continue;
                    }
                    segmentsHere.put(segment, h);
                }
                
                logMessageBuf.append("\n\t").append(segment);
                
            } catch (Throwable t) {
                // A failure for one segment is reported through node.error, and the loop goes on
                // with the next one.
                node.error(t);
            }
        }

        DmnLoggers.DMN_TOPOLOGY.fine(logMessageBuf.toString());
        
        // The status message lists the whole input collection, including segments skipped as
        // duplicates or that failed.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newSegmentsAddedStatusMessage(
                        segments, 
                        node.getAddress()),
                NodeCommunications.ControlDestination.MONITOR
        );
    }

    /**
     * Promotes a segment to being mastered here, instantiating a new handler
     * for it.
     * 
     * Note that this is very similar to {@link #addSegments(java.util.Collection)}
     * except that this is promoting a known processor-state of a segment.
     * 
     * @param segment
     * @param initialState the state of the segment to promote
     */
    public void promoteSegment(String segment, Serializable initialState, ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState, 
            NodeId oldMaster, String transitionId, SegmentSummary segmentSummary) 
            throws ReflectionUtils.ReflectionNotFoundException {
        // Must run on the control thread. A segment counts as arriving when it has no entry or its
        // entry is not really here, such as a WorkrateHolderOnly placeholder.
        assert node.isControlThread() : "thread="+Thread.currentThread().getName();
        boolean hasArrived;
        if (segmentsHere.get(segment) == null || (!segmentsHere.get(segment).isReallyHere())) {
            hasArrived = true;
        } else {
            LOG.info("'Promoting' segment already mastered at mediator: "
                    + "segment="+segment+"; mediator="+node.getAddress()+"; transitionId="+transitionId);
            // Re-promoting a segment that is live here is accepted only when this node is the old
            // master. In that case no arrival status is sent.
            assert node.getAddress().equals(oldMaster) : "Invalid promotion when segment already mastered at mediator: "
                    + "segment="+segment+"; mediator="+node.getAddress()+"; oldMaster="+oldMaster+"; transitionId="+transitionId;
            hasArrived = false;
        }
        
        // The new state carries the given segment state with empty metrics, so counters and
        // metrics restart from zero on this node.
        SegmentProcessorState processorState = SegmentProcessorState.promotionState(initialState, 
                MetricHandoverState.EMPTY, segmentSummary); // TODO support metrics etc
        HandlerForClientProcessor clientProcessor = newClientProcessor(processorState);
        // Tags the handler with the transition id, which getSegmentHandoverId later returns.
        clientProcessor.setActiveHandover(transitionId);
        
        // Resilience receives the handover state together with the segment state and summary
        // before the handler is put into the map, replacing any existing entry.
        resilience.onMasteringSegment(resilienceState, processorState.getSegmentState(), processorState.getSegmentSummary());

        // FIXME Concurrent modification; want atomic swap
        segmentsHere.put(segment, clientProcessor);
        
        // FIXME Race condition if injectMessages causes processing-of-segment to happen in another thread,
        // before we've finished promoting to status of arriving
        
        if (hasArrived) {
            // Reports the arrival to the monitor, naming the old master and this node.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(
                            segment, 
                            oldMaster, 
                            node.getAddress()),
                    NodeCommunications.ControlDestination.MONITOR
            );
        }
    }
    
    /** Processes the given queued messages directly as mediation requests. */
    public void injectMessages(List<Message> queuedMsgs) {
        // Runs on the main thread and calls the inner processor directly, so buffered messages
        // replayed here are not buffered again.
        assert node.isMainThread();
        for (Message msg : queuedMsgs) {
            try {
                mediationProcessor.processMediationRequest(msg);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                // An interruption stops the loop by being rethrown. Any other failure is reported
                // and the next message is processed.
                if (e instanceof InterruptedException)
                    throw ExceptionUtils.throwRuntime(e);
                node.error(e);
            }
        }
    }

    ///////////// SUB-HANDLERS /////////////////////////////////
    
    /** proxies invocations to the parent mediation node */
    private static class MediationNodeSegmentContext implements SegmentServiceContextInternal {

        private final HandlerForClientProcessor handler;
        private final Node node;
        private final String segment;
        private final SegmentSupport segmentSupport;
        private final MetricSupport metricSupport;
        private final ResilienceSupportImpl resilienceSupport;
        
        public MediationNodeSegmentContext(HandlerForClientProcessor handler, Node node, String segment, SegmentSupport segmentSupport, MetricSupport metricSupport, ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler segmentContextHandler) {
            this.handler = handler;
            this.node = node;
            this.segment = segment;
            this.segmentSupport = segmentSupport;
            this.metricSupport = metricSupport;
            // Each context gets its own ResilienceSupportImpl wrapping the handler's segment
            // context handler.
            this.resilienceSupport = new ResilienceSupportImpl(segmentContextHandler);
        }

        public NodeId getAddress() {
            return node.getAddress();
        }

        public String getSegment() {
            return segment;
        }

        /**
         * Only a BasicSenderReference built by processMediationRequest is accepted. Its address
         * string is deserialized back into a SourceId through the node properties. The response
         * carries the user reference and segment, and the tracer eventstamp header is copied back
         * when the request had one. The response is counted only after sendDownstream returns
         * normally, and any failure is rethrown as a runtime exception.
         */
        public void send(SenderReference ref, Serializable data) {
            if (!(ref instanceof BasicSenderReference))
                throw new IllegalArgumentException("Invalid sender reference ("+ref+")");

            try {
                BasicSenderReference envelopeRef = (BasicSenderReference) ref;
                SourceId address = (SourceId) handler.getProperties().instantiate(envelopeRef.getAddress());
                String userRef = envelopeRef.getUserRef();
                String eventstamp = envelopeRef.eventstamp;
                Message m = Dmn1MessageFactory.INSTANCE.newMediationResponseMessage(address, userRef, segment, data);
                if (eventstamp != null)
                    m.addHeader("TRACER_EVENTSTAMP", eventstamp);
                
                handler.sendDownstream(m);
                handler.incrementResponseCount(segment);
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        /**
         * A broadcast has no sender and is counted after it is handed downstream.
         */
        public void broadcast(Serializable data) {
            Message m = Dmn1MessageFactory.INSTANCE.newMediationBroadcastMessage(segment, data);
            handler.sendDownstream(m);
            handler.incrementBroadcastCount(segment);
        }

        public void error(String message, Throwable optionalException) {
            // Adds the segment and handler to the message so the node's error log shows the
            // source.
            handler.error(message + " (from processor for segment '"+segment+"' at "+handler+")", optionalException);
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName()+":"+getSegment()+"@"+handler.getAddress();
        }

        @Override
        public SegmentSupport getSegmentSupport() {
            return segmentSupport;
        }
        
        @Override
        public MetricSupport getMetricSupport() {
            return metricSupport;
        }

        @Override
        public ResilienceSupport getResilienceSupport() {
            return resilienceSupport;
        }

        @Override
        public Map<String, String> getParams() {
            // Returns a read-only view of the segment summary's parameters.
            SegmentSummary summary = handler.getSegmentSummary();
            return Collections.unmodifiableMap(summary.getParams());
        }
    }
    
    ////////////////////////////////////////////////////
    
    @Override
    public boolean acceptsMessage(Message msg) {
        String type = BasicControlMessageFactory.INSTANCE.getType(msg);
        return "cloudsoft.dmn1.describe".equals(type);
    }

    @Override
    public void processMessage(Message msg) {
        // Replies to the monitor with a description of this mediator. Any other type reaching here
        // is rejected with an exception.
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        if ("cloudsoft.dmn1.describe".equals(type)) {
            Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getMediatorDescription());
            node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
        } else {
            throw new IllegalStateException("Unexpected message at mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
        }
    }

    /**
     * Handles mediation request messages: it buffers them during switchover, or routes them to the
     * segment's handler.
     */
    private class MediationProcessor implements MessageProcessor {
        
        public boolean acceptsMessage(Message msg) {
            return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg);
        }
        
        public void processMessage(Message msg) {
            // True means the switchover buffer has kept the message for later delivery, so it must
            // not also be processed now.
            if (bufferingSupport.bufferIfNecessary(msg)) {
                return;
            }
            processMediationRequest(msg);
        }
        
        private void processMediationRequest(Message msg) {
            // The processors are only supposed to handle the msg traffic when they are in the dataplane
            assert node.isDataplaneThread();

            if (!isInitialised) {
                LOG.warning("Ignoring message because still initialising: lpp="+node.getAddress()+"; msg="+msg);
                return;
            }
            
            // The message tag names the segment, which is the key into segmentsHere.
            String segmentName = Dmn1MessageFactory.getTagOfMessage(msg);
            // TODO synchronization for concurrent modification & add/removal
            MediationSegmentHandler sh = segmentsHere.get(segmentName);
            // A message for a segment with no entry is logged and reported as an error, then
            // dropped. A WorkrateHolderOnly entry is found instead and ignores the message.
            if (sh == null) {
                // TODO check recent-list, to see if just missed/left segment 
                // (else still need to do proper "old map" of segments)        
                // TODO if moved-away segments, then try to forward the message?
                String logMessage = "Message received for unknown segment '"+segmentName+"' at "+this;
                NodeLoggers.MESSAGES.warning(logMessage);
                node.error(logMessage);
            } else {
                sh.processMediationRequest(msg);
            }
            
        }
    }

    /**
     * Needs resilience to be set, since its description is included. The three segment lists are
     * built separately by filtering the map on each handler flag.
     */
    private Dmn1MessageFactory.MediatorDescription getMediatorDescription() {
        return new Dmn1MessageFactory.MediatorDescription(
                node.getAddress(),
                getDownstreamRouter(),
                getSegmentsReallyHere(),
                getSegmentsDeparting(),
                getSegmentsArriving(),
                bufferingSupport.getActiveBufferIds(),
                resilience.getDescription()
        );
    }

    protected final NodeId getDownstreamRouter() {
        return downstreamRouter;
    }

    protected final String getRouteId() {
        return routeId;
    }
    
    private Collection<String> getSegmentsReallyHere() {
        // Segments whose handler is live; placeholders are left out.
        Collection<String> result = new ArrayList<String>(segmentsHere.size());
        for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
            if (entry.getValue().isReallyHere()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    private Collection<String> getSegmentsDeparting() {
        Collection<String> result = new ArrayList<String>();
        for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
            if (entry.getValue().isDeparting()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    private Collection<String> getSegmentsArriving() {
        Collection<String> result = new ArrayList<String>(segmentsHere.size());
        for (Map.Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
            if (entry.getValue().isArriving()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * Deserializes the payload as a collection of segment summaries and hands it to addSegments on
     * the control thread. Class-not-found and IO failures are reported through node.error rather
     * than thrown.
     */
    public class SegmentAdditionProcessor implements MessageProcessor.ControlMessageProcessor {

        public boolean acceptsMessage(Message msg) {
            return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.control.segment.Add", msg);
        }

        public void processMessage(Message msg) {
            assert node.isControlThread() : "thread="+Thread.currentThread().getName();
            
            try {
                @SuppressWarnings("unchecked")
                Collection<SegmentSummary> segments = (Collection<SegmentSummary>) node.getProperties().instantiate(msg.getPayload());
                addSegments(segments);
            } catch (ClassNotFoundException cne) {
                node.error(cne);
            } catch (IOException ioe) {
                node.error(ioe);
            }
        }

    }
    
    /**
     * Handles the single init control message; subclasses add their own setup in doInit.
     */
    public abstract class InitProcessor implements MessageProcessor.ControlMessageProcessor {
        @Override
        public boolean acceptsMessage(Message msg) {
            return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.control.Init", msg);
        }

        @Override
        public void processMessage(Message msg) {
            // Builds a properties context from the message payload, and any failure becomes a
            // runtime exception carrying the message.
            assert node.isControlThread() : "thread="+Thread.currentThread().getName();
            PropertiesContext props = instantiateProperties(msg);
            init(props);
        }
        
        private void init(PropertiesContext props) {
            // These asserts catch a second init, since both fields start null and are set only
            // here.
            assert appDescriptor == null : "doInit invoked multiple times: appDescriptor="+appDescriptor;
            assert downstreamRouter == null;

            appDescriptor = (MontereyApplicationDescriptor) instantiateProperty(props, "appDescriptor");
            final NodeId newRouter = (NodeId) instantiateProperty(props, "deliveryProxyAddress");
            final String resilienceClass = props.getProperty("resilience.class");
            // Enum valueOf throws when the property is missing or does not name a mode, which
            // stops init before anything is started.
            final ResilienceReplicationMode resilienceReplicationMode = ResilienceReplicationMode.valueOf(props.getProperty("resilience.replicationMode"));

            // The descriptor's bundles are started before the resilience class is loaded and
            // doInit runs.
            bundleManager.startBundles(appDescriptor.getBundles());
            
            // to set the router we have to pick the routeId and inform the resilience support
            resetDownstreamRouter(newRouter, StringUtils.makeRandomId(8));
            
            initResilience(resilienceClass, appDescriptor, resilienceReplicationMode);
            doInit(props);
            
            // Set last, so requests are dropped until resilience and the subclass setup are both
            // done.
            isInitialised = true;
        }
        
        protected abstract void doInit(PropertiesContext props);
    }
    
    /**
     * Under routingLock it swaps in the new router and route id, tells resilience if it exists,
     * and sends a router-changed status with the old router (null on the first call) and the new
     * one.
     */
    protected void resetDownstreamRouter(@NonNull NodeId newRouter, String newRoute) {
        synchronized (routingLock) {
            NodeId oldRouter = downstreamRouter; // may be null
            String oldRouteId = routeId;

            DmnLoggers.DMN_TOPOLOGY.fine(
                    "topology M node changing router: "
                    + "node=" + node.getAddress() + "; "
                    + "router=" + newRouter +"; routeId=" + newRoute + "; "
                    + "oldRouter=" + oldRouter +"; oldRouteId=" + oldRouteId);

            downstreamRouter = newRouter;
            routeId = newRoute;
            if (resilience != null) {
                resilience.onRouterChanged(downstreamRouter, routeId);
            }

            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, downstreamRouter),
                    NodeCommunications.ControlDestination.MONITOR
            );
        }
    }
    
    /**
     * The class named by resilience.class is loaded through the node properties. It must have a
     * public constructor taking the initialization record, and the new instance is then told the
     * current router. A failure is reported and rethrown, so init stops and isInitialised stays
     * false.
     */
    private void initResilience(String resilienceClass, MontereyApplicationDescriptor appDescriptor, ResilienceReplicationMode replicationMode) {
        ResilienceProcessor.MediationResilienceProcessorInitializationRecord record = new ResilienceProcessor.MediationResilienceProcessorInitializationRecord(node, this, appDescriptor, replicationMode);
        try {
            Class<? extends ResilienceProcessor.MediationResilienceProcessor> clazz = node.getProperties().loadClass(resilienceClass);
            Constructor<? extends ResilienceProcessor.MediationResilienceProcessor> c = clazz.getConstructor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord.class);
            resilience = c.newInstance(record);
            resilience.onRouterChanged(getDownstreamRouter(), getRouteId());
        } catch (Exception e) {
            node.error(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Plain int counters for one segment or for the mediator total. They are summed by the two add
     * overloads.
     */
    protected static class MediationWorkrateStats {
        int receivedRequestCount = 0;
        int sentResponseCount = 0;
        int sentBroadcastCount = 0;
        
        public void add(MediationWorkrateStats other) {
            receivedRequestCount += other.receivedRequestCount;
            sentResponseCount += other.sentResponseCount;
            sentBroadcastCount += other.sentBroadcastCount;
        }
        public void add(AbstractMediationWorkrateItem.BasicSegmentWorkrateItem other) {
            receivedRequestCount += other.getReceivedRequestCount();
            sentResponseCount += other.getSentResponseCount();
            sentBroadcastCount += other.getSentBroadcastCount();
        }
    }
    
    /**
     * Drains every handler with includeEmpty true, so each live segment always adds an item, and
     * sums what is returned. Example: segments at (3,2,0) and (1,1,4) give a total item of
     * (4,3,4), added last. A failure collecting app metrics is reported for that segment and the
     * loop continues, but an interruption is rethrown. Iterating a ConcurrentHashMap allows a
     * placeholder to remove itself during the loop, and its nested lock on the same map succeeds
     * because Java monitors are reentrant.
     */
    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        MediationWorkrateStats total = new MediationWorkrateStats();

        synchronized(segmentsHere) {
            for (MediationSegmentHandler h: segmentsHere.values()) {
                MediationWorkrateStats segmentStats = h.contributeStats(report, true);
                if (segmentStats != null) {
                    total.add(segmentStats);
                }
                
                try {
                    h.contributeAppMetrics(report);
                } catch (RuntimeInterruptedException e) {
                    throw e;
                } catch (RuntimeException e) {
                    node.error("Problem collecting app-specific metrics for segment "+h.getSegmentId(), e);
                }
            }
        }

        report.addItem(new AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem(total.receivedRequestCount, total.sentResponseCount, total.sentBroadcastCount));
    }
    
    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        Collection<WorkrateItem> result = new ArrayList<WorkrateItem>();
        MediationWorkrateStats total = new MediationWorkrateStats();

        synchronized(segmentsHere) {
            for (MediationSegmentHandler h: segmentsHere.values()) {
                AbstractMediationWorkrateItem.BasicSegmentWorkrateItem segmentStats = h.peekStats();
                if (segmentStats != null) {
                    total.add(segmentStats);
                    result.add(segmentStats);
                }
                result.addAll(h.peekAppMetrics());
            }
        }

        result.add(new AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem(total.receivedRequestCount, total.sentResponseCount, total.sentBroadcastCount));
        return result;
    }
    
    /**
     * Placeholder left in segmentsHere after a segment moves out. It is neither really here,
     * arriving nor departing, ignores requests, and reports the old handler's pending counts until
     * it is drained.
     */
    protected class WorkrateHolderOnly extends MediationSegmentHandler {

        private MediationSegmentHandler oldHandler;
        private String segment;
        
        public WorkrateHolderOnly (String segment, MediationSegmentHandler oldHandler) {
            this.oldHandler = oldHandler;
            this.segment = segment;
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
            return false;
        }
        @Override
        public AbstractMediationWorkrateItem.BasicSegmentWorkrateItem peekStats() {
            return oldHandler != null ? oldHandler.peekStats() : null;
        }
        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            MediationWorkrateStats last = null;
            if (oldHandler != null) {
                // Passes the old handler's remaining counts to the report once. After that the
                // placeholder takes itself out of the map.
                last = oldHandler.contributeStats(report, includeEmpty);
            }
            
            synchronized(segmentsHere) {
                MediationSegmentHandler isMe = segmentsHere.get(segment);
                // The check keeps a newer handler put under the same segment, for example by
                // promoteSegment, from being removed.
                if (equals(isMe)) // only remove the segment-key if I am it 
                    segmentsHere.remove(segment);
            }
            
            return last;
        }
        @Override
        public void contributeAppMetrics(WorkrateReport report) {
        }
        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return Collections.emptyList();
        }
        @Override
        public void processMediationRequest(Message msg) {
        }
        @Override
        public void setActiveHandover(String uid) {
            // A segment that has moved out has no handover, so both handover accessors throw.
            throw new IllegalStateException("active handover should not apply to segment moved out");
        }
        @Override
        public String getActiveHandoverId() {
            throw new IllegalStateException("active handover should not apply to segment moved out");
        }
        @Override
        public Serializable shutdown() {
            return null;
        }
    }
    
    /**
     * Returns the transition id set on a live handler. A segment whose entry is not really here is
     * rejected with an exception.
     */
    public String getSegmentHandoverId(String segment) {
        MediationSegmentHandler segmentHandler = segmentsHere.get(segment);
        if (!segmentHandler.isReallyHere()) {
            throw new IllegalArgumentException("Cannot get migration-id because segment not mastered here: segment="+segment+"; mediator="+node.getAddress()+"; handler="+segmentHandler);
        }
        return segmentHandler.getActiveHandoverId();
    }

    /**
     * Wraps a lookup failure with the key and its raw value. For example, a bad appDescriptor
     * entry reports key=appDescriptor together with the stored string.
     */
    protected Object instantiateProperty(PropertiesContext p, String key) {
        try {
            return p.instantiateFromKey(key);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime("Error reading property: key="+key+"; value="+p.getProperty(key), e);
        }
    }
    
    protected PropertiesContext instantiateProperties(Message msg) {
        try {
            return node.getProperties().instantiateProperties(msg.getPayload());
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Error reading properties for message "+msg, e);
        }
    }
    
    /**
     * Deserializes a message payload through the node properties, and any failure becomes a
     * runtime exception naming the message.
     */
    protected Object instantiatePayload(Message msg) {
        try {
            return node.getProperties().instantiate(msg.getPayload());
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Error instantiating message payload: msg="+msg, e);
        }
    }
    
    /**
     * Same as instantiatePayload, for a serialized string rather than a message.
     */
    protected Object instantiate(String value) {
        try {
            return node.getProperties().instantiate(value);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime("Error instantiating serialized string: value="+value, e);
        }
    }
}
