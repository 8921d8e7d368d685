/*
 * Builds the typed Message objects that nodes exchange for mediation traffic, segment handover,
 * router switchover, LPP setup, status reporting and resilience replication. Each builder picks
 * one of the fixed type strings declared here and attaches headers, string key/value properties or
 * a Serializable payload through helpers inherited from BasicControlMessageFactory. Builders that
 * take a TransitionId use the transition variants of those helpers, and the rest use the plain,
 * control, dataplane or resilience variants. Before they are stored, node addresses, LPP ids and
 * sequence numbers are turned into strings with JarUrlUtils. The nested Serializable records carry
 * backup-set changes, handover state and node descriptions as payloads, and the factory declares
 * no instance fields of its own.
 */
package com.soltator.monterey.network.basic;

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
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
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

// TODO Stop tagging messages with JVM-specific ClassNameLoadingContext'ed name.
public class Dmn1MessageFactory extends BasicControlMessageFactory {

    /**
     * Serializable change to a node's backup set, sent as the payload of the
     * change-backup-address-list messages. It is either a full snapshot or an addition or removal
     * delta, and it is resolved against the current recipients only when getNewAddressSet is
     * called, so the same record can be applied to whatever set the receiver currently holds.
     */
    public static class BackupAddressesRecord implements Serializable {
        
        private static final long serialVersionUID = -735654418281979772L;
        
        /**
         * Selects how getNewAddressSet combines the stored addresses with the caller's current
         * set. Any constant added here needs its own case in that switch, or getNewAddressSet
         * throws IllegalStateException.
         */
        private static enum BackupRecordMode { SNAPSHOT, ADDITION, REMOVAL };
        
        /**
         * Full replacement. getNewAddressSet ignores the current recipients and returns exactly
         * these addresses, so an empty snapshot clears the backup set.
         */
        public static BackupAddressesRecord newSnapshot(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.SNAPSHOT);
        }
        
