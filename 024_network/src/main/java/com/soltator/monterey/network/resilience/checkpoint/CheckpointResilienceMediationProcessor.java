/*
 * Provides checkpoint-based resilience for mediation segments on one node, acting as master for
 * some segments and as replica for others. A master keeps each segment's state in a
 * SegmentStateBackup and sends checkpoint and delta records through a replicator to the replica
 * nodes. Each replica keeps its own SegmentStateBackup per segment, along with the master it last
 * heard from. The segment context handler copies the caller's state and runs the replication on
 * the node's high-priority resilience thread while the caller waits. On promotion a backup leaves
 * segmentBackups, becomes a master that re-initialises replicants, and is handed to the mediation
 * node processor.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.resilience.AbstractReplicator;
import com.soltator.monterey.network.resilience.AbstractResilienceMasterProcessor;
import com.soltator.monterey.network.resilience.AbstractResilienceReplicantMediationProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.lossless.MessageDescriptor;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds both roles for the node: mastered segments live in segmentMasters and replica copies in
 * segmentBackups, both keyed by segment uid, and promotion moves a segment from the second map to
 * the first.
 */
public class CheckpointResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;
    
    /**
     * Returned by getDescription; holds the replicant node ids the replicator reported at the
     * moment the description was built.
     */
    public static class CheckpointResilienceMediatorDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = 3528647173470122385L;

        public final Collection<NodeId> backups;

        CheckpointResilienceMediatorDescription(Collection<NodeId> backups) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
        }
    }

    /** 
     * Stores segment-state on a replica, ready for promotion when the master fails.
     */
    private class CheckpointingSegmentResilienceBackup {
        private final String segment;
        private final SegmentStateBackup stateBackup;
        /**
         * Updated to the sender after every stored checkpoint or delta; doDiscardBackup and
         * findSementBackupsFromMaster match requests against this value.
         */
        private volatile NodeId expectedMaster;
        private final SegmentSummary summary;

        /**
         * The segment uid comes from the record's own summary while the summary field comes from
         * the parameter; doCreateBackup passes the record's summary, so the two agree.
         */
        CheckpointingSegmentResilienceBackup(final CheckpointingSegmentBackupInitialisationRecord record, SegmentSummary summary) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("New replica: replica="+node.getAddress()+"; "+record);
            segment = record.getSegmentSummary().getUid();
            this.summary = summary;
            expectedMaster = record.getMaster();
            // The store is created and then initialised with the state carried by the init record;
            // onCheckpoint and onDelta are only ever called on it after this.
            stateBackup = newSegmentStateBackup(segment);
            stateBackup.initialize(segment, record.getState());
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }
        
        void storeCheckpoint(Serializable state, NodeId master) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica storing checkpoint: segment="+segment+"; replica="+node.getAddress()+"; master="+master+"; previousMaster="+expectedMaster);
            // A different master is only logged, not rejected: the checkpoint is still applied and
            // expectedMaster then switches to the sender, so a later discard must name the new
            // master.
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica detected chance of master: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+expectedMaster+"; newMaster="+master);
            }
            stateBackup.onCheckpoint(state);
            expectedMaster = master;
        }
        
        void storeDelta(StateBackup.StateDelta delta, NodeId master) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica storing delta: segment="+segment+"; replica="+node.getAddress()+"; master="+master+"; previousMaster="+expectedMaster);
            // Same handling as for checkpoints: the delta is applied whichever master sent it, and
            // the sender becomes the expected master.
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica detected chance of master: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+expectedMaster+"; newMaster="+master);
            }
            stateBackup.onDelta(delta);
            expectedMaster = master;
        }
    }

    /** 
     * Stores segment-state on the master. 
     */
    private class CheckpointingSegmentResilienceMaster {
        /**
         * The master's own copy of the segment state, updated before every replication so
         * newEntireBackup always seeds new replicants with the latest state.
         */
        private final SegmentStateBackup stateMaster;
        private final String segment;
        private final CheckpointingSegmentContextHandler contextHandler;
        private final SegmentSummary summary;

        /**
         * Used on promotion: the master store starts from a copy of the replica's state rather
         * than the backup's own object, then a full backup is pushed to the replicants on the
         * resilience thread.
         */
        public CheckpointingSegmentResilienceMaster(final CheckpointingSegmentResilienceBackup backup, final Callback callback) {
            segment = backup.getSegmentSummary().getUid();
            this.contextHandler = new CheckpointingSegmentContextHandler();
            summary = backup.getSegmentSummary();
            stateMaster = newSegmentStateBackup(segment);
            stateMaster.initialize(segment, copy(backup.stateBackup.getState()));

            // stateMaster is assigned before this task is scheduled, because newEntireBackup reads
            // it; the constructor returns without waiting, and any outcome goes only to the
            // callback.
            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override public void run() {
                    try {
                        replicator.initReplicants(newEntireBackup(backup.getSegmentSummary()), callback);
                    } catch (Exception e) {
                        // The failure is passed to the callback first, so a waiting caller is
                        // released, and then rethrown as a runtime exception to the executing
                        // thread.
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
        }
        
        /**
         * Used by onMasteringSegment for a segment this node starts mastering from given state;
         * the callback lets that caller wait for replicant initialisation.
         */
        CheckpointingSegmentResilienceMaster(final Serializable initialState, Callback callback, final SegmentSummary summary) {
            this.summary = summary;
            segment = summary.getUid();
            this.contextHandler = new CheckpointingSegmentContextHandler();
            stateMaster = newSegmentStateBackup(summary.getUid());
            stateMaster.initialize(summary.getUid(), copy(initialState));
            
            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override public void run() {
                    try {
                        replicator.initReplicants(newEntireBackup(summary), callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
        }

        /**
         * Builds an init record naming this node as master with the current state;
         * Replicator.newEntireBackup collects one of these for every mastered segment.
         */
        CheckpointingSegmentBackupInitialisationRecord newEntireBackup(SegmentSummary summary) {
            return new CheckpointingSegmentBackupInitialisationRecord(node.getAddress(), getLatestState(), summary);
        }

        Serializable getLatestState() {
            return stateMaster.getState();
        }

        /**
         * The local store takes the checkpoint before replication starts, so a full backup built
         * afterwards already includes it; the callback reports the replication outcome.
         */
        private void checkpointNow(Serializable state, Callback callback) {
            ResilienceEventRecords.StateCheckpointRecord record = new ResilienceEventRecords.StateCheckpointRecord(node.getAddress(), segment, state);
            stateMaster.onCheckpoint(state);
            replicator.replicate(record, callback);
        }

        /**
         * Same order as checkpointNow: the delta is applied locally first and then replicated as a
         * delta record.
         */
        private void deltaNow(StateBackup.StateDelta delta, Callback callback) {
            ResilienceEventRecords.StateDeltaRecord record = new ResilienceEventRecords.StateDeltaRecord(node.getAddress(), segment, delta);
            stateMaster.onDelta(delta);
            replicator.replicate(record, callback);
        }
        
        /**
         * Given to segment code on the master through getSegmentContextHandler; each checkpoint or
         * delta call blocks until its replication task ends.
         */
        private class CheckpointingSegmentContextHandler implements ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler {
            @Override public void checkpoint(final Serializable state) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator checkpointing: segment="+segment+"; master="+node.getAddress());
                // The copy is taken on the caller's thread through the node's classloading
                // context, and only that copy is handed to the resilience thread.
                final Serializable stateCopy = copy(state);
                Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: segment="+segment+"; node="+node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override public void run() {
                        try {
                            checkpointNow(stateCopy, callback);
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
                // Waits with no timeout until the callback reports success or the submitted task's
                // future is cancelled.
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }
            @Override public void replicateDelta(final StateBackup.StateDelta delta) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator delta: segment="+segment+"; master="+node.getAddress());
                // The copy comes back typed as Object and is cast back to a delta before it is
                // handed to the resilience thread.
                final StateBackup.StateDelta deltaCopy = (StateBackup.StateDelta) copy(delta);
                Callbacks.Blocking callback = new Callbacks.Blocking("delta: segment="+segment+"; node="+node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override public void run() {
                        try {
                            deltaNow(deltaCopy, callback);
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }
            @Override public void send(Message msg) {
                // Sent through the router last set by onRouterChanged; the router field is null
                // until that call has happened.
                nodeMessageWriter.sendMessage(msg, router);
            }
            @Override public boolean isCurrentPotentialDuplicate() {
                // Returns true for every message, so each message handled under this handler is
                // reported as a possible duplicate.
                return true;
            }
        }
    }

    private final ResilienceProcessor.MediationResilienceProcessorInitializationRecord record;
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    private final Replicator replicator;
    private final MasterProcessor masterProcessor;
    private final ReplicantProcessor replicantProcessor;
    /**
     * Written by onRouterChanged and read by the context handler's send from other threads, hence
     * volatile.
     */
    private volatile NodeId router;

    /**
     * Entries are added by onMasteringSegment and doPromoteBackup and removed by
     * onStoppedMasteringSegment.
     */
    private final Map<String, CheckpointingSegmentResilienceMaster> segmentMasters = new ConcurrentHashMap<String, CheckpointingSegmentResilienceMaster>();
    /**
     * Entries are added by doCreateBackup and removed by doDiscardBackup or doPromoteBackup.
     */
    private final Map<String, CheckpointingSegmentResilienceBackup> segmentBackups = new HashMap<String, CheckpointingSegmentResilienceBackup>();

    public CheckpointResilienceMediationProcessor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord record) {
        if (record == null) throw new NullPointerException("Record must not be null");
        this.record = record;
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        // The replicator uses the record's replication mode and draws full backups from
        // segmentMasters through its newEntireBackup override.
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();
        // Both processors are registered only after every field is assigned, because their
        // handlers read these fields.
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }

    @Override
    public void release() {
    }

    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // A fresh description is built on each call, so it reflects the replicant set at that
        // moment.
        return new CheckpointResilienceMediatorDescription(replicator.getReplicants());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeIdUnused) {
        this.router = router;
    }

    @Override
    public void onOldRouterFailed() {
        // no-op
    }

    @Override
    public void onMasteringSegment(ResilienceHandoverState resilienceState, Serializable state, SegmentSummary summary) {
        String segment = summary.getUid();
        if (segmentMasters.containsKey(segment)) {
            // already mastering
            return;
        }
        Callbacks.Blocking callback = new Callbacks.Blocking("on-master-segment: segment="+segment+"; node="+node.getAddress());
        // The master constructor schedules initReplicants and returns; the entry is stored before
        // waiting, and the wait ends when that callback succeeds.
        segmentMasters.put(segment, new CheckpointingSegmentResilienceMaster(state, callback, summary));
        callback.waitForeverForSuccess();
    }

    @Override
    public ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        // Always returns null since no handover state is kept; removing a segment that is not
        // mastered changes nothing.
        segmentMasters.remove(segment);
        return null;
    }

    @Override
    public SegmentContextHandler getSegmentContextHandler(String segment) {
        if (segmentMasters.containsKey(segment)) {
            return segmentMasters.get(segment).contextHandler;
        } else {
            throw new IllegalStateException("No segment-master replication state stored: segment="+segment+"; node="+node.getAddress());
        }
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        // no-op
        return false;
    }

    @Override
    public void postProcessMessage(Message msg) {
        // no-op
    }

    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
        // no-op
    }

    /**
     * Asks the segment's application factory for a state store; on null it falls back to
     * BasicSegmentStateBackup, which the log message says supports checkpoints only.
     */
    private SegmentStateBackup newSegmentStateBackup(String segment) {
        MediationSegmentServiceFactory factory = record.getAppFactory(segment);
        SegmentStateBackup result = factory.newSegmentBackup(segment);
        if (result == null) {
            // fall back to a default backup that only supports checkpoints
            LOG.info("No segment-state backup class specified; using default supporting checkpointing only");
            result = new BasicSegmentStateBackup();
        }
        return result;
    }
    
    /**
     * Copies through the node's classloading context and casts the result back to the caller's
     * type without a check.
     */
    private <T> T copy(T orig) {
        return (T) node.getProperties().getClassloadingContext().copy(orig);
    }
    
    private class Replicator extends AbstractReplicator {
        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            List<CheckpointingSegmentBackupInitialisationRecord> result = new ArrayList<CheckpointingSegmentBackupInitialisationRecord>();
            for (CheckpointingSegmentResilienceMaster master : segmentMasters.values()) {
                result.add(master.newEntireBackup(master.summary));
            }
            return result;
        }
    }

    /** 
     * Handles the backup, checkpoint, delta, discard and promotion requests received by a replica.
     */
    private class ReplicantProcessor extends AbstractResilienceReplicantMediationProcessor {
        public ReplicantProcessor() {
            super(node);
        }

        @Override
        protected void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received init-segment: replica="+node.getAddress()+"; "+rawRecord);
            if (!(rawRecord instanceof CheckpointingSegmentBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+(rawRecord != null ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
            }
            CheckpointingSegmentBackupInitialisationRecord record = (CheckpointingSegmentBackupInitialisationRecord) rawRecord;
            String segment = record.getSegmentSummary().getUid();
            if (segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica already has backup of segment: replica="+node.getAddress()+"; "+record);
            }
            segmentBackups.put(segment, new CheckpointingSegmentResilienceBackup(record, record.getSegmentSummary()));
        }

        @Override
        protected void doStoreCheckpoint(NodeId master, String segment, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received checkpoint: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            // A checkpoint for a segment with no backup is logged and dropped, and no error goes
            // back to the master.
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received checkpoint for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
                return;
            }
            segmentBackups.get(segment).storeCheckpoint(state, master);
        }
        
        @Override
        protected void doStoreDelta(NodeId master, String segment, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received delta: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            // A delta with no matching backup is dropped in the same way as a checkpoint.
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received delta for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
                return;
            }
            segmentBackups.get(segment).storeDelta(delta, master);
        }

        @Override
        protected void doDiscardBackup(String segment, NodeId expectedMaster) {
            if (!segmentBackups.containsKey(segment)) {
                LOG.info("Resilience-mediator received request to discard unknown segment-backup: segment="+segment+"; expectedMaster="+expectedMaster);
            } else if (expectedMaster.equals(segmentBackups.get(segment).expectedMaster)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator discarding segment-backup: segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                segmentBackups.remove(segment);
            } else {
                node.error("Segment backup has unexpected master: segment="+segment+"; master="+segmentBackups.get(segment).expectedMaster+"; suggested="+expectedMaster);
            }
        }

        @Override
        protected void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator pre-recover: segment="+segment+"; node="+node.getAddress()+"; isMaster="+segmentMasters.containsKey(segment));
            }
            // no-op
        }

        @Override
        protected void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (segmentMasters.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator promotion on handover-failure not required as already master: segment="+segment+"; master="+node.getAddress());
            } else if (segmentBackups.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica received promote on handover-failure: segment="+segment+"; master="+node.getAddress());
                doPromoteBackup(segment, transitionId);
            } else {
                throw new IllegalStateException("Failed to promote segment on handover-failure as no backup state available: segment="+segment+"; replica="+node.getAddress());
            }
        }
        
        @Override
        protected void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (!segmentBackups.containsKey(segment)) {
                throw new IllegalStateException("Failed to promote segment as no backup state available: segment="+segment+"; replica="+node.getAddress());
            }
            // The backup is removed first, so checkpoints or deltas for this segment that arrive
            // later are dropped with a warning.
            CheckpointingSegmentResilienceBackup backup = segmentBackups.remove(segment);
            // The mediation processor receives its own copy of the state, separate from the copy
            // that seeds the new master's store.
            Serializable state = copy(backup.stateBackup.getState());
            NodeId oldMaster = backup.expectedMaster;
            // With the no-op callback, promotion does not wait for the new replicants to be
            // initialised, and failures there are not reported here.
            Callback callback = Callback.NOOP;
            CheckpointingSegmentResilienceMaster master = new CheckpointingSegmentResilienceMaster(backup, callback);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica received promote: segment="+segment+"; replica="+node.getAddress()+"; oldMaster="+oldMaster);
            // The master is in segmentMasters before promoteSegment runs, so
            // getSegmentContextHandler already finds it during promotion.
            segmentMasters.put(segment, master);
            mediationNodeProcessor.promoteSegment(segment, state, null, oldMaster, transitionId, backup.getSegmentSummary());
        }

        @Override
        protected Collection<String> findSementBackupsFromMaster(NodeId master) {
            Collection<String> result = new ArrayList<String>();
            for (CheckpointingSegmentResilienceBackup backup : segmentBackups.values()) {
                if (master.equals(backup.expectedMaster)) {
                    result.add(backup.segment);
                }
            }
            return result;
        }
    }

    private class MasterProcessor extends AbstractResilienceMasterProcessor {
        MasterProcessor() {
            super(node);
        }

        @Override
        protected void doUpdateReplicaSet(final Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            assert node.isReplicationThread();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), NodeCommunications.ControlDestination.MANAGER);
                }
                @Override public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false), NodeCommunications.ControlDestination.MANAGER);
                }
            };
            replicator.changeReplicaSet(record, forceResend, callback);
        }

        @Override
        protected boolean doIsSegmentMaster(String segment) {
            boolean result = segmentMasters.containsKey(segment);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica asked if segment-master: segment="+segment+"; replica="+node.getAddress()+"; result="+result);
            return result;
        }

        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
            // no-op
        }

        @Override
        protected void doOnAck(MessageDescriptor msg) {
            // no-op
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord missedMessages) {
            // no-op
        }

        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord suggestion) {
            // no-op
        }

        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester,
                SequenceNumber sinceSeqNumExclusive) {
            throw new UnsupportedOperationException();
        }
    }
}
