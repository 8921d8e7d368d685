/*
 * Builds the messages that nodes exchange for control, monitoring, replication and transition
 * handling. Every message starts as a BasicMessage carrying a MessageType header. Its payload is
 * one of three things: an empty stream, an object serialized through getClassLoadingContext(), or
 * a serialized list of string key/value pairs. Layered helpers then add the controlMessage,
 * replicationMessage and transition headers to the same Message object and return it. Callers use
 * the shared INSTANCE, as the nested NodeQueue helpers do, and receivers classify messages with
 * getType and isType.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.control.rtt.MarksAndRttReport;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.PortableClassLoaderFactory;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Factory and header vocabulary for node messages; property-style messages keep their properties
 * in the serialized payload, not in headers, so receivers must deserialize the payload to read
 * them.
 */
public class BasicControlMessageFactory {

	private static Logger LOG = Loggers.getLogger(BasicControlMessageFactory.class);
    
    /** 
     * The type of the message
     */
    public static final String MESSAGE_TYPE_HEADER = "MessageType";
    
    /**
     * Written by addTransitionHeaders on every transition message; the superseded header beside it
     * is written only when the TransitionId has a superseded id.
     */
    public static final String TRANSITION_ID_HEADER = "transitionId";
    public static final String SUPERSEDED_TRANSITION_ID_HEADER = "supersededTransitionId";
    
    /**
     * A fixed id with no superseded id; since TransitionId.equals compares only the id string, any
     * TransitionId built from the same string is equal to this one.
     */
    public static final TransitionId NULL_TRANSITION_ID = new TransitionId("dummy-transition-id");
    
    /** If present, indicates that this is a control message. If false, it was DMN message */
    public static final String CONTROL_MESSAGE_HEADER = "controlMessage";
    
    /** If present, indicates that this is a replication message. */
    public static final String REPLICATION_MESSAGE_HEADER = "replicationMessage";

    /** Address of the node the message came from */
    public static final String SOURCE_ADDRESS_HEADER = "SourceAddress";

    // App Monitoring
    public static final String APP_MONITOR_MESSAGE_TYPE = "cloudsoft.monterey.appmonitor";
    public static final String APP_MONITOR_PAYLOAD_PROPERTY = "payload";
    public static final String APP_MONITOR_SENDER_PROPERTY = "sender";
    
    /**
     * Type of messages from newErrorMessage, whose payload is a serialized ErrorReport.
     */
    public static final String ERROR_MESSAGE_TYPE = "ERROR";
    
    // for marking a time in the logs
    public static final String EMIT_MARKER_MESSAGE_TYPE = "EMIT_LOGGING";
    /**
     * Key in the serialized property list of EMIT_LOGGING messages, sent together with
     * LEVEL_PROPERTY.
     */
    public static final String MARKER_VALUE_PROPERTY = "logMessage";
    
    // Composite messages. These are *not* marked as control messages, but as dmn messages.
    public static final String COMPOSITE_MESSAGE_TYPE = "cloudsoft.dmn1.CompositeMessage";
    
    // for controlling the recording of node events
    public static final String NODE_RECORDING_MESSAGE_TYPE = "NODE_RECORDING";
    /**
     * Key carrying the command string of NODE_RECORDING messages; newNodeRecordingCommandMessage
     * fills it from its markerValue argument.
     */
    public static final String NODE_RECORDING_COMMAND_PROPERTY = "recordingCommand";
    /**
     * Shared by marker and recording messages; holds a java.util.logging level name, INFO when the
     * caller passes null.
     */
    public static final String LEVEL_PROPERTY = "level";

    public static final String MARKS_AND_RTT_REPORT_MESSAGE_TYPE = "MARKS_AND_RTT_REPORT";
    public static final String TRACER_EVENTSTAMP_PROPERTY = "TRACER_EVENTSTAMP";
    
    /**
     * Shutdown and revert messages are built as transition control messages, so they carry
     * controlMessage=true and the transition headers.
     */
    public static final String NODE_SHUTDOWN_MESSAGE_TYPE = "NODE_SHUTDOWN";
    
    public static final String NODE_DUMP_DIAGNOSTICS_MESSAGE_TYPE = "NODE_DUMP_DIAGNOSTICS";
    
    public static final String NODE_REVERT_MESSAGE_TYPE = "NODE_REVERT";
    
