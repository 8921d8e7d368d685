/*
 * Base processor for an LPP node. It registers itself and helper processors on a node in
 * preAttach, and it handles mediation messages only after init has wired up communications,
 * resilience and the message handler. Mediation messages (broadcast, response, management) pass
 * through MediationProcessor. That processor checks initialisation, subclass buffering and
 * resilience before handing each message to the raw handler. When the unpacked-handler adapter is
 * in use, it deserialises payloads and records round-trip times before the client sees the data.
 * The router address and route id are shared state guarded by routingLock. Calls must run in
 * order: preAttach, then setLppComms and setMessageHandler, then init, then postDetach.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.rtt.MarkEvent;
import com.soltator.monterey.control.rtt.MarksAndRttReport;
import com.soltator.monterey.control.rtt.MessageRtt;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.network.api.LppClientGateway;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.SegmentSupport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.MetricSupportImpl;
import com.soltator.monterey.network.m.SegmentSupportImpl;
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
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.monterey.node.basic.EmitMarkerProcessor;
import com.soltator.monterey.node.basic.EventRecorder;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base processor for LPP nodes: handles mediation messages (broadcast, response and management)
 * and passes them on to the LPP client.
 */
public abstract class AbstractLppNodeProcessor implements MessageProcessor, NodeAttachable, WorkrateContributor {
    private static final Logger LOG = Logger.getLogger(AbstractLppNodeProcessor.class.getName());

    /**
     * Length of the random prefix added to userRefs. Undecorating strips this many characters plus
     * one for the '-' separator, so a decorated value of 6 random characters plus "-order7" comes
     * back as "order7".
     */
    protected static final int USER_REF_RANDOM_ID_LENGTH = 6;

    /**
     * Only the describe type is accepted by this processor itself. Mediation types are accepted by
     * the separate MediationProcessor registered in preAttach.
     */
    private static final Collection<String> ACCEPTED_TYPES = Arrays.asList(new String[]{"cloudsoft.dmn1.describe"});

    /**
     * Assigned in preAttach. Almost every method dereferences it, so preAttach must run before
     * anything else.
     */
    protected BasicNode node;

    protected SegmentSupportImpl segmentSupport;

    /** for the client */
    protected MetricSupportImpl metricSupport;
    
    protected LppMarkerRecorder markerRecorder;

    protected LppRttReporter rttReporter;

    protected MediationProcessor mediationProcessor;

    /** Keeps stats on messages for workrate reports at monitor */
    protected final LppMessageStatisticRecorder messageStats = new LppMessageStatisticRecorder();

    /**
     * Used in the node-type-lost message sent by postDetach. The node-type-gained message in init
     * uses getNodeType() instead.
     */
    private final Dmn1NodeType nodeType;
    
    /**
     * Raw handler set through setMessageHandler. It must be non-null before init and postDetach,
     * which call its init and detach.
     */
    private LppRawMessageHandler messageProcessor;

    /**
     * Must be set through setLppComms before init, which calls lppComms.init, and before
     * postDetach, which calls detach.
     */
    protected LppComms lppComms;

    // Information about the router, which is used to send forwarded messages.
    // Accesses  synchronized on {@link #routingLock}.
    protected NodeId targetRouterAddress;
    /**
     * Route id paired with targetRouterAddress and changed together with it under routingLock. It
     * is a random 8-character id when the init properties carry no routeId.
     */
    protected String routeId;

    // The LppId for the current LPP running in this container.
    protected SourceId lppId;

    // Instantiates client stubs to be attached to the node.
    protected LppClientGatewayFactory clientGatewayFactory;

    // Resilience for the LPP; told of router changes and of each mediation message processed.
    protected ResilienceProcessor.LppResilienceProcessor resilience;

    // Resilience context handler, passed on to the client context.
    protected ResilienceProcessor.LppResilienceProcessor.LppContextHandler resilienceContextHandler;

    // Mediation messages arriving before init are ignored.
    private boolean isInitialised;

