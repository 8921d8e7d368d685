/*
 * Handles resilience control messages on a replica node that holds LPP backups, and passes each
 * one by type to abstract hooks that subclasses implement. Discard and promote messages carry
 * properties, which name the master and, for promotion, the LPP id. Single events and event
 * batches are deserialised through the node. Each record then goes through
 * doHandleReplicationEvent, which picks the create, checkpoint or delta hook. If the message has a
 * correlationId header, an ack goes back to the master once every record is handled. Any failure
 * is logged on the node and then thrown again as a runtime exception.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.EventBatchRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.LppBackupInitialisationRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.LppEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.LppStateCheckpointRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords.LppStateDeltaRecord;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor.ControlMessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ReflectionUtils.ReflectionNotFoundException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class AbstractResilienceReplicantLppProcessor implements ControlMessageProcessor {

    /**
     * Both acceptsMessage and processMessage branch on these four type strings, so a new type must
     * be added to this list and to the dispatch below.
     */
    private final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
            "resilience.backup.discardAllFromMaster",
            "resilience.promote.lpp",
            "resilience.backup.event",
            "resilience.backup.eventbatch"
            );

    /**
     * Supplies deserialisation of payloads, communications, this node's address for acks, and
     * error logging.
     */
    private final Node node;
    
    protected AbstractResilienceReplicantLppProcessor(Node node) {
        if (node == null) throw new NullPointerException("Node must not be null");
        this.node = node;
    }

    @Override
    public boolean acceptsMessage(Message msg) {
        return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
    }
    
    @Override
    public void processMessage(Message msg) {
        try {
            String type = BasicControlMessageFactory.INSTANCE.getType(msg);
            // The "nodeMaster" property names the master whose backups are all dropped. The
            // subclass decides which backups belong to it through findLppBackupsFromMaster.
            if ("resilience.backup.discardAllFromMaster".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId master = (NodeId) props.instantiateFromKey("nodeMaster");
                for (SourceId lppId : findLppBackupsFromMaster(master)) {
                    doDiscardBackup(lppId, master);
                }
            } else if ("resilience.promote.lpp".equals(type)) {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                NodeId oldMaster = (NodeId) props.instantiateFromKey("nodeMaster");
                SourceId lppId = (SourceId) props.instantiateFromKey("masterId");
                doPromoteBackup(lppId, oldMaster);
            } else if ("resilience.backup.event".equals(type)) {
                // A payload that is not an LppEventRecord fails the cast here. The catch below
                // logs that failure and throws it again.
                LppEventRecord record = (LppEventRecord)  node.getProperties().instantiate(msg.getPayload());
                doHandleReplicationEvent(record);
                // The ack is sent only after the record has been handled, so an exception while
                // handling means no ack. It goes to the record's master with the incoming
                // correlationId. A message without that header gets no ack.
                if (msg.getHeader("correlationId") != null) {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(msg.getHeader("correlationId"), node.getAddress()),
                            record.master);
                }
            } else if ("resilience.backup.eventbatch".equals(type)) {
                @SuppressWarnings("unchecked")
                EventBatchRecord<ResilienceEventRecord> batch = (EventBatchRecord<ResilienceEventRecord>) node.getProperties().instantiate(msg.getPayload());
                // Records are applied in list order, which keeps deltas in the sequence they were
                // batched after their checkpoint.
                for (ResilienceEventRecord record : batch.getRecords()) {
                    doHandleReplicationEvent(record);
                }
                // One ack covers the whole batch and goes to the batch's master, not to the master
                // of each record.
                if (msg.getHeader("correlationId") != null) {
                    node.getCommunications().sendMessage(
                            Dmn1MessageFactory.INSTANCE.newReplicateEventAckMessage(msg.getHeader("correlationId"), node.getAddress()),
                            batch.master);
                }
            } else {
                node.error("Resilience-lpp replicant received unknown message type "+type+" ("+msg+")");
            }
            
        } catch (Exception e) {
            // Logging before the exception is thrown again keeps a record on this node even if the
            // caller drops the exception.
            node.error(e);
            throw ExceptionUtils.throwRuntime(e);
        }
    }


    protected abstract void doDiscardBackup(SourceId lppId, NodeId master);
    
    protected abstract void doPromoteBackup(SourceId lppId, NodeId oldMaster) throws ReflectionNotFoundException;
    
    protected abstract void doCreateBackup(LppBackupInitialisationRecord record);
    
    protected abstract void doStoreCheckpoint(NodeId master, SourceId lppId, Serializable state);
    
    protected abstract void doStoreDelta(NodeId master, SourceId lppId, StateDelta delta);

    /**
     * Returns all LPP backups known for the given master.
     */
    protected abstract Collection<SourceId> findLppBackupsFromMaster(NodeId master);

    /**
     * Picks the hook by the record's runtime class. A record of any other class throws
     * IllegalArgumentException, so a batch stops at that record and gets no ack.
     */
    protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) {
        if (rawRecord instanceof LppBackupInitialisationRecord) {
            doCreateBackup((LppBackupInitialisationRecord) rawRecord);

        } else if (rawRecord instanceof LppStateCheckpointRecord) {
            LppStateCheckpointRecord record = (LppStateCheckpointRecord) rawRecord;
            doStoreCheckpoint(record.master, record.lppId, record.getState());

        } else if (rawRecord instanceof LppStateDeltaRecord) {
            LppStateDeltaRecord record = (LppStateDeltaRecord) rawRecord;
            doStoreDelta(record.master, record.lppId, record.getDelta());

        } else {
            throw new IllegalArgumentException("Unknown replication event type: record="+rawRecord);
        }
    }
}
