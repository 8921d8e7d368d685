/*
 * Replicates each mediated segment's state from the node that masters it to its replicant nodes,
 * using full checkpoints and deltas. When the node starts mastering a segment, a master entry
 * seeds a local SegmentStateBackup with the initial state. On the resilience thread it then sends
 * an entire-backup record to the replicants, and the caller blocks until that succeeds. The
 * segment's context handler queues each later checkpoint or delta onto the resilience thread,
 * which applies it locally and replicates it while the caller waits. On replicant nodes,
 * ReplicantProcessor builds backups from init records, applies checkpoints and deltas, and on
 * promotion turns a backup into a master entry whose state goes to the mediation node processor.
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
 * Performs resilience for segments in a mediator.
 * <p>
 * 
 * This implementation does <b>not</b> support message de-duplication.
 */
public class CheckpointResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {
    private static final Logger LOG = DmnLoggers.RESILIENCE;

    /**
     * Kept so that newSegmentStateBackup can look up each segment's application factory long after
     * construction.
     */
    private final ResilienceProcessor.MediationResilienceProcessorInitializationRecord record;
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    private final Replicator replicator;
    private final MasterProcessor masterProcessor;
    private final ReplicantProcessor replicantProcessor;

    /**
     * Written by onRouterChanged and read by the context handler's send on other threads, hence
     * volatile; it is null until the first onRouterChanged call.
     */
    private volatile NodeId router;

    /**
     * Segments this node currently masters, keyed by segment uid; entries are added by
     * onMasteringSegment and doPromoteBackup and removed by onStoppedMasteringSegment.
     */
    private final Map<String, CheckpointingSegmentResilienceMaster> segmentMasters = new ConcurrentHashMap<String, CheckpointingSegmentResilienceMaster>();
    /**
     * Segments for which this node holds replica state, keyed by segment uid; it is touched only
     * from ReplicantProcessor methods.
     */
    private final Map<String, CheckpointingSegmentResilienceBackup> segmentBackups = new HashMap<String, CheckpointingSegmentResilienceBackup>();

