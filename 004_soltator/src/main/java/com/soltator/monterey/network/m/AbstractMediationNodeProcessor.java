/*
 * Hosts mediation segments on a node and routes each mediation request to the handler for the
 * segment named in the message. preAttach must run first, because it registers the node's message
 * processors. An Init control message then loads the application descriptor, starts bundles, sets
 * the downstream router and builds the resilience processor; requests are dropped until that
 * finishes. Handlers run the application's segment service, wrap each request in resilience pre-
 * and post-hooks, and count requests, responses and broadcasts, which the workrate methods read or
 * hand over and reset. Segments enter through addSegments or promoteSegment, and postDetach shuts
 * every handler down and tells the monitor.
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
import com.soltator.monterey.network.api.MetricSupport.PropertiesWorkrateItemNameFactory;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.MediatorDescription;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.basic.MontereyAppFactoryLoader;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.dynamic.BufferSwitchoverControlProcessor;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.BasicMediatorTotalWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.BasicSegmentWorkrateItem;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessorInitializationRecord;
import com.soltator.monterey.network.resilience.ResilienceSupportImpl;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.MessageProcessor.ControlMessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeCommunications.ControlDestination;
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
import com.soltator.util.javalang.ReflectionUtils.ReflectionNotFoundException;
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
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the init processor, the per-segment client handler and
 * becomeMasterImmediately; this class itself answers only describe requests as a processor.
 */
public abstract class AbstractMediationNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {
    
    private static final Logger LOG = Loggers.getLogger(AbstractMediationNodeProcessor.class);
    
    @Override
    public String toString() {
        // Simple class name plus the attached node, for log and error messages.
        return ThreadStack.getSimpleClassName(getClass())+"[@"+node+"]";
    }

    // --- data

    protected BasicNode node;
    /**
     * Created in preAttach before the buffering processor that uses it; it then registers its own
     * processors on the node.
     */
    protected BasicRecorder recorder;
    /**
     * Gets the first look at every mediation request; a message it buffers is not processed on
     * that call.
     */
    private BufferSwitchoverControlProcessor bufferingSupport;
    /**
     * Keyed by segment uid. Values are live handlers or WorkrateHolderOnly placeholders. The
     * concurrent map lets the dataplane thread look up without a lock, while check-then-put and
     * workrate passes synchronize on the map itself.
     */
    protected final Map<String, MediationSegmentHandler> segmentsHere = new ConcurrentHashMap<String, MediationSegmentHandler>();

    private SegmentSupportImpl segmentSupport;
    private MediationProcessor mediationProcessor;
    private MontereyApplicationDescriptor appDescriptor;
    private BundleManager bundleManager;
    /**
     * Null until the Init message is handled; initResilience builds it by reflection, and handler
     * constructors read it.
     */
    protected ResilienceProcessor.MediationResilienceProcessor resilience;

    /**
     * Replaced together with routeId only inside resetDownstreamRouter under routingLock.
     */
    private NodeId downstreamRouter;
    private String routeId;
    /**
     * Set only as the last step of init; until then MediationProcessor logs and drops every
     * request.
     */
    private boolean isInitialised;

    protected final Object routingLock = new Object();
    
    // --- init
    
    public void preAttach(Node node) {
        // Order matters here: segmentSupport must exist before its inner processor is registered,
        // mediationProcessor is assigned inline so the buffering processor can be handed it, and
        // the recorder must exist before that buffering processor is built.
        this.node = (BasicNode)node;
        segmentSupport = new SegmentSupportImpl(node);
        ((BasicNode)node).addProcessor(newInitProcessor());
        ((BasicNode)node).addProcessor(mediationProcessor = new MediationProcessor());
        ((BasicNode)node).addProcessor(new SegmentAdditionProcessor());
        ((BasicNode)node).addProcessor(segmentSupport.new SegmentSupportMessageProcessor());
        // Needed before the buffering processor below, which takes the recorder in its
        // constructor.
        recorder = new BasicRecorder();
        ((BasicNode)node).addProcessor(bufferingSupport = new BufferSwitchoverControlProcessor("switchover(node="+node.getAddress()+")", mediationProcessor, recorder));
        recorder.addProcessors((BasicNode)node);
        // Kept so init can start the application's bundles and postDetach can stop them.
        bundleManager = this.node.getBundleManager();        
    }

