/*
 * Builds the messages used by the mediation network's control, data-plane, status, segment-support
 * and resilience traffic, and names the type strings, header keys and property keys they carry.
 * Each factory method turns node ids, segment names and flags into string key/value properties,
 * mostly through JarUrlUtils.toStringUsingDefaultClassloadingContext, or into a serializable
 * payload. It then hands them to a builder inherited from BasicControlMessageFactory, picking the
 * plain, transition, data-plane, control or resilience variant. Messages bound for a mediator name
 * their segment under SEGMENT_HEADER, those bound for an LPP name the target under
 * DESTINATION_ADDRESS_HEADER, and getTagOfMessage reads the segment back. Nested classes are the
 * payloads for handover state, node descriptions and backup address changes, and
 * BackupAddressesRecord also computes the backup set that a snapshot, addition or removal
 * produces.
 */
package com.soltator.monterey.network.basic;

import static com.soltator.util.collections.CollectionsUtils.unmodifiableCopy;
import static com.soltator.util.collections.StringKeyValuePair.pair;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.HubLppNodeProcessor;
import com.soltator.monterey.network.lpp.LppNodeProcessor;
import com.soltator.monterey.network.lpp.SatelliteLppNodeProcessor;
import com.soltator.monterey.network.m.MetricHandoverState;
import com.soltator.monterey.network.pubsub.HubLppNodeProcessorForPubSub;
import com.soltator.monterey.network.pubsub.LppNodeProcessorForPubSub;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.EventBatchRecord;
import com.soltator.monterey.network.resilience.ResilienceProcessor.LppResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor;
import com.soltator.monterey.network.resilience.ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState;
import com.soltator.monterey.network.resilience.ResilienceProcessor.ResilienceDescription;
import com.soltator.monterey.network.resilience.lossless.MessageDescriptor;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.javalang.JarUrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares no instance fields, so each factory call depends only on its arguments, the static
 * constants and whatever state BasicControlMessageFactory supplies, such as
 * getClassLoadingContext().
 */
public class Dmn1MessageFactory extends BasicControlMessageFactory {

    /**
     * Shared with the nested BackupAddressesRecord. It carries FINE traces of router update
     * messages, an INFO entry for each failed serialization attempt in newReplicateEventMessage,
     * and a warning when a backup removal names nodes that were not in the previous set.
     */
    private static final Logger LOG = Loggers.getLogger(Dmn1MessageFactory.class);

    /**
     * Request and response pair for node introspection. The request carries no properties, and the
     * response built by newDescribeResponseMessage carries a NodeDescription subclass as its
     * payload.
     */
    public static final String DESCRIBE_MESSAGE_TYPE = "cloudsoft.dmn1.describe";
    public static final String DESCRIBE_MESSAGE_RESPONSE_TYPE = "cloudsoft.dmn1.describereponse";

    /**
     * Key under which a message names its segment; getTagOfMessage reads it back. Mediation
     * requests, responses and broadcasts set it, as do acks to a mediator, is-segment-master
     * queries and replies, missed-message traffic to a mediator and complete-for-upstream-router
     * handover messages.
     */
    public static final String SEGMENT_HEADER = "MediationSegment";
    /**
     * Key naming the LPP end of a message by the string form of a SourceId. It is set on mediation
     * requests and responses, acks to an LPP and missed-message traffic to an LPP, and is the
     * counterpart of SEGMENT_HEADER for mediator-bound messages.
     */
    public static final String DESTINATION_ADDRESS_HEADER = "DestinationAddress";
    public static final String USER_HEADER = "UserReference";
    public static final String MEDIATION_REQUEST_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Request";
    public static final String MEDIATION_RESPONSE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Response";
    public static final String MEDIATION_BROADCAST_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Broadcast";
    public static final String MEDIATION_MANAGEMENT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Management";
    /**
     * Mediator init type. Its properties come from newMediatorInitProperties, plus one
     * upstream-router entry per router in the longer overload.
     */
    public static final String MEDIATION_CONTROL_INIT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.control.Init";
    public static final String MEDIATION_CONTROL_INIT_SEGMENT_PROCESSOR_PROPERTY = "segment.SetProcessorClass";
    public static final String MEDIATION_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY = "deliveryProxyAddress";
    /**
     * Added once per upstream router in a mediator init message, so a reader must collect every
     * value under this key, not only the first. The string equals
     * LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY.
     */
    public static final String MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY = "upstreamRouterAddress";
    /**
     * Add-segment type. Unlike init, it carries its segments as an ArrayList<SegmentSummary>
     * payload rather than as properties.
     */
    public static final String MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.control.segment.Add";
    public static final String MEDIATION_CONTROL_SEGMENT_PROPERTY_PREFIX = "segment:";
    
    /**
     * Router update: one property per segment, keyed by ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX plus
     * the segment name, with the target node's string form as the value.
     */
    public static final String ROUTER_UPDATE_MESSAGE_TYPE = "cloudsoft.dmn1.router.Update";
    /**
     * Removal variant: each entry uses the plain SEGMENT_NAME_PROPERTY key with the segment name
     * as its value, and no node address is sent.
     */
    public static final String ROUTER_UPDATE_REMOVALS_MESSAGE_TYPE = "cloudsoft.dmn1.router.UpdateRemoval";
    /**
     * Joined to a segment name to form a router-update key, so segment "s7" gives "segment:s7". It
     * is the same string as MEDIATION_CONTROL_SEGMENT_PROPERTY_PREFIX.
     */
    public static final String ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX = "segment:";

    /**
     * The addition and removal delta types each carry exactly one lpp-prefixed entry that maps an
     * LPP id to a node. The full-set type below carries one such entry per map entry.
     */
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta";
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta";
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.SetDownstreamRecipients";
    /**
     * Joined to the string form of an LPP SourceId to build proxy recipient keys, so the id
     * travels in the key and the node address in the value.
     */
    public static final String PROXY_UPDATE_LPP_PROPERTY_PREFIX = "lpp:";

    /**
     * Shared by every LPP init builder: plain, backup, pub-sub, hub, hub backup, external and
     * satellite. The messages differ only in the properties present, such as
     * LPP_MASTER_PROCESSOR_CLASS_PROPERTY, IS_MASTER_PROPERTY and MASTER_ID_PROPERTY.
     */
    public static final String LPP_CONTROL_INIT_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.Init";
    /**
     * For a satellite LPP this key holds the relay LPP's address rather than a router's.
     */
    public static final String LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY = "downstreamRouterAddress";
    public static final String LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY = "upstreamRouterAddress";

    public static final String LPP_SATELLITE_RTT_REQUIRED_HEADER = "rttRequired";
    /**
     * Satellite hello. Both overloads send address and id, while throttle and dropStale are added
     * only by the five-argument newSatelliteHelloMessage.
     */
    public static final String LPP_SATELLITE_HELLO_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteHello";
    public static final String LPP_SATELLITE_HELLO_ID_PROPERTY = "id";
    public static final String LPP_SATELLITE_HELLO_ADDRESS_PROPERTY = "address";
    public static final String LPP_SATELLITE_HELLO_THROTTLE_PROPERTY = "throttle";
    public static final String LPP_SATELLITE_HELLO_DROP_STALE_PROPERTY = "dropStale";
    /**
     * An abort of a satellite hello carries only the satellite address. Unlike hello and goodbye,
     * it is built with the non-data-plane transition builder.
     */
    public static final String LPP_SATELLITE_HELLO_ABORT_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteAbort";
    public static final String LPP_SATELLITE_HELLO_ABORT_ADDRESS_PROPERTY = "address";
    
    public static final String LPP_SATELLITE_GOODBYE_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteGoodbye";
    public static final String LPP_SATELLITE_GOODBYE_ID_PROPERTY = "id";
    public static final String LPP_SATELLITE_GOODBYE_ADDRESS_PROPERTY = "address";

    /**
     * Router switchover types. Initiate, on-old-router-failure, recovery and aborted use the plain
     * transition builder. Goodbye, hello, last-via-old and first-via-new use the data-plane
     * builder and carry only the route id.
     */
    public static final String ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure";
    public static final String ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchover";
    public static final String ROUTER_SWITCHOVER_GOODBYE_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.GoodbyeRouter";
    public static final String ROUTER_SWITCHOVER_HELLO_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.HelloRouter";
    public static final String ROUTER_SWITCHOVER_LAST_VIA_OLD_MESSAGE_TYPE = "cloudsoft.dmn1.LastViaOld";
    public static final String ROUTER_SWITCHOVER_FIRST_VIA_NEW_MESSAGE_TYPE = "cloudsoft.dmn1.FirstViaNew";
    /**
     * The unstable message lists all the deduplicated downstream addresses in one message, while
     * the stable message carries a single downstream address.
     */
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_UNSTABLE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterDownstreamUnstable";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_STABLE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterDownstreamStable";
    public static final String ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY = "oldRouterAddress";
    public static final String ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY = "newRouterAddress";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY = "downstreamAddress";
    /**
     * ROUTE_ID_PROPERTY and ROUTE_ID_HEADER are the same string, so reading either name looks up
     * "routeId".
     */
    public static final String ROUTE_ID_PROPERTY = "routeId";
    public static final String ROUTE_ID_HEADER = "routeId";
    public static final String REPLACES_ROUTE_ID_PROPERTY = "replacesRouteId";
    public static final String ROUTER_SWITCHOVER_ERROR_PROPERTY = "errorState";
    public static final String ROUTER_SWITCHOVER_ERROR_MESSAGE_PROPERTY = "errorMsg";