    /**
     * A null record fails fast with NullPointerException, and record.getNode() must be a BasicNode
     * or the cast throws ClassCastException.
     */
    public CheckpointResilienceMediationProcessor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord record) {
        if (record == null) {
            throw new NullPointerException("Record must not be null");
        }
        this.record = record;
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();

        // Registration comes last, after every field is set, because both inner processors read
        // node, replicator and the maps as soon as they receive messages.
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }

    @Override
    public void release() {
    }
    
    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        return new CheckpointResilienceMediatorDescription(replicator.getReplicants());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeIdUnused) {
        this.router = router;
    }

    @Override
    public void onOldRouterFailed() {
    }

    @Override
    public void onMasteringSegment(ResilienceHandoverState resilienceState, Serializable state, SegmentSummary summary) {
        String segment = summary.getUid();

        if (segmentMasters.containsKey(segment)) {
            return;
        }

        Callbacks.Blocking callback = new Callbacks.Blocking("on-master-segment: segment=" + segment + "; node="
                + node.getAddress());

        segmentMasters.put(segment, new CheckpointingSegmentResilienceMaster(state, callback, summary));
        callback.waitForeverForSuccess();
    }

    @Override
    public ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        segmentMasters.remove(segment);
        return null;
    }

    @Override
    public SegmentContextHandler getSegmentContextHandler(String segment) {
        if (segmentMasters.containsKey(segment)) {
            return segmentMasters.get(segment).contextHandler;

        } else {
            throw new IllegalStateException("No segment-master replication state stored: segment=" + segment + "; node="
                    + node.getAddress());
        }
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        return false;
    }

    @Override
    public void postProcessMessage(Message msg) {
    }

    @Override
    public void onProcessMessageError(Message msg, Throwable cause) {
    }

    /**
     * Both master and replica sides build their per-segment store here, so for one segment they
     * use the same kind of SegmentStateBackup. If the application factory returns null, the
     * default BasicSegmentStateBackup is used and an info line is logged.
     */
    private SegmentStateBackup newSegmentStateBackup(String segment) {
        MediationSegmentServiceFactory factory = record.getAppFactory(segment);
        SegmentStateBackup result = factory.newSegmentBackup(segment);
        if (result == null) {
            LOG.info("No segment-state backup class specified; using default supporting checkpointing only");
            result = new BasicSegmentStateBackup();
        }
        return result;
    }

    /**
     * Every state or delta passed from a caller into the resilience thread, or from a backup into
     * a new master, goes through the node classloading context's copy here.
     */
    private <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }

    //--- Inner classes ---//

    public static class CheckpointResilienceMediatorDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = 3528647173470122385L;
        /**
         * Replicant ids known to the replicator when getDescription was called.
         */
        public final Collection<NodeId> backups;
        
        CheckpointResilienceMediatorDescription(Collection<NodeId> backups) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
        }
    }
    
    /**
     * Gives AbstractReplicator the full set of records needed to bring a replicant up to date with
     * every mastered segment.
     */
    private class Replicator extends AbstractReplicator {

        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            List<CheckpointingSegmentBackupInitialisationRecord> result = new ArrayList<CheckpointingSegmentBackupInitialisationRecord>();
            // segmentMasters is a concurrent map; here it is read from the resilience thread while
            // other methods change it from their own threads.
            for (CheckpointingSegmentResilienceMaster master : segmentMasters.values()) {
                result.add(master.newEntireBackup(master.summary));
            }
            return result;
        }
    }

    /**
     * Master-side state for one segment: stateMaster holds what has been applied and replicated so
     * far, so a full resend to a new replicant starts from it.
     */
    private class CheckpointingSegmentResilienceMaster {
        private final CheckpointingSegmentContextHandler contextHandler;
        private final SegmentStateBackup stateMaster;
        private final SegmentSummary summary;
        private final String segment;
        
        /**
         * Used on promotion: the state comes from the replica's backup, and replicant
         * initialisation is only queued, so this returns before replication finishes.
         * doPromoteBackup passes Callback.NOOP, so nothing waits for the result.
         */
        public CheckpointingSegmentResilienceMaster(final CheckpointingSegmentResilienceBackup backup, final Callback callback) {
            this.segment = backup.getSegmentSummary().getUid();
            this.contextHandler = new CheckpointingSegmentContextHandler();
            this.summary = backup.getSegmentSummary();
            this.stateMaster = newSegmentStateBackup(segment);
            stateMaster.initialize(segment, copy(backup.stateBackup.getState()));
            
            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On an exception the callback is failed first, so a caller blocked on it
                        // is released, and the exception is then rethrown on the resilience
                        // thread.
                        replicator.initReplicants(newEntireBackup(backup.getSegmentSummary()), callback);

                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
        }
        
        /**
         * Used by onMasteringSegment: seeds stateMaster from initialState and queues replicant
         * initialisation with the caller's blocking callback, which onMasteringSegment then waits
         * on.
         */
        CheckpointingSegmentResilienceMaster(Serializable initialState, final Callback callback, final SegmentSummary summary) {
            this.summary = summary;
            this.segment = summary.getUid();
            this.contextHandler = new CheckpointingSegmentContextHandler();
            this.stateMaster = newSegmentStateBackup(summary.getUid());
            stateMaster.initialize(summary.getUid(), copy(initialState));
            
            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override
                public void run() {
                    try {
                        replicator.initReplicants(newEntireBackup(summary), callback);

                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
        }
        
        /**
         * The record names this node as master, and replicants take that address as their
         * expectedMaster for the segment.
         */
        CheckpointingSegmentBackupInitialisationRecord newEntireBackup(SegmentSummary summary) {
            return new CheckpointingSegmentBackupInitialisationRecord(node.getAddress(), getLatestState(), summary);
        }
        
        Serializable getLatestState() {
            return stateMaster.getState();
        }

        // executed in resilience thread
        private void checkpointNow(Serializable state, Callback callback) {
            ResilienceEventRecords.StateCheckpointRecord record = new ResilienceEventRecords.StateCheckpointRecord(node
                    .getAddress(), segment, state);

            // Applying locally before replicating means any entire backup built afterwards already
            // includes this checkpoint; the callback completes from replicator.replicate.
            stateMaster.onCheckpoint(state);
            replicator.replicate(record, callback);
        }
        
        /**
         * Same order as checkpointNow, but with a delta record: the delta is applied to
         * stateMaster and then replicated.
         */
        private void deltaNow(StateBackup.StateDelta delta, Callback callback) {
            ResilienceEventRecords.StateDeltaRecord record = new ResilienceEventRecords.StateDeltaRecord(node.getAddress(), segment, delta);
             
            stateMaster.onDelta(delta);
            replicator.replicate(record, callback);
        }

        /**
         * Handler given to the segment's mediation code; every checkpoint or delta passes through
         * the single resilience thread, which keeps updates in the order they were queued.
         */
        private class CheckpointingSegmentContextHandler implements ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler {

            @Override
            public void checkpoint(final Serializable state) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator checkpointing: segment=" + segment +
                            "; master=" + node.getAddress());
                }
                final Serializable stateCopy = copy(state);
                final Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: segment=" + segment + "; node=" + node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checkpointNow(stateCopy, callback);

                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }

            @Override
            public void replicateDelta(final StateBackup.StateDelta delta) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator delta: segment=" + segment +
                            "; master=" + node.getAddress());
                }
                final StateBackup.StateDelta deltaCopy = copy(delta);
                final Callbacks.Blocking callback = new Callbacks.Blocking("delta: segment=" + segment + "; node=" + node.getAddress());
                Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                    @Override
                    public void run() {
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

            @Override
            public void send(Message msg) {
                nodeMessageWriter.sendMessage(msg, router);
            }

            @Override
            public boolean isCurrentPotentialDuplicate() {
                return true;
            }
        }
    }

    /**
     * Replica-side state for one segment, fed by checkpoints and deltas from the master and turned
     * into a master entry on promotion.
     */
    private class CheckpointingSegmentResilienceBackup {
        private final String segment;
        private final SegmentStateBackup stateBackup;
        
        // to be updated whenever a new primary takes over
        private volatile NodeId expectedMaster;

        private final SegmentSummary summary;
        
        /**
         * The summary is stored from the separate parameter, while the segment uid and the
         * expected master come from the init record.
         */
        CheckpointingSegmentResilienceBackup(CheckpointingSegmentBackupInitialisationRecord record, SegmentSummary summary) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("New replica: replica=" + node.getAddress() + "; " + record);
            }

            this.segment = record.getSegmentSummary().getUid();
            this.summary = summary;
            this.expectedMaster = record.getMaster();
            this.stateBackup = newSegmentStateBackup(segment);
            this.stateBackup.initialize(segment, record.getState());
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }

        /**
         * Checkpoints are accepted from any master. If the sender differs from expectedMaster, it
         * is logged at info, and the sender becomes the new expected master. For example, with A
         * expected and a checkpoint from B, the state is applied and expectedMaster becomes B.
         */
        void storeCheckpoint(Serializable state, NodeId master) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica storing checkpoint: segment=" + segment + "; replica=" + node.getAddress() + "; master=" + master + "; previousMaster=" + expectedMaster);
            }
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica detected chance of master: segment=" + segment + "; replica=" + node.getAddress() + "; oldMaster=" + expectedMaster + "; newMaster=" + master);
            }
            stateBackup.onCheckpoint(state);
            expectedMaster = master;
        }
        
        /**
         * Same master-tracking rule as storeCheckpoint, applying a delta instead of a full state.
         */
        void storeDelta(StateBackup.StateDelta delta, NodeId master) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica storing delta: segment=" + segment + "; replica=" + node.getAddress() + "; master=" + master + "; previousMaster=" + expectedMaster);
            }
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica detected chance of master: segment=" + segment + "; replica=" + node.getAddress() + "; oldMaster=" + expectedMaster + "; newMaster=" + master);
            }
            
            stateBackup.onDelta(delta);
            expectedMaster = master;
        }
    }
    
    /**
     * Handles resilience events on replicant nodes and promotes backups when this node must take
     * over a segment.
     */
    private class ReplicantProcessor extends AbstractResilienceReplicantMediationProcessor {

        public ReplicantProcessor() {
            super(node);
        }

        @Override
        protected void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received init-segment: replica=" + node.getAddress() + "; "+rawRecord);
            }
            if (!(rawRecord instanceof CheckpointingSegmentBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+(rawRecord != null ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
            }
            CheckpointingSegmentBackupInitialisationRecord record = (CheckpointingSegmentBackupInitialisationRecord) rawRecord;
            String segment = record.getSegmentSummary().getUid();
            if (segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica already has backup of segment: replica=" + node.getAddress() + "; "+record);
            }
            segmentBackups.put(segment, new CheckpointingSegmentResilienceBackup(record, record.getSegmentSummary()));
        }

        @Override
        protected void doStoreCheckpoint(NodeId master, String segment, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received checkpoint: segment=" + segment + "; replica=" + node.getAddress() + "; master=" + master);
            }
            
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received checkpoint for unknown segment: segment=" + segment + "; replica=" + node.getAddress() + "; master=" + master);
                return;
            }

            segmentBackups.get(segment).storeCheckpoint(state, master);
        }

        @Override
        protected void doStoreDelta(NodeId master, String segment, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received delta: segment=" + segment + "; replica=" + node.getAddress() + "; master=" + master);
            }
            
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received delta for unknown segment: segment=" + segment + "; replica=" + node.getAddress() + "; master=" + master);
                return;
            }

            segmentBackups.get(segment).storeDelta(delta, master);
        }

        @Override
        protected void doDiscardBackup(String segment, NodeId expectedMaster) {
            if (!segmentBackups.containsKey(segment)) {
                LOG.info("Resilience-mediator received request to discard unknown segment-backup: segment=" + segment + "; expectedMaster=" + expectedMaster);
                return;
            }

            if (expectedMaster.equals(segmentBackups.get(segment).expectedMaster)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator discarding segment-backup: segment=" + segment + "; replica=" + node.getAddress() + "; expectedMaster=" + expectedMaster);
                }
                segmentBackups.remove(segment);
            } else {
                node.error("Segment backup has unexpected master: segment=" + segment + "; master=" + segmentBackups.get(segment).expectedMaster + "; suggested=" + expectedMaster);
            }
        }

        @Override
        protected void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator pre-recover: segment=" + segment + "; node=" + node.getAddress() + "; isMaster=" + segmentMasters.containsKey(segment));
            }
        }
        
        @Override
        protected void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (segmentMasters.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator promotion on handover-failure not required as already master: segment=" + segment + "; master=" + node.getAddress());
                }
                
            } else {
                if (!segmentBackups.containsKey(segment)) {
                    throw new IllegalStateException("Failed to promote segment on handover-failure as no backup state available: segment=" + segment + "; replica=" + node.getAddress());
                }
                
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator replica received promote on handover-failure: segment=" + segment + "; master=" + node.getAddress());
                }
                
                doPromoteBackup(segment, transitionId);
            }
        }
        
        @Override
        protected void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (!segmentBackups.containsKey(segment)) {
                throw new IllegalStateException("Failed to promote segment as no backup state available: segment=" + segment + "; replica=" + node.getAddress());
            }
            
            CheckpointingSegmentResilienceBackup backup = segmentBackups.remove(segment);
            Serializable state = copy(backup.stateBackup.getState());
            NodeId oldMaster = backup.expectedMaster;
            Callback callback = Callback.NOOP;
            CheckpointingSegmentResilienceMaster master = new CheckpointingSegmentResilienceMaster(backup, callback);

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator replica received promote: segment=" + segment + "; replica=" + node.getAddress() + "; oldMaster=" + oldMaster);
            }
            
            segmentMasters.put(segment, master);
            mediationNodeProcessor.promoteSegment(segment, state, (ResilienceHandoverState) null, oldMaster, transitionId, backup.getSegmentSummary());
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
        
    /**
     * Handles master-side control events; only replica-set changes and segment-master queries do
     * any work.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {
        
        MasterProcessor() {
            super(node);
        }
        
        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
            // no-op
        }
        
        @Override
        protected void doUpdateReplicaSet(Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            assert node.isReplicationThread();
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator master received update-replica-set: master=" + node.getAddress() + "; " + record + "; forceResend=" + forceResend);
            }
            
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true),
                            NodeCommunications.ControlDestination.MANAGER);
                }
                @Override public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false),
                            NodeCommunications.ControlDestination.MANAGER);
                }};
            replicator.changeReplicaSet(record, forceResend, callback);
        }

        @Override
        protected boolean doIsSegmentMaster(String segment) {
            boolean result = segmentMasters.containsKey(segment);
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator replica asked if segment-master: segment="+segment+"; replica="+node.getAddress()+"; result="+result);
            }
            return result;
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            // no-op
        }

        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            // no-op
        }

        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
            // no-op
        }

        @Override
        protected void doOnAskForMissedMessages(SourceId from, final SourceId requester, final SequenceNumber sinceSeqNum) {
            throw new UnsupportedOperationException();
        }        
    }
}