    /**
     * Guards targetRouterAddress, routeId and the handover of the resilience processor. The same
     * lock is used in resetDownstreamRouter and init, so resilience always sees a consistent
     * router and routeId pair.
     */
    protected final Object routingLock = new Object();

    /**
     * Control processor built with the type "NODE_RECORDING". It times requests by userRef and
     * turns replies into round-trip times. While recording is on, it also collects RTT samples and
     * marks at or above a chosen level, then sends them to the monitor on a "report" command.
     */
    @SuppressWarnings("deprecation")
    public class LppRttReporter extends ControlMessageProcessorForType {

        /**
         * Set by start and cleared by stop. Round-trip times are appended to recordedRtts only
         * while it is true.
         */
        private final AtomicBoolean recordRttValues = new AtomicBoolean(false);

        /**
         * Maps userRef to the System.nanoTime value taken when a request was sent. Calling
         * expectReply again with the same userRef overwrites the earlier time. An entry is removed
         * only when its reply arrives.
         */
        private final Map<String, Long> expectedReplies = new ConcurrentHashMap<String, Long>(100, 0.75f, 4);

        private final Queue<MarkEvent> recordedMarks = new ConcurrentLinkedQueue<MarkEvent>();

        private final Collection<MessageRtt> recordedRtts = new ArrayList<MessageRtt>();

        /**
         * With Level.OFF, whose intValue is Integer.MAX_VALUE, mark and markTransition record
         * nothing unless passed OFF itself.
         */
        private Level recordMarksLevel = Level.OFF;

        public LppRttReporter() {
            super("NODE_RECORDING");
        }

        /**
         * Processes the RTT_RECORD message.
         *
         * Should be "start", "stop", or "report".
         */
        @Override
        public void processMessage(Message msg) {
            try {
                // The payload is parsed as properties. The command comes from the recordingCommand
                // property, and start also reads a level from the same properties.
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                String markerValue = props.getProperty("recordingCommand");
                LOG.info("MARKS AND RTT RECORDING command recieved: "+markerValue+" ("+props.getProperty("level")+")");

                // A null or unknown command is logged and ignored rather than thrown.
                if (markerValue == null) {
                    LOG.warning("Null rtt record command recieved");
                } else if (markerValue.equals("start")) {
                    startRecording(BasicRecorder.getLevelProperty(props));
                } else if (markerValue.equals("stop")) {
                    stopRecording();
                } else if (markerValue.equals("report")) {
                    report();
                } else {
                    LOG.warning("Unknown RTT_RECORD message value "+markerValue);
                }

            } catch (Exception e) {
                // Any failure, including a payload that cannot be parsed, is wrapped and rethrown
                // as a runtime exception.
                ExceptionUtils.throwRuntime("Failed to process 'rtt record' message ("+msg+"): "+e, e);
            }
        }

        void startRecording(Level level) {
            recordRttValues.set(true);
            recordMarksLevel = level;
        }

        /**
         * Stops further collection only. Data already in recordedRtts and recordedMarks stays and
         * is included in the next report.
         */
        void stopRecording() {
            recordRttValues.set(false);
            recordMarksLevel = Level.OFF;

            // leave the previous recorded RTTs.
        }

        public void expectReply(String userRef) {
            expectedReplies.put(userRef, System.nanoTime());
        }