    /**
     * Segment-support request and ack pairs. Each message carries a caller-chosen id under the
     * literal "message.uid" header, and requests and acks use the same key.
     */
    public static final String SEGMENT_SUPPORT_ADD_SEGMENT_MESSAGE_TYPE = "cloudsoft.dmn1.AddSegment";

    public static final String SEGMENT_SUPPORT_GET_SEGMENTS_MESSAGE_TYPE = "cloudsoft.dmn1.GetSegments";

    public static final String SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE = "cloudsoft.dmn1.GetSegmentsAck";

    public static final String SEGMENT_SUPPORT_ADD_SEGMENT_ACK_MESSAGE_TYPE = "cloudsoft.dmn1.AddSegmentAck";

    /**
     * Key for a segment name. It is repeated once per segment in removal, discard and
     * segments-added status messages.
     */
    public static final String SEGMENT_NAME_PROPERTY = "segmentName";

    public static final String SEGMENT_SUMMARY_PROPERTY = "segmentSummary";

    /**
     * Set only on router switchover aborted messages, next to ROUTE_ID_PROPERTY, which holds the
     * recovery route id.
     */
    public static final String FAILED_ROUTE_ID_PROPERTY = "failedRouteId";

    public static final String ROUTER_SWITCHOVER_ABORTED_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverAborted";

    public static final String ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverRecovery";

    public static final String ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE = "cloudsoft.dmn1.RouterUpdateRecovery";

    /**
     * Status types live under "cloudsoft.dmn.status.", not "cloudsoft.dmn1.", so a check for the
     * dmn1 prefix does not match them.
     */
    public static final String STATUS_SEGMENT_ADDED_MESSAGE_TYPE = "cloudsoft.dmn.status.SegmentAdded";
    public static final String STATUS_SEGMENT_DEPARTED_MESSAGE_TYPE = "cloudsoft.dmn.status.SegmentDeparted";
    public static final String STATUS_SEGMENT_ARRIVED_MESSAGE_TYPE = "cloudsoft.dmn.status.SegmentArrived";
    public static final String STATUS_NODE_TYPE_GAINED_MESSAGE_TYPE = "cloudsoft.dmn.status.NodeTypeGained";
    public static final String STATUS_NODE_TYPE_LOST_MESSAGE_TYPE = "cloudsoft.dmn.status.NodeTypeLost";
    public static final String STATUS_ROUTER_CHANGED_MESSAGE_TYPE = "cloudsoft.dmn.status.RouterChanged";
    public static final String STATUS_NODE_BACKUPS_CHANGED_MESSAGE_TYPE = "cloudsoft.dmn.status.BackupsChanged";
    public static final String STATUS_LPP_MASTER_CHANGED_MESSAGE_TYPE = "cloudsoft.dmn.status.LppMasterChanged";
    public static final String STATUS_NODE_NO_LONGER_BACKUP_MESSAGE_TYPE = "cloudsoft.dmn.status.noLongerBackup";

    /**
     * Keys shared by status and handover-related messages; NEW_MEDIATOR_PROPERTY also closes a
     * segments-added status message.
     */
    public static final String OLD_TARGET_PROPERTY = "oldTarget";
    public static final String NEW_TARGET_PROPERTY = "newTarget";
    public static final String OLD_MEDIATOR_PROPERTY = "oldMediator";
    public static final String NEW_MEDIATOR_PROPERTY = "newMediator";
    public static final String NODE_BACKUPS_PROPERTY = "backups";
    /**
     * Holds the string form of the MontereyApplicationDescriptor in mediator init and in every LPP
     * init except the external one.
     */
    public static final String APP_DESCRIPTOR_PROPERTY = "appDescriptor";

    /**
     * Reads SEGMENT_HEADER only. Messages built without it, such as init, status or router update
     * messages, give whatever Message.getHeader returns for a missing key.
     */
    public static String getTagOfMessage(Message msg) {
        return msg.getHeader(SEGMENT_HEADER);
    }
    
    /**
     * One shared factory, built when the class loads. The String constants after it are
     * compile-time constants, so their position after this line does not affect initialisation.
     */
    public static final Dmn1MessageFactory INSTANCE = new Dmn1MessageFactory();

