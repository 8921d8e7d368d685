/*
 * Receives replication and promotion control messages for segment backups held on this node, keyed
 * by segment name. processMessage decodes each payload through the node's properties, then calls
 * abstract hooks that subclasses implement for discard, promotion, backup creation, checkpoints,
 * deltas and the two handover-failure steps. Bulk operations on a master use
 * findSementBackupsFromMaster to list that master's segments, and promotions pass along the
 * "transitionId" header. Single events and batches share doHandleReplicationEvent and are acked to
 * the master when a correlationId header is present. Any exception is logged on the node and
 * propagated.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.EventBatchRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.SegmentBackupInitialisationRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.SegmentEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.StateCheckpointRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.StateDeltaRecord;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils.ReflectionNotFoundException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractResilienceReplicantMediationProcessor implements MessageProcessor.ControlMessageProcessor {

    /**
     * The eight control message types handled; acceptsMessage refuses all others.
     */
    private static final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
            "resilience.backup.discardSegments",
            "resilience.backup.discardAllFromMaster",
            "resilience.promote.segment",
            "resilience.promote.segment.from.master",
            "resilience.backup.event",
            "resilience.backup.eventbatch",
            "resilience.promote.pre.segmentOnHandoverFailure",
            "resilience.promote.segmentOnHandoverFailure");

    /**
     * Used to decode payloads, address and send acks, and report errors; the constructor rejects
     * null.
     */
    private final Node node;

    protected AbstractResilienceReplicantMediationProcessor(Node node) {
        if (node == null) throw new NullPointerException("Node must not be null");
        this.node = node;
    }

    /**
     * Receives the master named in the message, so a subclass can compare it with the master it
     * recorded for the backup.
     */
    protected abstract void doDiscardBackup(String segment, NodeId master);

    /**
     * The transition id comes from the "transitionId" header and is passed through unchanged, even
     * when it is null.
     */
    protected abstract void doPromoteBackup(String segment, String transitionId) throws ReflectionNotFoundException;

    protected abstract void doCreateBackup(SegmentBackupInitialisationRecord segmentBackupInitialisationRecord);

    protected abstract void doStoreCheckpoint(NodeId master, String segment, Serializable state);

    protected abstract void doStoreDelta(NodeId master, String segment, StateDelta delta);

    /**
     * First of the two handover-failure steps. This class does not enforce the order of the pre
     * and main steps; it acts on each message as it arrives.
     */
    protected abstract void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId)
            throws ReflectionNotFoundException;

    /**
     * Second handover-failure step, given the segment uid taken from a SegmentSummary.
     */
    protected abstract void doRecoverSegmentOnHandoverFailure(String segment, String transitionId)
            throws ReflectionNotFoundException;

    /**
     * Shared by discardAllFromMaster and promote.segment.from.master; an empty result makes both
     * of them do nothing.
     */
    protected abstract Collection<String> findSementBackupsFromMaster(NodeId master);

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }

    @Override
    public void processMessage(Message msg) {
        try {
            String msgType = BasicControlMessageFactory.INSTANCE.getType(msg);

            if ("resilience.backup.discardSegments".equals(msgType)) {
                PropertiesContext payload = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId expectedMaster = (NodeId) payload.instantiateFromKey("nodeMaster");
                // getAll collects every "segmentName" value in the payload, so one message can
                // name several segments, each discarded with the same expected master.
                Collection<String> segments = payload.getProperties().getAll("segmentName");
                discardSegmentBackups(segments, expectedMaster);

            } else if ("resilience.backup.discardAllFromMaster".equals(msgType)) {
                PropertiesContext payload = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId discardNode = (NodeId) payload.instantiateFromKey("nodeMaster");
                discardAllSegmentBackupsFromMaster(discardNode);

            } else if ("resilience.promote.segment.from.master".equals(msgType)) {
                // Unlike the other types, this payload is a bare NodeId rather than a properties
                // set.
                NodeId masterNodeId = (NodeId) node.getProperties().instantiate(msg.getPayload());
                String transitionId = msg.getHeader("transitionId");
                promoteAllSegmentBackupsFromMaster(masterNodeId, transitionId);

            } else if ("resilience.promote.segment".equals(msgType)) {
                // Each summary's uid is used as the segment name to promote, matching the uid that
                // SegmentBackupInitialisationRecord uses as its segment.
                Collection<SegmentSummary> segments = (Collection<SegmentSummary>) node.getProperties().instantiate(msg.getPayload());
                String transitionId = msg.getHeader("transitionId");
                promoteSegmentBackups(segments, transitionId);

            } else if ("resilience.backup.event".equals(msgType)) {
                // A payload that is not a segment record fails this cast, and the catch logs and
                // rethrows the error.
                SegmentEventRecord record = (SegmentEventRecord) node.getProperties().instantiate(msg.getPayload());
                doHandleReplicationEvent(record);

                // Acknowledge to the master only when the message carries a correlation id
                if (msg.getHeader("correlationId") != null) {
                    Message replyMsg = Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(
                            msg.getHeader("correlationId"),
                            node.getAddress());
                    
                    node.getCommunications().sendMessage(replyMsg, record.getMaster());
                }
            } else if ("resilience.backup.eventbatch".equals(msgType)) {
                // Records are applied in order. A failure stops the rest and suppresses the ack,
                // which goes once to the batch's master.
                EventBatchRecord<ResilienceEventRecord> batch = (EventBatchRecord<ResilienceEventRecord>) node.getProperties().instantiate(
                        msg.getPayload());
                for (ResilienceEventRecord record : batch.getRecords()) {
                    doHandleReplicationEvent(record);
                }

                if (msg.getHeader("correlationId") != null) {
                    Message replyMsg = Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(
                            msg.getHeader("correlationId"),
                            node.getAddress());

                    node.getCommunications().sendMessage(replyMsg, batch.master);
                }
            } else if ("resilience.promote.pre.segmentOnHandoverFailure".equals(msgType)) {
                PropertiesContext payload = node.getProperties().instantiateProperties(msg.getPayload());
                // The pre-recovery step identifies the segment by name, taken from a properties
                // payload.
                String segment = payload.getProperty("segmentName");
                String transitionId = msg.getHeader("transitionId");
                doPreRecoverSegmentOnHandoverFailure(segment, transitionId);

            } else if ("resilience.promote.segmentOnHandoverFailure".equals(msgType)) {
                // The recovery step instead gets a whole SegmentSummary and uses only its uid.
                SegmentSummary summary = (SegmentSummary) node.getProperties().instantiate(msg.getPayload());
                String transitionId = msg.getHeader("transitionId");
                doRecoverSegmentOnHandoverFailure(summary.getUid(), transitionId);

            } else {
                // Reached only when acceptsMessage was bypassed; the message is logged and dropped
                // without an exception.
                node.error("Resilience-mediator replicant received unknown message type " + msgType + " (" + msg + ")");
            }
        } catch (Exception e) {
            // Logged on the node, then propagated so the caller sees the failure.
            node.error(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Chooses a hook by record class, with the initialisation check first. For example, a
     * StateCheckpointRecord calls doStoreCheckpoint(master, segment, state). Any other class,
     * including LPP records inside a batch, raises IllegalArgumentException.
     */
    protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) throws IOException, ClassNotFoundException {
        if (rawRecord instanceof SegmentBackupInitialisationRecord) {
            SegmentBackupInitialisationRecord record = (SegmentBackupInitialisationRecord) rawRecord;
            doCreateBackup(record);
        } else if (rawRecord instanceof StateCheckpointRecord) {
            StateCheckpointRecord record = (StateCheckpointRecord) rawRecord;
            doStoreCheckpoint(record.getMaster(), record.getSegment(), record.getState());
        } else if (rawRecord instanceof StateDeltaRecord) {
            StateDeltaRecord record = (StateDeltaRecord) rawRecord;
            doStoreDelta(record.getMaster(), record.getSegment(), record.getDelta());
        } else {
            throw new IllegalArgumentException("Unknown replication event type: record=" + rawRecord);
        }
    }

    /**
     * Promotes each segment in iteration order. If a hook throws, the segments after it stay
     * unpromoted.
     */
    private void promoteSegmentBackups(Collection<SegmentSummary> segments, String transitionId)
            throws ReflectionNotFoundException {
        for (SegmentSummary summary : segments) {
            doPromoteBackup(summary.getUid(), transitionId);
        }
    }

    /**
     * Every segment is discarded with the master taken from the message, whoever actually holds
     * it.
     */
    private void discardSegmentBackups(Collection<String> segments, NodeId expectedMaster)
            throws ReflectionNotFoundException {
        for (String segment : segments) {
            doDiscardBackup(segment, expectedMaster);
        }
    }

    /**
     * Promotes every backup currently listed for the old master under one transition id.
     */
    private void promoteAllSegmentBackupsFromMaster(NodeId oldMaster, String transitionId)
            throws ReflectionNotFoundException {
        for (String segment : findSementBackupsFromMaster(oldMaster)) {
            doPromoteBackup(segment, transitionId);
        }
    }

    /**
     * Discards every backup listed for the master, passing that same master to each hook call.
     */
    private void discardAllSegmentBackupsFromMaster(NodeId master) {
        for (String segment : findSementBackupsFromMaster(master)) {
            doDiscardBackup(segment, master);
        }
    }
}