        /**
         * A reply is timed only if its userRef was registered by expectReply. Unknown or
         * already-answered userRefs do nothing.
         */
        void gotReply(Message msg, String userRef) {
            Long sentTimeNano = expectedReplies.get(userRef);
            if (sentTimeNano != null) {
                // Elapsed time uses nanoTime, while the start time is derived from wall-clock
                // millis. For example, a 25,000,000 ns trip subtracts 25 ms from currentTimeMillis
                // to give startTimeUtc.
                long tripTimeNano = System.nanoTime() - sentTimeNano;
                long startTimeUtc = System.currentTimeMillis() - tripTimeNano / 1000000;

                String segment = msg.getHeader("MediationSegment");

                if (DmnLoggers.MESSAGE_RTT.isLoggable(Level.FINE)) {
                    DmnLoggers.MESSAGE_RTT.fine("RTT AT "+node.getAddress()+" FOR "+userRef+"/"+segment+" " +
                            		"(payload size "+msg.getPayload().getLength()+") "+
                            		"IS "+(tripTimeNano/1.e6)+" ms");
                }

                // Removing the entry means a duplicate reply with the same userRef is ignored and
                // counted only once.
                expectedReplies.remove(userRef);
                // Per-segment trip statistics are updated for every timed reply, whether or not
                // recording is on.
                messageStats.addNewTripTime(segment, tripTimeNano);

                if (recordRttValues.get()) {
                    recordedRtts.add(new MessageRtt(startTimeUtc, tripTimeNano, msg.getHeader("TRACER_EVENTSTAMP")));
                }
                if (DmnLoggers.MESSAGE_TRACING_RECEIPT_DELAY_1.isLoggable(Level.FINER)) {
                    DmnLoggers.MESSAGE_TRACING_RECEIPT_DELAY_1.fine("MTRD1 a");
                }
            }
        }

        /**
         * The comparison keeps marks whose level is at or above the recording level. For example,
         * recording at INFO (800) keeps WARNING (900) and INFO but drops FINE (500).
         */
        void markTransition(String msg, Level level, String transitionId) {
            if (recordMarksLevel.intValue() <= level.intValue()) {
                recordedMarks.add(new MarkEvent(msg, transitionId));
            }
        }

        void mark(String msg, Level level) {
            if (recordMarksLevel.intValue() <= level.intValue()) {
                recordedMarks.add(new MarkEvent(msg));
            }
        }

        /**
         * Sends the RTTs and marks collected so far to the monitor, tagged with a SourceAddress
         * header. Nothing is cleared, so later reports include earlier data.
         */
        void report() {
            MarksAndRttReport rttReport = new MarksAndRttReport(node.getAddress(), recordedRtts, recordedMarks);
            LOG.info("MARKS AND RTT RECORDING sending report: "+rttReport);

            Message rttMessage = BasicControlMessageFactory.INSTANCE.newMarksAndRttReportMessage(rttReport);

            String sourceAddress = node.getAddress().toString();
            rttMessage.addHeader("SourceAddress", sourceAddress);

            node.getCommunications().sendControlMessage(rttMessage, NodeCommunications.ControlDestination.MONITOR);
        }
    }

    /**
     * Registered on the node in preAttach. It emits marks through EmitMarkerProcessor and also
     * copies each one to rttReporter, so marks can appear in RTT reports.
     */
    @SuppressWarnings("deprecation")
    class LppMarkerRecorder extends EmitMarkerProcessor implements EventRecorder {

        @Override
        public void mark(String msg, Level level) {
            super.mark(msg, level);
            rttReporter.mark(msg, level);
        }

        @Override
        public void markTransition(String msg, Level level, String transitionId) {
            super.mark(msg, level);
            rttReporter.markTransition(msg, level, transitionId);
        }
    }

    /**
     * Handles the three mediation message types for this node and routes them to the raw message
     * handler.
     */
    private class MediationProcessor implements MessageProcessor {

        private final Collection<String> acceptedMediationMessages = Arrays.asList(
                "cloudsoft.dmn1.mediation.Broadcast",
                "cloudsoft.dmn1.mediation.Response",
                "cloudsoft.dmn1.mediation.Management");