        /**
         * Delta that unions these addresses into the current recipients. An address already
         * present is absorbed by the set and does not cause an error.
         */
        public static BackupAddressesRecord newAdditions(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.ADDITION);
        }
        
        /**
         * Delta that subtracts these addresses from the current recipients. Removing an address
         * that is not currently a backup is tolerated, but getNewAddressSet logs a warning.
         */
        public static BackupAddressesRecord newRemoval(Collection<NodeId> addresses) {
            return new BackupAddressesRecord(addresses, BackupRecordMode.REMOVAL);
        }
        
        /**
         * Copied into a LinkedHashSet at construction, so later changes to the caller's collection
         * do not alter the record, duplicates collapse, and the caller's order is kept for
         * toString.
         */
        private final Set<NodeId> addresses;
        private final BackupRecordMode mode;
        
        /**
         * Private, so every record comes from one of the three named factories and mode is always
         * one of the three enum constants. A null addresses collection throws NullPointerException
         * from the LinkedHashSet copy.
         */
        private BackupAddressesRecord(Collection<NodeId> addresses, BackupRecordMode mode) {
            this.addresses = new LinkedHashSet<NodeId>(addresses);
            this.mode = mode;
        }
        
        /**
         * Builds a fresh HashSet on each call and never mutates checkpointRecipients or the stored
         * addresses, so callers may modify the result freely. The result has no defined iteration
         * order.
         */
        public Set<NodeId> getNewAddressSet(Collection<NodeId> checkpointRecipients) {
            Set<NodeId> result;
            switch (mode) {
            case SNAPSHOT:
                // A snapshot does not read checkpointRecipients at all.
                result = new HashSet<NodeId>(addresses);
                break;
            case ADDITION:
                // Example: current {A,B} with addition {B,C} gives {A,B,C}.
                result = new HashSet<NodeId>(checkpointRecipients);
                result.addAll(addresses);
                break;
            case REMOVAL:
                // Example: current {A,B,C} with removal {B} gives {A,C}.
                result = new HashSet<NodeId>(checkpointRecipients);
                result.removeAll(addresses);
                // The size arithmetic assumes every removed address was present. With current
                // {A,B,C} and removal {B}, 3-1 equals the result size 2, so nothing is logged.
                // With removal {B,D}, 3-2=1 differs from the result size 2, so the warning names
                // the unknown backup. size() also counts repeated entries in checkpointRecipients,
                // so a collection with duplicates triggers the warning as well.
                if (checkpointRecipients.size() - addresses.size() != result.size()) {
                    LOG.warning("Unknown backups when attempting to remove: " +
                            "previous=" + checkpointRecipients + "; removed=" + addresses + "; new=" + result);
                }
                break;
            // Unreachable for the three current modes. It only fires if a mode is added to the
            // enum without a case here.
            default: throw new IllegalStateException("Unexpected mode: "+mode);
            }
            return result;
        }
        
        /**
         * True when the record carries no addresses. For a snapshot that means the resulting set
         * would be empty, and for either delta it means applying the record changes nothing.
         */
        public boolean isEmpty() {
            return addresses.isEmpty();
        }

        @Override
        public String toString() {
            // Prints the stored addresses in their original insertion order, because the field is
            // a LinkedHashSet.
            return "BackupAddressesRecord(mode=" + mode + ", addresses=" + addresses + ")";
        }
    }

    /**
     * Static, so the nested BackupAddressesRecord can log through it as well as the FINE-level
     * creation logs in the router-update builders.
     */
    private static final Logger LOG = Loggers.getLogger(Dmn1MessageFactory.class);
    /**
     * The string values of these type constants are what is written into each message, not the
     * constant names. Renaming a constant changes nothing on the wire, while changing a value
     * changes what is sent.
     */
    public static final String DESCRIBE_MESSAGE_TYPE = "cloudsoft.dmn1.describe";
    public static final String DESCRIBE_MESSAGE_RESPONSE_TYPE = "cloudsoft.dmn1.describereponse";
    /**
     * Header holding a segment name. It is set on mediation requests, responses and broadcasts, on
     * acks and missed-message traffic bound for a segment, and on the is-master query and
     * response. getTagOfMessage reads it back.
     */
    public static final String SEGMENT_HEADER = "MediationSegment";
    /**
     * Header holding the string form of a SourceId. It is set on mediation traffic, acks and
     * missed-message messages that are addressed to an LPP rather than to a segment.
     */
    public static final String DESTINATION_ADDRESS_HEADER = "DestinationAddress";
    public static final String USER_HEADER = "UserReference";
    public static final String MEDIATION_REQUEST_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Request";
    public static final String MEDIATION_RESPONSE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Response";
    public static final String MEDIATION_BROADCAST_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Broadcast";
    
    // FIXME Rationalise these names
    public static final String MEDIATION_MANAGEMENT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.Management";
    /**
     * Type used by both mediator init builders. The two init address keys below are the property
     * names those builders fill.
     */
    public static final String MEDIATION_CONTROL_INIT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.control.Init";
    public static final String MEDIATION_CONTROL_INIT_SEGMENT_PROCESSOR_PROPERTY = "segment.SetProcessorClass";
    public static final String MEDIATION_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY = "deliveryProxyAddress";
    public static final String MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY = "upstreamRouterAddress";

    public static final String MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.control.segment.Add";
    /**
     * Holds the same "segment:" value as ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX.
     */
    public static final String MEDIATION_CONTROL_SEGMENT_PROPERTY_PREFIX = "segment:";

    public static final String ROUTER_UPDATE_MESSAGE_TYPE = "cloudsoft.dmn1.router.Update";
    public static final String ROUTER_UPDATE_REMOVALS_MESSAGE_TYPE = "cloudsoft.dmn1.router.UpdateRemoval";
    /**
     * Router update keys are this prefix plus a segment name, so segment "s1" is written as key
     * "segment:s1", whose value is the address string of the node assigned to that segment.
     */
    public static final String ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX = "segment:";

    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.DownstreamRecipientsAdditionalDelta";
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.DownstreamRecipientsRemovalDelta";
    public static final String PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE = "cloudsoft.dmn1.proxy.SetDownstreamRecipients";
    /**
     * Downstream-recipient keys are this prefix followed by the LPP id's JarUrlUtils string, and
     * each value is the address string of the node serving that LPP.
     */
    public static final String PROXY_UPDATE_LPP_PROPERTY_PREFIX = "lpp:";

    /**
     * A single type shared by every LPP init builder (external, master, backup, hub, pub/sub and
     * satellite). These builders differ only in which properties they attach.
     */
    public static final String LPP_CONTROL_INIT_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.Init";
    public static final String LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY = "downstreamRouterAddress";
    /**
     * Holds the same "upstreamRouterAddress" value as
     * MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, which is the constant the LPP pub/sub init
     * builders actually use, so the key on the wire is the same either way.
     */
    public static final String LPP_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY = "upstreamRouterAddress";

    // TODO These are not properly prefixed like all other outgoing messages
    public static final String LPP_SATELLITE_RTT_REQUIRED_HEADER = "rttRequired";

    public static final String LPP_SATELLITE_HELLO_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteHello";
    /**
     * The satellite hello, abort and goodbye messages all use the literal keys "id" and "address",
     * so the same key strings appear in all three message kinds.
     */
    public static final String LPP_SATELLITE_HELLO_ID_PROPERTY = "id";
    public static final String LPP_SATELLITE_HELLO_ADDRESS_PROPERTY = "address";
    /**
     * Filled from the updatePeriod argument of the longer satellite hello overload, written as a
     * decimal integer string.
     */
    public static final String LPP_SATELLITE_HELLO_THROTTLE_PROPERTY = "throttle";
    public static final String LPP_SATELLITE_HELLO_DROP_STALE_PROPERTY = "dropStale";
    public static final String LPP_SATELLITE_HELLO_ABORT_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteAbort";
    public static final String LPP_SATELLITE_HELLO_ABORT_ADDRESS_PROPERTY = "address";

    public static final String LPP_SATELLITE_GOODBYE_MESSAGE_TYPE = "cloudsoft.dmn1.lpp.control.SatelliteGoodbye";
    public static final String LPP_SATELLITE_GOODBYE_ID_PROPERTY = "id";
    public static final String LPP_SATELLITE_GOODBYE_ADDRESS_PROPERTY = "address";

    /**
     * Switchover types. The route id property carries the new or recovery route id, and the old
     * and new router address keys carry JarUrlUtils strings.
     */
    public static final String ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverOnOldRouterFailure";
    public static final String ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchover";
    public static final String ROUTER_SWITCHOVER_GOODBYE_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.GoodbyeRouter";
    public static final String ROUTER_SWITCHOVER_HELLO_ROUTER_MESSAGE_TYPE = "cloudsoft.dmn1.HelloRouter";
    public static final String ROUTER_SWITCHOVER_LAST_VIA_OLD_MESSAGE_TYPE = "cloudsoft.dmn1.LastViaOld";
    public static final String ROUTER_SWITCHOVER_FIRST_VIA_NEW_MESSAGE_TYPE = "cloudsoft.dmn1.FirstViaNew";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_UNSTABLE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterDownstreamUnstable";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_STABLE_MESSAGE_TYPE = "cloudsoft.dmn1.RouterDownstreamStable";
    public static final String ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY = "oldRouterAddress";
    public static final String ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY = "newRouterAddress";
    public static final String ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY = "downstreamAddress";
    /**
     * Holds the same "routeId" value as ROUTE_ID_HEADER, so the name is identical whether a route
     * id travels as a property or as a header.
     */
    public static final String ROUTE_ID_PROPERTY = "routeId";
    public static final String ROUTE_ID_HEADER = "routeId";
    public static final String REPLACES_ROUTE_ID_PROPERTY = "replacesRouteId";
    public static final String ROUTER_SWITCHOVER_ERROR_PROPERTY = "errorState";
    public static final String ROUTER_SWITCHOVER_ERROR_MESSAGE_PROPERTY = "errorMsg";

    /**
     * Segment-support messages. Each of their four builders also sets a literal "message.uid"
     * header.
     */
    public static final String SEGMENT_SUPPORT_ADD_SEGMENT_MESSAGE_TYPE = "cloudsoft.dmn1.AddSegment";
    public static final String SEGMENT_SUPPORT_GET_SEGMENTS_MESSAGE_TYPE = "cloudsoft.dmn1.GetSegments";
    public static final String SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE = "cloudsoft.dmn1.GetSegmentsAck";
    public static final String SEGMENT_SUPPORT_ADD_SEGMENT_ACK_MESSAGE_TYPE = "cloudsoft.dmn1.AddSegmentAck";
    
    /**
     * Used as a repeated key. Newly-added status, router-update removal and
     * discard-segment-backups messages add one pair per segment under this same name, so a message
     * can hold several values for it.
     */
    public static final String SEGMENT_NAME_PROPERTY = "segmentName";
    public static final String SEGMENT_SUMMARY_PROPERTY = "segmentSummary";
    public static final String FAILED_ROUTE_ID_PROPERTY = "failedRouteId";

    public static final String ROUTER_SWITCHOVER_ABORTED_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverAborted";
    public static final String ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE = "cloudsoft.dmn1.RouterSwitchoverRecovery";
    public static final String ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE = "cloudsoft.dmn1.RouterUpdateRecovery";
    
    /**
     * Status message types, built by the status builders below.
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

    public static final String OLD_TARGET_PROPERTY = "oldTarget";
    public static final String NEW_TARGET_PROPERTY = "newTarget";
    public static final String OLD_MEDIATOR_PROPERTY = "oldMediator";
    public static final String NEW_MEDIATOR_PROPERTY = "newMediator";
    public static final String NODE_BACKUPS_PROPERTY = "backups";
    public static final String APP_DESCRIPTOR_PROPERTY = "appDescriptor";
    
    /**
     * Reads back the segment name that segment-bound builders, such as newMediationRequestMessage,
     * place under SEGMENT_HEADER.
     */
    public static String getTagOfMessage(Message msg) {
        return msg.getHeader(SEGMENT_HEADER);
    }

    /**
     * Shared instance. It is declared after LOG, so static initialisation has already set the
     * logger when this object is constructed.
     */
    public static final Dmn1MessageFactory INSTANCE = new Dmn1MessageFactory();

    /**
     * Every handover message type declared below starts with this prefix.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_PREFIX = "cloudsoft.dmn1.mediation.management.handover.";
    public static final String MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.Begin";
    public static final String MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER = "cloudsoft.dmn1.mediation.management.handover.CompleteForUpstreamRouter";
    /**
     * Holds the same "handover.uid" value as MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, so the
     * handover id has one name whether it is sent as a header or as a property.
     */
    public static final String MEDIATION_SEGMENT_HANDOVER_UID_HEADER = "handover.uid";
    public static final String MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID = "handover.uid";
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
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.CrossStreamComplete";
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtOld";
    public static final String MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.CrossStreamCompleteAtNew";
    public static final String MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE = "cloudsoft.dmn1.mediation.management.handover.Aborted";
    
    /**
     * Header names used for per-message resilience bookkeeping: sequence number, sender route,
     * source and destination ids.
     */
    public static final String SEQUENCE_NUMBER_HEADER = "resilience.seq";
    public static final String SENDER_ROUTE_HEADER = "resilience.route";
    public static final String SOURCE_ID_HEADER = "resilience.source";
    public static final String DESTINATION_ID_HEADER = "resilience.destination";
    /**
     * Each backup type below ("eventbatch", "event", "eventack", "discardAllFromMaster",
     * "discardSegments") extends this prefix.
     */
    public static final String RESILIENCE_BACKUP_MESSAGE_TYPE_PREFIX = "resilience.backup";
    public static final String RESILIENCE_REPLICATE_EVENT_BATCH_MESSAGE_TYPE = "resilience.backup.eventbatch";
    public static final String RESILIENCE_REPLICATE_EVENT_MESSAGE_TYPE = "resilience.backup.event";
    public static final String RESILIENCE_REPLICATE_EVENT_ACK_MESSAGE_TYPE = "resilience.backup.eventack";
    public static final String DISCARD_BACKUPS_FROM_MASTER_MESSAGE_TYPE = "resilience.backup.discardAllFromMaster";
    public static final String DISCARD_SEGMENT_BACKUPS_MESSAGE_TYPE = "resilience.backup.discardSegments";
    /**
     * Each master type below extends this prefix. "resilience.master.addressList" is itself a
     * prefix of the response and forced variants, so telling those three apart needs an exact
     * match on the full type string.
     */
    public static final String RESILIENCE_MASTER_MESSAGE_TYPE_PREFIX = "resilience.master";
    public static final String RESILIENCE_ACK_MESSAGE_TYPE = "resilience.master.ack";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_MESSAGE_TYPE = "resilience.master.addressList";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE = "resilience.master.addressListResponse";
    public static final String CHANGE_BACKUP_ADDRESS_LIST_FORCING_REPUBLISH_MESSAGE_TYPE = "resilience.master.addressList.forced";
    public static final String RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE = "resilience.master.missedMessages";
    public static final String RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE = "resilience.master.missedMessagesWrongNode";
    public static final String RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE = "resilience.master.askForMissedMessages";
    public static final String NODE_DOWN_NOTIFICATION_MESSAGE_TYPE = "resilience.master.nodeDownNotifiaction";
    /**
     * Each promote type below extends this prefix. "resilience.promote.segment" is a leading
     * substring of both "resilience.promote.segment.from.master" and
     * "resilience.promote.segmentOnHandoverFailure", so these types also differ only by their full
     * strings.
     */
    public static final String RESILIENCE_PROMOTER_MESSAGE_TYPE_PREFIX = "resilience.promote";
    public static final String LOCAL_PROMOTE_LPP_BACKUP_MESSAGE_TYPE = "resilience.promote.lpp";
    public static final String LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE = "resilience.promote.segment";
    public static final String LOCAL_PROMOTE_SEGMENT_BACKUP_FROM_MASTER_MESSAGE_TYPE = "resilience.promote.segment.from.master";
    public static final String RESILIENCE_PRE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE = "resilience.promote.pre.segmentOnHandoverFailure";
    public static final String RESILIENCE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE = "resilience.promote.segmentOnHandoverFailure";
    public static final String IS_SEGMENT_MASTER_MESSAGE_TYPE = "resilience.master.isMaster";
    public static final String IS_SEGMENT_MASTER_RESPONSE_TYPE = "resilience.master.isMasterResponse";
    public static final String RESILIENCE_CLASS_PROPERTY = "resilience.class";
    public static final String RESILIENCE_REPLICATION_MODE_PROPERTY = "resilience.replicationMode";
    public static final String NODE_PROPERTY = "node";
    public static final String MASTER_NODE_PROPERTY = "nodeMaster";
    public static final String REQUESTER_ID_PROPERTY = "requester";
    public static final String FROM_ID_PROPERTY = "from";
    public static final String MASTER_ID_PROPERTY = "masterId";
    public static final String IS_MASTER_PROPERTY = "isMaster";
    public static final String LPP_MASTER_PROCESSOR_CLASS_PROPERTY = "lppMasterProcessorClass";
    public static final String DOWN_NODE_PROPERTY = "downNode";
    public static final String SINCE_SEQ_NUM_PROPERTY = "sinceSeqNum";
    public static final String CORRELATION_ID_HEADER = "correlationId";
    public static final String NODE_ID_HEADER = "nodeId";
    public static final String RESULT_PROPERTY = "result";
    public static final String MANAGER_ADDRESS_PROPERTY = "managerAddress";
    public static final String MONITOR_ADDRESS_PROPERTY = "monitorAddress";
    
    // FIXME Move out from production code
    public Message newSegmentsAddedStatusMessage(Collection<SegmentSummary> segments, NodeId mediator) {
        // Adds one SEGMENT_NAME_PROPERTY pair per summary uid in the collection's iteration order,
        // followed by one NEW_MEDIATOR_PROPERTY pair, so an empty collection yields only the
        // mediator pair. The pair list travels as the payload, not as message properties as in the
        // other status builders.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (SegmentSummary summary : segments) {
            properties.add(SEGMENT_NAME_PROPERTY, summary.getUid());
        }
        properties.add(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator));
        return newTypedMessageWithPayload(STATUS_SEGMENT_ADDED_MESSAGE_TYPE, properties);
    }
    
    // FIXME Move out from production code
    public Message newSegmentDepartedStatusMessage(String segment, NodeId oldM, NodeId newM) {
        // The segment name is written as given, and both mediators are written as JarUrlUtils
        // strings under the old- and new-mediator keys.
        return newTypedMessageWithProperties(STATUS_SEGMENT_DEPARTED_MESSAGE_TYPE, 
                pair(SEGMENT_NAME_PROPERTY, segment),
                pair(OLD_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldM)),
                pair(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newM)));
    }
    
    // FIXME Move out from production code
    public Message newSegmentArrivedStatusMessage(String segment, NodeId oldM, NodeId newM) {
        // Uses the same three keys as the departed status and differs only in its type string.
        return newTypedMessageWithProperties(STATUS_SEGMENT_ARRIVED_MESSAGE_TYPE, 
                pair(SEGMENT_NAME_PROPERTY, segment),
                pair(OLD_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldM)),
                pair(NEW_MEDIATOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newM)));
    }

    public Message newNodeTypeGainedStatusMessage(Dmn1NodeType type, NodeId node) {
        // Writes the node type with toString(), while newNodeTypeGainedStatusMessage's counterpart
        // newNodeDownNotificationMessage uses name(). The two agree only as long as Dmn1NodeType
        // does not override toString.
        return newTypedMessageWithProperties(STATUS_NODE_TYPE_GAINED_MESSAGE_TYPE,
                pair("node.Type", type.toString()),
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }
    
    public Message newNodeTypeLostStatusMessage(Dmn1NodeType type, NodeId node) {
        // Mirror of the gained message: the same "node.Type" and "node.Address" keys under the
        // lost type.
        return newTypedMessageWithProperties(STATUS_NODE_TYPE_LOST_MESSAGE_TYPE,
                pair("node.Type", type.toString()),
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }
    
    public Message newRouterChangedStatusMessage(NodeId source, NodeId oldTarget, NodeId newTarget) {
        // The reporting node goes under the literal "node.Address" key that the other status
        // messages share, and the previous and new targets go under their own keys.
        return newTypedMessageWithProperties(STATUS_ROUTER_CHANGED_MESSAGE_TYPE,
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(source)),
                pair(OLD_TARGET_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldTarget)),
                pair(NEW_TARGET_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newTarget)));
    }

    public Message newBackupsChangedStatusMessage(NodeId source, Collection<NodeId> backups) {
        // The backups are passed to JarUrlUtils as a NodeId array in the collection's iteration
        // order. An empty collection produces a zero-length array rather than a missing property.
        return newTypedMessageWithProperties(STATUS_NODE_BACKUPS_CHANGED_MESSAGE_TYPE,
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(source)),
                pair(NODE_BACKUPS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(backups.toArray(new NodeId[backups.size()]))));
    }

    public Message newLppMasterChangedStatusMessage(SourceId lppId, NodeId master) {
        // Fails fast with both values in the exception text. Most other status builders here do no
        // such check.
        if (lppId == null || master == null) {
            throw new NullPointerException("Must not be null: lppId="+lppId+"; master="+master);
        }
        return newTypedMessageWithProperties(STATUS_LPP_MASTER_CHANGED_MESSAGE_TYPE,
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(master)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)));
    }

    public Message newNoLongerBackupStatusMessage(NodeId node) {
        // Null is rejected before conversion, and the null value is still named in the exception
        // text.
        if (node == null) {
            throw new NullPointerException("Must not be null: node="+node);
        }
        return newTypedMessageWithProperties(STATUS_NODE_NO_LONGER_BACKUP_MESSAGE_TYPE,
                pair("node.Address", JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    public Message newMediationRequestMessage(SourceId originator, String userRef, String segment, Serializable data) {
        // The originator is stored under DESTINATION_ADDRESS_HEADER, the same header that
        // newMediationResponseMessage fills with its destination. The segment goes under
        // SEGMENT_HEADER and the user reference under USER_HEADER, while the data is the payload.
        Message msg = newTypedMessageWithPayload(MEDIATION_REQUEST_MESSAGE_TYPE, data);
        msg.addHeader(SEGMENT_HEADER, segment);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(originator));
        msg.addHeader(USER_HEADER, userRef);
        return msg;
    }

    public Message newMediationResponseMessage(SourceId destination, String userRef, String segment, Serializable data) {
        // Carries the same three headers as the request, with the destination SourceId in place of
        // the originator.
        Message msg = newTypedMessageWithPayload(MEDIATION_RESPONSE_MESSAGE_TYPE, data);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        msg.addHeader(SEGMENT_HEADER, segment);
        msg.addHeader(USER_HEADER, userRef);
        return msg;
    }

    public Message newMediationManagementMessage(Serializable payload) {
        // Uses the control-message helper with no headers, so the payload alone carries the
        // management content.
        Message msg = newTypedControlMessageWithPayload(MEDIATION_MANAGEMENT_MESSAGE_TYPE, payload);
        return msg;
    }

    public Message newMediationBroadcastMessage(String segment, Object data) {
        // The data parameter is declared as Object but cast to Serializable, so data that is not
        // Serializable throws ClassCastException here before any message is built. A null value
        // passes the cast.
        Message msg = newTypedMessageWithPayload(MEDIATION_BROADCAST_MESSAGE_TYPE, (Serializable)data);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }

    public Message newMediatorInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamDeliveryAddress, 
            Class<? extends ResilienceProcessor.MediationResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode) {
        // This overload sends the shared init properties only, with no upstream router entries.
        return newTypedTransitionMessageWithProperties(
            MEDIATION_CONTROL_INIT_MESSAGE_TYPE, 
            transitionId,
            newMediatorInitProperties(appDescriptor, downstreamDeliveryAddress, resilienceClass, resilienceReplicationMode));
    }
    
    public Message newMediatorInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouter, 
            Class<? extends ResilienceProcessor.MediationResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode, 
            Collection<NodeId> upstreamRouters) {
        // The upstream routers are appended after the shared properties as one repeated key per
        // router. An empty collection makes this overload send the same properties as the one
        // above.
        StringKeyValuePairArrayList properties = newMediatorInitProperties(appDescriptor, downstreamRouter, resilienceClass, resilienceReplicationMode);
        
        for (NodeId upstreamRouter : upstreamRouters) {
            properties.add(MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        }

        return newTypedTransitionMessageWithProperties(
                MEDIATION_CONTROL_INIT_MESSAGE_TYPE,
                transitionId, 
                properties);
    }
    
    /**
     * Shared by both mediator init overloads. The descriptor and downstream address become
     * JarUrlUtils strings, the resilience class becomes the prefixed name given by the inherited
     * class-loading context, and the replication mode is converted with toString(), so a null mode
     * throws NullPointerException here.
     */
    private StringKeyValuePairArrayList newMediatorInitProperties(MontereyApplicationDescriptor appDescriptor, NodeId downstreamRouter, 
            Class<? extends ResilienceProcessor.MediationResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode) {
        return new StringKeyValuePairArrayList(
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)), 
                pair(MEDIATION_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouter)),
                pair(RESILIENCE_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY, 
                        resilienceReplicationMode.toString()));
    }

    public Message newMediatorAddSegmentMessage(TransitionId transitionId, Collection<SegmentSummary> segments) {
        // Copies the summaries into an ArrayList, which is Serializable whereas the Collection
        // interface is not. The payload is therefore also unaffected by later changes to the
        // caller's collection.
        return newTypedTransitionMessageWithPayload(MEDIATION_CONTROL_ADD_SEGMENT_MESSAGE_TYPE,
                transitionId, 
                new ArrayList<SegmentSummary>(segments));
    }

    
    /**
     * One segment-to-node assignment for newRouterUpdateMessage. Both address forms are computed
     * once at creation: the JarUrlUtils string is what goes on the wire, and the plain toString
     * form is used only by this class's toString for logs.
     */
    public static final class RouterUpdateEntry {
        
        public static RouterUpdateEntry create(String segmentName, NodeId address) {
            return new RouterUpdateEntry(segmentName, address);
        }
        
        public final String segmentName;
        public final String addressString;
        private final String conciseAddressString;
        
        /**
         * Because address.toString() is called, a null address throws NullPointerException when
         * the entry is created.
         */
        private RouterUpdateEntry(String segmentName, NodeId address) {
            this.segmentName = segmentName;
            this.addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
            this.conciseAddressString = address.toString();
        }
        
        @Override
        public String toString() {
            return segmentName + "->" + conciseAddressString;
        }
    }
    
    /**
     * Each entry becomes a pair keyed "segment:" plus its name. Entries ("s1", n1) and ("s2", n2)
     * yield segment:s1 and segment:s2 in argument order. Calling with no entries gives a message
     * with no properties, and repeated segment names keep both pairs because the list does not
     * deduplicate.
     */
    public Message newRouterUpdateMessage(TransitionId transitionId, RouterUpdateEntry... entries) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (RouterUpdateEntry entry : entries) {
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX + entry.segmentName, entry.addressString);
        }
        
        Message msg = newTypedTransitionMessageWithProperties(ROUTER_UPDATE_MESSAGE_TYPE, transitionId, properties);
        // The level check keeps the message's string conversion from running unless FINE logging
        // is enabled.
        if (LOG.isLoggable(Level.FINE)) LOG.fine("created router update msg: "+msg);
        return msg;
    }

    /**
     * Sends the same type as newRouterUpdateMessage, but maps every listed segment to one
     * mediator. The mediator string is computed once outside the loop. Segments ["a","b"] give
     * segment:a and segment:b, both with the same value.
     */
    public Message newRouterUpdateMessageDelta(TransitionId transitionId, NodeId mediator, Collection<String> segments) {
        String mediatorString = JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator);
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String s : segments)
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX + s, mediatorString);
        
        Message msg = newTypedTransitionMessageWithProperties(
                ROUTER_UPDATE_MESSAGE_TYPE,
                transitionId, 
                properties);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("created router update msg: "+msg);
        return msg;
    }
    
    /**
     * Removals list bare segment names under SEGMENT_NAME_PROPERTY with no "segment:" prefix, and
     * use their own type so a receiver does not read them as assignments.
     */
    public Message newRouterUpdateMessageRemoval(TransitionId transitionId, Collection<String> segments) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (String s : segments)
            properties.add(SEGMENT_NAME_PROPERTY, s);
        
        Message msg = newTypedTransitionMessageWithProperties(
                ROUTER_UPDATE_REMOVALS_MESSAGE_TYPE, 
                transitionId, 
                properties);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("created router update msg: "+msg);
        return msg;
    }
    
    /**
     * The pairs use the same "segment:" key layout as a normal router update, in the map's
     * iteration order, but are sent under the recovery type.
     */
    public Message newRouterUpdateRecoveryMessage(TransitionId transitionId, Map<String, NodeId> newSegmentAllocations) {
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (Map.Entry<String, NodeId> entry : newSegmentAllocations.entrySet())
            properties.add(ROUTER_UPDATE_SEGMENT_PROPERTY_PREFIX + entry.getKey(), JarUrlUtils.toStringUsingDefaultClassloadingContext(entry.getValue()));
        
        Message msg;
        
        msg = newTypedMessageWithPayload(ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE, properties);
        
        msg = newTypedTransitionMessageWithProperties(
                ROUTER_UPDATE_RECOVERY_MESSAGE_TYPE, 
                transitionId, 
                properties);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("created router update msg: "+msg);
        return msg;
    }

    public Message newProxySetDownstreamRecipientsMessage(TransitionId transitionId, Map<SourceId,NodeId> recipients) {
        // Rejects a null LPP id before any pair is built, because the id forms part of the
        // property key. Null node values are not checked here. Some Map implementations, such as
        // ConcurrentHashMap, throw NullPointerException from contains(null) themselves.
        if (recipients.keySet().contains(null)) {
            throw new NullPointerException("LPP ids must not be null: transitionId="+transitionId+"; recipients="+recipients);
        }
        
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        for (Map.Entry<SourceId,NodeId> entry : recipients.entrySet()) {
            SourceId lppId = entry.getKey();
            NodeId nodeId = entry.getValue();
            // Key example: an LPP id whose JarUrlUtils string is "X" becomes key "lpp:X", and its
            // value is the serving node's address string.
            properties.add(PROXY_UPDATE_LPP_PROPERTY_PREFIX+JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(nodeId));
        }

        return newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_MESSAGE_TYPE, 
                transitionId, 
                properties);
    }

    public Message newDownstreamSetAddDeltaMessage(TransitionId transitionId, SourceId lppId, NodeId node) {
        // Both arguments are required because one forms the key and the other the value of the
        // single pair.
        if (lppId == null || node == null) {
            throw new NullPointerException("Must not be null: transitionId="+transitionId+"; lppId="+lppId+"; node="+node);
        }
        
        // The single pair uses the same "lpp:" key layout as the full set message, so a delta
        // carries one entry in the format the full set uses.
        return newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_ADDITION_DELTA_MESSAGE_TYPE, 
                transitionId, 
                pair(PROXY_UPDATE_LPP_PROPERTY_PREFIX+JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    public Message newDownstreamSetRemoveDeltaMessage(TransitionId transitionId, SourceId lppId, NodeId node) {
        // The removal delta has the same layout and checks as the addition delta and differs only
        // in its type string.
        if (lppId == null || node == null) {
            throw new NullPointerException("Must not be null: transitionId="+transitionId+"; lppId="+lppId+"; node="+node);
        }
        
        return newTypedTransitionMessageWithProperties(PROXY_SET_DOWNSTREAM_RECIPIENTS_REMOVAL_DELTA_MESSAGE_TYPE, 
                transitionId, 
                pair(PROXY_UPDATE_LPP_PROPERTY_PREFIX+JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId), JarUrlUtils.toStringUsingDefaultClassloadingContext(node)));
    }

    public Message newExternalLppInitMessage(TransitionId transitionId, NodeId downstreamRouterAddress, 
            Class<? extends ResilienceProcessor.LppResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode, 
            NodeId managerAddress, 
            NodeId monitorAddress, 
            SourceId lppId) {
        // The external variant sends no application descriptor and no is-master flag, but adds
        // manager and monitor addresses. It always names LppNodeProcessor as the master processor
        // class.
        return newTypedTransitionMessageWithProperties(
                LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
                pair(RESILIENCE_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY,
                        resilienceReplicationMode.toString()),
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(MANAGER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(managerAddress)),
                pair(MONITOR_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(monitorAddress))
                );
    }

    public Message newLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, 
            NodeId downstreamRouterAddress, 
            Class<? extends ResilienceProcessor.LppResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode, 
            SourceId lppId) {
        // The assert only runs when assertions are enabled. Otherwise a null descriptor is passed
        // straight to JarUrlUtils.
        assert appDescriptor != null;
        // The master init sends is-master "true" plus the LPP id under MASTER_ID_PROPERTY,
        // together with the resilience class and mode.
        return newTypedTransitionMessageWithProperties(
                LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
                pair(RESILIENCE_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY,
                        resilienceReplicationMode.toString()),
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY,
                     getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString())
                );
    }
    
    public Message newLppBackupInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, 
            NodeId downstreamRouterAddress, 
            Class<? extends ResilienceProcessor.LppResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode) {
        assert appDescriptor != null;
        // The backup init matches the master init except that is-master is "false" and no LPP id
        // is sent.
        return newTypedTransitionMessageWithProperties(
                LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
                pair(RESILIENCE_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY,
                        resilienceReplicationMode.toString()),
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY,
                     getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessor.class)),
                pair(IS_MASTER_PROPERTY, Boolean.FALSE.toString())
                );
    }
    
    public Message newLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, 
            NodeId downstreamRouterAddress, Collection<NodeId> upstreamRouters, SourceId lppId) {
        assert appDescriptor != null;
        
        // The pub/sub variant sends no resilience class or mode. Its upstream routers are written
        // under the mediation upstream key, whose value "upstreamRouterAddress" is the same as the
        // LPP key.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor));
        properties.add(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress));
        for (NodeId upstreamRouter : upstreamRouters) {
            properties.add(MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        }
        // The processor class sent here is LppNodeProcessorForPubSub rather than LppNodeProcessor.
        properties.add(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, 
                getClassLoadingContext().getPrefixedClassnameForLoading(LppNodeProcessorForPubSub.class));
        properties.add(IS_MASTER_PROPERTY, Boolean.TRUE.toString());
        properties.add(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId));
        
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                properties);
    }

    public Message newHubLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, 
            NodeId downstreamRouterAddress, 
            Class<? extends ResilienceProcessor.LppResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode, SourceId lppId) {
        assert appDescriptor != null;
        // The hub master init has the same property layout as the ordinary master init, except
        // that the processor class is HubLppNodeProcessor.
        return newTypedTransitionMessageWithProperties(
                LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
                pair(RESILIENCE_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY,
                        resilienceReplicationMode.toString()),
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY,
                     getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessor.class)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString())
                );
    }
    
    public Message newHubLppBackupInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, 
            NodeId downstreamRouterAddress, 
            Class<? extends ResilienceProcessor.LppResilienceProcessor> resilienceClass, 
            ResilienceReplicationMode resilienceReplicationMode) {
        assert appDescriptor != null;
        // The hub backup init mirrors the ordinary backup init with the hub processor class:
        // is-master is "false" and no LPP id is sent.
        return newTypedTransitionMessageWithProperties(
                LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress)),
                pair(RESILIENCE_CLASS_PROPERTY, 
                        getClassLoadingContext().getPrefixedClassnameForLoading(resilienceClass)), 
                pair(RESILIENCE_REPLICATION_MODE_PROPERTY,
                        resilienceReplicationMode.toString()),
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY,
                     getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessor.class)),
                pair(IS_MASTER_PROPERTY, Boolean.FALSE.toString())
                );
    }
    
    public Message newHubLppInitMessage(TransitionId transitionId, MontereyApplicationDescriptor appDescriptor, 
            NodeId downstreamRouterAddress, Collection<NodeId> upstreamRouters, SourceId lppId) {
        assert appDescriptor != null;
        
        // The hub pub/sub init builds the same properties as the non-hub pub/sub overload, with
        // HubLppNodeProcessorForPubSub as the processor class.
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor));
        properties.add(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamRouterAddress));
        for (NodeId upstreamRouter : upstreamRouters) {
            properties.add(MEDIATION_CONTROL_INIT_UPSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter));
        }
        properties.add(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, 
                getClassLoadingContext().getPrefixedClassnameForLoading(HubLppNodeProcessorForPubSub.class));
        properties.add(IS_MASTER_PROPERTY, Boolean.TRUE.toString());
        properties.add(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId));
        
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                properties);
    }

    public Message newSatelliteLppInitMessage(TransitionId transitionId, 
            MontereyApplicationDescriptor appDescriptor, 
            NodeId relayLppAddress, 
            SourceId lppId) {
        assert appDescriptor != null;
        
        // For a satellite, the downstream address property holds the relay LPP's address. No
        // resilience class or mode is sent, and the satellite always starts with is-master "true".
        return newTypedTransitionMessageWithProperties(LPP_CONTROL_INIT_MESSAGE_TYPE, 
                transitionId, 
                pair(APP_DESCRIPTOR_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(appDescriptor)),
                pair(LPP_CONTROL_INIT_DOWNSTREAM_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(relayLppAddress)),
                pair(LPP_MASTER_PROCESSOR_CLASS_PROPERTY, 
                     getClassLoadingContext().getPrefixedClassnameForLoading(SatelliteLppNodeProcessor.class)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)),
                pair(IS_MASTER_PROPERTY, Boolean.TRUE.toString()));
    }

    public Message newSatelliteHelloMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId) {
        // Hello and goodbye use the dataplane transition helper, while the abort below uses the
        // plain transition helper.
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_HELLO_MESSAGE_TYPE, 
                transitionId,
                pair(LPP_SATELLITE_HELLO_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)),
                pair(LPP_SATELLITE_HELLO_ID_PROPERTY, satelliteId));
    }

    public Message newSatelliteHelloAbortMessage(TransitionId transitionId, NodeId satelliteAddress) {
        // The abort carries only the satellite address, with no id.
        return newTypedTransitionMessageWithProperties(LPP_SATELLITE_HELLO_ABORT_MESSAGE_TYPE, 
                transitionId,
                pair(LPP_SATELLITE_HELLO_ABORT_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)));
    }

    public Message newSatelliteGoodbyeMessage(TransitionId transitionId, NodeId satelliteAddress, String satelliteId) {
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_GOODBYE_MESSAGE_TYPE, 
                transitionId,
                pair(LPP_SATELLITE_GOODBYE_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)),
                pair(LPP_SATELLITE_GOODBYE_ID_PROPERTY, satelliteId));
    }

    public Message newSatelliteHelloMessage(TransitionId transitionId, 
            NodeId satelliteAddress, String satelliteId, int updatePeriod, boolean dropStaleBroadcasts) {
        // Example: updatePeriod 500 with dropStaleBroadcasts true adds throttle "500" and
        // dropStale "true" to the address and id sent by the shorter hello overload.
        return newTypedTransitionDataplaneMessageWithProperties(LPP_SATELLITE_HELLO_MESSAGE_TYPE, 
                transitionId,
                pair(LPP_SATELLITE_HELLO_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(satelliteAddress)),
                pair(LPP_SATELLITE_HELLO_ID_PROPERTY, satelliteId),
                pair(LPP_SATELLITE_HELLO_THROTTLE_PROPERTY, Integer.toString(updatePeriod)),
                pair(LPP_SATELLITE_HELLO_DROP_STALE_PROPERTY, Boolean.toString(dropStaleBroadcasts)));
    }

    public Message newMediationSegmentHandoverBegin(TransitionId transitionId, String segment, NodeId mOld, NodeId mNew) {
        // The transition id is required because its string form is also written as the handover
        // uid property.
        assert transitionId != null;

        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_BEGIN_MESSAGE_TYPE, 
                transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()), // TODO Fold into TransitionId
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew)));
    }

    /**
     * Payload of the handover state message. The first public constructor fills upstreamRouters
     * and leaves resilienceState null. The second fills resilienceState and sets upstreamRouters
     * to an empty set. A record therefore carries routers and resilience state together only if it
     * comes from the private constructor.
     */
    public static class StateTransferRecord implements Serializable {
        
        private static final long serialVersionUID = 1650260386293103819L;
        private final String transferUid;
        private final Serializable state;
        private final NodeId destinationNode;
        private final NodeId sourceNode;
        private final Collection<NodeId> upstreamRouters;
        private final ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState;
        private final MetricHandoverState metricState;
        private final SegmentSummary summary;
        
        public StateTransferRecord(String transferUid, NodeId source, NodeId destination,
                Collection<NodeId> upstreamRouters, Serializable state,
                MetricHandoverState metricState, SegmentSummary summary) {
            // Delegates with a null resilience state, so getResilienceState returns null for
            // records built this way.
            this(transferUid, source, destination, upstreamRouters, state, null, metricState, summary);
        }

        public StateTransferRecord(String transferUid, NodeId source, NodeId destination,
                Serializable state, ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState,
                MetricHandoverState metricState, SegmentSummary summary) {
            // Delegates with an empty upstream router set, so getUpstreamRouters is empty for
            // records built this way.
            this(transferUid, source, destination, Collections.<NodeId> emptySet(), 
                    state, resilienceState, metricState, summary);
        }

        private StateTransferRecord(String transferUid, NodeId source, NodeId destination,
                Collection<NodeId> upstreamRouters, Serializable state,
                ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState,
                MetricHandoverState metricState, SegmentSummary summary) {
            this.transferUid = transferUid;
            this.sourceNode = source;
            this.destinationNode = destination;
            this.summary = summary;
            this.upstreamRouters = CollectionsUtils.unmodifiableCopy(upstreamRouters);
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

        public ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState getResilienceState() {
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

    public Message newMediationSegmentHandoverState(TransitionId transitionId, NodeId oldM, NodeId newM,
            Serializable state, ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceState,
            MetricHandoverState metricState, SegmentSummary summary) {
        assert transitionId != null;
        // The transfer uid inside the record is the transition id string, and the old and new
        // nodes become its source and destination. This variant carries the resilience state and
        // no upstream routers.
        return newTypedTransitionDataplaneMessageWithPayload(
                MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE,
                transitionId, 
                new StateTransferRecord(transitionId.getTransitionIdAsString(), oldM, newM, state, resilienceState, metricState, summary));
    }

    public Message newMediationSegmentHandoverPrepareForAcceptingSegment(
            TransitionId transitionId, NodeId oldM, NodeId newM,
            Collection<NodeId> upstreamRouters, Serializable state,
            MetricHandoverState metricState, SegmentSummary summary) {
        assert transitionId != null;
        // Uses the same state type as newMediationSegmentHandoverState. Receivers can tell the two
        // apart only by the payload record: here the upstream routers are present and the
        // resilience state is null.
        return newTypedTransitionDataplaneMessageWithPayload(
                MEDIATION_SEGMENT_HANDOVER_STATE_MESSAGE_TYPE, 
                transitionId, 
                new StateTransferRecord(transitionId.getTransitionIdAsString(), oldM, newM, upstreamRouters, state, metricState, summary));
    }

    public Message newMediationSegmentHandoverCompleteForUpstreamRouter(
            TransitionId transitionId, String handoverId, String segment, NodeId upstreamRouter) {
        assert transitionId != null;
        // The handover id is supplied by the caller rather than taken from the transition id,
        // unlike the begin and router-update builders.
        Message msg = newTypedTransitionDataplaneMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_COMPLETE_FOR_UPSTREAM_ROUTER,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UPSTREAM_ROUTER, JarUrlUtils.toStringUsingDefaultClassloadingContext(upstreamRouter)));
        // The segment is also put in SEGMENT_HEADER, so getTagOfMessage returns it for this
        // message.
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }
    
    public Message newMediationSegmentHandoverUpdateRouter(TransitionId transitionId, NodeId mRouter, String segment, NodeId mOld, NodeId mNew) {
        assert transitionId != null;
        // Sends the transition id string as the handover uid, plus the router, the segment and the
        // old and new nodes as JarUrlUtils strings.
        return newTypedTransitionDataplaneMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_UPDATE_ROUTER_MESSAGE_TYPE, 
                transitionId, 
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_ROUTER, JarUrlUtils.toStringUsingDefaultClassloadingContext(mRouter)),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew)));
    }

    public Message newMediationSegmentHandoverDownstreamLastFromOld(TransitionId transitionId, String handoverId, String segment) {
        assert transitionId != null;
        // Paired with the first-from-new builder below. Both carry only the caller's handover id
        // and the segment, and are distinguished by type.
        return newTypedTransitionDataplaneMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_LAST_FROM_OLD_M_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }

    public Message newMediationSegmentHandoverDownstreamFirstFromNew(TransitionId transitionId, String handoverId, String segment) {
        assert transitionId != null;
        return newTypedTransitionDataplaneMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_FIRST_FROM_NEW_M_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }

    public Message newMediationSegmentHandoverDownstreamComplete(TransitionId transitionId, String segment, NodeId lppReporting) {
        assert transitionId != null;
        // Takes the uid from the transition id and names the reporting LPP under the handover LPP
        // key.
        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_DOWNSTREAM_COMPLETE_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_LPP, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppReporting)));
    }

    public Message newMediationSegmentHandoverCrossStreamComplete(TransitionId transitionId, String segment) {
        assert transitionId != null;
        // The plain cross-stream completion carries only the uid (from the transition id) and the
        // segment.
        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, transitionId.getTransitionIdAsString()),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }

    public Message newMediationSegmentHandoverCrossStreamCompleteAtOld(TransitionId transitionId, String handoverId, String segment, NodeId mOld) {
        assert transitionId != null;
        // The at-old variant uses a caller-supplied handover id and adds the old node under the
        // M_OLD key.
        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_OLD_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_OLD, JarUrlUtils.toStringUsingDefaultClassloadingContext(mOld)));
    }

    public Message newMediationSegmentHandoverCrossStreamCompleteAtNew(TransitionId transitionId, String handoverId, String segment, NodeId mNew) {
        assert transitionId != null;
        // The at-new variant mirrors at-old and puts the new node under the M_NEW key.
        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_CROSS_STREAM_COMPLETE_AT_NEW_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, handoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mNew)));
    }

    public Message newMediationSegmentHandoverAbortedMessage(TransitionId transitionId, String recoveryHandoverId,
            String failedHandoverId, String segment) {
        // Records both the recovery handover id and the id of the handover that failed, under
        // separate keys.
        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, recoveryHandoverId),
                pair(FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, failedHandoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment));
    }

    public Message newMediationSegmentHandoverAbortedMessage(TransitionId transitionId, String recoveryHandoverId,
            String failedHandoverId, String segment, NodeId mediator) {
        // This overload also puts the given mediator under the M_NEW key. Otherwise it matches the
        // shorter overload.
        return newTypedTransitionMessageWithProperties(
                MEDIATION_SEGMENT_HANDOVER_ABORTED_MESSAGE_TYPE,
                transitionId,
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, recoveryHandoverId),
                pair(FAILED_MEDIATION_SEGMENT_HANDOVER_PROPERTY_UID, failedHandoverId),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_SEGMENT, segment),
                pair(MEDIATION_SEGMENT_HANDOVER_PROPERTY_M_NEW, JarUrlUtils.toStringUsingDefaultClassloadingContext(mediator)));
    }

    public Message newRouterSwitchoverOnOldRouterFailureMessage(TransitionId transitionId, String newRouteId,
            NodeId oldRouter, NodeId newRouter) {
        // Carries the new route id and both router addresses. It differs from the initiate message
        // only in type.
        return newTypedTransitionMessageWithProperties(
                ROUTER_SWITCHOVER_ON_OLD_ROUTER_FAILURE_MESSAGE_TYPE,
                transitionId,
                pair(ROUTE_ID_PROPERTY, newRouteId),
                pair(ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldRouter)),
                pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter)));
    }

    public Message newRouterSwitchoverRecoveryMessage(TransitionId transitionId, String recoveryRouteId, NodeId newRouter) {
        // The recovery carries only the recovery route id and the new router, with no old router.
        return newTypedTransitionMessageWithProperties(
                ROUTER_SWITCHOVER_RECOVERY_MESSAGE_TYPE,
                transitionId,
                pair(ROUTE_ID_PROPERTY, recoveryRouteId),
                pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter)));
    }

    public Message newRouterSwitchoverAbortedMessage(TransitionId transitionId, String recoveryRouteId, String failedRouteId) {
        // Names the failed route and the recovery route that replaces it.
        return newTypedTransitionMessageWithProperties(
                ROUTER_SWITCHOVER_ABORTED_MESSAGE_TYPE,
                transitionId,
                pair(FAILED_ROUTE_ID_PROPERTY, failedRouteId),
                pair(ROUTE_ID_PROPERTY, recoveryRouteId));
    }

    public Message newRouterSwitchoverInitiateMessage(TransitionId transitionId, String newRouteId,
            NodeId oldRouter, NodeId newRouter) {
        return newTypedTransitionMessageWithProperties(
                ROUTER_SWITCHOVER_INITIATE_MESSAGE_TYPE,
                transitionId,
                pair(ROUTE_ID_PROPERTY, newRouteId),
                pair(ROUTER_SWITCHOVER_OLD_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldRouter)),
                pair(ROUTER_SWITCHOVER_NEW_ROUTER_ADDRESS_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(newRouter)));
    }

    public Message newRouterSwitchoverGoodbyeRouterMessage(TransitionId transitionId, String newRouteId) {
        // Goodbye, hello, last-via-old and first-via-new all use the dataplane helper and carry
        // only the route id. Their type strings are the only difference.
        return newTypedTransitionDataplaneMessageWithProperties(
                ROUTER_SWITCHOVER_GOODBYE_ROUTER_MESSAGE_TYPE,
                transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }

    public Message newRouterSwitchoverHelloRouterMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(
                ROUTER_SWITCHOVER_HELLO_ROUTER_MESSAGE_TYPE,
                transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }

    public Message newRouterSwitchoverLastViaOldMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(
                ROUTER_SWITCHOVER_LAST_VIA_OLD_MESSAGE_TYPE,
                transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }

    public Message newRouterSwitchoverFirstViaNewMessage(TransitionId transitionId, String newRouteId) {
        return newTypedTransitionDataplaneMessageWithProperties(
                ROUTER_SWITCHOVER_FIRST_VIA_NEW_MESSAGE_TYPE,
                transitionId, 
                pair(ROUTE_ID_PROPERTY, newRouteId));
    }

    public Message newRouterSwitchoverDownstreamUnstableMessage(TransitionId transitionId, String newRouteId,
            Collection<NodeId> downstreamAddresses) {
        // Duplicates are removed through a HashSet before the properties are built, so [a,b,a]
        // yields two downstream address entries, in no defined order, after the single route id
        // pair.
        Collection<NodeId> uniqueDownstreamAddresses = new HashSet<NodeId>(downstreamAddresses);
        StringKeyValuePairArrayList properties = new StringKeyValuePairArrayList();
        properties.add(ROUTE_ID_PROPERTY, newRouteId);
        for (NodeId downstreamAddress : uniqueDownstreamAddresses) {
            String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(downstreamAddress);
            properties.add(ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY, addressString);
        }
        
        return newTypedTransitionMessageWithProperties(
                ROUTER_SWITCHOVER_DOWNSTREAM_UNSTABLE_MESSAGE_TYPE, 
                transitionId, 
                properties);
    }

    public Message newRouterSwitchoverDownstreamStableMessage(TransitionId transitionId, String newRouteId,
            NodeId address) {
        // The stable message names one downstream address, unlike the unstable message, which can
        // list several.
        String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(address);
        return newTypedTransitionMessageWithProperties(
                ROUTER_SWITCHOVER_DOWNSTREAM_STABLE_MESSAGE_TYPE, 
                transitionId,  
                pair(ROUTE_ID_PROPERTY, newRouteId), 
                pair(ROUTER_SWITCHOVER_DOWNSTREAM_ADDRESS_PROPERTY, addressString));
    }

    public Message newAddSegmentMessage(SegmentSummary segment, String messageUid, NodeId sender) {
        // The payload is a CollectionsUtils.Pair of sender and summary, and the caller's uid goes
        // into the literal "message.uid" header.
        Serializable data = new CollectionsUtils.Pair(sender, segment);
        Message msg = newTypedMessageWithPayload(SEGMENT_SUPPORT_ADD_SEGMENT_MESSAGE_TYPE, data);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    public Message newGetSegmentsMessage(String messageUid, NodeId sender) {
        String addressString = JarUrlUtils.toStringUsingDefaultClassloadingContext(sender);
        // The sender goes into the "node.Address" property rather than the payload, and the uid
        // into "message.uid".
        Message msg = newTypedMessageWithProperties(SEGMENT_SUPPORT_GET_SEGMENTS_MESSAGE_TYPE, 
                pair("node.Address", addressString));
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    public Message newAddSegmentAckMessage(String messageUid) {
        Message msg;
        // The ack has no body. The uid header is its only content.
        msg = newTypedMessage(SEGMENT_SUPPORT_ADD_SEGMENT_ACK_MESSAGE_TYPE);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    public Message newGetSegmentAckMessage(Collection<? extends SegmentSummary> segments,
            String messageUid) {
        // Keyed by segment uid in a LinkedHashMap, which keeps the input order and is
        // Serializable, which is what the cast below relies on. A repeated uid keeps its first
        // position but ends up with the later summary.
        Map<String, SegmentSummary> serializableSegments = new LinkedHashMap<String, SegmentSummary>();
        for (SegmentSummary segmentSummary : segments) {
            serializableSegments.put(segmentSummary.getUid(), segmentSummary);
        }
        Message msg = newTypedMessageWithPayload(SEGMENT_SUPPORT_GET_SEGMENTS_ACK_MESSAGE_TYPE, (Serializable) serializableSegments);
        msg.addHeader("message.uid", messageUid);
        return msg;
    }

    /**
     * This is the message sent (e.g. by the manager) that requests a node to respond with a <code>NodeDescription</code>.
     */
    public Message newDescribeMesage() {
        return newTypedMessage(DESCRIBE_MESSAGE_TYPE);
    }

    /**
     * Sent in response to <code>newDescribeMesage()</code>.
     * @see #newDescribeMesage()
     */
    public Message newDescribeResponseMessage(NodeDescription description) {
        // The description object itself is the payload.
        return newTypedMessageWithPayload(DESCRIBE_MESSAGE_RESPONSE_TYPE, description);
    }

    /**
     * Serializable base of the describe-response payloads, holding the node's address and its
     * Dmn1NodeType. Each concrete subclass fixes the type passed here.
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
     * The collections passed in are stored as given, without copying.
     */
    public static abstract class LppDescription extends NodeDescription {
        private static final long serialVersionUID = -5912733229294430347L;
        public final NodeId router;
        public final Collection<String> activeDownstreamMigrationUids;
        public Collection<String> routesBuffered;
        public final ResilienceProcessor.ResilienceDescription resilienceDescription;
        
        public LppDescription(NodeId node, Dmn1NodeType nodeType, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceProcessor.ResilienceDescription resilienceDescription) {
            super(node, nodeType);
            this.router = router;
            this.activeDownstreamMigrationUids = activeDownstreamMigrationUids;
            this.routesBuffered = routesBuffered;
            this.resilienceDescription = resilienceDescription;
        }
    }
    
    public static class VanillaLppDescription extends LppDescription {
        private static final long serialVersionUID = -7679584100927147848L;
        public VanillaLppDescription(NodeId node, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceProcessor.ResilienceDescription resilienceDescription) {
            // Reports type LPP.
            super(node, Dmn1NodeType.LPP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
        }
    }
    
    public static class BackupLppDescription extends LppDescription {
        private static final long serialVersionUID = -5209987346225649086L;
        public BackupLppDescription(NodeId node, NodeId router, Collection<String> activeDownstreamMigrationUids, Collection<String> routesBuffered, ResilienceProcessor.ResilienceDescription resilienceDescription) {
            // Reports type LPP_BACKUP, and is otherwise identical to VanillaLppDescription.
            super(node, Dmn1NodeType.LPP_BACKUP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
        }
    }
    
    public static class HubLppDescription extends LppDescription {
        private static final long serialVersionUID = -2823910411565702901L;
        public final Collection<NodeId> satellites;
        
        public HubLppDescription(NodeId node, NodeId router, Collection<NodeId> satellites,
                Collection<String> activeDownstreamMigrationUids,
                Collection<String> routesBuffered,
                ResilienceProcessor.ResilienceDescription resilienceDescription) {
            
            // A hub also reports type LPP, so only its class and its satellites field tell it
            // apart from VanillaLppDescription.
            super(node, Dmn1NodeType.LPP, router, activeDownstreamMigrationUids, routesBuffered, resilienceDescription);
            this.satellites = satellites;
        }
    }
    
    public static class SatelliteLppDescription extends LppDescription {
        private static final long serialVersionUID = 4541197898138769145L;
        public SatelliteLppDescription(NodeId node, NodeId router) {
            // A satellite reports type SATELLITE_BOT, empty migration and buffered-route sets, and
            // ResilienceDescription.NONE.
            super(node, Dmn1NodeType.SATELLITE_BOT, router, 
                Collections.<String>emptySet(), 
                Collections.<String>emptySet(), 
                ResilienceProcessor.ResilienceDescription.NONE);
        }
    }

    public static class MrDescription extends NodeDescription {
        private static final long serialVersionUID = 7087021247295510426L;
        public final Map<String,NodeId> routingTable;
        public final Map<String,String> activeHandoversBySegment;
        
        public MrDescription(NodeId node, Map<String,NodeId> routingTable, Map<String,String> activeHandoversBySegment) {
            // Tagged with node type MR.
            super(node, Dmn1NodeType.MR);
            this.routingTable = routingTable;
            this.activeHandoversBySegment = activeHandoversBySegment;
        }
    }

    public static class MediatorDescription extends NodeDescription {
        private static final long serialVersionUID = 6346421394828286128L;
        public final NodeId router;
        public final Collection<String> segments;
        public final Collection<String> segmentsDeparting;
        public final Collection<String> segmentsArriving;
        public final Collection<String> routesBuffered;
        public final ResilienceProcessor.ResilienceDescription resilienceDescription;
        
        public MediatorDescription(NodeId node, NodeId router, Collection<String> segments,
                Collection<String> segmentsDeparting, Collection<String> segmentsArriving, Collection<String> routesBuffered, 
                ResilienceProcessor.ResilienceDescription resilienceDescription) {
            // Tagged with node type M.
            super(node, Dmn1NodeType.M);
            this.segments = segments;
            this.router = router;
            this.segmentsDeparting = segmentsDeparting;
            this.segmentsArriving = segmentsArriving;
            this.routesBuffered = routesBuffered;
            this.resilienceDescription = resilienceDescription;
        }
    }

    public static class TpDescription extends NodeDescription {
        private static final long serialVersionUID = 2649517541411583295L;
        public final Map<SourceId,NodeId> downstreamLpps;
        
        public TpDescription(NodeId node, Map<SourceId,NodeId> downstreamLpps) {
            // Tagged with node type TP.
            super(node, Dmn1NodeType.TP);
            this.downstreamLpps = downstreamLpps;
        }
    }

    public Message newNodeDownNotificationMessage(TransitionId transitionId, NodeId failedNode, Dmn1NodeType nodeType) {
        // The failed node's address is written with JarUrlUtils, and its type is written with
        // name() under the literal "node.Type" key.
        return newTypedTransitionMessageWithProperties(NODE_DOWN_NOTIFICATION_MESSAGE_TYPE,
                transitionId,
                pair(DOWN_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(failedNode)), 
                pair("node.Type", nodeType.name()));
    }

    public Message newAckToLpp(SourceId destination, MessageDescriptor descriptor) {
        // The ack to an LPP is addressed through DESTINATION_ADDRESS_HEADER, while
        // newAckToMediator sends the same type and payload addressed by segment.
        Message msg = newTypedMessageWithPayload(RESILIENCE_ACK_MESSAGE_TYPE, descriptor);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        return msg;
    }
    
    public Message newAckToMediator(String segment, MessageDescriptor descriptor) {
        // The same ack type as newAckToLpp, addressed through SEGMENT_HEADER instead.
        Message msg = newTypedMessageWithPayload(RESILIENCE_ACK_MESSAGE_TYPE, descriptor);
        msg.addHeader(Dmn1MessageFactory.SEGMENT_HEADER, segment);
        return msg;
    }

    public Message newReplicateEventMessage(ResilienceEventRecord record) {
        // Allows up to 10 attempts with no delay between them. Attempts 1 to 9 log at INFO with
        // "will retry", and from attempt 2 the log also says how many consecutive times it has
        // failed. Attempt 10 logs "aborting" and throws RuntimeWrappedException wrapping the last
        // ConcurrentModificationException.
        int attempts = 0;
        while (true) {
            // Serialization might fail if the ResilienceEventRecord is modified in parallel,
            // so retry the serialisation a limited number of times.
            attempts++;
            try {
                return newTypedResilienceMessageWithPayload(RESILIENCE_REPLICATE_EVENT_MESSAGE_TYPE, record);
            } catch (ConcurrentModificationException e) {
                String msg = "Problem serializing resilience-record"+((attempts > 1) ? " "+attempts+" times consecutively" : "")+
                        ((attempts < 10) ? "; will retry" : "; aborting");
                LOG.log(Level.INFO, msg, e);
                ConcurrentModificationException latestException = e;
                // Throws only after the tenth failure has been logged, so every failed attempt
                // appears in the log.
                if (attempts >= 10) {
                    throw new RuntimeWrappedException("Problem serializing resilience-record (10 times consecutively)", latestException);
                }
            }
        }
    }
    
    public Message newReplicateEventBatchMessage(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> record) {
        // The batch record is sent with no retry, so a ConcurrentModificationException here
        // reaches the caller.
        return newTypedResilienceMessageWithPayload(RESILIENCE_REPLICATE_EVENT_BATCH_MESSAGE_TYPE, record);
    }

    public Message newReplicateEventAckMessage(String correlationId, NodeId node) {
        // The ack has no payload. The correlation id and the acknowledging node's address travel
        // as headers.
        Message result = newTypedResilienceMessage(RESILIENCE_REPLICATE_EVENT_ACK_MESSAGE_TYPE);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        result.addHeader(NODE_ID_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(node));
        return result;
    }

    public Message newChangeBackupAddressListMessage(TransitionId transitionId, BackupAddressesRecord record, String correlationId) {
        // The record goes as the payload and the correlation id as a header, and the response
        // echoes that id back.
        Message msg = newTypedTransitionResilienceMessageWithPayload(CHANGE_BACKUP_ADDRESS_LIST_MESSAGE_TYPE,
                transitionId, 
                record);
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }

    public Message newChangeBackupAddressListResponse(String correlationId, NodeId master, boolean result) {
        // The response names the master and writes the result as "true" or "false", with the
        // request's correlation id set as a header.
        Message msg = newTypedMessageWithProperties(CHANGE_BACKUP_ADDRESS_LIST_RESPONSE_TYPE,
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(master)),
                pair(RESULT_PROPERTY, Boolean.toString(result)));
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }

    public Message newChangeBackupAddressListForcingRePublishMessage(TransitionId transitionId, BackupAddressesRecord record,
            String correlationId) {
        // Carries the same record and header as the ordinary address-list change and differs only
        // in its type.
        Message msg = newTypedTransitionResilienceMessageWithPayload(CHANGE_BACKUP_ADDRESS_LIST_FORCING_REPUBLISH_MESSAGE_TYPE,
                transitionId, 
                record);
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        return msg;
    }
    
    public Message newIsSegmentMasterMessage(TransitionId transitionId, String segment, String correlationId) {
        // The query has no payload. The segment and correlation id are both headers.
        Message result = newTypedTransitionMessage(IS_SEGMENT_MASTER_MESSAGE_TYPE, transitionId);
        result.addHeader(CORRELATION_ID_HEADER, correlationId);
        result.addHeader(SEGMENT_HEADER, segment);
        return result;
    }

    public Message newIsSegmentMasterResponse(String segment, String correlationId, NodeId node, boolean result) {
        // The answering node and the boolean result go in properties, and the correlation id and
        // segment are echoed as headers.
        Message msg = newTypedMessageWithProperties(IS_SEGMENT_MASTER_RESPONSE_TYPE,
                pair(NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(node)),
                pair(RESULT_PROPERTY, Boolean.toString(result)));
        msg.addHeader(CORRELATION_ID_HEADER, correlationId);
        msg.addHeader(SEGMENT_HEADER, segment);
        return msg;
    }

    public Message newPromoteSegmentBackupMessage(TransitionId transitionId, Collection<SegmentSummary> segments) {
        // The summaries are copied into a Serializable ArrayList. The other overload is chosen by
        // parameter type and promotes by old master.
        return newTypedTransitionMessageWithPayload(LOCAL_PROMOTE_SEGMENT_BACKUP_MESSAGE_TYPE, 
                transitionId, 
                new ArrayList<SegmentSummary>(segments));
    }

    public Message newPromoteSegmentBackupMessage(TransitionId transitionId, NodeId oldMaster) {
        // The old master NodeId itself is the payload, under a separate "from master" type.
        return newTypedTransitionMessageWithPayload(LOCAL_PROMOTE_SEGMENT_BACKUP_FROM_MASTER_MESSAGE_TYPE,
                transitionId,
                oldMaster);
    }

    public Message newPreRecoverSegmentOnHandoverFailure(TransitionId transitionId, String segment) {
        // The pre-recover step carries only the segment name. The recover step below carries the
        // full SegmentSummary as its payload.
        return newTypedTransitionMessageWithProperties(RESILIENCE_PRE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE, 
                transitionId,
                pair(SEGMENT_NAME_PROPERTY, segment));
    }

    public Message newRecoverSegmentOnHandoverFailure(TransitionId transitionId, SegmentSummary summary) {
        return newTypedTransitionMessageWithPayload(RESILIENCE_RECOVER_SEGMENT_ON_HANDOVER_FAILURE_MESSAGE_TYPE, transitionId, summary);
    }

    public Message newDiscardSegmentBackupsMessage(TransitionId transitionId, NodeId masterNode, Collection<String> segments) {
        // Sized for the segments, and grows by one for the master pair. Segments [s1,s2] give
        // segmentName=s1, segmentName=s2, then nodeMaster last.
        Collection<StringKeyValuePair> pairs = new ArrayList<StringKeyValuePair>(segments.size());
        for (String segment : segments) {
            pairs.add(pair(SEGMENT_NAME_PROPERTY, segment));
        }
        pairs.add(pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(masterNode)));
        return newTypedTransitionMessageWithProperties(DISCARD_SEGMENT_BACKUPS_MESSAGE_TYPE, transitionId, pairs);
    }

    public Message newDiscardBackupsFromMasterMessage(TransitionId transitionId, NodeId masterNode) {
        // Carries only the master whose backups are to be dropped, with no segment list.
        return newTypedTransitionMessageWithProperties(DISCARD_BACKUPS_FROM_MASTER_MESSAGE_TYPE, 
                transitionId,
                pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(masterNode)));
    }

    public Message newAskForMissedMessagesFromLpp(SourceId destination, SourceId requester, SequenceNumber sinceSeqNum) {
        // Routed by DESTINATION_ADDRESS_HEADER, and the FROM property repeats the same
        // destination. The sequence number is written as a JarUrlUtils string.
        Message msg = newTypedControlMessageWithProperties(RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE,
                pair(REQUESTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(requester)),
                pair(FROM_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination)),
                pair(SINCE_SEQ_NUM_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(sinceSeqNum)));
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination));
        return msg;
    }

    public Message newAskForMissedMessagesFromMediator(SourceId destination, SourceId requester,
            SequenceNumber sinceSeqNum) {
        // Same type and properties as the LPP variant, but routed to the segment named by
        // SourceId.toSegment(destination).
        Message msg = newTypedControlMessageWithProperties(RESILIENCE_ASK_FOR_MISSED_MESSAGES_MESSAGE_TYPE,
                pair(REQUESTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(requester)),
                pair(FROM_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(destination)),
                pair(SINCE_SEQ_NUM_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(sinceSeqNum)));
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(destination));
        return msg;
    }

    public Message newMissedMessagesToMediator(MissedMessagesRecord record) {
        // Routed to a segment derived from the record's destination. newMissedMessagesToLpp sends
        // the same type routed by destination address instead.
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE, record);
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(record.destination));
        return msg;
    }

    public Message newMissedMessagesToLpp(MissedMessagesRecord record) {
        // Same payload and type as the mediator variant, addressed through
        // DESTINATION_ADDRESS_HEADER.
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_MESSAGE_TYPE, record);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(record.destination));
        return msg;
    }

    public Message newMissedMessagesWrongNodeToMediator(SourceId source, SourceId destination, String route) {
        // Only source, destination and route carry meaning here. Both sequence bounds are
        // SequenceNumber.NONE and the message list is empty.
        MissedMessagesRecord record = new MissedMessagesRecord(source, destination, route, SequenceNumber.NONE, SequenceNumber.NONE, Collections.<Message>emptyList());
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE, record);
        msg.addHeader(SEGMENT_HEADER, SourceId.toSegment(record.destination));
        return msg;
    }

    public Message newMissedMessagesWrongNodeToLpp(SourceId source, SourceId destination, String route) {
        // Like the other LPP-bound messages, this is routed by the destination address header,
        // because it is addressed to an LPP.
        MissedMessagesRecord record = new MissedMessagesRecord(source, destination, route, SequenceNumber.NONE, SequenceNumber.NONE, Collections.<Message>emptyList());
        Message msg = newTypedControlMessageWithPayload(RESILIENCE_MISSED_MESSAGES_WRONG_NODE_MESSAGE_TYPE, record);
        msg.addHeader(DESTINATION_ADDRESS_HEADER, JarUrlUtils.toStringUsingDefaultClassloadingContext(record.destination));
        return msg;
    }

    public Message newPromoteLppBackupMessage(TransitionId transitionId, NodeId oldMaster, SourceId lppId) {
        // The old master's address goes under MASTER_NODE_PROPERTY and the LPP id under
        // MASTER_ID_PROPERTY.
        return newTypedTransitionMessageWithProperties(LOCAL_PROMOTE_LPP_BACKUP_MESSAGE_TYPE, 
                transitionId,
                pair(MASTER_NODE_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(oldMaster)),
                pair(MASTER_ID_PROPERTY, JarUrlUtils.toStringUsingDefaultClassloadingContext(lppId)));
    }
}
