/*
 * Implements checkpoint-based resilience for a single LPP, acting as its master on one node and
 * keeping backups of it on others. On the master, the context handler copies each checkpoint or
 * delta and hands it to the node's high-priority resilience thread. That thread applies the update
 * to the local state backup and replicates a record through Replicator, while the calling thread
 * blocks until the callback completes. On replicas, ReplicantProcessor keeps a backup per LPP id,
 * created from an init record and updated by later checkpoints and deltas. Promotion turns one
 * backup into the master, clears the map and hands a copy of the latest state to the LPP node
 * processor. The lppMaster field is shared by the context handler, Replicator and promotion, so
 * initAsMaster or a promotion must happen before getLppContextHandler is called or an entire
 * backup is built.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.LppClientGatewayFactory;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.resilience.AbstractReplicator;
import com.soltator.monterey.network.resilience.AbstractResilienceMasterProcessor;
import com.soltator.monterey.network.resilience.AbstractResilienceReplicantLppProcessor;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The constructor registers the master-side and replicant-side processors with the node; the
 * instance then holds at most one master role in lppMaster and any number of backups in
 * lppBackups.
 */
public class CheckpointResilienceLppProcessor implements ResilienceProcessor.LppResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;
    
    /**
     * Snapshot returned by getDescription, holding the ids of the current replicant nodes and the
     * ids of the LPPs this node backs up.
     */
    public static class CheckpointResilienceLppDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = -3668246273040458273L;
        
        public final Collection<NodeId> backups;
        public final Collection<SourceId> replicatedLpps;
        
        CheckpointResilienceLppDescription(Collection<NodeId> backups, Collection<SourceId> replicatedLpps) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
            this.replicatedLpps = CollectionsUtils.unmodifiableCopy(replicatedLpps);
            
        }
    }
    
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    private final DelegatingLppNodeProcessor lppNodeProcessor;
    private final LppClientGatewayFactory appFactory;
    /**
     * Sends records to the current replica set; used by the master object for seeding and updates,
     * and by MasterProcessor for replica-set changes.
     */
    private final Replicator replicator;
    private final MasterProcessor masterProcessor;
    private final ReplicantProcessor replicantProcessor;

    // This is the router that is assumed to be the target of lpp-to-lpp mediations.
    private volatile NodeId router;

    /**
     * Null until initAsMaster or a promotion; non-null marks this node as master, which
     * getLppContextHandler requires and doPromoteBackup refuses to override.
     */
    private LppCheckpointingResilienceMaster lppMaster;
    /**
     * Replicant-side backups keyed by LPP id; a second init record for the same id replaces the
     * first, and promotion clears the whole map.
     */
    private final Map<SourceId, LppCheckpointingResilienceBackup> lppBackups = new HashMap<>();

    public CheckpointResilienceLppProcessor(ResilienceProcessor.LppResilienceProcessorInitializationRecord record) {
        if (record == null)
            throw new NullPointerException("Record must not be null");
        // The cast assumes a BasicNode; any other node type fails here with ClassCastException.
        this.node = (BasicNode) record.getNode();
        this.nodeMessageWriter = node.getCommunications();
        this.lppNodeProcessor = record.getLppNodeProcessor();
        this.appFactory = record.getAppFactory();
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();

        // Both roles are registered up front, so a node serving as replicant can later be promoted
        // without registering anything new.
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    @Override
    public void release() {
    }

    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // Built from live state on each call; the key set lists every LPP this node currently
        // backs up.
        return new CheckpointResilienceLppDescription(replicator.getReplicants(), lppBackups.keySet());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeIdUnused) {
        // Only the latest router is kept and the route id is ignored; sendMediationRequest reads
        // this field at send time.
        this.router = router;
    }
    
    @Override
    public void onOldRouterFailed() {
        // ignore
    }
    
    @Override
    public LppContextHandler getLppContextHandler() {
        // Only a node that ran initAsMaster or was promoted has a context handler to give out.
        if (lppMaster == null) {
            throw new IllegalStateException("Attempt to send mediation request by non-master LPP: node=" + node.getAddress());
        }
        return lppMaster.contextHandler;
    }
    
    @Override
    public void initAsMaster(SourceId lppId) {
        // A fresh master starts from a null state and a no-op callback, so replicants are first
        // seeded with whatever the state backup holds after initialising with null.
        Serializable initialState = null;
        Callback callback = Callback.NOOP;
        this.lppMaster = new LppCheckpointingResilienceMaster(initialState, lppId, callback);
    }

    @Override
    public boolean preProcessMessage(Message msg) {
        // no interest
        return false; //continue processing with normal processors
    }
    
    @Override
    public void postProcessMessage(Message msg) {
        // no interest
    }
    
    @Override
    public void onProcessMessageError(Message msg, Throwable error) {
        // no interest
    }

    /**
     * Falls back to BasicLppStateBackup when the app factory supplies none; the master and each
     * replica backup each get a new instance from here.
     */
    private LppStateBackup newStateBackup() {
        LppStateBackup result = appFactory.newClientGatewayBackup();
        if (result == null) {
            LOG.info("No lpp-state backup class specified; using default supporting checkpointing only");
            result = new BasicLppStateBackup();
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T copy(T obj) {
        return (T) node.getProperties().getClassloadingContext().copy(obj);
    }
    
    /**
     * Master role for one LPP: owns the local state backup, and both constructors queue the
     * seeding of replicants with an entire backup.
     */
    private class LppCheckpointingResilienceMaster {
        private class LppCheckpointingContextHandler implements LppContextHandler {
            @Override
            public void checkpoint(final Serializable state) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp checkpointing: master=" + node.getAddress());
                final Serializable stateCopy = copy(state);

                final Callbacks.Blocking callback = new Callbacks.Blocking("lpp-checkpoint: node=" + node.getAddress());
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
                // Waits with no timeout, returning on success or when the future is cancelled.
                callback.waitForeverForSuccessOrFutureCancelled(future);
            }
            @Override
            public void replicateDelta(final StateBackup.StateDelta delta) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp delta: master=" + node.getAddress());
                final StateBackup.StateDelta deltaCopy = copy(delta);

                final Callbacks.Blocking callback = new Callbacks.Blocking("lpp-delta: node=" + node.getAddress());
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
            @Override
            public void sendMediationRequest(Message msg, String segment) {
                // Sent directly to the last router given to onRouterChanged, whatever the segment;
                // router is null until that call happens.
                nodeMessageWriter.sendMessage(msg, router);
            }
            @Override
            public boolean isCurrentPotentialDuplicate() {
                // Every current message is reported as a possible duplicate.
                return true;
            }
        }
        
        private final SourceId lppId;
        private final LppCheckpointingContextHandler contextHandler;
        private final LppStateBackup stateMaster;
        
        LppCheckpointingResilienceMaster(Serializable initialState, final SourceId lppId, final Callback callback) {
            this.lppId = lppId;
            this.contextHandler = new LppCheckpointingContextHandler();
            this.stateMaster = newStateBackup();
            // The local backup is initialised before seeding is queued, so newEntireBackup on the
            // resilience thread reads this state.
            stateMaster.initialize(copy(initialState));

            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override public void run() {
                    try {
                        // Runs asynchronously; the constructor returns without waiting for the
                        // replicants to be seeded.
                        replicator.initReplicants(newEntireBackup(), callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
        }

        /**
         * Used by promotion: takes the id and state from the replica's backup, then seeds the
         * current replica set from that state.
         */
        public LppCheckpointingResilienceMaster(LppCheckpointingResilienceBackup backup, final Callback callback) {
            this.lppId = backup.sourceId;
            this.contextHandler = new LppCheckpointingContextHandler();
            this.stateMaster = newStateBackup();
            stateMaster.initialize(copy(backup.stateBackup.getState())); // make a copy of the backup's state

            node.executeInResilienceThreadHighPriority(new Runnable() {
                @Override public void run() {
                    try {
                        replicator.initReplicants(newEntireBackup(), callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }});
        }

        CheckpointingLppBackupInitialisationRecord newEntireBackup() {
            // Carries this node's address as master together with the id and current state;
            // replicas store that address as expectedMaster.
            return new CheckpointingLppBackupInitialisationRecord(node.getAddress(), lppId, getLatestState());
        }
        
        Serializable getLatestState() {
            return stateMaster.getState();
        }
        
        private void checkpointNow(Serializable state, Callback callback) {
            // The local state is updated before replicating, so an entire backup built later
            // already includes this checkpoint.
            ResilienceEventRecords.LppStateCheckpointRecord record = new ResilienceEventRecords.LppStateCheckpointRecord(node.getAddress(), lppId, state);
            stateMaster.onCheckpoint(state);
            replicator.replicate(record, callback);
        }

        private void deltaNow(StateBackup.StateDelta delta, Callback callback) {
            ResilienceEventRecords.LppStateDeltaRecord record = new ResilienceEventRecords.LppStateDeltaRecord(node.getAddress(), lppId, delta);
            stateMaster.onDelta(delta);
            replicator.replicate(record, callback);
        }
    }

    private class Replicator extends AbstractReplicator {
        protected Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }
        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            // Reads lppMaster, so it works only while this node is master; the list always holds
            // exactly one record.
            return Collections.singletonList(lppMaster.newEntireBackup());
        }
    }

    private class MasterProcessor extends AbstractResilienceMasterProcessor {

        MasterProcessor() {
            super(node);
        }
        
        @Override
        protected boolean doIsSegmentMaster(String segment) {
            // Segment ownership does not apply to this LPP processor, so the query is rejected.
            throw new UnsupportedOperationException();
        }
        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
        }
        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
            
        }
        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            
        }
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            
        }
        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId to, SequenceNumber sequence) {
            // Requests for missed messages are rejected in the same way as segment queries.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void doUpdateReplicaSet(final Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            // Must run on the replication thread; the outcome reaches the manager only through the
            // callback below.
            assert node.isReplicationThread();
            
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received update-replica-set: master=" + node.getAddress() + "; " + record + "; forceResend=" + forceResend);

            // Sends exactly one response per change, keyed by correlationId: true on success,
            // false on failure.
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(
                            correlationId, 
                            node.getAddress(), 
                            true), 
                            NodeCommunications.ControlDestination.MANAGER);
                }
                @Override public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(
                            correlationId, 
                            node.getAddress(), 
                            false), 
                            NodeCommunications.ControlDestination.MANAGER);
                }
            };
            
            replicator.changeReplicaSet(record, forceResend, callback);
        }
    }
    
    private class ReplicantProcessor extends AbstractResilienceReplicantLppProcessor {
        ReplicantProcessor() {
            super(node);
        }
        
        @Override
        protected void doPromoteBackup(SourceId lppId, NodeId oldMaster) {
            // Promotion needs this node not to be master already and to hold a backup for the
            // requested id; otherwise it fails before any state changes.
            if (lppMaster != null) {
                throw new IllegalStateException("Failed to promote lpp as already a master: this.master=" + node.getAddress()+"; this.sourceId="+lppMaster.lppId+"; backup.lppId=" + lppId + "; backup.oldMaster=" + oldMaster);
            }
            if (!lppBackups.containsKey(lppId)) {
                throw new IllegalStateException("Failed to promote lpp as no backup available: sourceId=" + lppId + "; oldMaster=" + oldMaster + "; replica="+node.getAddress());
            }
            
            LppCheckpointingResilienceBackup backup = lppBackups.get(lppId);
            Callback callback = Callback.NOOP;
            // The master is built before the map is cleared because its constructor reads the
            // backup's state; clearing drops backups of any other LPP too.
            lppMaster = new LppCheckpointingResilienceMaster(backup, callback);
            lppBackups.clear();

            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp replica promoting backup: sourceId=" + backup.sourceId + "; replica=" + node.getAddress() + "; oldMaster=" + backup.expectedMaster);
            
            // Passes the old master stored in the backup, not the oldMaster argument, along with a
            // copy of the state and the id.
            lppNodeProcessor.promote(copy(lppMaster.getLatestState()), backup.expectedMaster, lppMaster.lppId);
        }

        @Override
        protected void doCreateBackup(ResilienceEventRecords.LppBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received init-backup: replica="+node.getAddress() + "; " + rawRecord);
            // A null record also fails this test, which is why the message prints "null" in place
            // of a type name.
            if (rawRecord instanceof CheckpointingLppBackupInitialisationRecord == false) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica=" + node.getAddress() + "; type=" + (rawRecord != null ? rawRecord.getClass().getCanonicalName() : "null") + "; " + rawRecord);
            }
            CheckpointingLppBackupInitialisationRecord record = (CheckpointingLppBackupInitialisationRecord) rawRecord;

            // A duplicate init is only warned about; the put below replaces the existing backup
            // with one built from the new record.
            if (lppBackups.containsKey(record.lppId)) {
                LOG.warning("Resilience-lpp replica already has backup of lpp: replica="+node.getAddress() + "; " + record);
            }
            lppBackups.put(record.lppId, new LppCheckpointingResilienceBackup(record));
        }
        
        @Override
        protected void doDiscardBackup(SourceId lppId, NodeId expectedMaster) {
            // Three cases: an unknown id is logged and ignored, a master mismatch is reported
            // through node.error and the backup kept, and a match removes the backup.
            if (!lppBackups.containsKey(lppId)) {
                LOG.info("Resilience-lpp replica received discard for unknown segment: replica=" + node.getAddress() + "; lppId=" + lppId + "; expectedMaster=" + expectedMaster);
            } else if (!expectedMaster.equals(lppBackups.get(lppId).expectedMaster)) {
                node.error("LPP backup has unexpected master: lppId=" + lppId + "; master=" + lppBackups.get(lppId).expectedMaster + "; expected=" + expectedMaster);
            } else {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp replica received discard lpp-backup: lppId=" + lppId + "; replica=" + node.getAddress() + "; expectedMaster=" + expectedMaster);
                lppBackups.remove(lppId);
            }
        }

        @Override
        protected void doStoreDelta(NodeId master, SourceId lppId, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received state-delta: replica="+node.getAddress() + "; master=" + master);
            // Updates for an id with no backup are logged and dropped.
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storeDelta(master, delta);
            } else {
                LOG.warning("Resilience-lpp replica received state-delta: replica="+node.getAddress() + "; master=" + master);
            }
        }

        @Override
        protected void doStoreCheckpoint(NodeId master, SourceId lppId, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress() + "; master=" + master);
            if (lppBackups.containsKey(lppId)) {
                lppBackups.get(lppId).storeCheckpoint(master, state);
            } else {
                LOG.warning("Resilience-lpp replica received state-checkpoint: replica="+node.getAddress() + "; master=" + master);
            }
        }

        @Override
        protected Collection<SourceId> findLppBackupsFromMaster(NodeId master) {
            Collection<SourceId> result = new ArrayList<>();
            for (LppCheckpointingResilienceBackup backup : lppBackups.values()) {
                if (master.equals(backup.expectedMaster)) {
                    result.add(backup.sourceId);
                }
            }
            assert result.size() <= 1 : "master="+master+"; lppIds="+result+"; lppBackups="+lppBackups;
            return result;
        }
    }

    /**
     * Replica-side copy of one LPP's state; expectedMaster follows whichever node last sent a
     * checkpoint or delta.
     */
    private class LppCheckpointingResilienceBackup {
        private final SourceId sourceId;
        private final LppStateBackup stateBackup;
        private volatile NodeId expectedMaster;
        
        LppCheckpointingResilienceBackup(CheckpointingLppBackupInitialisationRecord record) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("New replica: replica="+node.getAddress() + "; " + record);
            this.sourceId = record.lppId;
            this.expectedMaster = record.master;
            this.stateBackup = newStateBackup();
            stateBackup.initialize(record.getState());
        }

        void storeCheckpoint(NodeId master, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica storing checkpoint: lpp-id="+sourceId+"; replica="+node.getAddress() + "; master=" + master + "; previousMaster=" + expectedMaster);
            // A different sender is logged but still accepted; for example, a backup expecting
            // master A that receives a checkpoint from B stores it and switches to B, so a later
            // discard naming A is then reported as a mismatch.
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-lpp replica detected chance of master: lpp-id="+sourceId+"; replica="+node.getAddress() + "; oldMaster=" + expectedMaster + "; newMaster=" + master);
            }
            stateBackup.onCheckpoint(state);
            expectedMaster = master;
        }
        void storeDelta(NodeId master, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-lpp replica storing delta: lpp-id="+sourceId+"; replica="+node.getAddress() + "; master=" + master + "; previousMaster=" + expectedMaster);
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-lpp replica detected chance of master: lpp-id="+sourceId+"; replica="+node.getAddress() + "; oldMaster=" + expectedMaster + "; newMaster=" + master);
            }
            // The delta is applied whatever the sender, and expectedMaster moves to that sender,
            // as with checkpoints.
            stateBackup.onDelta(delta);
            expectedMaster = master;
        }
    }
}