    /**
     * Common leading part of every handover message type below, from Begin through Aborted.
     * MEDIATION_MANAGEMENT_MESSAGE_TYPE does not start with it, because of its capital M and
     * missing dot.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_PREFIX = "cloudsoft.dmn1.mediation.management.handover.";
    public static final String MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.Begin";
    public static final String MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER = "cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter";
    /**
     * The header and the property below use the same string, "handover.uid".
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_UID_HEADER = "handover.uid";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID = "handover.uid";
    /**
     * Carries the failed handover's id in aborted messages, beside the recovery id held under
     * MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID.
     */
    public static final String FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID = "handover.faileduid";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT = "handover.segment";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD = "handover.m.old";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW = "handover.m.new";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_UPSTREAM_ROUTER = "handover.upstreamrouter";
    public static final String MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.State";
    public static final String ROUTED_BY_PROPERTY = "mediation.routed.by";
    public static final String FORWARDED_BY_PROPERTY = "mediation.forwarded.by";
    public static final String FORWARDED_PROPERTY = "mediation.forwarded";
    public static final String MEDIATION_SEGMENT_HANDOVER_UPDATE_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.RouterUpdate";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_ROUTER = "handover.mr";
    public static final String MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_LAST_FROM_OLD_M_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.DownstreamLastFromOld";
    public static final String MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_FIRST_FROM_NEW_M_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.DownstreamFirstFromNew";
    public static final String MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.DownstreamComplete";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_LPP = "handover.lpp";
    /**
     * CrossStreamComplete is itself a leading part of the AtOld and AtNew types, so only an exact
     * type comparison separates the three.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.CrossStreamComplete";
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtOld";
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtNew";
    public static final String MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.Aborted";

    public Dmn1MessageFactory() {
    }

    public Message newSegmentsAddedStatusMessage(Collection<SegmentSummary> segments, NodeId mediator) {
        // The segment names go into a key/value list that becomes the payload of the message, not
        // its properties: one SEGMENT_NAME_PROPERTY entry per summary uid, then the mediator last.
        // For example, uids x and y with mediator M give [segmentName=x, segmentName=y,
        // newMediator=<M string>]. An empty collection leaves only the mediator entry.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (SegmentSummary summary : segments) {
            properties.add(SEGMENT_NAME_PROPERTY, summary.getUid());
        }
        properties.add(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator));
        return newTypedMessageWithPayload(STATUS_SEGMENT_ADDED_MESSAGE_TYPE, properties);
    }

    public Message newSegmentDepartedStatusMessage(String segment, NodeId oldM, NodeId newM) {
        // Departed and arrived messages carry identical properties (segment, old mediator and new
        // mediator) and differ only in their type string.
        return newTypedMessageWithProperties(
                STATUS_SEGMENT_DEPARTED_MESSAGE_TYPE, 
                pair(SEGMENT_NAME_PROPERTY, segment), 
                pair(OLD_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldM)),
                pair(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newM)));
    }

    public Message newSegmentArrivedStatusMessage(String segment, NodeId oldM, NodeId newM) {
        return newTypedMessageWithProperties(
                STATUS_SEGMENT_ARRIVED_MESSAGE_TYPE, 
                pair(SEGMENT_NAME_PROPERTY, segment), 
                pair(OLD_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldM)),
                pair(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newM)));
    }

    public Message newNodeTypeGainedStatusMessage(Dmn1NodeType type, NodeId node) {
        // "node.Type" and "node.Address" are literal keys, not constants. The same spellings recur
        // in the other status messages, the node-down notification and the get-segments request,
        // so renaming one means changing all of them.
        return newTypedMessageWithProperties(
                STATUS_NODE_TYPE_GAINED_MESSAGE_TYPE, 
                pair("node.Type", type.toString()), 
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }
    
    public Message newNodeTypeLostStatusMessage(Dmn1NodeType type, NodeId node) {
        return newTypedMessageWithProperties(
                STATUS_NODE_TYPE_LOST_MESSAGE_TYPE, 
                pair("node.Type", type.toString()), 
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    public Message newRouterChangedStatusMessage(NodeId source, NodeId oldTarget, NodeId newTarget) {
        // The node whose router changed goes under "node.Address"; old and new targets go under
        // OLD_TARGET_PROPERTY and NEW_TARGET_PROPERTY.
        return newTypedMessageWithProperties(
                STATUS_ROUTER_CHANGED_MESSAGE_TYPE, 
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(source)),
                pair(OLD_TARGET_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldTarget)),
                pair(NEW_TARGET_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newTarget)));
    }

    public Message newBackupsChangedStatusMessage(NodeId source, Collection<NodeId> backups) {
        // All backups travel as one property. The collection is turned into an array sized to
        // backups.size(), and the whole array is converted to a string in a single call.
        return newTypedMessageWithProperties(
                STATUS_NODE_BACKUPS_CHANGED_MESSAGE_TYPE, 
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(source)),
                pair(NODE_BACKUPS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(backups.toArray(new NodeId[backups.size()]))));
    }

    public Message newLppMasterChangedStatusMessage(SourceId lppId, NodeId master) {
        // Fails fast and shows both values in the exception. The master node goes under
        // "node.Address" and the LPP id under MASTER_ID_PROPERTY.
        if (lppId == null || master == null) throw new NullPointerException("Must not be null: lppId="+lppId+"; master="+master);
        
        return newTypedMessageWithProperties(
                STATUS_LPP_MASTER_CHANGED_MESSAGE_TYPE, 
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(master)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)));
    }
    
    public Message newNoLongerBackupStatusMessage(NodeId node) {
        // The explicit check throws NullPointerException before any message is built.
        if (node == null) throw new NullPointerException("Must not be null: node="+node);
        
        return newTypedMessageWithProperties(
                STATUS_NODE_NO_LONGER_BACKUP_MESSAGE_TYPE, 
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    /**
     * Creates a basic mediation request message
     * 
     * @param originator
     *            the source of the request
     */
    public Message newMediationRequestMessage(SourceId originator, String userRef, String segment, Serializable data) {
        // The data becomes the payload and the segment goes under SEGMENT_HEADER. The originator's
        // string form goes under DESTINATION_ADDRESS_HEADER, the same header a response uses for
        // its LPP end.
        Message msg = newTypedMessageWithPayload(MEDIATION_REQUEST_MESSAGE_TYPE, data);
        msg.addHeader(SEGMENT_HEADER, segment);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(originator));
        msg.addHeader(USER_HEADER, userRef);
        return msg;
    }

    /**
     * Creates a basic mediation response message
     * 
     * @param destination
     *            address of the destination
     */
    public Message newMediationResponseMessage(SourceId destination, String userRef, String segment, Serializable data) {
        // Sets the same three headers as a request, in a different order; here the destination is
        // the SourceId the response is bound for.
        Message msg = newTypedMessageWithPayload(MEDIATION_RESPONSE_MESSAGE_TYPE, data);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        msg.addHeader(SEGMENT_HEADER, segment);
        msg.addHeader(USER_HEADER, userRef);
        return msg;
    }

    /**
     * Creates a mediation management control message carrying the given payload.
     */
    public Message newMediationManagementMessage(Serializable payload) {
        // Built with the control-message builder, unlike the typed-message builder used for
        // requests and responses.
        Message msg = newTypedControlMessageWithPayload(MEDIATION_MANAGEMENT_MESSAGE_TYPE, payload);
        return msg;
    }

    public Message newMediationBroadcastMessage(String segment, Object data) {
        // The cast requires data to be Serializable; any other object fails here with a
        // ClassCastException, while null passes the cast.
        Message msg = newTypedMessageWithPayload(MEDIATION_BROADCAST_MESSAGE_TYPE, (Serializable)data);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }

    public Message newMediatorInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamDeliveryAddress, Class<? extends MediationResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode){
        // Overload without upstream routers: the message carries only the four common init
        // properties.
        return newTypedTransitionMessageWithProperties(MEDIATION_CONTROL_INIT_MESSAGE_TYPE, transitionId, newMediatorInitProperties(appDescriptor, downstreamDeliveryAddress, resilienceClass, resilienceReplicationMode));
    }

    public Message newMediatorInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouter, Class<? extends MediationResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode, Collection<NodeId> upstreamRouters){
        StringKeyValuePairArrayList properties = newMediatorInitProperties(appDescriptor, downstreamRouter, resilienceClass, resilienceReplicationMode);
        
        // Appends one upstream-router entry per router after the common properties. An empty
        // collection gives the same properties as the shorter overload.
        for (NodeId upstreamRouter : upstreamRouters){
            properties.add(MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        }
        return newTypedTransitionMessageWithProperties(MEDIATION_CONTROL_INIT_MESSAGE_TYPE, transitionId, properties);
    }
    
    private StringKeyValuePairArrayList newMediatorInitProperties(MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouter, Class<? extends MediationResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        // Order: app descriptor, downstream address, resilience processor class name (prefixed for
        // loading by the inherited class-loading context), then replication mode as text.
        // resilienceReplicationMode must not be null, because toString is called on it.
        return new StringKeyValuePairArrayList(
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                pair(MEDIATION_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouter)), 
                pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)),
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()));
    }

    public Message newMediatorAddSegmentMessage(TransitionId transitionId, Collection<SegmentSummary> segments){
        // Copies the segments into a new ArrayList, so the payload is always an ArrayList whatever
        // collection the caller passed.
        return newTypedTransitionMessageWithPayload(MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE, transitionId, new ArrayList<SegmentSummary>(segments));
    }

    /**
     * Pre-renders one segment-to-mediator mapping. addressString is the form placed in the
     * message, and conciseAddressString is the NodeId's own toString, used only by this entry's
     * toString.
     */
    public static final class RouterUpdateEntry {
        public static RouterUpdateEntry create(String segmentName, NodeId address) {
            return new RouterUpdateEntry(segmentName, address);
        }

        public final String segmentName;
        public final String addressString;

        private final String conciseAddressString;

        /**
         * Both strings are fixed at construction, so later uses of the entry never touch the
         * NodeId again. A null address cannot produce an entry, because address.toString() is
         * called here.
         */
        private RouterUpdateEntry(String segmentName, NodeId address) {
            this.segmentName = segmentName;
            this.addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
            this.conciseAddressString = address.toString();
        }

        @Override
        public String toString() {
            // Prints as the segment name, then "->", then the node's own text, for example "s7->"
            // followed by the node.
            return segmentName + "->" + conciseAddressString;
        }
    }

    public Message newRouterUpdateMessage(TransitionId transitionId, RouterUpdateEntry... entries) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        // One property per entry, keyed by the prefix plus the segment name and valued with the
        // pre-rendered address. Called with no entries, it builds an update with no properties.
        for (RouterUpdateEntry entry : entries) {
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX + entry.segmentName, entry.addressString);
        }

        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_MESSAGE_TYPE, transitionId, properties);
        // The guard means the message is only turned into log text when FINE logging is on.
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: " + msg);
        return msg;
    }

    /**
     * Tells the router to route messages with the specified segments to a
     * specific MediatorNode (identified by its address). To switch the routing
     * of segments to different mediators, use {@link #newRouterUpdateMessage(TransitionId, RouterUpdateEntry...)}.
     * 
     * @param transitionId
     *            the transitionId of the migration
     * @param mediator
     *            the mediator to route to
     * @param segments
     *            names of the segments to route to the mediator
     */
    public Message newRouterUpdateMessageDelta(TransitionId transitionId, NodeId mediator, Collection<String> segments) {
        // The mediator's string form is computed once and reused for every segment, so segments
        // [a, b] give properties segment:a and segment:b with the same value. An empty collection
        // builds an update with no entries.
        String mediatorString = JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator);
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String s : segments)
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX + s, mediatorString);

        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_MESSAGE_TYPE, transitionId, properties);
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: " + msg);
        return msg;
    }
    
    public Message newRouterUpdateMessageRemoval(TransitionId transitionId, Collection<String> segments){
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        // Only segment names go out, each under the same SEGMENT_NAME_PROPERTY key, with no target
        // address.
        for (String s : segments)
            properties.add(SEGMENT_NAME_PROPERTY, s);

        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_REMOVALS_MESSAGE_TYPE, transitionId, properties);
        if (LOG.isLoggable(Level.FINE))
            LOG.fine("created router update msg: " + msg);
        return msg;        
    }
    
    public Message newRouterUpdateRecoveryMessage(TransitionId transitionId, Map<String, NodeId> newSegmentAllocations) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        
        // Uses the router update key and value format; entries follow the map's own iteration
        // order, and an empty map gives no entries.
        for (Map.Entry<String, NodeId> entry : newSegmentAllocations.entrySet()) {
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX+entry.getKey(), JarUrlUtils.toStringUsingDefaultClassloadingContext(entry.getValue()));
        }
        Message msg = newTypedMessageWithPayload(ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE, properties);
        
        msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE, transitionId, properties);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("created router update msg: "+msg); 
        
        return msg;
    }

    public Message newProxySetDownstreamRecipientsMessage(TransitionId transitionId, Map<SourceId, NodeId> recipients){
        // Rejects a null LPP id before building. For maps that refuse null lookups, such as
        // ConcurrentHashMap, the contains call itself throws NullPointerException, so the caller
        // sees that exception either way.
        if (recipients.keySet().contains(null)) throw new NullPointerException("LPP ids must not be null: transitionId="+transitionId+"; recipients="+recipients);
        
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        // Each map entry becomes one property: key "lpp:" plus the LPP id's string form, value the
        // node's string form.
        for (Map.Entry<SourceId, NodeId> entry : recipients.entrySet()){
            SourceId lppId = entry.getKey();
            NodeId nodeId = entry.getValue();
            properties.add(PROXY_UPDATE_LPP_PROPERTY_PREFIX+JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(nodeId));
        }
        return newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE, transitionId, properties);
    }

    public Message newDownstreamSetAddDeltaMessage(TransitionId transitionId, SourceId lppId, NodeId node){
        // Both ids must be non-null. The message carries a single lpp-prefixed entry in the same
        // format as one entry of the full set.
        if (lppId == null || node == null) throw new NullPointerException("Must not be null: transitionId="+transitionId+"; lppId="+lppId+"; node="+node);
        return newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE, transitionId, pair(PROXY_UPDATE_LPP_PROPERTY_PREFIX+JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    public Message newDownstreamSetRemoveDeltaMessage(TransitionId transitionId, SourceId lppId, NodeId node){
        // Same check and format as the addition delta; only the message type marks this entry as a
        // removal.
        if (lppId == null || node == null) throw new NullPointerException("Must not be null: transitionId="+transitionId+"; lppId="+lppId+"; node="+node);
        return newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE, transitionId, pair(PROXY_UPDATE_LPP_PROPERTY_PREFIX+JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    public Message newExternalLppInitMessage(TransitionId transitionId, NodeId downstreamRouterAddress, 
                                             Class<? extends LppResilienceProcessor> resilienceClass,
                                             ResilienceReplicationMode resilienceReplicationMode,
                                             NodeId managerAddress, 
                                             NodeId monitorAddress,
                                             SourceId lppId) {
        // External LPP init has no app descriptor and no IS_MASTER_PROPERTY, but adds manager and
        // monitor addresses; the processor class is LppNodeProcessor.
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)), 
                pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()), 
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(MANAGER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(managerAddress)),
                pair(MONITOR_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddress)));
    }
    
    public Message newLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode, SourceId lppId) {
        // The assertion only runs when assertions are enabled; otherwise a null descriptor goes on
        // to the string conversion.
        assert appDescriptor !=null;
        // Master LPP init: the common resilience properties, LppNodeProcessor as processor class,
        // the LPP id under MASTER_ID_PROPERTY and isMaster "true".
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)), 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)), 
                pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()), 
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),                 pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString()));
    }
    
    public Message newLppBackupInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        assert appDescriptor !=null;
        // Backup init mirrors the master init but sends isMaster "false" and no
        // MASTER_ID_PROPERTY, so this message gives the backup no LPP id.
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)), 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)), 
                pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()), 
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
                pair(IS_MASTER_PROPERTY, Boolean.FALSE.toString()));
    }
    
    public Message newLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Collection<NodeId> upstreamRouters, SourceId lppId) {
        assert appDescriptor !=null;
        // Pub-sub LPP init has no resilience class or replication mode and one upstream-router
        // entry per router, with LppNodeProcessorForPubSub as processor class and the master flag
        // and LPP id last.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor));
        properties.add(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress));
        
        for (NodeId upstreamRouter : upstreamRouters) {
            properties.add(LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        }
        
        properties.add(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessorForPubSub.class));                 
        properties.add(IS_MASTER_PROPERTY, Boolean.TRUE.toString());
        properties.add(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId));
        
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, properties);
    }

    public Message newHubLppInitMessage(TransitionId transitionId,
                                        MontereyApplicationDescriptor appDescriptor,
                                        NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass,
                                        ResilienceReplicationMode resilienceReplicationMode,
                                        SourceId lppId) {
        assert appDescriptor != null;
        // Hub master init: the same properties as the plain master init, but with
        // HubLppNodeProcessor as the processor class.
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)), 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)), 
                pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()), 
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessor.class)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString()));
    }
    
    public Message newHubLppBackupInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Class<? extends LppResilienceProcessor> resilienceClass, ResilienceReplicationMode resilienceReplicationMode) {
        assert appDescriptor !=null;
        // Hub backup init sends isMaster "false" and no LPP id, like the plain backup init, but
        // names HubLppNodeProcessor.
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)), 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)), 
                pair(RESILIENCE_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, resilienceReplicationMode.toString()), 
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessor.class)),
                pair(IS_MASTER_PROPERTY, Boolean.FALSE.toString()));
    }

    public Message newHubLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouterAddress, Collection<NodeId> upstreamRouters, SourceId lppId) {
        assert appDescriptor !=null;
        // Pub-sub hub init follows the pub-sub LPP init layout, with HubLppNodeProcessorForPubSub
        // as the processor class.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor));
        properties.add(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress));
        
        for (NodeId upstreamRouter : upstreamRouters) {
            properties.add(LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        }
        
        properties.add(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessorForPubSub.class));                 
        properties.add(IS_MASTER_PROPERTY, Boolean.TRUE.toString());
        properties.add(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId));
        
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, properties);
    }

    public Message newSatelliteLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId relayLppAddress, SourceId lppId) {
        assert appDescriptor !=null;
        // Satellite init puts the relay LPP's address under the downstream key, sends no
        // resilience class or mode, and names SatelliteLppNodeProcessor as the processor class.
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)), 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(relayLppAddress)), 
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, getClassLoadingContext().getPrefixedClassnameForLoading(SatelliteLppNodeProcessor.class)),                 
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString()));
    }
    
    public Message newSatelliteHelloMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId) {
        // A data-plane transition message with address and id only; the five-argument overload
        // adds throttle and drop-stale settings.
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_HELLO_MESSAGE_TYPE, transitionId, 
                pair(LPP_SATELLITE_HELLO_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)), 
                pair(LPP_SATELLITE_HELLO_ID_PROPERTY, satelliteId));
    }
    
    public Message newSatelliteHelloAbortMessage(TransitionId transitionId, NodeId satelliteAddress) {
        return newTypedTransitionMessageWithProperties(LPP_SATELLITE_HELLO_ABORT_MESSAGE_TYPE, transitionId, 
                pair(LPP_SATELLITE_HELLO_ABORT_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)));
    }

    public Message newSatelliteGoodbyeMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId) {
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_GOODBYE_MESSAGE_TYPE, transitionId, 
                pair(LPP_SATELLITE_GOODBYE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)), 
                pair(LPP_SATELLITE_GOODBYE_ID_PROPERTY, satelliteId));
    }
    
    public Message newSatelliteHelloMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId, int updatePeriod, boolean dropStaleBroadcasts) {
        // Numbers and flags are sent as text, so updatePeriod 500 and dropStaleBroadcasts true
        // give throttle "500" and dropStale "true".
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_HELLO_MESSAGE_TYPE, transitionId, 
                pair(LPP_SATELLITE_HELLO_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)), 
                pair(LPP_SATELLITE_HELLO_ID_PROPERTY, satelliteId),
                pair(LPP_SATELLITE_HELLO_THROTTLE_PROPERTY, Integer.toString(updatePeriod)),
                pair(LPP_SATELLITE_HELLO_DROP_STALE_PROPERTY, Boolean.toString(dropStaleBroadcasts)));
    }

    public Message newMediationSegmentHandoverBegin(TransitionId transitionId, String segment, NodeId mOld, NodeId mNew) {
        assert transitionId != null;
        // The transition id's string form is sent as the handover uid. The builders below that
        // take no handoverId argument do the same.
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew)));
    }

    /**
     * Serializable payload of a handover-state message. It holds the segment's state, resilience
     * and metric handover state, the segment summary, the two mediators and the upstream routers.
     * The first public constructor leaves resilienceState null, and the second sets the upstream
     * routers to an empty set.
     */
    public static class StateTransferRecord implements Serializable {
        private static final long serialVersionUID = 1650260386293103819L;
        private final String transferUid;
        private final Serializable state;
        private final NodeId destinationNode;
        private final NodeId sourceNode;
        private final Collection<NodeId> upstreamRouters;
        private final ResilienceHandoverState resilienceState;
        private final MetricHandoverState metricState;
        private final SegmentSummary summary;

        /**
         * Prepare-for-accepting form: carries the upstream routers and a null resilience state.
         */
        public StateTransferRecord(String transferUid, NodeId source, NodeId destination, Collection<NodeId> upstreamRouters, Serializable state, MetricHandoverState metricState, SegmentSummary summary) {
            this(transferUid, source, destination, upstreamRouters, state, (ResilienceHandoverState)null, metricState, summary);
        }
        
        /**
         * State form: carries the resilience state and an empty upstream-router set.
         */
        public StateTransferRecord(String transferUid, NodeId source, NodeId destination, Serializable state, ResilienceHandoverState resilienceState, MetricHandoverState metricState, SegmentSummary summary) {
            this(transferUid, source, destination, Collections.<NodeId>emptySet(), state, resilienceState, metricState, summary);
        }
        
        /**
         * The only place that assigns the fields; both public constructors delegate here.
         */
        private StateTransferRecord(String transferUid, NodeId source, NodeId destination, Collection<NodeId> upstreamRouters, Serializable state, ResilienceHandoverState resilienceState, MetricHandoverState metricState, SegmentSummary summary) {
            this.transferUid = transferUid;
            this.sourceNode = source;
            this.destinationNode = destination;
            this.summary = summary;
            // Passed through CollectionsUtils.unmodifiableCopy, and getUpstreamRouters returns
            // that result.
            this.upstreamRouters = unmodifiableCopy(upstreamRouters);
            this.state = state;
            this.resilienceState = resilienceState;
            this.metricState = metricState;
        }
        
        public String getId() {
            return transferUid;
        }
        
        public Serializable getState() {
            return state;
        }
        
        public ResilienceHandoverState getResilienceState() {
            return resilienceState;
        }

        public MetricHandoverState getMetricState() {
            return metricState;
        }
        
        public NodeId getDestinationNode() {
            return destinationNode;
        }
        
        public NodeId getSourceNode() {
            return sourceNode;
        }
        public Collection<NodeId> getUpstreamRouters() {
            return upstreamRouters;
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }
    }
    
    public Message newMediationSegmentHandoverState(TransitionId transitionId, NodeId oldM, NodeId newM, Serializable state, ResilienceHandoverState resilienceState, MetricHandoverState metricState, SegmentSummary summary) {
        assert transitionId != null;
        // Uses the state-carrying constructor, so the record's upstream-router collection is
        // empty.
        return newTypedTransitionDataplaneMessageWithPayload(MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE, transitionId, 
                new StateTransferRecord(transitionId.getTransitionIdAsString(), oldM, newM, state, resilienceState, metricState, summary));
    }
    
    public Message newMediationSegmentHandoverPrepareForAcceptingSegment(TransitionId transitionId, NodeId oldM, NodeId newM, Collection<NodeId> upstreamRouters, Serializable state, MetricHandoverState metricState, SegmentSummary summary) {
        assert transitionId != null;
        // Uses the same message type and builder as newMediationSegmentHandoverState and differs
        // only in the record it carries, for example a null getResilienceState().
        return newTypedTransitionDataplaneMessageWithPayload(MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE, transitionId, 
                new StateTransferRecord(transitionId.getTransitionIdAsString(), oldM, newM, upstreamRouters, state, metricState, summary));
    }
    
    public Message newMediationSegmentHandoverCompleteForUpstreamRouter(TransitionId transitionId, String handoverId, String segment, NodeId upstreamRouter) {
        assert transitionId != null;
        // The segment is set both as a property and as SEGMENT_HEADER. The handover id and the
        // upstream router travel as properties.
        Message msg = newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UPSTREAM_ROUTER, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter)));
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }
    
    public Message newMediationSegmentHandoverUpdateRouter(TransitionId transitionId, NodeId mRouter, String segment, NodeId mOld, NodeId mNew) {
        assert transitionId != null;
        // Names the router being updated and the old and new mediators; the uid comes from the
        // transition id.
        return newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_UPDATE_ROUTER_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_ROUTER, JarUrlUtils.toStringUsingDefaultClassloadingContext(mRouter)), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew)));
    }
    
    public Message newMediationSegmentHandoverDownstreamLastFromOld(TransitionId transitionId, String handoverId, String segment) {
        assert transitionId != null;
        // Last-from-old and first-from-new carry the same two properties, handover id and segment,
        // and differ only in type. The caller supplies the handover id instead of it being taken
        // from the transition id.
        return newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_LAST_FROM_OLD_M_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }
    
    public Message newMediationSegmentHandoverDownstreamFirstFromNew(TransitionId transitionId, String handoverId, String segment) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_FIRST_FROM_NEW_M_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }
    
    public Message newMediationSegmentHandoverDownstreamComplete(TransitionId transitionId, String segment, NodeId lppReporting) {
        assert transitionId != null;
        // Reports downstream completion with the reporting LPP's address; the uid comes from the
        // transition id.
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_LPP, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppReporting)));
    }
    
    public Message newMediationSegmentHandoverCrossStreamComplete(TransitionId transitionId, String segment) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }
    
    public Message newMediationSegmentHandoverCrossStreamCompleteAtOld(TransitionId transitionId, String handoverId, String segment, NodeId mOld) {
        assert transitionId != null;
        // AtOld names the old mediator under M_OLD, while AtNew below names the new one under
        // M_NEW.
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)));
    }
    
    public Message newMediationSegmentHandoverCrossStreamCompleteAtNew(TransitionId transitionId, String handoverId, String segment, NodeId mNew) {
        assert transitionId != null;
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE, transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment), 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew)));
    }

    /**
     * Notifies handover participants that a failed handover process
     * has been aborted.
     * 
     * @param recoveryHandoverId the new handover id
     * @param failedHandoverId the id of the handover that has failed
     */
    public Message newMediationSegmentHandoverAbortedMessage(TransitionId transitionId, String recoveryHandoverId, String failedHandoverId, String segment) {
        // Carries the recovery and the failed handover ids under separate keys; the five-argument
        // overload also adds a mediator.
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE, transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, recoveryHandoverId),
                pair(FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, failedHandoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }
    
    /**
     * Notifies handover participants that a failed handover process
     * has been aborted, naming the mediator that now holds the segment.
     * 
     * @param recoveryHandoverId the new handover id
     * @param failedHandoverId the id of the handover that has failed
     */
    public Message newMediationSegmentHandoverAbortedMessage(TransitionId transitionId, String recoveryHandoverId, String failedHandoverId, String segment, NodeId mediator) {
        // The mediator goes under MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, the key the begin
        // message uses for the new mediator.
        return newTypedTransitionMessageWithProperties(MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE, transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, recoveryHandoverId),
                pair(FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, failedHandoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator)));
    }
    
    /** Notifies that the old router has failed and routing switches to the new router. */
    public Message newRouterSwitchoverOnOldRouterFailureMessage(TransitionId transitionId, String newRouteId, NodeId oldRouter, NodeId newRouter) {
        // Same three properties as the initiate message; only the type differs.
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE, transitionId,
                pair(ROUTE_ID_PROPERTY, newRouteId),
                pair(ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldRouter)),
                pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter)));
    }
    
    /**
     * Router switchover recovery message naming the new router and the recovery route id.
     */
    public Message newRouterSwitchoverRecoveryMessage(TransitionId transitionId, String recoveryRouteId, NodeId newRouter) {
        // Carries only the recovery route id and the new router, with no old router.
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE, transitionId,
                pair(ROUTE_ID_PROPERTY, recoveryRouteId),
                pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter)));
    }
    
    public Message newRouterSwitchoverAbortedMessage(TransitionId transitionId, String recoveryRouteId, String failedRouteId) {
        // The failed route id and the recovery route id go under separate keys.
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_ABORTED_MESSAGE_TYPE, transitionId,
                pair(FAILED_ROUTE_ID_PROPERTY, failedRouteId),
                pair(ROUTE_ID_PROPERTY, recoveryRouteId));
    }
    
    public Message newRouterSwitchoverInitiateMessage(TransitionId transitionId, String newRouteId, NodeId oldRouter, NodeId newRouter) {
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE, transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId), 
                pair(ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldRouter)), 
                pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter)));
    }
    
    public Message newRouterSwitchoverGoodbyeRouterMessage(TransitionId transitionId, String newRouteId) {
        // Goodbye, hello, last-via-old and first-via-new each carry only the route id and use the
        // data-plane transition builder.
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_GOODBYE_ROUTER_MESSAGE_TYPE, transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }
    
    public Message newRouterSwitchoverHelloRouterMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_HELLO_ROUTER_MESSAGE_TYPE, transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }
    
    public Message newRouterSwitchoverLastViaOldMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_LAST_VIA_OLD_MESSAGE_TYPE, transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }
    
    public Message newRouterSwitchoverFirstViaNewMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(ROUTER_SWITCHOVER_FIRST_VIA_NEW_MESSAGE_TYPE, transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }
    
    public Message newRouterSwitchoverDownstreamUnstableMessage(TransitionId transitionId, String newRouteId, Collection<NodeId> downstreamAddresses) {
        // A HashSet removes duplicate addresses, so [A, B, A] gives two downstream entries. Their
        // order follows the HashSet, not the input, and the route id always comes first.
        final Collection<NodeId> uniqueDownstreamAddresses = new HashSet<>(downstreamAddresses);
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(ROUTE_ID_PROPERTY, newRouteId);
        for (NodeId downstreamAddress : uniqueDownstreamAddresses) {
            String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamAddress);
            properties.add(ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY, addressString);
        }

        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_DOWNSTREAM_UNSTABLE_MESSAGE_TYPE, transitionId, properties);
    }
    
    public Message newRouterSwitchoverDownstreamStableMessage(TransitionId transitionId, String newRouteId, NodeId address) {
        final String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
        return newTypedTransitionMessageWithProperties(ROUTER_SWITCHOVER_DOWNSTREAM_STABLE_MESSAGE_TYPE, transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId),
                pair(ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY, addressString));
    }
    
    public Message newAddSegmentMessage(SegmentSummary segment, String messageUid, NodeId sender) {
        // The sender and the segment summary travel together as a CollectionsUtils.Pair payload.
        // The uid goes in the "message.uid" header, the same key the ack uses.
        CollectionsUtils.Pair<NodeId, SegmentSummary> data = new CollectionsUtils.Pair<NodeId, SegmentSummary>(sender, segment);
        Message msg = newTypedMessageWithPayload(SEGMENT_SUPPORT_ADD_SEGMENT_MESSAGE_TYPE, data);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }
    
    public Message newGetSegmentsMessage(String messageUid, NodeId sender) {
        String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(sender);
        // The sender goes under "node.Address", the key the status messages use for a node.
        Message msg = newTypedMessageWithProperties(SEGMENT_SUPPORT_GET_SEGMENTS_MESSAGE_TYPE, pair("node.Address", addressString));
        msg.addHeader("message.uid", messageUid);
        return msg;
    }
    public Message newAddSegmentAckMessage(String messageUid) {
        // The ack has no payload or properties, only its type and the uid header.
        Message msg = newTypedMessage(SEGMENT_SUPPORT_ADD_SEGMENT_ACK_MESSAGE_TYPE);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }
    public Message newGetSegmentAckMessage(Collection<? extends SegmentSummary> segments, String messageUid) {
        // A LinkedHashMap keyed by segment uid keeps the input order. A repeated uid keeps its
        // first position but the last summary, so [a1, b, a2], with a1 and a2 sharing uid a, gives
        // {a=a2, b}. The cast always succeeds because LinkedHashMap is Serializable.
        Map<String, SegmentSummary> serializableSegments = new LinkedHashMap<String, SegmentSummary>();
        for (SegmentSummary segmentSummary : segments) {
            serializableSegments.put(segmentSummary.getUid(), segmentSummary);
        }
        Message msg = newTypedMessageWithPayload(SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE, (Serializable) serializableSegments);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }
        
    public Message newDescribeMesage() {
        return newTypedMessage(DESCRIBE_MESSAGE_TYPE);
    }
    
    public Message newDescribeResponseMessage(NodeDescription description) {
        return newTypedMessageWithPayload(DESCRIBE_MESSAGE_RESPONSE_TYPE, description);
    }
    
    /**
     * Payload of a describe response: the node and its role. Subclasses fix the role and add what
     * that kind of node reports.
     */
    public static abstract class NodeDescription implements Serializable {
        private static final long serialVersionUID = 3076049007293165921L;
        public final NodeId node;
        public final Dmn1NodeType type;
        
        public NodeDescription(NodeId node, Dmn1NodeType type) {
            this.node = node;
            this.type = type;
        }
    }
    
    /**
     * Common LPP fields: router, active downstream migration uids, buffered routes and resilience
     * description. The collections are stored by reference, so later changes by the caller show in
     * the description.
     */
    public static abstract class LppDescription extends NodeDescription {
        private static final long serialVersionUID = -5912733229294430347L;
        
        public final NodeId router;
        public final Collection<String> activeDownstreamMigrationUids;
        public Collection<String> routesBuffered;
        public final ResilienceDescription resilienceDescription;
        
        public LppDescription(NodeId node, Dmn1NodeType nodeType, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, nodeType);
            this.router = router;
            this.activeDownstreamMigrationUids = activeDownstreamMigrationUids;
            this.routesBuffered = routesBuffered;
            this.resilienceDescription = resilienceDescription;
        }
    }
    
    /**
     * Plain LPP, reported with type LPP.
     */
    public static class VanillaLppDescription extends LppDescription {
        private static final long serialVersionUID = -7679584100927147848L;

        public VanillaLppDescription(NodeId node, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.LPP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
        }
    }
    
    /**
     * Backup LPP, reported with type LPP_BACKUP.
     */
    public static class BackupLppDescription extends LppDescription {
        private static final long serialVersionUID = -5209987346225649086L;

        public BackupLppDescription(NodeId node, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.LPP_BACKUP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
        }
    }

    /**
     * A hub LPP also reports type LPP, like VanillaLppDescription, so only its class and
     * satellites field set it apart.
     */
    public static class HubLppDescription extends LppDescription {
        private static final long serialVersionUID = -2823910411565702901L;
        public final Collection<NodeId> satellites;

        public HubLppDescription(NodeId node, NodeId router, Collection<NodeId> satellites, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.LPP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
            this.satellites = satellites;
        }
    }

    /**
     * Fixes type SATELLITE_BOT, empty migration and route sets, and ResilienceDescription.NONE;
     * only node and router vary.
     */
    public static class SatelliteLppDescription extends LppDescription {
        private static final long serialVersionUID = 4541197898138769145L;

        public SatelliteLppDescription(NodeId node, NodeId router) {
            super(node, Dmn1NodeType.SATELLITE_BOT, router, Collections.<String>emptySet(), Collections.<String>emptySet(), ResilienceDescription.NONE);
        }
    }

    /**
     * Router description with type MR: a routing table from segment name to node, and the active
     * handover id for each segment; both maps are stored by reference.
     */
    public static class MrDescription extends NodeDescription {
        private static final long serialVersionUID = 7087021247295510426L;
        
        public final Map<String, NodeId> routingTable;
        public final Map<String, String> activeHandoversBySegment;
        
        public MrDescription(NodeId node, Map<String, NodeId> routingTable, Map<String, String> activeHandoversBySegment) {
            super(node, Dmn1NodeType.MR);
            this.routingTable = routingTable;
            this.activeHandoversBySegment = activeHandoversBySegment;
        }
    }
    
    /**
     * Mediator description with type M: its router, the segments it holds, those departing and
     * arriving, buffered routes and resilience description, all stored by reference.
     */
    public static class MediatorDescription extends NodeDescription {
        private static final long serialVersionUID = 6346421394828286128L;
        
        public final NodeId router;
        public final Collection<String> segments;
        public final Collection<String> segmentsDeparting;
        public final Collection<String> segmentsArriving;
        public final Collection<String> routesBuffered;
        public final ResilienceDescription resilienceDescription;
        
        public MediatorDescription(NodeId node, NodeId router, Collection<String> segments, Collection<String> segmentsDeparting, Collection<String> segmentsArriving, Collection<String> routesBuffered, ResilienceDescription resilienceDescription) {
            super(node, Dmn1NodeType.M);
            this.segments = segments;
            this.router = router;
            this.segmentsDeparting = segmentsDeparting;
            this.segmentsArriving = segmentsArriving;
            this.routesBuffered = routesBuffered;
            this.resilienceDescription = resilienceDescription;
        }
    }
    
    /**
     * Description with type TP, holding its map from LPP id to downstream node, stored by
     * reference.
     */
    public static class TpDescription extends NodeDescription {
        private static final long serialVersionUID = 2649517541411583295L;
        
        public final Map<SourceId, NodeId> downstreamLpps;
        
        public TpDescription(NodeId node, Map<SourceId, NodeId> downstreamLpps) {
            super(node, Dmn1NodeType.TP);
            this.downstreamLpps = downstreamLpps;
        }
    }
    
    //------------------------------------
    // Resilience
    public static final String SEQUENCE_NUMBER_HEADER = "resilience.seq";
    public static final String SENDER_ROUTE_HEADER = "resilience.route";
    public static final String SOURCE_ID_HEADER = "resilience.source";
    public static final String DESTINATION_ID_HEADER = "resilience.destination";
    /**
     * Backup-side types begin with "resilience.backup", master-side types with "resilience.master"
     * and promotion types with "resilience.promote". Some types are leading parts of others, such
     * as event within eventack and eventbatch, so only exact matching tells those apart.
     */
    public static final String RESILIENCE_BACKUP_MESSAGE_TYPE_PREFIX = "resilience.backup";
    public static final String RESILIENCE_REPLICATE_EVENT_BATCH_MESSAGE_TYPE = "resilience.backup.eventbatch";
    public static final String RESILIENCE_REPLICATE_EVENT_MESSAGE_TYPE = "resilience.backup.event";
    public static final String RESILIENCE_REPLICATE_EVENT_ACK_MESSAGE_TYPE = "resilience.backup.eventack";
    public static final String DISCARD_BACKUPS_FROM_MASTER_MESSAGE_TYPE = "resilience.backup.discardAllFromMaster";
    public static final String DISCARD_SEGMENT_BACKUPS_MESSAGE_TYPE = "resilience.backup.discardSegments";
    public static final String RESILIENCE_MASTER_MESSAGE_TYPE_PREFIX = "resilience.master";
    /**
     * Used for acks to an LPP and to a mediator; only the routing header differs between the two.
     */
    public static final String RESILIENCE_ACK_MESSAGE_TYPE = "resilience.master.ack";
    /**
     * addressList is a leading part of addressListResponse and addressList.forced. Both requests
     * carry a BackupAddressesRecord payload and a correlation id header.
     */
    public static final String CHANGE_BACKUP_ADDRESS_LIST_MESSAGE_TYPE = "resilience.master.addressList";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE = "resilience.master.addressListResponse";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_FORCING_REPUBLISH_MESSAGE_TYPE = "resilience.master.addressList.forced";
    public static final String RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE = "resilience.master.missedMessages";
    public static final String RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE = "resilience.master.missedMessagesWrongNode";
    public static final String RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE = "resilience.master.askForMissedMessages";
    public static final String NODE_DOWN_NOTIFICATION_MESSAGE_TYPE = "resilience.master.nodeDownNotifiaction";
    public static final String RESILIENCE_PROMOTER_MESSAGE_TYPE_PREFIX = "resilience.promote";
    public static final String LOCAL_PROMOTE_LPP_BACKUP_MESSAGE_TYPE = "resilience.promote.lpp";
    /**
     * "resilience.promote.segment" is itself a leading part of the from-master type.
     */
    public static final String LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE = "resilience.promote.segment";
    public static final String LOCAL_PROMOTE_SEGMENT_BACKUP_FROM_MASTER_MESSAGE_TYPE = "resilience.promote.segment.from.master";
    public static final String RESILIENCE_PRE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE = "resilience.promote.pre.segmentOnHandoverFailure";
    public static final String RESILIENCE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE = "resilience.promote.segmentOnHandoverFailure";
    
    /**
     * isMaster is a leading part of isMasterResponse.
     */
    public static final String IS_SEGMENT_MASTER_MESSAGE_TYPE = "resilience.master.isMaster";
    public static final String IS_SEGMENT_MASTER_RESPONSE_TYPE = "resilience.master.isMasterResponse";
    
    /**
     * Holds the resilience processor class name as prefixed by the class-loading context. It is
     * set in mediator init and in the plain, backup, hub and external LPP inits, but not the
     * pub-sub or satellite ones.
     */
    public static final String RESILIENCE_CLASS_PROPERTY = "resilience.class";
    public static final String RESILIENCE_REPLICATION_MODE_PROPERTY = "resilience.replicationMode";
    public static final String NODE_PROPERTY = "node";
    public static final String MASTER_NODE_PROPERTY = "nodeMaster";
    public static final String REQUESTER_ID_PROPERTY = "requester";
    public static final String FROM_ID_PROPERTY = "from";
    
    /**
     * Holds an LPP's SourceId in LPP init, LPP-master-changed and promote messages, but the master
     * NodeId in the change-backup-address-list response.
     */
    public static final String MASTER_ID_PROPERTY = "masterId";
    public static final String IS_MASTER_PROPERTY = "isMaster";
    public static final String LPP_MASTER_PROCESSOR_CLASS_PROPERTY = "lppMasterProcessorClass";
    public static final String DOWN_NODE_PROPERTY = "downNode";
    /**
     * The sequence number, as text, after which missed messages are asked for.
     */
    public static final String SINCE_SEQ_NUM_PROPERTY = "sinceSeqNum";
    public static final String CORRELATION_ID_HEADER = "correlationId";
    public static final String NODE_ID_HEADER = "nodeId";
    public static final String RESULT_PROPERTY = "result";
    public static final String MANAGER_ADDRESS_PROPERTY = "managerAddress";
    public static final String MONITOR_ADDRESS_PROPERTY = "monitorAddress";

    public Message newNodeDownNotificationMessage(TransitionId transitionId, NodeId failedNode, Dmn1NodeType nodeType) {
        // Names the failed node and its type under "node.Type", taken with name() rather than
        // toString() as the status messages do.
        return newTypedTransitionMessageWithProperties(NODE_DOWN_NOTIFICATION_MESSAGE_TYPE, transitionId,
                pair(DOWN_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(failedNode)),
                pair("node.Type", nodeType.name()));
    }
    
    public Message newAckToLpp(SourceId destination, MessageDescriptor descriptor){
        // Acks to an LPP and to a mediator share the type and the MessageDescriptor payload. This
        // one is addressed by DESTINATION_ADDRESS_HEADER, the next by SEGMENT_HEADER.
        Message msg = newTypedMessageWithPayload(RESILIENCE_ACK_MESSAGE_TYPE, descriptor);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        return msg;
    }

    public Message newAckToMediator(String segment, MessageDescriptor descriptor){
        Message msg = newTypedMessageWithPayload(RESILIENCE_ACK_MESSAGE_TYPE, descriptor);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }

    public Message newReplicateEventMessage(ResilienceEventRecord record) {
        // Retries only on ConcurrentModificationException, which the log text treats as a
        // serialization problem; any other exception propagates at once.
        final int MAX_NUM_ATTEMPTS = 10;
        
        int attempts = 0;
        // Trace: a failure on attempt 1 logs "...; will retry", attempt 2 logs "... 2 times
        // consecutively; will retry", and attempt 10 logs "... 10 times consecutively; aborting"
        // before RuntimeWrappedException is thrown. A success on any attempt returns immediately.
        while (true) {
            attempts++;
            try {
                return newTypedResilienceMessageWithPayload(RESILIENCE_REPLICATE_EVENT_MESSAGE_TYPE, record);
            } catch (ConcurrentModificationException e) {
                String msg = "Problem serializing resilience-record"+(attempts > 1 ? " "+attempts+" times consecutively" : "")+(attempts < MAX_NUM_ATTEMPTS ? "; will retry" : "; aborting");
                LOG.log(Level.INFO, msg, e);
                if (attempts >= MAX_NUM_ATTEMPTS) {
                    throw new RuntimeWrappedException("Problem serializing resilience-record ("+MAX_NUM_ATTEMPTS+" times consecutively)", e);
                }
            }
        }
    }

    public Message newReplicateEventBatchMessage(EventBatchRecord<? extends ResilienceEventRecord> record) {
        // Builds once with no retry loop, so a ConcurrentModificationException from the builder
        // reaches the caller directly.
        return newTypedResilienceMessageWithPayload(RESILIENCE_REPLICATE_EVENT_BATCH_MESSAGE_TYPE, record);
    }
    
    public Message newReplicateEventAckMessage(String correlationId, NodeId node) {
        // The ack has no payload: it carries the correlation id and the acking node's string form
        // in headers.
        Message result = newTypedResilienceMessage(RESILIENCE_REPLICATE_EVENT_ACK_MESSAGE_TYPE);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        result.addHeader(NODE_ID_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(node));
        return result;
    }
    
    public Message newChangeBackupAddressListMessage(TransitionId transitionId, BackupAddressesRecord record, String correlationId) {
        // Record payload plus a correlation id header. The forcing-republish variant below builds
        // the same message under its own type.
        Message msg = newTypedTransitionResilienceMessageWithPayload(CHANGE_BACKUP_ADDRESS_LIST_MESSAGE_TYPE, transitionId, record);
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }

    public Message newChangeBackupAddressListResponse(String correlationId, NodeId master, boolean result) {
        // The reply carries the master under MASTER_ID_PROPERTY and the outcome as "true" or
        // "false", with the correlation id in a header.
        Message msg = newTypedMessageWithProperties(CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE,
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(master)),
                pair(RESULT_PROPERTY, Boolean.toString(result)));
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }
    
    public Message newChangeBackupAddressListForcingRePublishMessage(TransitionId transitionId, BackupAddressesRecord record, String correlationId) {
        Message msg = newTypedTransitionResilienceMessageWithPayload(CHANGE_BACKUP_ADDRESS_LIST_FORCING_REPUBLISH_MESSAGE_TYPE, transitionId, record);
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }

    public Message newIsSegmentMasterMessage(TransitionId transitionId, String segment, String correlationId){
        // A query with no body: segment and correlation id go in headers. The response below
        // repeats both and adds the answering node and the result.
        Message result = newTypedTransitionMessage(IS_SEGMENT_MASTER_MESSAGE_TYPE, transitionId);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        result.addHeader(SEGMENT_HEADER, segment);
        return result;
    }

    public Message newIsSegmentMasterResponse(String segment, String correlationId, NodeId node, boolean result){
        Message msg = newTypedMessageWithProperties(IS_SEGMENT_MASTER_RESPONSE_TYPE, 
                pair(NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)),
                pair(RESULT_PROPERTY, Boolean.toString(result)));
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }
    
    public Message newPromoteSegmentBackupMessage(TransitionId transitionId, Collection<SegmentSummary> segments){
        // The segments are copied into an ArrayList payload. The overload below carries the old
        // master NodeId instead, under the from-master type.
        return newTypedTransitionMessageWithPayload(LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE, transitionId, new ArrayList<SegmentSummary>(segments));
    }
    
    public Message newPromoteSegmentBackupMessage(TransitionId transitionId, NodeId oldMaster){
        return newTypedTransitionMessageWithPayload(LOCAL_PROMOTE_SEGMENT_BACKUP_FROM_MASTER_MESSAGE_TYPE, transitionId, oldMaster);
    }
    
    public Message newPreRecoverSegmentOnHandoverFailure(TransitionId transitionId, String segment){
        // Names only the segment, while the recover message below carries the full SegmentSummary
        // payload.
        return newTypedTransitionMessageWithProperties(RESILIENCE_PRE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE, transitionId, 
                pair(SEGMENT_NAME_PROPERTY, segment));
    }
    
    public Message newRecoverSegmentOnHandoverFailure(TransitionId transitionId, SegmentSummary summary){
        return newTypedTransitionMessageWithPayload(RESILIENCE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE, transitionId, summary);
    }
    
    public Message newDiscardSegmentBackupsMessage(TransitionId transitionId, NodeId masterNode, Collection<String> segments) {
        // One SEGMENT_NAME_PROPERTY entry per segment, then the master last. The list's initial
        // capacity equals the segment count, and the extra entry simply grows it. An empty
        // collection sends only the master.
        Collection<StringKeyValuePair> pairs = new ArrayList<>(segments.size());
        for (String segment : segments) {
            pairs.add(pair(SEGMENT_NAME_PROPERTY, segment));
        }
        pairs.add(pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(masterNode)));
        return newTypedTransitionMessageWithProperties(DISCARD_SEGMENT_BACKUPS_MESSAGE_TYPE, transitionId, pairs);
    }
    
    public Message newDiscardBackupsFromMasterMessage(TransitionId transitionId, NodeId masterNode) {
        return newTypedTransitionMessageWithProperties(DISCARD_BACKUPS_FROM_MASTER_MESSAGE_TYPE, transitionId, pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(masterNode)));
    }
    
    public Message newAskForMissedMessagesFromLpp(SourceId destination, SourceId requester, SequenceNumber sinceSeqNum){
        // The LPP and mediator variants send identical properties (requester, from and
        // since-sequence) and differ only in addressing. This one uses DESTINATION_ADDRESS_HEADER;
        // the next uses the segment derived from the destination.
        Message msg = newTypedControlMessageWithProperties(RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE, 
                pair(REQUESTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(requester)),
                pair(FROM_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination)),
                pair(SINCE_SEQ_NUM_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(sinceSeqNum)));
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        return msg;
    }

    public Message newAskForMissedMessagesFromMediator(SourceId destination, SourceId requester, SequenceNumber sinceSeqNum){
        Message msg = newTypedControlMessageWithProperties(RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE, 
                pair(REQUESTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(requester)),
                pair(FROM_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination)),
                pair(SINCE_SEQ_NUM_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(sinceSeqNum)));
        // SourceId.toSegment turns the destination into the segment name placed in the header.
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(destination));
        return msg;
    }

    public Message newMissedMessagesToMediator(MissedMessagesRecord record){
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE, record);
        // Addressed by the segment of record.destination; the LPP variant below uses the
        // destination's string form instead.
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(record.destination));
        return msg;
    }

    public Message newMissedMessagesToLpp(MissedMessagesRecord record){
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE, record);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(record.destination));
        return msg;
    }
    
    public Message newMissedMessagesWrongNodeToMediator(SourceId source, SourceId destination, String route){
        // A wrong-node reply carries no sequence information: both sequence numbers are
        // SequenceNumber.NONE and the list is empty, leaving source, destination and route.
        MissedMessagesRecord record = new MissedMessagesRecord(source, destination, route, SequenceNumber.NONE, SequenceNumber.NONE, Collections.<SequenceNumber>emptyList());
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE, record);
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(record.destination));
        return msg;
    }
    
    public Message newMissedMessagesWrongNodeToLpp(SourceId source, SourceId destination, String route){
        MissedMessagesRecord record = new MissedMessagesRecord(source, destination, route, SequenceNumber.NONE, SequenceNumber.NONE, Collections.<SequenceNumber>emptyList());
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE, record);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(record.destination));
        return msg;
    }
    
    public Message newPromoteLppBackupMessage(TransitionId transitionId, NodeId oldMaster, SourceId lppId) {
        // Carries the old master node under MASTER_NODE_PROPERTY and the LPP id under
        // MASTER_ID_PROPERTY.
        return newTypedTransitionMessageWithProperties(LOCAL_PROMOTE_LPP_BACKUP_MESSAGE_TYPE, transitionId, 
                pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldMaster)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)));
    }
    
    
    /**
     * Describes a change to a backup set as a snapshot, an addition or a removal, and
     * getNewAddressSet applies it to the current set. Instances come only from the three static
     * factories, since the constructor is private.
     */
    public static class BackupAddressesRecord implements Serializable {
        
        /**
         * Private, so the mode is only visible through toString and its effect in
         * getNewAddressSet.
         */
        private static enum BackupRecordMode {
            SNAPSHOT,
            ADDITION,
            REMOVAL
        }
        
        public static BackupAddressesRecord newSnapshot(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.SNAPSHOT);
        }
        
        public static BackupAddressesRecord newAdditions(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.ADDITION);
        }
        
        public static BackupAddressesRecord newRemoval(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.REMOVAL);
        }
        
        private static final long serialVersionUID = -735654418281979772L;
        
        // LinkedHashSet keeps the addresses in insertion order.
        private final Set<NodeId> addresses;
        private final BackupRecordMode mode;

        /**
         * The addresses are copied into a new LinkedHashSet, so duplicates in the argument
         * collapse and later changes to the caller's collection do not reach the record.
         */
        private BackupAddressesRecord(Collection<NodeId> addresses, BackupRecordMode mode) {
            this.addresses = new LinkedHashSet<>(addresses);
            this.mode = mode;
        }

        /**
         * Returns a new HashSet and leaves checkpointRecipients and the record unchanged. ADDITION
         * gives the union, REMOVAL the difference, and SNAPSHOT the record's addresses alone,
         * ignoring checkpointRecipients.
         */
        public Set<NodeId> getNewAddressSet(Collection<NodeId> checkpointRecipients) {
            final Set<NodeId> result;
            
            switch (mode) {
            case ADDITION:
                result = new HashSet<>(checkpointRecipients);
                result.addAll(addresses);
                break;
            case REMOVAL:
                result = new HashSet<>(checkpointRecipients);
                result.removeAll(addresses);
                // Warns when the result size is not the old size minus the removed count. Removing
                // {B, D} from {A, B, C} leaves {A, C}, and 3 - 2 = 1 differs from 2. Duplicates in
                // checkpointRecipients also trigger the warning, because the HashSet copy
                // collapses them.
                if (checkpointRecipients.size() - addresses.size() != result.size()) {
                    LOG.warning("Unknown backups when attempting to remove: previous=" + checkpointRecipients + "; removed=" + addresses + "; new=" + result);
                }
                break;
            case SNAPSHOT:
                // A fresh copy, so a caller changing the result does not alter the record.
                result = new HashSet<>(addresses);
                break;
            // Cannot be reached through the three factories, which each pass one of the listed
            // modes.
            default:
                throw new IllegalStateException("Unexpected mode: " + mode);
            }
            
            return result;
        }

        /**
         * True when no address is named. An empty addition or removal then gives back the current
         * set, while an empty snapshot gives an empty set.
         */
        public boolean isEmpty() {
            return addresses.isEmpty();
        }
        
        @Override
        public String toString() {
            return "BackupAddressesRecord("+"mode="+mode+", addresses="+addresses+")";
        }
    }

}
