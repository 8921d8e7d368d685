/*
 * Builds the Message objects that nodes exchange for control, resilience, monitoring and lifecycle
 * traffic, and defines the header and property names that receivers read back. Every builder ends
 * in a BasicMessage whose MessageType header names the kind of message. The payload is empty, a
 * serialized object, or a serialized list of string key/value pairs, and all serialization goes
 * through getClassLoadingContext(). Control, resilience and transition variants then stamp extra
 * headers through the three private add*Header helpers, so the builder a caller picks decides
 * which flags a receiver sees. The nested TransitionId holds the id and optional superseded id
 * that are written into the transition headers.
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

@SuppressWarnings("serial")
public class BasicControlMessageFactory {

    private static Logger LOG = Loggers.getLogger(BasicControlMessageFactory.class);

    public static final String MESSAGE_TYPE_HEADER = "MessageType";

    public static final String TRANSITION_ID_HEADER = "transitionId";

    public static final String SUPERSEDED_TRANSITION_ID_HEADER = "supersededTransitionId";

    /**
     * A fixed id with no superseded id. TransitionId equality compares only the id string, so any
     * other TransitionId built from the same string equals this one.
     */
    public static final TransitionId NULL_TRANSITION_ID = new TransitionId("dummy-transition-id");

    /**
     * Header to be set indicating that this is a control message. It is recommended to create
     * all control messages via this factory.
     */
    public static final String CONTROL_MESSAGE_HEADER = "controlMessage";

    /**
     * Header to be set indicating that this is a resilience message. It is recommended to create
     * all such messages via this factory.
     */
    public static final String REPLICATION_MESSAGE_HEADER = "replicationMessage";

    public static final String SOURCE_ADDRESS_HEADER = "SourceAddress";

    public static final String APP_MONITOR_MESSAGE_TYPE = "cloudsoft.monterey.appmonitor";

    public static final String APP_MONITOR_PAYLOAD_PROPERTY = "payload";

    public static final String APP_MONITOR_SENDER_PROPERTY = "sender";

    public static final String ERROR_MESSAGE_TYPE = "ERROR";

    public static final String EMIT_MARKER_MESSAGE_TYPE = "EMIT_LOGGING";

    public static final String MARKER_VALUE_PROPERTY = "logMessage";

    public static final String COMPOSITE_MESSAGE_TYPE = "cloudsoft.dmn1.CompositeMessage";
    
    public static final String NODE_RECORDING_MESSAGE_TYPE = "NODE_RECORDING";

    public static final String NODE_RECORDING_COMMAND_PROPERTY = "recordingCommand";

    public static final String LEVEL_PROPERTY = "level";

    public static final String MARKS_AND_RTT_REPORT_MESSAGE_TYPE = "MARKS_AND_RTT_REPORT";

    public static final String TRACER_EVENTSTAMP_PROPERTY = "TRACER_EVENTSTAMP";

    public static final String NODE_SHUTDOWN_MESSAGE_TYPE = "NODE_SHUTDOWN";

    public static final String NODE_DUMP_DIAGNOSTICS_MESSAGE_TYPE = "NODE_DUMP_DIAGNOSTICS";

    public static final String NODE_REVERT_MESSAGE_TYPE = "NODE_REVERT";

    public static final String DELIVERY_RECEIPT_MESSAGE_TYPE = "DELIVERY_RECEIPT";

    public static final String DELIVERY_RECEIPT_ERROR_MESSAGE_TYPE = "DELIVERY_RECEIPT_ERROR";

    public static final String DELIVERY_RECEIPT_REQUEST_HEADER = "requestReceiptId";

    public static final String DELIVERY_RECEIPT_RESPONSE_HEADER = "responseReceiptId";

    public static final String NODE_ONLINE_MESSAGE_TYPE = "NODE_ONLINE";

    public static final String NODE_OFFLINE_MESSAGE_TYPE = "NODE_OFFLINE";

    /**
     * Property key under which the online, offline and queue-event payloads carry the node id,
     * rendered through JarUrlUtils.toStringUsingDefaultClassloadingContext.
     */
    public static final String NODE_ADDRESS_PROPERTY = "node.Address";

    public static final String NODE_TYPE_PROPERTY = "node.Type";

    public static final String HEALTH_CHECK_MESSAGE_TYPE = "HEALTH_CHECK";

    public static final String HEALTH_CHECK_RESPONSE_MESSAGE_TYPE = "HEALTH_CHECK_RESPONSE";

    /**
     * Used as a header, not as a payload property: both health-check builders put the caller's
     * correlation id here so that a response can be matched to its request.
     */
    public static final String HEALTH_CHECK_MESSAGE_CORRELATION_ID = "correlationId";

    /**
     * Package-private, unlike the other type names; newKillMessage sends a bare message of this
     * type with no control header.
     */
    static final String KILL_NODE_MESSAGE_TYPE = "node.kill";

    public static final String MACHINE_LOAD_MESSAGE_TYPE = "MACHINE_LOAD";
    public static final String MACHINE_LOAD_REPORTING_CONFIG_MESSAGE_TYPE = "MACHINE_LOAD_REPORTING_CONFIG";

    public static final String NODE_WORKRATE_MESSAGE_TYPE = "WORKRATE_REPORT";
    public static final String NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE = "WORKRATE_REPORTING_CONFIG";
    /**
     * These three property keys are shared by the machine-load and workrate reporting-config
     * messages. Their values are decimal strings from String.valueOf, e.g. a period of 2000 is
     * sent as "2000".
     */
    public static final String REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY = "reportingPeriodMilliseconds";
    public static final String REPORTING_CONFIG_TRIGGER_SAMPLING_PERIOD_PROPERTY = "reportingTriggerSamplingPeriodMilliseconds";
    public static final String REPORTING_CONFIG_TRIGGER_VALUE_PROPERTY = "reportingTriggerValue";

    public static final String NODE_ADD_PROCESSOR_MESSAGE_TYPE = "NODE_ADD_PROCESSOR";

    /**
     * Property key, colon included, whose value is the class name as returned by
     * getPrefixedClassnameForLoading on the factory's class-loading context.
     */
    public static final String NODE_ADD_PROCESSOR_PROPERTY = "processor:";

    /**
     * Groups the names and builders for node queue monitoring. Both builders go through the outer
     * INSTANCE, so they yield plain typed property messages with no control or transition header.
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
         * Encodes each argument as a decimal or boolean string, e.g. (1000, 50, 200, 10, true)
         * gives period "1000", spike_warning "50", spike_error "200", spike_cleared "10" and drop
         * "true". Nothing here checks that the three levels are ordered.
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
         * The level string is stored as given. SEVERITY_ERROR, SEVERITY_WARNING and SEVERITY_INFO
         * are the values defined for it, but any string is accepted.
         */
        public static Message newEventMessage(String level, NodeId node, String text) {
            return INSTANCE.newTypedMessageWithProperties(NODE_QUEUE_EVENT_MESSAGE_TYPE, 
                    StringKeyValuePair.pair(SEVERITY_PROPERTY, level), 
                    StringKeyValuePair.pair(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)), 
                    StringKeyValuePair.pair(TEXT_PROPERTY, text));
        }
    }
    
    public static final String USER_ONLINE_MESSAGE_TYPE = "cloudsoft.monterey.user.online";
    
    public static final String USER_ONLINE_USER_ID_PROPERTY = "userId";

    public static final String USER_ONLINE_IS_BOT_PROPERTY = "isBot";
    
    public static final String USER_ONLINE_CONTACT_ADDRESS_PROPERTY = "address";

    public static final String CLASSPATH_UPDATE_MESSAGE_TYPE = "cloudsoft.monterey.classpath.update";
    
    public static final String BUNDLE_UPDATE_MESSAGE_TYPE = "cloudsoft.monterey.bundle.update";
    
    public static final String BUNDLE_UPDATE_USERNAME_PROPERTY = BUNDLE_UPDATE_MESSAGE_TYPE + ".username";

    public static final String BUNDLE_UPDATE_PASSWORD_PROPERTY = BUNDLE_UPDATE_MESSAGE_TYPE + ".password";

    public static final String BUNDLE_UPDATE_SYMBOLICNAME_PROPERTY = BUNDLE_UPDATE_MESSAGE_TYPE + ".symbolicName";

    public static final String BUNDLE_UPDATE_URL_PROPERTY = BUNDLE_UPDATE_MESSAGE_TYPE + ".url";

    public static final String BUNDLE_UNINSTALL_MESSAGE_TYPE = "cloudsoft.monterey.bundle.uninstall";

    /**
     * Used as a header on classpath-update messages, not as a payload property;
     * newClasspathUpdateMessage always sets it to "true".
     */
    public static final String CLASSPATH_UPDATE_IS_ADDITIVE_PROPERTY = "addToCurrent";
    
    public static final String MESSAGE_UID_PROPERTY = "message.uid";

    /**
     * The manager and monitor ids name the same two property keys in opposite order: each names
     * its own role's key first and the other role's key second.
     */
    public static final NodeId MANAGER_RAW_NODEID = new PropertiesDefinedLocationNodeId.FirstOfMultiple("control.address.Manager", "control.address.Monitor");
    public static final NodeId MONITOR_RAW_NODEID = new PropertiesDefinedLocationNodeId.FirstOfMultiple("control.address.Monitor", "control.address.Manager");

    /**
     * Protected, so outside this package only subclasses can construct a factory; other callers
     * share INSTANCE.
     */
    protected BasicControlMessageFactory() {}

    /**
     * Every payload serialization and the processor class-name prefix in this factory go through
     * this context, so a subclass that overrides it changes how all payloads are encoded.
     */
    public ClassLoadingContext getClassLoadingContext() {
        return ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }

    /**
     * The shared factory, also used by NodeQueue's static builders.
     */
    public static final BasicControlMessageFactory INSTANCE = new BasicControlMessageFactory();

    /**
     * Carries an empty payload, so the type header is the whole content. Headers added later by
     * the caller or by the add*Header helpers go onto this same message object.
     */
    public Message newTypedMessage(String type) {
        return new BasicMessage(
                StreamSource.ArrayBasedStreamSource.EMPTY,
                StringKeyValuePair.pair(
                        MESSAGE_TYPE_HEADER,
                        type));
    }

    /**
     * Uses the given stream as the payload unchanged; the Serializable-payload builder delegates
     * here after serializing.
     */
    public Message newTypedMessageWithPreSerializedPayload(String type, StreamSource payload) {
        return new BasicMessage(payload, StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
    }

    /**
     * Serializes the payload at build time through getClassLoadingContext() and passes the
     * resulting stream to newTypedMessageWithPreSerializedPayload.
     */
    public Message newTypedMessageWithPayload(String type, Serializable payload) {
        return newTypedMessageWithPreSerializedPayload(type, getClassLoadingContext().serialize(payload));
    }

    /**
     * Varargs form: wraps the pairs with Arrays.asList and passes through the Collection and
     * KeyValuePairList overloads, ending in a serialized StringKeyValuePairArrayList payload.
     */
    public Message newTypedMessageWithProperties(String type, StringKeyValuePair... pairs) {
        return newTypedMessageWithProperties(type, Arrays.asList(pairs));
    }

    public Message newTypedMessageWithProperties(String type, Collection<StringKeyValuePair> pairs) {
        return newTypedMessageWithProperties(type, new StringKeyValuePairArrayList(pairs));
    }

    /**
     * The cast to Serializable throws ClassCastException for a KeyValuePairList implementation
     * that is not Serializable. Lists built by the two overloads above are
     * StringKeyValuePairArrayList instances.
     */
    public Message newTypedMessageWithProperties(String type, KeyValuePairList<String, String> props) {
        return newTypedMessageWithPayload(type, (Serializable) props);
    }

    /**
     * Transition message with an empty payload: the control header is added first, then the
     * transition id header and, when one exists, the superseded id header.
     */
    public Message newTypedTransitionMessage(String type, TransitionId transitionId) {
        Message result = newTypedMessage(type);
        addControlHeader(result);
        return addTransitionHeaders(transitionId, result);
    }

    /**
     * Builds the BasicMessage directly and flags it as a resilience message rather than a control
     * one before adding the transition headers.
     */
    public Message newTypedTransitionResilienceMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
        BasicMessage result = new BasicMessage(getClassLoadingContext().serialize(payload), StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
        addResilienceHeader(result);
        return addTransitionHeaders(transitionId, result);
    }
    /**
     * Dataplane variants get the transition headers but neither the control nor the resilience
     * header; that is their only difference from the control forms.
     */
    public Message newTypedTransitionDataplaneMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
        BasicMessage result = new BasicMessage(getClassLoadingContext().serialize(payload), StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
        return addTransitionHeaders(transitionId, result);
    }

    public Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, StringKeyValuePair... pairs) {
        return newTypedTransitionMessageWithProperties(type, transitionId, Arrays.asList(pairs));
    }

    public Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, Collection<StringKeyValuePair> pairs) {
        return newTypedTransitionMessageWithProperties(type, transitionId, new StringKeyValuePairArrayList(pairs));
    }

    /**
     * Same shape as the resilience variant above, but flagged with the control header.
     */
    public Message newTypedTransitionMessageWithPayload(String type, TransitionId transitionId, Serializable payload) {
        BasicMessage result = new BasicMessage(getClassLoadingContext().serialize(payload), StringKeyValuePair.pair(MESSAGE_TYPE_HEADER, type));
        addControlHeader(result);
        return addTransitionHeaders(transitionId, result);
    }

    /**
     * Final overload for control transition property messages; the varargs and Collection forms
     * above convert their pairs into a StringKeyValuePairArrayList and end here.
     */
    public Message newTypedTransitionMessageWithProperties(String type, TransitionId transitionId, KeyValuePairList<String, String> props) {
        Message result = newTypedMessageWithProperties(type, props);
        addControlHeader(result);
        return addTransitionHeaders(transitionId, result);
    }

    public Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, StringKeyValuePair... pairs) {
        return newTypedTransitionDataplaneMessageWithProperties(type, transitionId, Arrays.asList(pairs));
    }

    public Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, Collection<StringKeyValuePair> pairs) {
        return newTypedTransitionDataplaneMessageWithProperties(type, transitionId, new StringKeyValuePairArrayList(pairs));
    }

    /**
     * Final dataplane overload: a serialized property payload plus transition headers, with no
     * control flag.
     */
    public Message newTypedTransitionDataplaneMessageWithProperties(String type, TransitionId transitionId, KeyValuePairList<String, String> props) {
        Message result = newTypedMessageWithProperties(type, props);
        return addTransitionHeaders(transitionId, result);
    }

    /**
     * The plain control and resilience builders below add a single "true" flag header to an
     * ordinary typed message and carry no transition headers.
     */
    public Message newTypedControlMessage(String type) {
        Message result = newTypedMessage(type);
        return addControlHeader(result);
    }

    public Message newTypedControlMessageWithProperties(String type, StringKeyValuePair... pairs) {
        Message result = newTypedMessageWithProperties(type, Arrays.asList(pairs));
        return addControlHeader(result);
    }

    public Message newTypedControlMessageWithPayload(String type, Serializable payload) {
        Message result = newTypedMessageWithPayload(type, payload);
        return addControlHeader(result);
    }

    public Message newTypedResilienceMessageWithProperties(String type, StringKeyValuePair... pairs) {
        Message result = newTypedMessageWithProperties(type, Arrays.asList(pairs));
        return addResilienceHeader(result);
    }

    public Message newTypedResilienceMessage(String type) {
        Message result = newTypedMessage(type);
        return addResilienceHeader(result);
    }

    public Message newTypedResilienceMessageWithPayload(String type, Serializable payload) {
        Message result = newTypedMessageWithPayload(type, payload);
        return addResilienceHeader(result);
    }

    /**
     * Mutates and returns the same message so that builders can return it directly; the value is
     * always the string "true".
     */
    private Message addControlHeader(Message result) {
        result.addHeader(CONTROL_MESSAGE_HEADER, "true");
        return result;
    }

    private Message addResilienceHeader(Message result) {
        result.addHeader(REPLICATION_MESSAGE_HEADER, "true");
        return result;
    }

    /**
     * transitionId must be non-null because its id is read unconditionally. The superseded header
     * is written only when a superseded id exists, so receivers must treat it as optional.
     */
    private Message addTransitionHeaders(TransitionId transitionId, Message result) {
        result.addHeader(TRANSITION_ID_HEADER, transitionId.getTransitionIdAsString());
        if (transitionId.hasSupercededTransitionId())
            result.addHeader(SUPERSEDED_TRANSITION_ID_HEADER, transitionId.getSupercededTransitionIdAsString());
        return result;
    }

    /**
     * Identifies a transition, optionally linked to the transition it supersedes. Links can chain,
     * because the superseded id is itself a TransitionId that may have its own superseded id.
     */
    public static class TransitionId {

        private final String transitionId;

        private final TransitionId supersededTransitionId;

        /**
         * Creates a new id from StringUtils.makeRandomId(8) that records the given transition as
         * superseded; passing null yields an id with no superseded link.
         */
        public static TransitionId newSupersedingTransition(TransitionId supercededTransitionId) {
            return new TransitionId(StringUtils.makeRandomId(8), supercededTransitionId);
        }

        public TransitionId(String id, TransitionId supercededTransitionId) {
            transitionId = id;
            supersededTransitionId = supercededTransitionId;
        }

        /**
         * Copies only the id string of the first argument. Any superseded link that id already had
         * is dropped and replaced by supercededId.
         */
        public TransitionId(TransitionId id, TransitionId supercededId) {
            this(id.getTransitionIdAsString(), supercededId);
        }

        public TransitionId(String id) {
            this(id, null);
        }

        public boolean hasSupercededTransitionId() {
            return supersededTransitionId != null;
        }

        public String getTransitionIdAsString() {
            return transitionId;
        }

        /**
         * Dereferences the superseded id, so it throws NullPointerException when
         * hasSupercededTransitionId() is false; addTransitionHeaders checks that method before
         * calling this one.
         */
        public String getSupercededTransitionIdAsString() {
            return supersededTransitionId.getTransitionIdAsString();
        }

        public TransitionId getSupersededTransitionId() {
            return supersededTransitionId;
        }

        /**
         * Recurses through the chain, e.g. c superseding b, which supersedes a, prints
         * "c(supersedes b(supersedes a))".
         */
        public String toString() {
            return transitionId + (supersededTransitionId != null ? "(supersedes " + supersededTransitionId + ")" : "");
        }

        /**
         * Equality and hashCode use only the id string, so two ids with the same string but
         * different superseded links are equal. A TransitionId built with a null id string throws
         * NullPointerException here and in hashCode.
         */
        public boolean equals(Object o) {
            return (o instanceof TransitionId) && ((TransitionId) o).transitionId.equals(transitionId);
        }

        public int hashCode() {
            return transitionId.hashCode();
        }
    }

    /**
     * Sent as a control transition message whose single property maps the "processor:" key to the
     * class name, prefixed for loading by getClassLoadingContext().
     */
    public Message newAddProcessorMessage(TransitionId transitionId, Class<? extends MessageProcessor> clazz) {
        return newTypedTransitionMessageWithProperties(
                NODE_ADD_PROCESSOR_MESSAGE_TYPE,
                transitionId,
                StringKeyValuePair.pair(NODE_ADD_PROCESSOR_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(clazz)));
    }

    /**
     * msgType is on the left of equals, so if getType returns null the result is false rather than
     * an exception; a null msgType throws NullPointerException.
     */
    public boolean isType(String msgType, Message msg) {
        return msgType.equals(getType(msg));
    }

    public String getType(Message msg) {
        return msg.getHeader(MESSAGE_TYPE_HEADER);
    }

    /**
     * Serializable payload of ERROR messages; nodeAddress is null when the report is built through
     * the two-argument constructor.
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
     * Copies the children into an ArrayList, a Serializable list type, before serializing, because
     * the given List need not be Serializable.
     */
    public Message newCompositeMessage(List<Message> children) {
        return newTypedMessageWithPayload(COMPOSITE_MESSAGE_TYPE, new ArrayList<Message>(children));
    }

    /**
     * The data is cast to Serializable, so a non-serializable object fails with
     * ClassCastException. The sender goes into the SourceAddress header, not into the payload.
     */
    public Message newAppMonitorMessage(Object data, NodeId sender) {
        Message msg = newTypedMessageWithPayload(APP_MONITOR_MESSAGE_TYPE, (Serializable) data);
        msg.addHeader(SOURCE_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(sender));
        return msg;
    }

    /**
     * Returns a property list, not a Message: the type is stored as a MessageType property inside
     * it, and isBot becomes the string "true" or "false".
     */
    public Object newUserOnlinePayload(String userId, boolean isBot) {
        PropertiesContext payload = new PropertiesContext();
        payload.getProperties().add(MESSAGE_TYPE_HEADER, USER_ONLINE_MESSAGE_TYPE);
        payload.getProperties().add(USER_ONLINE_USER_ID_PROPERTY, userId);
        payload.getProperties().add(USER_ONLINE_IS_BOT_PROPERTY, ""+isBot);
        return payload.getProperties();
    }
    
    /**
     * The error object is cast to Throwable, so a non-Throwable argument throws
     * ClassCastException, while null is stored as a null error.
     */
    public Message newErrorMessage(NodeId nodeAddress, String errorSummary, Object errorObject) {
        return newTypedMessageWithPayload(ERROR_MESSAGE_TYPE, new ErrorReport(nodeAddress, errorSummary, (Throwable)errorObject));
    }

    /**
     * Builds a new PropertiesContext from the given one, adds node.Address, and sends its property
     * list as the payload.
     */
    public Message newOnlineMessage(NodeId address, PropertiesContext properties) {
        PropertiesContext p = new PropertiesContext(properties);
        p.getProperties().add(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(address));
        return newTypedMessageWithPayload(NODE_ONLINE_MESSAGE_TYPE, p.getProperties());
    }

    public Message newOfflineMessage(NodeId address) {
        PropertiesContext p = new PropertiesContext();
        p.getProperties().add(NODE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(address));
        return newTypedMessageWithPayload(NODE_OFFLINE_MESSAGE_TYPE, p.getProperties());
    }

    /**
     * The request is a control message, but the response below is a plain typed message; both
     * carry the correlation id as a header so that replies can be matched.
     */
    public Message newHealthCheckMessage(String correlationId) {
        Message msg = newTypedControlMessage(BasicControlMessageFactory.HEALTH_CHECK_MESSAGE_TYPE);
        msg.addHeader(HEALTH_CHECK_MESSAGE_CORRELATION_ID, correlationId);
        return msg;
    }

    public Message newHealthCheckResponseMessage(String correlationId) {
        Message msg = newTypedMessage(BasicControlMessageFactory.HEALTH_CHECK_RESPONSE_MESSAGE_TYPE);
        msg.addHeader(HEALTH_CHECK_MESSAGE_CORRELATION_ID, correlationId);
        return msg;
    }

    /**
     * A null level, whether from this overload or from direct callers of the two-argument form, is
     * written as Level.INFO's name, "INFO".
     */
    public Message newEmitMarkerMessage(String markerValue) {
        return newEmitMarkerMessage(markerValue, null);
    }
    
    public Message newEmitMarkerMessage(String markerValue, Level level) {
        return newTypedMessageWithProperties(
                EMIT_MARKER_MESSAGE_TYPE, 
                StringKeyValuePair.pair(MARKER_VALUE_PROPERTY, markerValue),
                StringKeyValuePair.pair(LEVEL_PROPERTY, (level==null) ? Level.INFO.getName() : level.getName()));
    }
    
    /**
     * Same property shape as the marker message, except that the text goes under recordingCommand
     * and the type is NODE_RECORDING; a null level again becomes "INFO".
     */
    public Message newNodeRecordingCommandMessage(String markerValue, Level level) {
        return newTypedMessageWithProperties(
                NODE_RECORDING_MESSAGE_TYPE, 
                StringKeyValuePair.pair(NODE_RECORDING_COMMAND_PROPERTY, markerValue),
                StringKeyValuePair.pair(LEVEL_PROPERTY, (level==null) ? Level.INFO.getName() : level.getName()));
    }

    /**
     * Echoes the receipt id back in the response header. The error variant below also serializes
     * the cause as the payload.
     */
    public Message newDeliveryReceipt(String receiptId) {
        Message result = newTypedMessage(DELIVERY_RECEIPT_MESSAGE_TYPE);
        result.addHeader(DELIVERY_RECEIPT_RESPONSE_HEADER, receiptId);
        return result;
    }

    public Message newDeliveryReceiptError(String receiptId, Throwable cause) {
        Message result = newTypedMessageWithPayload(DELIVERY_RECEIPT_ERROR_MESSAGE_TYPE, cause);
        result.addHeader(DELIVERY_RECEIPT_RESPONSE_HEADER, receiptId);
        return result;
    }

    /**
     * Revert and shutdown are control transition messages with an empty payload and differ only in
     * type.
     */
    public Message newRevertMessage(TransitionId transitionId) {
        return newTypedTransitionMessage(NODE_REVERT_MESSAGE_TYPE, transitionId);
    }

    public Message newShutdownMessage(TransitionId transitionId) {
        return newTypedTransitionMessage(NODE_SHUTDOWN_MESSAGE_TYPE, transitionId);
    }

    /**
     * The diagnostics dump, bundle uninstall and kill messages are bare typed messages with no
     * control header and no payload.
     */
    public Message newDumpDiagnosticsMessage() {
        return newTypedMessage(NODE_DUMP_DIAGNOSTICS_MESSAGE_TYPE);
    }

    /**
     * Report messages carry the serialized report object as their payload and have no control or
     * transition header.
     */
    public Message newMarksAndRttReportMessage(MarksAndRttReport report) {
        Message msg = newTypedMessageWithPayload(MARKS_AND_RTT_REPORT_MESSAGE_TYPE, report);
        return msg;
    }

    public Message newMachineLoadMessage(MachineLoadReport report) {
        Message msg = newTypedMessageWithPayload(MACHINE_LOAD_MESSAGE_TYPE, report);
        return msg;
    }

    /**
     * The reporting period is sent as a decimal string under reportingPeriodMilliseconds, e.g.
     * 5000 is sent as "5000".
     */
    public Message newMachineLoadReportingConfigMessage(TransitionId transitionId, int reportingPeriod) {
        return newTypedTransitionMessageWithProperties(MACHINE_LOAD_REPORTING_CONFIG_MESSAGE_TYPE, transitionId, 
                StringKeyValuePair.pair(REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY, String.valueOf(reportingPeriod)));
    }
    
    public Message newNodeWorkrateMessage(WorkrateReport report) {
        return newTypedMessageWithPayload(NODE_WORKRATE_MESSAGE_TYPE, report);
    }

    public Message newNodeWorkrateReportingConfigMessage(TransitionId transitionId, long periodDurationMilliseconds) {
        return newTypedTransitionMessageWithProperties(NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY, String.valueOf(periodDurationMilliseconds)));
    }

    /**
     * The argument order (trigger, sampling period) differs from the property order, which writes
     * the sampling period first; e.g. (100, 2000) gives reportingTriggerSamplingPeriodMilliseconds
     * "2000" and reportingTriggerValue "100".
     */
    public Message newNodeWorkrateReportingConfigMessage(TransitionId transitionId, int messagesReceivedTrigger, int triggerSamplingPeriod) {
        return newTypedTransitionMessageWithProperties(NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_SAMPLING_PERIOD_PROPERTY, String.valueOf(triggerSamplingPeriod)),
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_VALUE_PROPERTY, String.valueOf(messagesReceivedTrigger)));
    }

    /**
     * Combined form that writes all three reporting properties. The period-only and trigger-only
     * forms above omit the keys they do not set, so receivers see only the keys a given overload
     * includes.
     */
    public Message newNodeWorkrateReportingConfigMessage(TransitionId transitionId, long periodDurationMilliseconds, int messagesReceivedTrigger, int triggerSamplingPeriod) {
        return newTypedTransitionMessageWithProperties(NODE_WORKRATE_REPORTING_CONFIG_MESSAGE_TYPE, transitionId,
                StringKeyValuePair.pair(REPORTING_CONFIG_REPORTING_PERIOD_PROPERTY, String.valueOf(periodDurationMilliseconds)),
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_SAMPLING_PERIOD_PROPERTY, String.valueOf(triggerSamplingPeriod)),
                StringKeyValuePair.pair(REPORTING_CONFIG_TRIGGER_VALUE_PROPERTY, String.valueOf(messagesReceivedTrigger)));
    }

    /**
     * Sends the serialized class-loader factory with the addToCurrent header set to "true".
     */
    public Message newClasspathUpdateMessage(PortableClassLoaderFactory classloaderFactory) {
        Message msg = newTypedMessageWithPayload(CLASSPATH_UPDATE_MESSAGE_TYPE, classloaderFactory);
        msg.addHeader(CLASSPATH_UPDATE_IS_ADDITIVE_PROPERTY, "true");
        return msg;
    }
    
    /**
     * Writes username and password once, then one symbolicName entry followed by one url entry for
     * each map entry, in the map's iteration order. For example, two bundles give username,
     * password, name1, url1, name2, url2, so names and URLs pair up by position. A null URL value
     * throws NullPointerException at toString.
     */
    public Message newBundleUpdateMessage(Map<String,URL> bundleUrls, String username, String password) {
        PropertiesContext payload = new PropertiesContext();
        payload.getProperties().add(BUNDLE_UPDATE_USERNAME_PROPERTY, username);
        payload.getProperties().add(BUNDLE_UPDATE_PASSWORD_PROPERTY, password);
        for (Map.Entry<String,URL> bundleEntry : bundleUrls.entrySet()) {
            payload.getProperties().add(BUNDLE_UPDATE_SYMBOLICNAME_PROPERTY, bundleEntry.getKey());
            payload.getProperties().add(BUNDLE_UPDATE_URL_PROPERTY, bundleEntry.getValue().toString());
        }
        return newTypedMessageWithPayload(BUNDLE_UPDATE_MESSAGE_TYPE, payload.getProperties());
    }
    
    public Message newBundleUninstallMessage() {
        return newTypedMessage(BUNDLE_UNINSTALL_MESSAGE_TYPE);
    }

    public Message newKillMessage() {
        return newTypedMessage(KILL_NODE_MESSAGE_TYPE);
    }
}