        @Override
        public boolean acceptsMessage(Message msg) {
            return acceptedMediationMessages.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(Message msg) {
            String type = Dmn1MessageFactory.INSTANCE.getType(msg);

            // Messages arriving before init are dropped, not buffered, so they are lost.
            if (!isInitialised) {
                LOG.warning("Ignoring message because still initialising: lpp="+node.getAddress()+"; msg="+msg);
                return;
            }

            // The subclass may hold the message back. Held messages can be replayed through
            // injectMessages, which calls this method again, including the buffering check.
            if (bufferIfNeccessary(msg)) {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Mediation-message buffered: node="+node.getAddress()+"; msg="+msg);
                }
                return;
            }

            // Resilience sees the message first, and a true result from preProcessMessage means it
            // consumed the message. Otherwise statistics are counted, the handler runs, and
            // postProcessMessage is called only on success. On failure, resilience is told of the
            // error and the exception is rethrown.
            if ("cloudsoft.dmn1.mediation.Broadcast".equals(type)) {
                if (!resilience.preProcessMessage(msg)) {
                    try {
                        messageStats.incrementReceivedBroadcastCount(msg.getHeader("MediationSegment"));
                        messageProcessor.processBroadcastMessage(msg);
                        resilience.postProcessMessage(msg);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error processing mediation-broadcast message, rethrowing...", e);
                        resilience.onProcessMessageError(msg, e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                } else {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Mediation-broadcast consumed by LPP resilience: lpp="+node.getAddress()+"; msg="+msg);
                    }
                }
            } else if ("cloudsoft.dmn1.mediation.Response".equals(type)) {
                if (!resilience.preProcessMessage(msg)) {
                    try {
                        messageStats.incrementReceivedResponseCount(msg.getHeader("MediationSegment"));
                        messageProcessor.processResponseMessage(msg);
                        resilience.postProcessMessage(msg);
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error processing mediation-private message, rethrowing...", e);
                        resilience.onProcessMessageError(msg, e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                } else {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Mediation-request consumed by LPP resilience: lpp="+node.getAddress()+"; msg="+msg);
                    }
                }
            } else if ("cloudsoft.dmn1.mediation.Management".equals(type)) {
                // Management messages skip resilience and statistics entirely.
                messageProcessor.processManagementMessage(msg);
            } else {
                // Types outside the accepted three are rejected with an exception.
                throw new IllegalArgumentException("Unhandled message: type="+type+"; receiver="+node.getAddress()+"; msg="+msg);
            }
        }
    }

    /**
     * Unpacked handler that owns a single client gateway created from the factory. It forwards
     * broadcast, response and management data to that gateway on the dataplane thread.
     */
    public class LppWithClientMessageHandler implements LppUnpackedMessageHandler {

        private LppClientGateway clientStub;

        private LppNodeClientContext clientContext;

        @Override
        public void init(PropertiesContext props, Serializable stateToResume) {
            // The client may be created only once, so a second init throws.
            if (clientStub != null) {
                throw new IllegalStateException("Attempt to re-init LPP client at " + AbstractLppNodeProcessor.this + "; existingClient=" + clientStub + "; appFactory=" + clientGatewayFactory);
            }

            // The factory is stored by the outer init just before it calls the handler's init. A
            // null factory passed there fails here.
            if (clientGatewayFactory == null) {
                throw new IllegalStateException("Received LPP init message when no app-factory set: lpp=" + node.getAddress() + "; props=" + props.getProperties());
            }

            // Create and init the application processor for this node
            clientStub = clientGatewayFactory.newClientGateway();
            // Uses lppComms and resilienceContextHandler, which the outer init sets before calling
            // the handler's init.
            clientContext = new LppNodeClientContext(lppComms, clientStub.getClass().getName(), resilienceContextHandler);
            clientStub.initialize(clientContext, stateToResume);

            LOG.info(AbstractLppNodeProcessor.this + " set client class to " + clientStub.getClass().getName());
        }

        @Override
        public void detach() {
            if (clientStub != null) {
                // The state returned by shutdown is only logged. It is not kept or passed
                // anywhere.
                Serializable memento = clientStub.shutdown();
                if (memento != null) {
                    LOG.warning("Nothing to do with state at shutdown LPP " + this + ": " + memento);
                }
            }
        }

        @Override
        public void processBroadcastMessage(String segment, Object data) {
            assert node.isDataplaneThread();
            if (clientStub != null) {
                clientStub.onPublicMessage(segment, data);
            } else {
                node.error("Broadcast message received for segment "+segment+" when no client set up at "+AbstractLppNodeProcessor.this);
            }
        }

        @Override
        public void processResponseMessage(String userRef, String segment, Object data) {
            assert node.isDataplaneThread();
            if (clientStub != null) {
                // The random prefix added by decorateUserRef is stripped, so the client sees its
                // own userRef.
                clientStub.onPrivateMessage(undecorateUserRef(userRef), segment, data);
            } else {
                node.error("Response message received for segment "+segment+" when no client set up at "+AbstractLppNodeProcessor.this);
            }
        }

        @Override
        public void processManagementMessage(Object data) {
            assert node.isDataplaneThread();
            // Only clients implementing ManagementExtension receive management data. A present
            // client without it gets the message logged and ignored.
            if (clientStub instanceof LppClientGateway.ManagementExtension) {
                ((LppClientGateway.ManagementExtension)clientStub).onManagementMessage(data);
            } else if (clientStub == null) {
                node.error("Management message received when no client set up at "+AbstractLppNodeProcessor.this);
            } else {
                NodeLoggers.MESSAGES.warning("Client "+clientStub+" cannot handle management message, so ignoring at "+AbstractLppNodeProcessor.this+": "+data);
            }
        }
    }

    /**
     * Context handed to the client gateway. Sends and monitor messages go through lppComms, errors
     * go to the node tagged with the client class name, and support objects come from the outer
     * processor.
     */
    private class LppNodeClientContext implements ClientGatewayContextInternal {

        private final String client;

        private final LppComms lppComms;

        private final ResilienceSupportImpl resilienceSupport;

        public LppNodeClientContext(LppComms comms, String client, ResilienceProcessor.LppResilienceProcessor.LppContextHandler lppContextHandler) {
            this.lppComms = comms;
            this.client = client;
            // Each context builds its own ResilienceSupportImpl around the handler supplied by
            // resilience.
            this.resilienceSupport = new ResilienceSupportImpl(lppContextHandler);
        }

        @Override
        public void sendMediationRequest(String userRef, String segment, Serializable data) {
            lppComms.sendMediationRequest(userRef, segment, data);
        }

        @Override
        public void error(String message, Throwable optionalException) {
            node.error(message+" (from processor for client '"+client+"' at "+AbstractLppNodeProcessor.this+")", optionalException);
        }

        @Override
        public void sendToMonitor(Object data) {
            // Wraps arbitrary client data in an app-monitor message carrying this node's address
            // before emitting it.
            Message m = Dmn1MessageFactory.INSTANCE.newAppMonitorMessage(data, getAddress());
            lppComms.emitMonitorMessage(m);
        }

        @Override
        public void emitMonitorMessage(Message m) {
            lppComms.emitMonitorMessage(m);
        }

        @Override
        public NodeId getAddress() {
            return node.getAddress();
        }

        @Override
        public boolean isRunning() {
            return node.isRunning();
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
    };

    /**
     * Interface used to communicate with the upstream or downstream routers/providers/roots
     */
    public interface LppComms {

        public void init(PropertiesContext props);

        public void detach();

        public void sendMediationRequest(String userRef, String segment, Serializable data);

        public void emitMonitorMessage(Message m);
        
        public void forwardMediationRequest(Message m, String routeId);

        public void forwardToSatellite(Message m, NodeId source);
    }

    /**
     * Interface used to handle messages coming back via the LPP using the 'raw' messages.
     */
    public interface LppRawMessageHandler {

        public void init(PropertiesContext props, Serializable stateToResume);

        public void detach();

        public void processResponseMessage(Message msg);

        public void processBroadcastMessage(Message msg);


        public void processManagementMessage(Message msg);
    }

    /**
     * Interface used to handle messages coming back via the LPP using the unpacked-messages.
     */
    public interface LppUnpackedMessageHandler {

        public void init(PropertiesContext props, Serializable stateToResume);

        public void detach();

        public void processResponseMessage(String userRef, String segment, Object data);

        public void processBroadcastMessage(String segment, Object data);

        public void processManagementMessage(Object data);
    }

    /**
     * Reads the router address as an instantiated property. A missing routeId is replaced by a
     * random 8-character id, and the assert expects no router to have been set yet.
     */
    protected void initDownstreamRouter(PropertiesContext props) {
        assert targetRouterAddress == null: "Attempt to re-init LPP downstream-router at " + node.getAddress() + "; existingRouter=" + targetRouterAddress + "; new=" + props;

        NodeId newRouter = (NodeId) instantiateProperty(props, "downstreamRouterAddress");
        String routeId = props.getProperty("routeId");
        if (routeId == null) routeId = StringUtils.makeRandomId(8);

        resetDownstreamRouter(newRouter, routeId);
    }

    /**
     * Synchronized on {@link #routingLock}.
     */
    protected void resetDownstreamRouter(@NonNull NodeId newRouter, String newRouteId) {
        // Under routingLock the router and route id change together with the resilience notice, so
        // no reader sees a half-updated pair.
        synchronized (routingLock) {
            assert newRouter != null && newRouteId != null: "node="+node.getAddress()+"; newRouter="+newRouter+"; newRouteId="+newRouteId+"; oldRouter="+targetRouterAddress+"; oldRouteId="+routeId;

            // The old values are kept for the topology log line and the router-changed message
            // sent to the monitor.
            NodeId oldRouter = targetRouterAddress;
            String oldRouteId = routeId;

            DmnLoggers.DMN_TOPOLOGY.fine("topology LPP node changing router: node="+node.getAddress()+"; router="+newRouter+"; routeId="+newRouteId+"; oldRouter="+oldRouter+"; oldRouteId="+oldRouteId);

            targetRouterAddress = newRouter;
            routeId = newRouteId;

            // Resilience is null before init. In that case init passes the current router to
            // resilience itself under the same lock.
            if (resilience != null) resilience.onRouterChanged(targetRouterAddress, routeId);

            // Alert monitor of change in router.
            node.getCommunications().sendControlMessage(
                    Dmn1MessageFactory.INSTANCE.newRouterChangedStatusMessage(node.getAddress(), oldRouter, targetRouterAddress), 
                    NodeCommunications.ControlDestination.MONITOR);
        }
    }

    protected AbstractLppNodeProcessor(Dmn1NodeType nodeType) {
        this.nodeType = nodeType;
    }

    protected void setMessageHandler(LppRawMessageHandler messageProcessor) {
        this.messageProcessor = messageProcessor;
    }

    /**
     * Wraps an unpacked handler in a raw one that pulls the userRef header, segment tag and
     * deserialised payload out of each message.
     */
    protected void setMessageHandler(final LppUnpackedMessageHandler handler) {
        messageProcessor = new LppRawMessageHandler() {

            @Override
            public void init(PropertiesContext props, Serializable stateToResume) {
                handler.init(props, stateToResume);
            }

            @Override
            public void detach() {
                handler.detach();
            }

            @Override
            public void processResponseMessage(Message msg) {
                String userRef = msg.getHeader("UserReference");
                String segment = Dmn1MessageFactory.getTagOfMessage(msg);
                Object data = getPayload(msg);

                // The reply is timed before the client sees it, using the UserReference header
                // value as the key into the expected-replies map.
                rttReporter.gotReply(msg, userRef);
                handler.processResponseMessage(userRef, segment, data);
            }

            @Override
            public void processBroadcastMessage(Message msg) {
                String segment = Dmn1MessageFactory.getTagOfMessage(msg);
                Object data = getPayload(msg);

                handler.processBroadcastMessage(segment, data);
            }

            @Override
            public void processManagementMessage(Message msg) {
                Object data = getPayload(msg);

                handler.processManagementMessage(data);
            }

            // Deserialises the payload with the node's properties. IO and class-not-found failures
            // are rethrown as runtime exceptions.
            private Object getPayload(Message msg) {
                try {
                    return node.getProperties().instantiate(msg.getPayload());
                } catch (IOException e) {
                    throw ExceptionUtils.throwRuntime(e);
                } catch (ClassNotFoundException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }

        };
    }

    protected void setLppComms(LppComms lppComms) {
        this.lppComms = lppComms;
    }
    
    @Override
    public String toString() {
        // Before preAttach, node is null and prints as "null" in this string.
        return ThreadStack.getSimpleClassName(getClass())+"[@"+node+"]";
    }

    /**
     * Stores the node, creates the support objects and recorders, and registers four processors on
     * it: mediation, segment support, marker recorder and RTT reporter. It must run before init.
     */
    public void preAttach(Node _node) {
        node = (BasicNode) _node;

        segmentSupport = new SegmentSupportImpl(_node);
        metricSupport = new MetricSupportImpl(MetricSupport.PropertiesWorkrateItemNameFactory.forLpp());
        
        markerRecorder = new LppMarkerRecorder();
        rttReporter = new LppRttReporter();
        node.addProcessor(mediationProcessor = new MediationProcessor());
        node.addProcessor(segmentSupport.new SegmentSupportMessageProcessor());
        node.addProcessor(markerRecorder);
        node.addProcessor(rttReporter);
    }

    @Override
    public void postDetach(Node node) {
        // The handler is detached first, so the client shuts down before the communications it
        // uses are detached.
        messageProcessor.detach();
        lppComms.detach();

        // Alert monitor that node-type lost.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeLostStatusMessage(nodeType, node.getAddress()),
                NodeCommunications.ControlDestination.MONITOR);
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    @Override
    public void processMessage(Message msg) {
        String type = Dmn1MessageFactory.INSTANCE.getType(msg);

        // A describe request is answered to the monitor with the subclass's description of this
        // node.
        if ("cloudsoft.dmn1.describe".equals(type)) {
            Message resp = Dmn1MessageFactory.INSTANCE.newDescribeResponseMessage(getNodeDescription(node.getAddress()));
            node.getCommunications().sendControlMessage(resp, NodeCommunications.ControlDestination.MONITOR);
        }  else {
            throw new IllegalArgumentException("Unhandled message: type="+type+"; receiver="+node.getAddress()+"; msg="+msg);
        }
    }

    protected abstract Dmn1MessageFactory.NodeDescription getNodeDescription(NodeId nodeId);

    protected abstract Dmn1NodeType getNodeType();

    /**
     * Buffers the message if it cannot be processed yet. Called at the start of mediation-message processing.
     * 
     * @return True if the message has been buffered; false otherwise (i.e. carrying on with normal processing)
     */
    protected abstract boolean bufferIfNeccessary(Message msg);

    /**
     * Prefixes the userRef with a random id.
     * 
     * @return the decorated userRef
     */
    public String decorateUserRef(String userRef) {
        return decorateUserRefStatic(userRef);
    }

    /**
     * Removes the decoration added by {@link #decorateUserRef(String)}.
     */
    public String undecorateUserRef(String userRef) {
        return undecorateUserRefStatic(userRef);
    }

    /**
     * Prefixes the userRef with a random id and a '-'.
     * 
     * @return the decorated userRef
     */
    public static String decorateUserRefStatic(String userRef) {

        // The result is the random prefix, a '-' and then the userRef. For example, "order7"
        // becomes 13 characters.
        return StringUtils.makeRandomId(USER_REF_RANDOM_ID_LENGTH)+"-"+userRef;
    }

    /**
     * Removes the decoration added by {@link #decorateUserRefStatic(String)}.
     */
    public static String undecorateUserRefStatic(String userRef) {

        // Drops the first 7 characters without checking them. An input shorter than 7 characters
        // throws StringIndexOutOfBoundsException.
        return userRef.substring(USER_REF_RANDOM_ID_LENGTH + 1);
    }

    /**
     * Completes setup after preAttach in a fixed order: comms, then resilience, then the handler,
     * and only then marks the node initialised and tells the monitor.
     */
    public void init(PropertiesContext props, Serializable stateToResume,
            LppClientGatewayFactory clientGatewayFactory, SourceId lppId,
            ResilienceProcessor.LppResilienceProcessor resilience) {
        this.clientGatewayFactory = clientGatewayFactory;
        this.lppId = lppId;


        // Init the communications (e.g. forwarders to routers/parent/children)
        this.lppComms.init(props);

        // Init the overall resilience for the routers, and the client stubs.
        synchronized (routingLock) {
            this.resilience = resilience;
            // Passes the current router and route id, which are null if no downstream router has
            // been set yet.
            this.resilience.onRouterChanged(targetRouterAddress, routeId);
        }
        // Must be set before messageProcessor.init, because the client context is created there
        // with this handler.
        this.resilienceContextHandler = resilience.getLppContextHandler();


        // Init the message handler.
        messageProcessor.init(props, stateToResume);
        
        // Finish initialising the mediation processor, allowing it handle messages.
        isInitialised = true;
        
        // Alert monitor that node-type gained.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newNodeTypeGainedStatusMessage(getNodeType(), node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);

        // Tells the monitor this node now holds the given LPP id.
        node.getCommunications().sendControlMessage(
                Dmn1MessageFactory.INSTANCE.newLppMasterChangedStatusMessage(lppId, node.getAddress()), 
                NodeCommunications.ControlDestination.MONITOR);
    }
    
    @Override
    public void contributeWorkrateItems(WorkrateReport report) {
        // Statistics are read with true here and with false in peekWorkrateItems. Metric support
        // items are added after them.
        for (WorkrateItem i : messageStats.getWorkrateReports(true)) {
            report.addItem(i);
        }
        metricSupport.contributeWorkrateItems(report);
    }

    @Override
    public Collection<WorkrateItem> peekWorkrateItems() {
        // Builds a new list from the message statistics and metric support instead of writing into
        // a report.
        List<WorkrateItem> result = new ArrayList<WorkrateItem>();
        result.addAll(messageStats.getWorkrateReports(false));
        result.addAll(metricSupport.peekWorkrateItems());
        return result;
    }
    
    /**
     * A property that cannot be instantiated is logged, reported as a node error and then rethrown
     * as a runtime exception.
     */
    private Object instantiateProperty(PropertiesContext props, String key) {
        try {
            return props.instantiateFromKey(key);
        } catch (ReflectionUtils.ReflectionNotFoundException e) {
            String logMessage = "error instantiating property: node="+node.getAddress()+
                    "; key="+key+"; value="+props.getProperty(key)+"; "+e;
            NodeLoggers.MESSAGES.log(Level.WARNING, logMessage, e);
            node.error(logMessage, e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /** returns null and raises an error if the properties could not be read */
    protected PropertiesContext getPropertiesFromPayload(Message msg) {
        try {
            // Any failure yields null after logging and a node error, so callers must check for
            // null.
            PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
            return props;
        } catch (Exception e) {
            String logMessage = "cannot read properties for "+msg+": "+e;
            NodeLoggers.MESSAGES.warning(logMessage);
            node.error(logMessage, e);
            return null;
        }
    }
    
    
    /**
     * Replays buffered mediation messages through the full mediation path on the main thread. The
     * buffering check runs again, so a message can be buffered a second time.
     */
    public void injectMessages(List<Message> partlyProcessedMsgs) {
        // Assumes this method is called on the node's main-thread.
        assert node.isMainThread();
        
        // then process the buffered mediation messages
        for (Message msg : partlyProcessedMsgs) {
            try {
                mediationProcessor.processMessage(msg);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                // A checked InterruptedException is also propagated, wrapped as runtime. Any other
                // failure is reported to the node and the remaining messages are still processed.
                if (e instanceof InterruptedException) {
                    throw ExceptionUtils.throwRuntime(e);
                } else {
                    node.error(e);
                }
            }
        }
    }
}