    /**
     * The receipt and the receipt error go out as plain typed messages; the error variant carries
     * the serialized cause as its payload.
     */
    public static final String DELIVERY_RECEIPT_MESSAGE_TYPE = "DELIVERY_RECEIPT";
    public static final String DELIVERY_RECEIPT_ERROR_MESSAGE_TYPE = "DELIVERY_RECEIPT_ERROR";
    /**
     * This factory never writes the request header; the receipt builders write only the response
     * header, set to the given receipt id.
     */
    public static final String DELIVERY_RECEIPT_REQUEST_HEADER = "requestReceiptId";
    public static final String DELIVERY_RECEIPT_RESPONSE_HEADER = "responseReceiptId";

    /**
     * Online and offline messages put the node address under NODE_ADDRESS_PROPERTY inside a
     * serialized property list, not in a header.
     */
    public static final String NODE_ONLINE_MESSAGE_TYPE = "NODE_ONLINE";
    public static final String NODE_OFFLINE_MESSAGE_TYPE = "NODE_OFFLINE";
    public static final String NODE_ADDRESS_PROPERTY = "node.Address";
    public static final String NODE_TYPE_PROPERTY = "node.Type";

    /**
     * The check is built as a control message but the response is not; both carry the correlation
     * id as a header so a response can be matched to its check.
     */
    public static final String HEALTH_CHECK_MESSAGE_TYPE = "HEALTH_CHECK";
    public static final String HEALTH_CHECK_RESPONSE_MESSAGE_TYPE = "HEALTH_CHECK_RESPONSE";
    public static final String HEALTH_CHECK_MESSAGE_CORRELATION_ID = "correlationId";

    /** Message type for killing a node */
    static final String KILL_NODE_MESSAGE_TYPE = "node.kill";

    /**
     * MACHINE_LOAD carries a serialized MachineLoadReport; its config message is a transition
     * message holding only the reporting period.
     */
    public static final String MACHINE_LOAD_MESSAGE_TYPE = "MACHINE_LOAD";
    public static final String MACHINE_LOAD_REPORTING_CONFIG_MESSAGE_TYPE = "MACHINE_LOAD_REPORTING_CONFIG";

    /**
     * WORKRATE_REPORT carries a serialized WorkrateReport; its config message has three builders
     * that set different subsets of the reporting properties below.
     */
    public static final String NODE_WORKRATE_MESSAGE_TYPE = "WORKRATE_REPORT";
    public static final String NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE = "WORKRATE_REPORTING_CONFIG";

    /** Property for the workrate-reporting period (in milliseconds) */
    public static final String REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY = "reportingPeriodMilliseconds";
    
    /** Property for the workrate-reporting trigger sampling period (in milliseconds) */
    public static final String REPORTING_CONFIG_TRIGGER_SAMPLING_PERIOD_PROPERTY = "reportingTriggerSamplingPeriodMilliseconds";
    
    /** Property for the workrate-reporting xact threshold trigger value */
    public static final String REPORTING_CONFIG_TRIGGER_VALUE_PROPERTY = "reportingTriggerValue";

    /**
     * The property key ends in a colon; its value is the class name prefixed by
     * getClassLoadingContext().getPrefixedClassnameForLoading.
     */
    public static final String NODE_ADD_PROCESSOR_MESSAGE_TYPE = "NODE_ADD_PROCESSOR";
    public static final String NODE_ADD_PROCESSOR_PROPERTY = "processor:";
    
    // User online
    public static final String USER_ONLINE_MESSAGE_TYPE = "cloudsoft.monterey.user.online";
    /**
     * Keys of the list returned by newUserOnlinePayload, where isBot is stored as the string
     * "true" or "false".
     */
    public static final String USER_ONLINE_USER_ID_PROPERTY = "userId";
    public static final String USER_ONLINE_IS_BOT_PROPERTY = "isBot";
    public static final String USER_ONLINE_CONTACT_ADDRESS_PROPERTY = "address";

    /**
     * The classpath update carries a serialized PortableClassLoaderFactory plus an addToCurrent
     * header, which newClasspathUpdateMessage always sets to "true".
     */
    public static final String CLASSPATH_UPDATE_MESSAGE_TYPE = "cloudsoft.monterey.classpath.update";
    public static final String BUNDLE_UPDATE_MESSAGE_TYPE = "cloudsoft.monterey.bundle.update";
    /**
     * Credential and bundle keys go into the payload list of newBundleUpdateMessage; the name and
     * URL keys repeat once per bundle.
     */
    public static final String BUNDLE_UPDATE_USERNAME_PROPERTY = "cloudsoft.monterey.bundle.update.username";
    public static final String BUNDLE_UPDATE_PASSWORD_PROPERTY = "cloudsoft.monterey.bundle.update.password";
    public static final String BUNDLE_UPDATE_SYMBOLICNAME_PROPERTY = "cloudsoft.monterey.bundle.update.symbolicName";
    public static final String BUNDLE_UPDATE_URL_PROPERTY = "cloudsoft.monterey.bundle.update.url";
    public static final String BUNDLE_UNINSTALL_MESSAGE_TYPE = "cloudsoft.monterey.bundle.uninstall";
    public static final String CLASSPATH_UPDATE_IS_ADDITIVE_PROPERTY = "addToCurrent";