    abstract public void becomeMasterImmediately(String segment, SegmentSummary summary);
    abstract protected InitProcessor newInitProcessor();
    /**
     * Called by addSegments and promoteSegment; the handler it returns reads resilience, so Init
     * must have been handled first.
     */
    abstract protected HandlerForClientProcessor newClientProcessor(SegmentProcessorState processorState) throws ReflectionNotFoundException;
    
    /**
     * Shuts each handler down and notifies resilience only for handlers that really master their
     * segment, then releases resilience, empties the map and reports the lost mediator status.
     */
    public void postDetach(Node node) {
        try {
            for (Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
                entry.getValue().shutdown();
                if (entry.getValue().isReallyHere()) {
                    resilience.onStoppedMasteringSegment(entry.getKey());
                }
            }
            if (resilience != null) resilience.release();
            segmentsHere.clear();

            // Tell our monitor that this node is no longer a mediator
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(Dmn1NodeType.M, node.getAddress()),
                    ControlDestination.MONITOR);
        } finally {
            // In the finally block so bundles are stopped even when shutdown or the status message
            // throws.
            bundleManager.stopAllBundles();
        }
    }
    
    /**
     * Loads the named class through the node's properties and needs a public constructor taking
     * the initialization record. Any failure is reported to the node and rethrown, so init stops
     * before isInitialised is set.
     */
    private void initResilience(String resilienceClass, MontereyApplicationDescriptor appDescriptor, ResilienceReplicationMode replicationMode) {
        MediationResilienceProcessorInitializationRecord record = new MediationResilienceProcessorInitializationRecord(node, this, appDescriptor, replicationMode);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends MediationResilienceProcessor> clazz = (Class<? extends MediationResilienceProcessor>) node.getProperties().loadClass(resilienceClass);
            Constructor<? extends MediationResilienceProcessor> constructor = clazz.getConstructor(MediationResilienceProcessorInitializationRecord.class);
            resilience = constructor.newInstance(record);
            // resetDownstreamRouter ran earlier in init while resilience was still null and so
            // skipped its notice; this pushes the current router and route id to the new
            // processor.
            resilience.onRouterChanged(getDownstreamRouter(), getRouteId());
        } catch (Exception e) {
            node.error(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    // --- INNER CLASSES FOR INCOMING STUFF...
    
    public abstract class MediationSegmentHandler {
    	/**
    	 * Called on the dataplane thread by MediationProcessor after looking the handler up by the
    	 * message's segment tag.
    	 */
    	public abstract void processMediationRequest(Message msg);
        public abstract String getSegmentId();
        /**
         * These three flags decide which list a segment lands in for a describe response;
         * postDetach and getSegmentHandoverId also use isReallyHere.
         */
        public abstract boolean isReallyHere();
        public abstract boolean isArriving();
        public abstract boolean isDeparting();
        /**
         * Hands the counters gathered since the last call to the report and starts fresh ones; may
         * return null when nothing was added.
         */
        public abstract MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty);
        public abstract BasicSegmentWorkrateItem peekStats();
        public abstract void contributeAppMetrics(WorkrateReport report);
        public abstract Collection<WorkrateItem> peekAppMetrics();
        /**
         * Returns whatever state the segment service gives back on shutdown.
         */
        public abstract Serializable shutdown();
        public abstract void setActiveHandover(String uid);
        public abstract String getActiveHandoverId();
    }
    
    /**
     * Handler for arriving and stationary.
     */
    public abstract class HandlerForClientProcessor extends MediationSegmentHandler {
        /**
         * The segment summary's uid; the map key and the tag on this segment's messages.
         */
        protected final String segmentName;
        private final MediationSegmentService sh;
        private final MediationNodeSegmentContext context;
        private final SegmentContextHandler segmentContextHandler;
        private final MetricSupportImpl metricSupport;
        private final SegmentSummary summary;
        
        /**
         * Replaced wholesale by contributeStats while holding the lock on this handler.
         */
        private MediationWorkrateStats stats = new MediationWorkrateStats();
        
        /**
         * Order matters: the context is built from the segment support, metric support and
         * resilience segment handler, then the service is created and initialized with that
         * context and the incoming segment state.
         */
        public HandlerForClientProcessor(SegmentProcessorState processorState) {
            segmentName = processorState.getSegmentSummary().getUid();
            summary = processorState.getSegmentSummary();
            // Reads the outer resilience field, so this throws if Init has not been handled.
            segmentContextHandler = resilience.getSegmentContextHandler(segmentName);
            metricSupport = new MetricSupportImpl(processorState.getMetricState(), PropertiesWorkrateItemNameFactory.forSegment(processorState.getSegmentSummary().getUid()));
            context = new MediationNodeSegmentContext(this, node, segmentName, segmentSupport, metricSupport, segmentContextHandler);
            sh = newSegmentService(segmentName);
            sh.initialize(context, processorState.getSegmentState());
        }
        
        private MediationSegmentService newSegmentService(String segment) {
            // The factory name is looked up per segment in the application descriptor and loaded
            // through the node properties, so segments may use different services.
            MediationSegmentServiceFactory factory = 
                MontereyAppFactoryLoader.loadSegmentServiceFactory(appDescriptor.getSegmentServiceFactoryName(segment), node.getProperties());
            return factory.newSegmentService(segment);
        }

        @Override
        public String getSegmentId() {
            return segmentName;
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }
        
        @Override
        public boolean isReallyHere() {
            // A client handler is always counted as mastering its segment, never as arriving or
            // departing.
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
        
        protected SegmentContextHandler getSegmentContextHandler() {
            return segmentContextHandler;
        }
        
        /**
         * Used by the segment context's send and broadcast to emit response and broadcast
         * messages.
         */
        public abstract void sendDownstream(Message msg);

        public NodeId getAddress() { return node.getAddress(); }

        public MediationWorkrateStats getStats() {
            return stats;
        }
        private void incrementRequestCount(String segmentName) {
            stats.receivedRequestCount++;
        }
        /**
         * Called by the context only after sendDownstream returned, so a failed send is not
         * counted.
         */
        private void incrementResponseCount(String segmentName) {
            stats.sentResponseCount++;
        }
        private void incrementBroadcastCount(String segmentName) {
            stats.sentBroadcastCount++;
        }
        
        @Override
        public void processMediationRequest(Message msg) {
            assert node.isDataplaneThread();
            
            // When preProcessMessage returns true the message is not counted, not passed to the
            // service and no post-hook runs.
            if (!resilience.preProcessMessage(msg)) {
                Exception error = null;
                try {
                    // Counted before doMediation, so a request that throws is still counted as
                    // received.
                    incrementRequestCount(segmentName);
                    // The sender reference carries three envelope headers (destination address,
                    // user reference, tracer eventstamp) so send can address the reply; the
                    // payload is deserialized through the node properties.
                    sh.doMediation(
                            new BasicSenderReference(
                                    msg.getEnvelope().getFirst("DestinationAddress"), 
                                    msg.getEnvelope().getFirst("UserReference"), 
                                    msg.getEnvelope().getFirst("TRACER_EVENTSTAMP")), 
                            node.getProperties().instantiate(msg.getPayload()));
                } catch (Exception e) {
                    // Recorded so the finally block chooses the error hook instead of
                    // postProcessMessage.
                    error = e;
                    throw ExceptionUtils.throwRuntime(e);
                } finally {
                    // Exactly one resilience hook runs per processed message: postProcessMessage
                    // on success, onProcessMessageError on failure.
                    try {
                        if (error == null) {
                            resilience.postProcessMessage(msg);
                        } else {
                            resilience.onProcessMessageError(msg, error);
                        }
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error in resilience post-process", e);
                        // If the hook fails, the warning is logged and the original processing
                        // error, when there is one, is rethrown in preference to the hook's own
                        // exception.
                        throw ExceptionUtils.throwRuntime(error != null ? error : e);
                    }
                }
            }
        }

        @Override
        public Serializable shutdown() {
            return sh.shutdown();
        }
        
        public void error(String string, Throwable optionalException) {
            node.error(string, optionalException);
        }
        public PropertiesContext getProperties() {
            return node.getProperties();
        }
        @Override
        public String toString() {
            return getClass().getSimpleName()+"["+segmentName+"@"+node.getAddress()+"]";
        }

        @Override
        public BasicSegmentWorkrateItem peekStats() {
            // A snapshot taken under the same lock as contributeStats; it does not reset the
            // counters.
            synchronized (this) {
                return new BasicSegmentWorkrateItem(segmentName, stats.receivedRequestCount, stats.sentResponseCount, stats.sentBroadcastCount);
            }
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            // Swaps in a fresh stats object under the lock, so counts made after the swap go to
            // the next report. Example: counts 5 requests, 3 responses, 0 broadcasts produce one
            // item with those numbers and return the old object; all zeros with includeEmpty false
            // add nothing and return null.
            MediationWorkrateStats oldStats;
            synchronized (this) {
                oldStats = stats;
                stats = new MediationWorkrateStats();
            }
            if (includeEmpty || oldStats.receivedRequestCount > 0 || oldStats.sentBroadcastCount > 0 || oldStats.sentResponseCount > 0)  {
                MediationWorkrateItem.SegmentWorkrateItem item = new BasicSegmentWorkrateItem(segmentName, oldStats.receivedRequestCount, oldStats.sentResponseCount, oldStats.sentBroadcastCount);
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

        /**
         * Exposes the resilience support that the segment context built around this segment's
         * context handler.
         */
        ResilienceSupportImpl getResilienceContext() {
            return context.resilienceSupport;
        }
    }

    /**
     * A live view of the map's keys, including segments held only by WorkrateHolderOnly
     * placeholders.
     */
    public Collection<String> getSegments() {
    	return segmentsHere.keySet();
    }
    
    /**
     * Runs on the control thread after Init. For each summary, resilience is told and a handler is
     * built from empty state; the handler is put in the map only if the segment is not already
     * present. A failure on one segment is reported and the loop goes on to the next, and the
     * status message carries the whole segments argument.
     */
    public void addSegments(Collection<SegmentSummary> segments) {
        assert node.isControlThread() : "thread="+Thread.currentThread().getName();
        assert appDescriptor != null : "Application-descriptor not set before add-segments called: node="+node.getAddress()+"; segments="+segments;

        StringBuilder logMessageBuf = new StringBuilder("added segments to "+this+":");

        for (SegmentSummary summary : segments) {
            String segment = summary.getUid();
            try {
                resilience.onMasteringSegment(null, null, summary);
                HandlerForClientProcessor h = newClientProcessor(SegmentProcessorState.emptyState(summary));
                // Locks the map so the containsKey check and the put happen as one step with
                // respect to other code locking the map.
                synchronized(segmentsHere) {
                    if (segmentsHere.containsKey(segment)) {
                        node.error("segment '"+segment+"' already known at "+this);
                        continue;
                    } 
                    segmentsHere.put(segment, h);
                }
                logMessageBuf.append("\n\t").append(segment);
            } catch (Throwable t) {
                node.error(t);
            }
        }
        DmnLoggers.DMN_TOPOLOGY.fine(logMessageBuf.toString());
        
        node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentsAddedStatusMessage(segments, node.getAddress()), ControlDestination.MONITOR);
    }

    /**
     * If the segment is already mastered here, the old master must be this node and no arrival is
     * reported; otherwise it counts as an arrival and the monitor is told. Unlike addSegments, the
     * handler is built before resilience is notified, and put replaces any existing entry, such as
     * a placeholder.
     */
    public void promoteSegment(String segment, Serializable initialState, ResilienceHandoverState resilienceState, NodeId oldMaster, String transitionId, SegmentSummary segmentSummary) throws ReflectionNotFoundException {
        assert node.isControlThread() : "thread="+Thread.currentThread().getName();
        boolean hasArrived;
        if (segmentsHere.get(segment) != null && segmentsHere.get(segment).isReallyHere()) {
            LOG.info("'Promoting' segment already mastered at mediator: segment="+segment+"; mediator="+node.getAddress()+"; transitionId="+transitionId);
            assert node.getAddress().equals(oldMaster) : "Invalid promotion when segment already mastered at mediator: segment="+segment+"; mediator="+node.getAddress()+"; oldMaster="+oldMaster+"; transitionId="+transitionId;
            hasArrived = false;
        } else {
            hasArrived = true;
        }
        // Promotion starts with the transferred segment state but an empty metric handover state.
        SegmentProcessorState processorState = SegmentProcessorState.promotionState(initialState, MetricHandoverState.EMPTY, segmentSummary);
        HandlerForClientProcessor clientProcessor = newClientProcessor(processorState);
        // Records the transition id that getSegmentHandoverId later returns for this segment.
        clientProcessor.setActiveHandover(transitionId);
        resilience.onMasteringSegment(resilienceState, processorState.getSegmentState(), processorState.getSegmentSummary());
        segmentsHere.put(segment, clientProcessor);
        if (hasArrived) {
            node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newSegmentArrivedStatusMessage(segment, oldMaster, node.getAddress()), ControlDestination.MONITOR);
        }
    }

    /**
     * Feeds queued messages straight to the mediation processor's handling method, skipping the
     * buffering check. Interrupts are rethrown and end the loop; any other failure is reported and
     * the next message is still processed.
     */
    public void injectMessages(List<Message> queuedMsgs) {
        assert node.isMainThread();
        for (Message msg : queuedMsgs) {
            try {
                mediationProcessor.processMediationRequest(msg);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException)
                    throw ExceptionUtils.throwRuntime(e);
                else
                    node.error(e);
            }
        }
    }

	/**
	 * The context handed to each segment service. send and broadcast build response messages, pass
	 * them to the handler's sendDownstream, then bump the handler's counters.
	 */
	private static class MediationNodeSegmentContext implements SegmentServiceContextInternal {
		private final HandlerForClientProcessor handler;
		private final Node node;
		private final String segment;
		private final SegmentSupport segmentSupport;
		private final MetricSupport metricSupport;
		private final ResilienceSupportImpl resilienceSupport;
		
		public MediationNodeSegmentContext(HandlerForClientProcessor handler, Node node, String segment, SegmentSupport segmentSupport, MetricSupport metricSupport, SegmentContextHandler segmentContextHandler) {
			this.handler = handler;
			this.node = node;
			this.segment = segment;
			this.segmentSupport = segmentSupport;
			this.metricSupport = metricSupport;
			// The resilience support wraps the segment's context handler taken from the resilience
			// processor.
			this.resilienceSupport = new ResilienceSupportImpl(segmentContextHandler);
		}
		
		@Override public NodeId getAddress() { return node.getAddress(); }

		@Override public String getSegment() { return segment; }
		
		@Override
		public void send(SenderReference ref, Serializable data) {
			// Only references created by processMediationRequest are accepted, since the reply
			// address is read from their fields.
			if (!(ref instanceof BasicSenderReference))
				throw new IllegalArgumentException("Invalid sender reference ("+ref+")");
			
			try {
				BasicSenderReference envelopeRef = (BasicSenderReference)ref;
				// The stored destination address string is deserialized back into a SourceId
				// through the node properties.
				SourceId address = (SourceId) handler.getProperties().instantiate(envelopeRef.getAddress());
				String userRef = envelopeRef.getUserRef();
				String eventstamp = envelopeRef.eventstamp;
				Message m = Dmn1MessageFactory.INSTANCE.newMediationResponseMessage(address, userRef, segment, data);
				// The tracer eventstamp is copied onto the response only when the request carried
				// one.
				if (eventstamp != null) m.addHeader("TRACER_EVENTSTAMP", eventstamp);
				handler.sendDownstream(m);
				handler.incrementResponseCount(segment);
			} catch (Exception e) {
				throw ExceptionUtils.throwRuntime(e);
			}
		}

		@Override
		public void broadcast(Serializable data) {
			Message m = Dmn1MessageFactory.INSTANCE.newMediationBroadcastMessage(segment, data);
			handler.sendDownstream(m);
			handler.incrementBroadcastCount(segment);
		}
		
		@Override
		public void error(final String message, final Throwable optionalException ) {
			// Adds the segment and handler to the text before passing it to the node's error
			// reporting.
			handler.error( message+" (from processor for segment '"+segment+"' at "+handler+")", optionalException );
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
            SegmentSummary summary = handler.getSegmentSummary();
            // An unmodifiable view, so services cannot change the summary's parameters through it.
            return Collections.unmodifiableMap(summary.getParams());
        }
	}
    
	// --- messages
    
    public boolean acceptsMessage(Message msg) {
        // As a node processor, the outer class accepts only describe requests.
        String type = BasicControlMessageFactory.INSTANCE.getType(msg);
        return "cloudsoft.dmn1.describe".equals(type);
    }
    
    public void processMessage(Message msg) {
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);
        
        if ("cloudsoft.dmn1.describe".equals(type)) {
            // Replies to the monitor with this mediator's address, router, segment lists, active
            // buffer ids and resilience description.
            Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getMediatorDescription());
            node.getCommunications().sendControlMessage(resp, ControlDestination.MONITOR);
        } else {
            throw new IllegalStateException("Unexpected message at mediator: node="+node.getAddress()+"; type="+type+"; msg="+msg);
        }
    }

    /**
     * Receives mediation requests; the buffering check runs before the normal lookup-and-dispatch
     * path.
     */
    private class MediationProcessor implements MessageProcessor {
        public boolean acceptsMessage(Message msg) {
            return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg);
        }
        public void processMessage(Message msg) {
            // A true return means the buffering processor kept the message.
            if (bufferingSupport.bufferIfNecessary(msg)) return;
            processMediationRequest(msg);
        }
        private void processMediationRequest(Message msg) {
            assert node.isDataplaneThread();
            
            // Requests arriving before Init has finished are dropped with a warning, not queued.
            if (!isInitialised) {
                LOG.warning("Ignoring message because still initialising: lpp="+node.getAddress()+"; msg="+msg);
                return;
            }
            
            String segmentName = Dmn1MessageFactory.getTagOfMessage(msg);
            
            MediationSegmentHandler sh = segmentsHere.get(segmentName);
            
            // A request for an unmapped segment is logged and reported, then dropped. A
            // placeholder handler is found here and ignores the request silently.
            if (sh == null) {
                String logMessage = "Message received for unknown segment '"+segmentName+"' at "+this;
                NodeLoggers.MESSAGES.warning(logMessage);
                node.error(logMessage);
            } else {
            	sh.processMediationRequest(msg);
            }
        }
    }
    
	/**
	 * Needs resilience to be set, so it is only valid after Init.
	 */
	private Dmn1MessageFactory.MediatorDescription getMediatorDescription() {
		return new MediatorDescription(
				node.getAddress(),
				getDownstreamRouter(),
				getSegmentsReallyHere(),
				getSegmentsDeparting(),
				getSegmentsArriving(),
				bufferingSupport.getActiveBufferIds(),
                resilience.getDescription());
	}

	protected final NodeId getDownstreamRouter() {
		return downstreamRouter;
	}

	protected final String getRouteId() {
		return routeId;
	}

    /**
     * Client handlers appear only in this list; placeholders report false for all three flags and
     * appear in none.
     */
    private Collection<String> getSegmentsReallyHere() {
        Collection<String> result = new ArrayList<String>(segmentsHere.size());
        for (Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
            if (entry.getValue().isReallyHere()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private Collection<String> getSegmentsDeparting() {
        Collection<String> result = new ArrayList<String>();
        for (Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
            if (entry.getValue().isDeparting()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private Collection<String> getSegmentsArriving() {
        Collection<String> result = new ArrayList<String>(segmentsHere.size());
        for (Entry<String, MediationSegmentHandler> entry : segmentsHere.entrySet()) {
            if (entry.getValue().isArriving()) {
                result.add(entry.getKey());
            }
        }
        return result;
	}
	
    /**
     * Deserializes the payload as a collection of segment summaries and hands it to addSegments;
     * deserialization errors are reported to the node rather than thrown.
     */
    public class SegmentAdditionProcessor implements ControlMessageProcessor {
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
     * Subclasses supply doInit; the shared init sequence runs once, on the control thread.
     */
    public abstract class InitProcessor implements ControlMessageProcessor {
        public boolean acceptsMessage(Message msg) {
            return Dmn1MessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.control.Init", msg);
        }
        public void processMessage(Message msg) {
            assert node.isControlThread() : "thread="+Thread.currentThread().getName();
            PropertiesContext props = instantiateProperties(msg);
            init(props);
        }
        /**
         * Order matters: bundles start before the resilience class is loaded, and the router is
         * set before initResilience so it can pass it to the new processor. doInit runs after
         * both, and the initialised flag is set last.
         */
        private void init(PropertiesContext props) {
            assert appDescriptor == null : "doInit invoked multiple times: appDescriptor="+appDescriptor;
            assert downstreamRouter == null;
            
            appDescriptor = (MontereyApplicationDescriptor) instantiateProperty(props, "appDescriptor");
            NodeId newRouter = (NodeId) instantiateProperty(props, "deliveryProxyAddress");
            String resilienceClass = props.getProperty("resilience.class");
            // Enum.valueOf fails if the replication mode property is missing or names no constant,
            // which aborts init.
            ResilienceReplicationMode resilienceReplicationMode = ResilienceReplicationMode.valueOf(props.getProperty("resilience.replicationMode"));
            
            // Start the application's bundles
            bundleManager.startBundles(appDescriptor.getBundles());
            
            // Start the initial router	
            resetDownstreamRouter(newRouter, StringUtils.makeRandomId(8));
            
            // Init resilience
            initResilience(resilienceClass, appDescriptor, resilienceReplicationMode);
            
            doInit(props);
            
            isInitialised = true;
        }
        protected abstract void doInit(PropertiesContext props);
    }

    /**
     * Under routingLock, captures the old router and route for the log and the status message,
     * then installs the new ones. Resilience is notified only once it exists.
     */
    protected void resetDownstreamRouter(@NonNull NodeId newRouter, String newRoute) {
        synchronized (routingLock) {
            NodeId oldRouter = downstreamRouter;
            String oldRouteId = routeId;
            
            DmnLoggers.DMN_TOPOLOGY.fine("topology M node changing router: node="+node.getAddress()+"; router="+newRouter+"; routeId="+newRoute+"; oldRouter="+oldRouter+"; oldRouteId="+oldRouteId);
            this.downstreamRouter = newRouter;
            this.routeId = newRoute;
            if (resilience != null) resilience.onRouterChanged(downstreamRouter, routeId);
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, downstreamRouter), 
                    ControlDestination.MONITOR);
        }
    }

    /**
     * Plain counters with no locking of their own; handlers guard them with their own lock, and
     * the add methods sum them into a total.
     */
    public static class MediationWorkrateStats {

        int receivedRequestCount = 0;
        int sentResponseCount = 0;
        int sentBroadcastCount = 0;
        
        protected MediationWorkrateStats() {
            super();
        }
        
        public void add(MediationWorkrateStats other) {
            this.receivedRequestCount += other.receivedRequestCount;
            this.sentResponseCount += other.sentResponseCount;
            this.sentBroadcastCount += other.sentBroadcastCount;
        }
        
        public void add(BasicSegmentWorkrateItem other) {
            this.receivedRequestCount += other.getReceivedRequestCount();
            this.sentResponseCount += other.getSentResponseCount();
            this.sentBroadcastCount += other.getSentBroadcastCount();
        }
    }
    
    /**
     * Every handler contributes with includeEmpty true, and the counts it returns are summed into
     * one mediator total item added last. Example: segments with 2 and 3 requests give a total of
     * 5. A runtime failure collecting one segment's app metrics is reported and the other segments
     * still run; interrupts are rethrown.
     */
    public void contributeWorkrateItems(WorkrateReport report) {
        MediationWorkrateStats total = new MediationWorkrateStats();
        // Holding the map lock keeps puts from addSegments and removals by WorkrateHolderOnly out
        // of the middle of this pass; a placeholder's removal happens on this same thread, which
        // already holds the lock.
        synchronized (segmentsHere) {
            for (MediationSegmentHandler h : segmentsHere.values()) {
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
        report.addItem(new BasicMediatorTotalWorkrateItem(total.receivedRequestCount, total.sentResponseCount, total.sentBroadcastCount));
    }

    /**
     * Gets the latest stats without calling {@link MediationSegmentHandler#contributeStats(WorkrateReport, boolean)}
     */
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Builds the same items as contributeWorkrateItems without resetting any counters; a
        // handler returning null stats is left out of the items and the total.
        Collection<WorkrateItem> result = new ArrayList<WorkrateItem>();
        MediationWorkrateStats total = new MediationWorkrateStats();
        synchronized (segmentsHere) {
            for (MediationSegmentHandler h : segmentsHere.values()) {
                BasicSegmentWorkrateItem segmentStats = h.peekStats();
                if (segmentStats != null) {
                    total.add(segmentStats);
                    result.add(segmentStats);
                }
                result.addAll(h.peekAppMetrics());
            }
        }
        result.add(new BasicMediatorTotalWorkrateItem(total.receivedRequestCount, total.sentResponseCount, total.sentBroadcastCount));
        return result;
    }

    /**
     * Stands in for a segment no longer mastered here, keeping the old handler only so its last
     * counts get reported. It reports false for all three flags, ignores requests, and has no
     * handover id.
     */
    public class WorkrateHolderOnly extends MediationSegmentHandler {
        private MediationSegmentHandler oldHandler;
		private String segment;
        public WorkrateHolderOnly(String segment, MediationSegmentHandler oldHandler) {
            super();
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
        public BasicSegmentWorkrateItem peekStats() {
            return (oldHandler != null) ? oldHandler.peekStats() : null;
        }

        @Override
        public MediationWorkrateStats contributeStats(WorkrateReport report, boolean includeEmpty) {
            MediationWorkrateStats last = null;
            // The old handler's final counts are passed on once, then the placeholder removes
            // itself.
            if (oldHandler != null) last = oldHandler.contributeStats(report, includeEmpty);
            synchronized (segmentsHere) {
                MediationSegmentHandler isMe = segmentsHere.get(segment);
                // Removes the entry only if this placeholder is still the one mapped, so a handler
                // that replaced it is kept.
                if (this.equals(isMe)) segmentsHere.remove(segment);
            }
            return last;
        }

        @Override
        public void contributeAppMetrics(WorkrateReport report) {
            // no-op
        }

        @Override
        public Collection<WorkrateItem> peekAppMetrics() {
            return Collections.emptyList();
        }
        
		@Override
		public void processMediationRequest(Message msg) { }
		@Override
		public void setActiveHandover(String uid) {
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
     * Only valid for a segment really mastered here; placeholders and unknown segments throw.
     */
    public String getSegmentHandoverId(String segment) {
        MediationSegmentHandler segmentHandler = segmentsHere.get(segment);
        if (segmentHandler != null && segmentHandler.isReallyHere()) {
            return segmentHandler.getActiveHandoverId();
        } else {
            throw new IllegalArgumentException("Cannot get migration-id because segment not mastered here: segment="+segment+"; mediator="+node.getAddress()+"; handler="+segmentHandler);
        }
    }
    
    /**
     * Wraps a reflection failure with the key and its raw value for the error message.
     */
    protected Object instantiateProperty(PropertiesContext p, String key) { 
        try {
            return p.instantiateFromKey(key);
        } catch (ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime("Error reading property: key="+key+"; value="+p.getProperty(key), e);
        }
    }
    
    /**
     * Any failure while reading the properties payload is rethrown as a runtime exception naming
     * the message.
     */
    protected PropertiesContext instantiateProperties(Message msg) {
        try {
            return node.getProperties().instantiateProperties(msg.getPayload());
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Error reading properties for message "+msg, e);
        }
    }
    
    /**
     * Like instantiateProperties, but deserializes the payload as one object.
     */
    protected Object instantiatePayload(Message msg) {
        try {
            return node.getProperties().instantiate(msg.getPayload());
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime("Error instantiating message payload: msg="+msg, e);
        }
    }
    
    /**
     * Deserializes a string through the node properties, adding the string to any error.
     */
    protected Object instantiate(String value) { 
        try {
            return node.getProperties().instantiate(value);
        } catch (ReflectionNotFoundException e) {
            throw ExceptionUtils.throwRuntime("Error instantiating serialized string: value="+value, e);
        }
    }
}