    /** Property carrying a unique identity for a message */ 
    public static final String MESSAGE_UID_PROPERTY  = "message.uid";
    
    /**
     * Static helpers for node queue monitoring; both build plain typed messages through INSTANCE,
     * with no control header, and put every value into the payload list as a string.
     */
    public static final class NodeQueue {
        public static final String NODE_QUEUE_MONITORING_CONTROL_MESSAGE_TYPE = "node.queue.monitoring";

        public static final String PERIOD_PROPERTY = "period";

        public static final String SPIKE_WARNING_PROPERTY = "spike_warning";
        public static final String SPIKE_ERROR_PROPERTY = "spike_error";
        public static final String SPIKE_CLEARED_PROPERTY = "spike_cleared";
        public static final String DROP_ON_SPIKE_ERROR_PROPERTY = "drop";


        public static final String NODE_QUEUE_EVENT_MESSAGE_TYPE = "node.queue.event";
        public static final String TEXT_PROPERTY = "text";
        public static final String SEVERITY_PROPERTY = "severity";
        public static final String SEVERITY_ERROR = "ERROR";
        public static final String SEVERITY_WARNING = "WARNING";
        public static final String SEVERITY_INFO = "INFO";

        /**
         * Numbers and the flag become decimal or boolean strings. For example, periodMillis 5000,
         * warning 100, error 500, cleared 50 and drop true give "5000", "100", "500", "50" and
         * "true".
         */
        public static Message newMonitoringControlMessage(long periodMillis, int spikeWarningLevel, int spikeErrorLevel, int spikeClearedLevel, boolean dropOnSpikeError) {
            return INSTANCE.newTypedMessageWithProperties(NODE_QUEUE_MONITORING_CONTROL_MESSAGE_TYPE,
                    StringKeyValuePair.pair(PERIOD_PROPERTY, String.valueOf(periodMillis)),
                    StringKeyValuePair.pair(SPIKE_WARNING_PROPERTY, String.valueOf(spikeWarningLevel)),
                    StringKeyValuePair.pair(SPIKE_ERROR_PROPERTY, String.valueOf(spikeErrorLevel)),
                    StringKeyValuePair.pair(SPIKE_CLEARED_PROPERTY, String.valueOf(spikeClearedLevel)),
                    StringKeyValuePair.pair(DROP_ON_SPIKE_ERROR_PROPERTY, String.valueOf(dropOnSpikeError)));

        }

        /**
         * The level string is stored as given, so callers pass one of the SEVERITY_ constants; the
         * node id is turned into a string with the default class loading context.
         */
        public static Message newEventMessage(String level, NodeId node, String text) {
            return INSTANCE.newTypedMessageWithProperties(NODE_QUEUE_EVENT_MESSAGE_TYPE,
                    StringKeyValuePair.pair(SEVERITY_PROPERTY, level),
                    StringKeyValuePair.pair(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)),
                    StringKeyValuePair.pair(NodeQueue.TEXT_PROPERTY, text));
        }
    }

    /** Well-known manager and monitor addresses */
    public static final NodeId MANAGER_RAW_NODEID = new PropertiesDefinedLocationNodeId.FirstOfMultiple("control.address.Manager", "control.address.Monitor");
    /**
     * Lists the same two property names as MANAGER_RAW_NODEID, but in the opposite order, with the
     * Monitor key first.
     */
    public static final NodeId MONITOR_RAW_NODEID = new PropertiesDefinedLocationNodeId.FirstOfMultiple("control.address.Monitor", "control.address.Manager");
    
    
    /**
     * Protected so subclasses can exist, for example to override getClassLoadingContext; other
     * code uses the shared INSTANCE.
     */
    protected BasicControlMessageFactory() {
    }

    /**
     * Every payload serialization and class-name prefixing in this factory goes through this
     * method, so overriding it changes both at once.
     */
    public ClassLoadingContext getClassLoadingContext() {
        return ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }
    
    /**
     * Created during class initialization; the static NodeQueue helpers depend on it.
     */
    public static final BasicControlMessageFactory INSTANCE = new BasicControlMessageFactory();
    
    /**
     * Base of every variant: an empty payload and only the MessageType header; the control,
     * replication and transition helpers add their headers to this same object.
     */
    public Message newTypedMessage(String type) {
        return new BasicMessage(StreamSource.ArrayBasedStreamSource.EMPTY, StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
    }
    
    /**
     * The given stream is used as the payload without further serialization.
     */
    public Message newTypedMessageWithPreSerializedPayload(String type, StreamSource payload) {
        return new BasicMessage(payload, StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
    }
    
    /**
     * Serializes the payload with the factory's class loading context, then wraps the resulting
     * stream.
     */
    public Message newTypedMessageWithPayload(String type, Serializable payload) {
        return newTypedMessageWithPreSerializedPayload(type, getClassLoadingContext().serialize(payload));
    }
    
    /**
     * Varargs are wrapped as a list and passed on to the collection overload.
     */
    public Message newTypedMessageWithProperties(String type, StringKeyValuePair... pairs) {
        return newTypedMessageWithProperties(type, Arrays.asList(pairs));
    }
    
    /**
     * Copies the pairs into a StringKeyValuePairArrayList so that the KeyValuePairList overload
     * can serialize them.
     */
    public Message newTypedMessageWithProperties(String type, Collection<StringKeyValuePair> pairs) {
        return newTypedMessageWithProperties(type, new StringKeyValuePairArrayList(pairs));
    }
    
    /**
     * The property list becomes the serialized payload, not headers; a KeyValuePairList that does
     * not implement Serializable fails this cast with ClassCastException.
     */
    public Message newTypedMessageWithProperties(String type, KeyValuePairList<String, String> props) {
        return newTypedMessageWithPayload(type, (Serializable) props);
    }
    
    /**
     * Creates a message that has the {@link #TRANSITION_ID_HEADER}
     * @param type the type of message
     * @param transitionId the transition the message belongs to
     */
    public Message newTypedTransitionMessage(String type, TransitionId transitionId) {
        // Adds the control header first and then the transition headers, both on the same
        // empty-payload message.
        Message result = newTypedMessage(type);
        addControlHeader(result);
        return addTransitionHeaders(transitionId, result);
    }
    
    /**
     * @see #newTypedTransitionMessageWithPayload
     */
    public Message newTypedTransitionResilienceMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
    	// Marked as a replication message only; unlike the control variants it carries no
    	// controlMessage header.
    	BasicMessage result = new BasicMessage(getClassLoadingContext().serialize(payload), StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
    	addResilienceHeader(result);
    	return addTransitionHeaders(transitionId, result);
    }

    /**
     * @see #newTypedTransitionMessageWithPayload
     */
    public Message newTypedTransitionDataplaneMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
    	// Carries only the type and transition headers, with neither controlMessage nor
    	// replicationMessage, so it is treated as a dataplane message.
    	BasicMessage result = new BasicMessage(getClassLoadingContext().serialize(payload), StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
    	return addTransitionHeaders(transitionId, result);
    }
    /**
     * Creates a message that has the {@link #TRANSITION_ID_HEADER}
     * @param type the type of message
     * @param transitionId the transition the message belongs to
     * @param pairs The properties
     */
    public Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, StringKeyValuePair... pairs) {
        // Varargs overload; it leads to the KeyValuePairList overload, which adds the control
        // header.
        return newTypedTransitionMessageWithProperties(type, transitionId, Arrays.asList(pairs));
    }

    public Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, Collection<StringKeyValuePair> pairs) {
        // Copies the pairs into a StringKeyValuePairArrayList for the final overload.
        return newTypedTransitionMessageWithProperties(type, transitionId, new StringKeyValuePairArrayList(pairs));
    }
    
    public Message newTypedTransitionMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
        // Same construction as the resilience and dataplane payload variants, but marked
        // controlMessage=true.
        BasicMessage result = new BasicMessage(getClassLoadingContext().serialize(payload), StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
        addControlHeader(result);
        return addTransitionHeaders(transitionId, result);
    }
    
    /**
     * Creates a message that has the {@link #TRANSITION_ID_HEADER}
     * @param type the type of message
     * @param transitionId the transition the message belongs to
     * @param props The properties
     */
    public Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, KeyValuePairList<String, String> props) {
        // The properties are serialized as the payload first; the control and transition headers
        // are then added to that message.
        Message result = newTypedMessageWithProperties(type, props);
        addControlHeader(result);
        return addTransitionHeaders(transitionId, result);
    }

    /**
     * Creates a message that has the {@link #TRANSITION_ID_HEADER}, but is not a controlMessage (so it can
     * be sent into the dataplane)
     * @param type the type of message
     * @param transitionId the transition the message belongs to
     * @param pairs The properties
     */
    public Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, StringKeyValuePair... pairs) {
        // Varargs overload leading to the dataplane KeyValuePairList version.
        return newTypedTransitionDataplaneMessageWithProperties(type, transitionId, Arrays.asList(pairs));
    }

    public Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, Collection<StringKeyValuePair> pairs) {
        // Copies the pairs into a StringKeyValuePairArrayList for the final dataplane overload.
        return newTypedTransitionDataplaneMessageWithProperties(type, transitionId, new StringKeyValuePairArrayList(pairs));
    }
    
    /**
     * Creates a message that has the {@link #TRANSITION_ID_HEADER}, but is not a controlMessage (so it can
     * be sent into the dataplane)
     * @param type the type of message
     * @param transitionId the transition the message belongs to
     * @param props The properties
     */
    public Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, KeyValuePairList<String, String> props) {
        // Unlike newTypedTransitionMessageWithProperties, this skips addControlHeader.
        Message result = newTypedMessageWithProperties(type, props);
        return addTransitionHeaders(transitionId, result);
    }

    /**
     * Creates a control message
     * @param type the type of message
     */
    public Message newTypedControlMessage(String type) {
        // Empty payload with controlMessage=true.
        Message result = newTypedMessage(type);
        return addControlHeader(result);
    }
    
    /**
     * Creates a control message
     * @param type the type of message
     * @param pairs The properties
     */
    public Message newTypedControlMessageWithProperties(String type, StringKeyValuePair... pairs) {
        // The properties go into the serialized payload and the control flag goes into a header.
        Message result = newTypedMessageWithProperties(type, Arrays.asList(pairs));
        return addControlHeader(result);
    }
    
    /**
     * Creates a control message
     * @param type the type of message
     * @param payload The object to be serialized
     */
    public Message newTypedControlMessageWithPayload(String type, Serializable payload) {
        // Serializes the payload, then marks the message with controlMessage=true.
        Message result = newTypedMessageWithPayload(type, payload);
        return addControlHeader(result);
    }

    /**
     * Creates a replication message
     * @param type the type of message
     * @param pairs The properties
     */
    public Message newTypedResilienceMessageWithProperties(String type, StringKeyValuePair... pairs) {
        // The properties go into the serialized payload and replicationMessage=true goes into a
        // header.
        Message result = newTypedMessageWithProperties(type, Arrays.asList(pairs));
        return addResilienceHeader(result);
    }

    /**
     * Creates a replication message
     * @param type the type of message
     */
    public Message newTypedResilienceMessage(String type) {
        // Empty payload with replicationMessage=true.
        Message result = newTypedMessage(type);
        return addResilienceHeader(result);
    }
    
    /**
     * Creates a replication message
     * @param type the type of message
     * @param payload The object to be serialized
     */
    public Message newTypedResilienceMessageWithPayload(String type, Serializable payload) {
        // Serializes the payload, then marks it with replicationMessage=true.
        Message result = newTypedMessageWithPayload(type, payload);
        return addResilienceHeader(result);
    }
    
    /**
     * Mutates the given message and returns it so that builders can chain the header helpers.
     */
    private Message addControlHeader(Message result) {
        result.addHeader(CONTROL_MESSAGE_HEADER, "true");
        return result;
    }

    /**
     * Mutates and returns the same message, setting replicationMessage to "true".
     */
    private Message addResilienceHeader(Message result) {
        result.addHeader(REPLICATION_MESSAGE_HEADER, "true");
        return result;
    }

    /**
     * The transitionId must not be null, because it is dereferenced here. Only one level of
     * supersession is written: if t2 supersedes t1 and t1 supersedes t0, the headers are
     * transitionId=t2 and supersededTransitionId=t1.
     */
    private Message addTransitionHeaders(TransitionId transitionId, Message result) {
        result.addHeader(TRANSITION_ID_HEADER, transitionId.getTransitionIdAsString());
        if (transitionId.hasSupercededTransitionId()) {
            result.addHeader(SUPERSEDED_TRANSITION_ID_HEADER, transitionId.getSupercededTransitionIdAsString());
        }
        return result;
    }

    /**
     * Immutable pair of an id string and an optional superseded TransitionId, which can itself
     * supersede another, forming a chain.
     */
    public static class TransitionId {
        private final String transitionId;
        private final TransitionId supersededTransitionId;
        
        /**
         * The new id is a random string from StringUtils.makeRandomId(8), linked back to the given
         * transition, which may be null.
         */
        public static TransitionId newSupersedingTransition(TransitionId supercededTransitionId) {
            return new TransitionId(StringUtils.makeRandomId(8), supercededTransitionId);
        }
        
        public TransitionId(String id, TransitionId supercededTransitionId) {
            this.transitionId = id;
            this.supersededTransitionId = supercededTransitionId;
        }
        /**
         * Keeps only the id string of the first argument; any superseded id that argument carried
         * is replaced by supercededId.
         */
        public TransitionId(TransitionId id, TransitionId supercededId) {
            this(id.getTransitionIdAsString(), supercededId);
        }
        
        public TransitionId(String transitionId) {
            this(transitionId, null);
        }
        
        public boolean hasSupercededTransitionId() {
            return supersededTransitionId != null ? true : false;
        }
        
        public String getTransitionIdAsString() {
            return transitionId;
        }
        /**
         * Precondition: hasSupercededTransitionId() is true, as addTransitionHeaders checks;
         * otherwise the superseded field is null and this call throws NullPointerException.
         */
        public String getSupercededTransitionIdAsString() {
            return supersededTransitionId.getTransitionIdAsString();
        }
        public TransitionId getSupersededTransitionId() {
            return supersededTransitionId;
        }
        
        /**
         * Recurses through the whole chain; for example, c superseding b superseding a prints
         * "c(supersedes b(supersedes a))".
         */
        public String toString() {
            return transitionId + (supersededTransitionId != null ? "(supersedes "+supersededTransitionId+")" : "");
        }
        
        /**
         * Equality uses only the id string and ignores the superseded id, so "x" superseding "a"
         * equals "x" superseding "b"; hashCode matches this.
         */
        public boolean equals(Object o) {
            if ((o instanceof TransitionId) && ((TransitionId)o).transitionId.equals(transitionId)) {
                return true;
            } else {
                return false;
            }
        }
        public int hashCode() {
            return transitionId.hashCode();
        }
    }

    /**
     * Create a message to add the processor
     */
    public Message newAddProcessorMessage(TransitionId transitionId, Class<? extends MessageProcessor> clazz) {
        // Sent as a transition control message whose single property holds the processor class
        // name in a form the class loading context can load again.
        return newTypedTransitionMessageWithProperties(NODE_ADD_PROCESSOR_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(NODE_ADD_PROCESSOR_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(clazz)));
    }
    
    /**
     * Compares in this direction so that a message with no type header yields false; msgType
     * itself must not be null.
     */
    public boolean isType(String msgType, Message msg) {
        return msgType.equals(getType(msg));
    }
    
    /**
     * Returns whatever the MessageType header holds, which may be null for a message built
     * elsewhere.
     */
    public String getType(Message msg) {
        return msg.getHeader(MESSAGE_TYPE_HEADER);
    }
    
    /**
     * Payload of ERROR messages; nodeAddress is null when the two-argument constructor is used.
     */
    public static class ErrorReport implements Serializable {

        private static final long serialVersionUID = -2888382772384912255L;
        public final NodeId nodeAddress;
        public final String summary;
        public final Throwable error;
        
        public ErrorReport(String summary, Throwable error) {
            this(null, summary, error);
        }
        public ErrorReport(NodeId nodeAddress, String summary, Throwable error) {
            this.nodeAddress = nodeAddress;
            this.summary = summary;
            this.error = error;
        }
    }
    
    /**
     * Copies the children into an ArrayList so the payload is serializable whatever list type is
     * passed; the message has no control header.
     */
    public Message newCompositeMessage(List<Message> children) {
        return newTypedMessageWithPayload(COMPOSITE_MESSAGE_TYPE, new ArrayList<Message>(children));
    }
    
    /**
     * The data is serialized as the payload and must be Serializable, or the cast throws
     * ClassCastException; the sender id goes into the SourceAddress header.
     */
    public Message newAppMonitorMessage(Object data, NodeId sender) {
        Message msg = newTypedMessageWithPayload(APP_MONITOR_MESSAGE_TYPE, (Serializable) data);
        msg.addHeader(SOURCE_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(sender));
        return msg;
    }

    /**
     * Creates payload for a node message to indicate that the user (a human or a bot) is online.
     * That is, it is connected and ready to talk.
     */
    public Object newUserOnlinePayload(String userId, boolean isBot) {
        // Returns the property list itself, not a Message; the type is stored as a property, and
        // isBot becomes "true" or "false".
        PropertiesContext payload = new PropertiesContext();
        payload.getProperties().add(MESSAGE_TYPE_HEADER, USER_ONLINE_MESSAGE_TYPE);
        payload.getProperties().add(USER_ONLINE_USER_ID_PROPERTY, userId);
        payload.getProperties().add(USER_ONLINE_IS_BOT_PROPERTY, ""+isBot);
        return payload.getProperties();
    }
    
    /**
     * errorObject must be a Throwable or null, otherwise the cast throws ClassCastException; the
     * report is serialized as the payload.
     */
    public Message newErrorMessage(NodeId nodeAddress, String errorSummary, Object errorObject) {
        return newTypedMessageWithPayload(ERROR_MESSAGE_TYPE, new ErrorReport(nodeAddress, errorSummary, (Throwable)errorObject));
    }
    
    public Message newOnlineMessage(NodeId address, PropertiesContext properties) {
        // Adds the node address to a PropertiesContext built from the caller's properties, then
        // serializes that list as the payload.
        PropertiesContext p = new PropertiesContext(properties);
        p.getProperties().add(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(address));
        return newTypedMessageWithPayload(NODE_ONLINE_MESSAGE_TYPE, p.getProperties());
    }
    
    /**
     * The payload list holds only the node address.
     */
    public Message newOfflineMessage(NodeId address) {
        PropertiesContext p = new PropertiesContext();
        p.getProperties().add(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(address));
        return newTypedMessageWithPayload(NODE_OFFLINE_MESSAGE_TYPE, p.getProperties());
    }

    /**
     * Built on newTypedControlMessage, so it carries controlMessage=true as well as the
     * correlation header.
     */
    public Message newHealthCheckMessage(String correlationId) {
        Message msg = newTypedControlMessage(HEALTH_CHECK_MESSAGE_TYPE);
        msg.addHeader(HEALTH_CHECK_MESSAGE_CORRELATION_ID, correlationId);
        return msg;
    }

    /**
     * Plain typed message; the correlation id copied from the check lets the sender pair the reply
     * with its check.
     */
    public Message newHealthCheckResponseMessage(String correlationId) {
        Message msg = newTypedMessage(HEALTH_CHECK_RESPONSE_MESSAGE_TYPE);
        msg.addHeader(HEALTH_CHECK_MESSAGE_CORRELATION_ID, correlationId);
        return msg;
    }

    /**
     * A null level makes the two-argument version store INFO.
     */
    public Message newEmitMarkerMessage(String markerValue) {
        return newEmitMarkerMessage(markerValue, null);
    }

    /**
     * Both the marker text and the level name travel in the serialized property list.
     */
    public Message newEmitMarkerMessage(String markerValue, Level level) {
        return newTypedMessageWithProperties(EMIT_MARKER_MESSAGE_TYPE, 
                StringKeyValuePair.pair(MARKER_VALUE_PROPERTY, markerValue),
                StringKeyValuePair.pair(LEVEL_PROPERTY, level == null ? Level.INFO.getName() : level.getName()));
    }
    
    /**
     * Same layout as the marker message, but the text goes under the recording command key.
     */
    public Message newNodeRecordingCommandMessage(String markerValue, Level level) {
        return newTypedMessageWithProperties(NODE_RECORDING_MESSAGE_TYPE, 
                StringKeyValuePair.pair(NODE_RECORDING_COMMAND_PROPERTY, markerValue),
                StringKeyValuePair.pair(LEVEL_PROPERTY, level == null ? Level.INFO.getName() : level.getName()));
    }
    
    /**
     * No payload; the receipt id travels only as the response header.
     */
    public Message newDeliveryReceipt(String receiptId) {
        Message result = newTypedMessage(DELIVERY_RECEIPT_MESSAGE_TYPE);
        result.addHeader(DELIVERY_RECEIPT_RESPONSE_HEADER, receiptId);
        return result;
    }
    
    /**
     * The cause is serialized as the payload, and the receipt id is set in the response header as
     * for a normal receipt.
     */
    public Message newDeliveryReceiptError(String receiptId, Throwable cause) {
        Message result = newTypedMessageWithPayload(DELIVERY_RECEIPT_ERROR_MESSAGE_TYPE, cause);
        result.addHeader(DELIVERY_RECEIPT_RESPONSE_HEADER, receiptId);
        return result;
    }

    /**
     * A transition control message with an empty payload.
     */
    public Message newRevertMessage(TransitionId transitionId) {
        return newTypedTransitionMessage(NODE_REVERT_MESSAGE_TYPE, transitionId);
    }

    /**
     * A transition control message with an empty payload.
     */
    public Message newShutdownMessage(TransitionId transitionId) {
        return newTypedTransitionMessage(NODE_SHUTDOWN_MESSAGE_TYPE, transitionId);
    }

    /**
     * Plain typed message with no control or transition headers.
     */
    public Message newDumpDiagnosticsMessage() {
        return newTypedMessage(NODE_DUMP_DIAGNOSTICS_MESSAGE_TYPE);
    }
    
    /**
     * The report object is serialized as the payload of a plain typed message.
     */
    public Message newMarksAndRttReportMessage(MarksAndRttReport report) {
        return newTypedMessageWithPayload(MARKS_AND_RTT_REPORT_MESSAGE_TYPE, report);
    }

    /**
     * The report object is serialized as the payload of a plain typed message.
     */
    public Message newMachineLoadMessage(MachineLoadReport report) {
        return newTypedMessageWithPayload(MACHINE_LOAD_MESSAGE_TYPE, report);
    }

    /**
     * Sent as a transition control message; the period is stored as a decimal string.
     */
    public Message newMachineLoadReportingConfigMessage(TransitionId transitionId, int reportingPeriod) {
        return newTypedTransitionMessageWithProperties(MACHINE_LOAD_REPORTING_CONFIG_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY, String.valueOf(reportingPeriod)));
    }

    /**
     * The report object is serialized as the payload of a plain typed message.
     */
    public Message newNodeWorkrateMessage(WorkrateReport report) {
        return newTypedMessageWithPayload(NODE_WORKRATE_MESSAGE_TYPE, report);
    }
    
    /**
     * Sets only the reporting period; for example, 10000 gives
     * reportingPeriodMilliseconds="10000".
     */
    public Message newNodeWorkrateReportingConfigMessage(TransitionId transitionId, long periodDurationMilliseconds) {
        return newTypedTransitionMessageWithProperties(NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY, String.valueOf(periodDurationMilliseconds)));
    }

    /**
     * Sets only the trigger properties; note that the argument order differs from the order of the
     * properties written.
     */
    public Message newNodeWorkrateReportingConfigMessage(TransitionId transitionId, int messagesReceivedTrigger, int triggerSamplingPeriod) {
        return newTypedTransitionMessageWithProperties(NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_SAMPLING_PERIOD_PROPERTY, String.valueOf(triggerSamplingPeriod)),
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_VALUE_PROPERTY, String.valueOf(messagesReceivedTrigger)));
    }

    /**
     * Writes all three properties; for example, (t, 10000, 200, 500) gives period "10000",
     * sampling period "500" and trigger value "200".
     */
    public Message newNodeWorkrateReportingConfigMessage(TransitionId transitionId, long periodDurationMilliseconds, int messagesReceivedTrigger, int triggerSamplingPeriod) {
        return newTypedTransitionMessageWithProperties(NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY, String.valueOf(periodDurationMilliseconds)),
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_SAMPLING_PERIOD_PROPERTY, String.valueOf(triggerSamplingPeriod)),
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_VALUE_PROPERTY, String.valueOf(messagesReceivedTrigger)));
    }

    /**
     * The factory object is serialized as the payload, and the addToCurrent header is always
     * "true".
     */
    public Message newClasspathUpdateMessage(PortableClassLoaderFactory classloaderFactory) {
        Message msg = newTypedMessageWithPayload(CLASSPATH_UPDATE_MESSAGE_TYPE, classloaderFactory);
        msg.addHeader(CLASSPATH_UPDATE_IS_ADDITIVE_PROPERTY, "true");
        return msg;
    }

    /**
     * Credentials come first, then a symbolic-name and URL pair for each map entry, in the map's
     * iteration order. An empty map leaves only the credentials, and a null URL throws
     * NullPointerException.
     */
    public Message newBundleUpdateMessage(Map<String,URL> bundleUrls, String username, String password) {
    	PropertiesContext payload = new PropertiesContext();
    	payload.getProperties().add(BUNDLE_UPDATE_USERNAME_PROPERTY, username);
    	payload.getProperties().add(BUNDLE_UPDATE_PASSWORD_PROPERTY, password);
    	for (Map.Entry<String, URL> bundleEntry : bundleUrls.entrySet()) {
        	payload.getProperties().add(BUNDLE_UPDATE_SYMBOLICNAME_PROPERTY, bundleEntry.getKey());
        	payload.getProperties().add(BUNDLE_UPDATE_URL_PROPERTY, bundleEntry.getValue().toString());
    	}
        return newTypedMessageWithPayload(BUNDLE_UPDATE_MESSAGE_TYPE, payload.getProperties());
    }

    /**
     * Empty-payload typed message with no control header.
     */
    public Message newBundleUninstallMessage() {
        return newTypedMessage(BUNDLE_UNINSTALL_MESSAGE_TYPE);
    }
    
    /**
     * Uses the package-private kill type; it is a plain typed message with no control header.
     */
    public Message newKillMessage() {
        return newTypedMessage(KILL_NODE_MESSAGE_TYPE);
    }

}
