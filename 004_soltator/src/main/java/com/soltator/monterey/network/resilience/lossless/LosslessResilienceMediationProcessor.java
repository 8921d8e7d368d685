/*
 * Gives a mediation node lossless resilience by keeping per-segment master state for the segments
 * mastered here and per-segment backup state for segments mastered on other nodes. The dataplane
 * thread reports each mediation request before processing, after processing and on error; the
 * report is handed to the resilience thread and the caller blocks until the matching
 * SegmentLosslessResilienceMaster completes a callback. The Replicator pushes records from those
 * masters to replica nodes, and the ReplicantProcessor stores incoming records in
 * SegmentLosslessResilienceBackup objects. On promotion or handover failure a backup is turned
 * into a master, moved from segmentBackups to segmentMasters and handed to the mediation node
 * processor, with partly processed inbound messages passed on for recovery.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.MediationSegmentServiceFactory;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.m.BasicSenderReference;
import com.soltator.monterey.network.resilience.AbstractReplicator;
import com.soltator.monterey.network.resilience.AbstractResilienceMasterProcessor;
import com.soltator.monterey.network.resilience.AbstractResilienceReplicantMediationProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mediation-node resilience that replicates segment state, in-flight inbound messages and unacknowledged
 * outbound messages to replicas, so that a backup can be promoted to master without losing messages.
 */
public class LosslessResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {

    private final static Logger LOG = DmnLoggers.RESILIENCE;

    public final static long ACK_CHECK_TIME_TILL_FIRST = 3000;
    public final static long ACK_CHECK_PERIOD = 30000;


    /**
     * Kept so that newSegmentStateBackup can look up the application factory for each segment.
     */
    private final ResilienceProcessor.MediationResilienceProcessorInitializationRecord record;

    /**
     * Cast from the record's node in the constructor; a node of another type fails there with
     * ClassCastException.
     */
    private final BasicNode node;

    /**
     * Used to send missed-messages-wrong-node replies to the current router.
     */
    private final NodeMessageWriter nodeMessageWriter;
    /**
     * Passed to every segment master and used to hand promoted segments to the mediator.
     */
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    
    /** For replicating the state of our mediators, such that they can restart elsewhere if we die */
    private final Replicator replicator;
    
    /** Handles the events received as segment master (acks, missed messages, replica-set changes) */
    private final MasterProcessor masterProcessor;
    
    /** For accepting and storing the replicated state of segments mastered elsewhere */
    private final ReplicantProcessor replicantProcessor;
    
    /** Scheduler for periodic checks of unacknowledged messages. */
    private final ScheduledExecutorService ackChecker;

    /**
     * Set by onRouterChanged and read when replying to ask-for-missed-messages; both router fields
     * are volatile, so the reading thread sees the latest values written.
     */
    private volatile NodeId router;
    private volatile String routeId;
    
    /**
     * Segments this node masters, keyed by segment uid; a segment enters here from
     * onMasteringSegment or when a backup is promoted, and leaves in onStoppedMasteringSegment.
     */
    private final Map<String,SegmentLosslessResilienceMaster> segmentMasters = new HashMap<String, SegmentLosslessResilienceMaster>();
    /**
     * Replicated state of segments mastered elsewhere, keyed by segment uid;
     * createMasterFromBackup moves an entry from here into segmentMasters.
     */
    private final Map<String,SegmentLosslessResilienceBackup> segmentBackups = new HashMap<String, SegmentLosslessResilienceBackup>();

    /**
     * Builds all collaborators from the record, then registers the master and replicant processors
     * with the node so its events reach them.
     */
    public LosslessResilienceMediationProcessor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord record) {
        if (record == null) 
            throw new NullPointerException("Record must not be null");
        this.record = record;
        this.node = (BasicNode) record.getNode();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        this.nodeMessageWriter = node.getCommunications();
        // A single thread runs all scheduled ack checks; segment masters reach it through
        // getAckChecker.
        this.ackChecker = Executors.newSingleThreadScheduledExecutor();
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();
        // Registration comes last, once the replicator both processors call into has been created.
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    @Override
    public void release() {
        // shutdownNow cancels pending ack checks and interrupts a running one; the list of
        // cancelled tasks it returns is dropped.
        ackChecker.shutdownNow();
    }
    
    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // Gathers the unacknowledged outbound descriptors of every mastered segment into one list;
        // the description then takes unmodifiable copies of it, the replicant list and the
        // backed-up segment ids.
        Collection<MessageDescriptor> unackedOutbounds = new ArrayList<MessageDescriptor>();
        for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
            unackedOutbounds.addAll(master.getUnackedOutboundsMessageDescriptors());
        }
        return new LosslessResilienceMediatorDescription(replicator.getReplicants(), unackedOutbounds, segmentBackups.keySet());
    }
    
    /**
     * Shared scheduler for periodic unacknowledged-message checks.
     */
    public ScheduledExecutorService getAckChecker() {
        return this.ackChecker;
    }

    /**
     * Notifies us of pre-mediation message, which should be handled by a particular segment-master.
     */
    @Override
    public boolean preProcessMessage(final Message msg) {
        // Must be called on the dataplane thread; the work runs on the resilience thread, and this
        // thread waits for its boolean result.
        assert node.isDataplaneThread();
        if (!isMediationRequest(msg)) {
            throw new IllegalStateException("Unexpected message: mediator="+node.getAddress()+"; msg="+msg);
        }
        
        // The segment header selects which segment master receives the message.
        final String segment = msg.getHeader("MediationSegment");
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
        final Callbacks.BlockingWithResult<Boolean> callback = new Callbacks.BlockingWithResult<Boolean>("pre-process: segment="+segment+"; node="+node.getAddress());
        
        // On an unknown segment the result is false after a warning; on an exception the callback
        // is failed first, so the waiting dataplane thread is released, and the exception is then
        // rethrown on the resilience thread.
        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override public void run() {
                try {
                    if (segmentMasters.containsKey(segment)) {
                        segmentMasters.get(segment).preProcessMessage(callback, msg, descriptor);
                    } else {
                        LOG.warning("Resilience-mediator master notified of pre-process message for unknown segment: node="+node.getAddress()+"; segment="+segment+"; msg="+msg);
                        callback.onSuccess(false);
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            @Override public String toString() {
                return "resilience-pre-process-msg="+msg;
            }
        });

        try {
            // Long.MAX_VALUE makes the wait effectively unbounded; a TimeoutException is still
            // wrapped as a runtime exception.
            return callback.waitForSuccess(Long.MAX_VALUE);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @Override
    public void postProcessMessage(final Message msg) {
        // Same hand-off and wait as preProcessMessage, but with no result; an unknown segment is
        // logged and counted as success so the caller is not blocked.
        assert node.isDataplaneThread();
        if (!isMediationRequest(msg)) {
            throw new IllegalStateException("Unexpected message: mediator="+node.getAddress()+"; msg="+msg);
        }
        final String segment = msg.getHeader("MediationSegment");
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
        final Callbacks.Blocking callback = new Callbacks.Blocking("post-message: "+segment+"; node="+node.getAddress());
        
        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override public void run() {
                try {
                    if (segmentMasters.containsKey(segment)) {
                        segmentMasters.get(segment).postProcessMessage(callback, msg, descriptor);
                    } else {
                        LOG.warning("Resilience-mediator master notified of post-process message for unknown segment: node="+node.getAddress()+"; segment="+segment+"; msg="+msg);
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            @Override public String toString() {
                return "resilience-post-process-msg="+msg;
            }
        });
        
        try {
            callback.waitForSuccess(Long.MAX_VALUE);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    @Override
    public void onProcessMessageError(final Message msg, final Throwable cause) {
        // Same hand-off pattern as the pre- and post-processing notices, with the processing error
        // passed to the segment master; unlike them, no dataplane-thread assertion is made here.
        if (!isMediationRequest(msg)) {
            throw new IllegalStateException("Unexpected message: mediator="+node.getAddress()+"; msg="+msg);
        }
        final String segment = msg.getHeader("MediationSegment");
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
        final Callbacks.Blocking callback = new Callbacks.Blocking("on-process-message-error: segment="+segment+"; node="+node.getAddress());
        
        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override public void run() {
                try {
                    if (segmentMasters.containsKey(segment)) {
                        segmentMasters.get(segment).onProcessMessageError(callback, msg, descriptor, cause);
                    } else {
                        LOG.warning("Resilience-mediator master notified of error processing message for unknown segment: node="+node.getAddress()+"; segment="+segment+"; msg="+msg+"; cause="+cause);
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            @Override public String toString() {
                return "resilience-post-process-error-msg="+msg;
            }
        });
        
        try {
            callback.waitForSuccess(Long.MAX_VALUE);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    @Override
    public ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler getSegmentContextHandler(String segment) {
        // Reads segmentMasters on the calling thread rather than the resilience thread; a segment
        // not mastered here throws IllegalStateException.
        if (segmentMasters.containsKey(segment)) {
            return segmentMasters.get(segment).getContextHandler();
        } else {
            throw new IllegalStateException("No segment-master replication state stored: segment="+segment+"; node="+node.getAddress());
        }
    }
    
    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        // Both values are replaced together, but as two separate volatile writes.
        this.router = router;
        this.routeId = routeId;
    }
    
    public NodeId getRouter() {
        return this.router;
    }
    
    public String getRouteId() {
        return this.routeId;
    }
    
    @Override
    public void onOldRouterFailed() {
        // Forwarded to every segment master.
        for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
            master.onOldRouterFailed();
        }
    }
    
    @Override
    public void onMasteringSegment(ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceHandoverState, Serializable state, SegmentSummary summary) {
        // The segment summary's uid is the key; a second notice for a segment already mastered
        // here is ignored and keeps the existing master.
        final String segment = summary.getUid();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator notified of mastering-segment: node="+node.getAddress()+"; segment="+segment);
        if (segmentMasters.containsKey(segment)) {
            return;
        }
        
        Callbacks.Blocking callback = new Callbacks.Blocking("onMasteringSegment: segment="+segment+"; node="+node.getAddress());
        // The handover state must be a LosslessResilienceHandoverState or the cast fails; the
        // master is stored before the wait, so it is already visible to other threads while it
        // completes the callback.
        segmentMasters.put(segment, new SegmentLosslessResilienceMaster(this, node, mediationNodeProcessor, (LosslessResilienceHandoverState) resilienceHandoverState, state, callback, newSegmentStateBackup(segment), summary));
        
        // Blocks until the new master reports success through the callback.
        callback.waitForeverForSuccess();
    }

    /** 
     * Notify that we are no longer mastering the given segment.
     */
    @Override
    public ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        // Precondition: the segment is mastered here; with assertions off an unknown segment makes
        // remove return null and stopMastering throw NullPointerException.
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator notified of stopped-mastering-segment: node="+node.getAddress()+"; segment="+segment);
        assert segmentMasters.containsKey(segment) : "Unknown segment: segment="+segment+"; node="+node.getAddress();
        SegmentLosslessResilienceMaster oldMaster = segmentMasters.remove(segment);
        oldMaster.stopMastering();
        // The handover state is returned so the next master of the segment can carry on from it.
        return oldMaster.getResilienceHandoverState();
    }

    /**
     * Only this control-message type is accepted by the three message notices; anything else
     * throws IllegalStateException.
     */
    private boolean isMediationRequest(Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg);
    }
    
    
    /**
     * Each master and each backup gets its own SegmentStateBackup from the segment's application
     * factory; a null from the factory is rejected with NullPointerException.
     */
    private SegmentStateBackup newSegmentStateBackup(String segment) {
        MediationSegmentServiceFactory factory = record.getAppFactory(segment);
        SegmentStateBackup result = factory.newSegmentBackup(segment);
        if (result == null) {
            throw new NullPointerException("Application factory returned null segment-backup: node="+node.getAddress()+"; appFactory="+factory);
        }
        return result;
        
    }

    /**
     * Copies through the node's classloading context; used on promotion so the mediator gets its
     * own copy of the latest state.
     */
    private <T> T copy(T orig) {
        return node.getProperties().getClassloadingContext().copy(orig);
    }
    
    /**
     * Serializable snapshot returned by getDescription: replica nodes, unacknowledged outbound
     * descriptors and the segments backed up here, each held as an unmodifiable copy.
     */
    public static class LosslessResilienceMediatorDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = -71575517029157815L;
        public final Collection<NodeId> backups;
        public final Collection<MessageDescriptor> unackedOutbounds;
        public final Collection<String> replicatedSegments;
        LosslessResilienceMediatorDescription(Collection<NodeId> backups, Collection<MessageDescriptor> unackedOutbounds, Collection<String> replicatedSegments) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
            this.unackedOutbounds = CollectionsUtils.unmodifiableCopy(unackedOutbounds);
            this.replicatedSegments = CollectionsUtils.unmodifiableCopy(replicatedSegments);
        }
    }
    
    
    /**
     * Replicates the segments mastered here to the replicas; an entire backup holds one record per segment-master.
     */
    private class Replicator extends AbstractReplicator {

        Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            List<LosslessEventRecords.LosslessSegmentBackupInitialisationRecord> result = new ArrayList<LosslessEventRecords.LosslessSegmentBackupInitialisationRecord>();
            for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
                result.add(master.newEntireBackup());
            }
            return result;
        }
    }

    /**
     * Replica-side state for one segment mastered elsewhere. Each store method first checks that
     * the sender equals expectedMaster and drops the event otherwise, so records from a former or
     * competing master never change the backup.
     */
    public class SegmentLosslessResilienceBackup {
        private final String segment;
        final SourceId sourceId;
        final SegmentStateBackup stateBackup;
        final SequenceNumberGenerator.MostRecentSequenceNumberTracker sequenceNumberTracker;
        final InboundMessageTracker recentInbounds;
        final MissedMessagesTracker missedMessagesTracker;
        final MessageStore unackedOutbounds;
        volatile NodeId expectedMaster;
        private SegmentSummary summary;
        
        /**
         * The trackers and the unacked-outbound store are the objects held by the initialisation
         * record, not new ones; only the state backup is freshly created and seeded with
         * record.state.
         */
        public SegmentLosslessResilienceBackup(LosslessEventRecords.LosslessSegmentBackupInitialisationRecord record) {
            this.summary = record.getSegmentSummary();
            this.segment = summary.getUid();
            this.sourceId = record.sourceId;
            this.expectedMaster = record.getMaster();
            this.stateBackup = newSegmentStateBackup(segment);
            this.stateBackup.initialize(segment, record.state);
            this.recentInbounds = record.recentInbounds;
            this.missedMessagesTracker = record.missedMessagesTracker;
            this.unackedOutbounds = record.unackedOutbounds;
            // Seeded with the master's last used sequence number, so after promotion numbering can
            // carry on from it.
            this.sequenceNumberTracker = new SequenceNumberGenerator.MostRecentSequenceNumberTracker(record.mostRecentUsedSequenceNumber);
            
            // Labels this tracker's log output with this replica's address.
            this.recentInbounds.setIdForLogging("replica "+node.getAddress());
        }
        
        public String getSegment() {
            return segment;
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }
        
        /**
         * Discarded unless sent by the master this backup was created for.
         */
        void storeCheckpoint(Serializable state, NodeId master) {
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica discarding checkpoint from unexpected master: segment="+segment
                        +"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master);
                return;
            }
            
            stateBackup.onCheckpoint(state);
        }

        /**
         * Same master check as storeCheckpoint, applied to an incremental state change.
         */
        void storeDelta(StateBackup.StateDelta delta, NodeId master) {
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica discarding delta from unexpected master: segment="+segment
                        +"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master);
                return;
            }
            
            stateBackup.onDelta(delta);
        }

        void storeOutboundMessage(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-mediator replica discarding outbound-message from unexpected master: segment="+segment
                        +"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; newMaster="+master+"; "+descriptor);
                return;
            }
            
            // Every outbound message advances the sequence tracker, broadcasts included, but only
            // non-broadcasts are kept for resending; a broadcast therefore uses a number that is
            // never replayed.
            sequenceNumberTracker.onOutboundMessage(descriptor);
            if (descriptor.type != MessageDescriptor.MediationMessageType.BROADCAST) {
                unackedOutbounds.addMessage(descriptor, msg);
            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica ignoring outbound "+descriptor.type+"; broadcasts are not resilient!");
            }
        }

        /**
         * Records that the master began processing this inbound message, so it counts as partly
         * processed until the matching post record arrives.
         */
        void storePreMediationRequest(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-mediator replica discarding pre-mediation from unexpected master: segment="+segment
                        +"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; newMaster="+master+"; "+descriptor);
                return;
            }
            
            recentInbounds.preProcess(descriptor, msg);
        }

        /**
         * Applies a finished mediation to the backed-up state, then marks the inbound message
         * done.
         */
        void storePostMediationRequest(NodeId master, MessageDescriptor descriptor, Message msg) throws IOException, ClassNotFoundException {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-mediator replica discarding post-mediation from unexpected master: segment="+segment
                        +"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master+"; "+descriptor);
                return;
            }
            
            // Rebuilds the sender reference from three envelope headers of the replicated request.
            SenderReference userReference = new BasicSenderReference(msg.getEnvelope().getFirst("DestinationAddress"), msg.getEnvelope().getFirst("UserReference"), msg.getEnvelope().getFirst("TRACER_EVENTSTAMP"));
            // Turns the payload back into an object with the node's properties; this can throw
            // IOException or ClassNotFoundException.
            Object requestPayload = node.getProperties().instantiate(msg.getPayload());

            // State is updated before the inbound is marked done; if onMediation throws,
            // postProcess is skipped and the message stays partly processed.
            stateBackup.onMediation(userReference, requestPayload);
            recentInbounds.postProcess(descriptor);
        }

        /**
         * Called when the master replicates an ack; the acknowledged message no longer needs to be
         * resent after promotion. No master check is made here.
         */
        void discardOutboundMessage(MessageDescriptor descriptor) {
            unackedOutbounds.onAck(descriptor);
        }
        
        /**
         * Inbound messages the tracker still holds as partly processed; they are passed to the new
         * master's onRecovery after promotion.
         */
        List<Message> getPartlyProcessedInboundMsgs() {
            return recentInbounds.getPartlyProcessed();
        }
    }
    
    
    /**
     * Handles the events received for the segments that we are master for.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {
        /**
         * Events addressed to this node as segment master; most look up the segment in
         * segmentMasters and ignore or reject unknown segments.
         */
        MasterProcessor() {
            super(node);
        }
        @Override
        protected void doUpdateReplicaSet(final Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, final boolean forceResend) {
            // Runs on the replication thread; the manager always gets a response carrying the
            // request's correlation id, success or failure.
            assert node.isReplicationThread();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true), 
                            NodeCommunications.ControlDestination.MANAGER);
                }
                // Failure sends a success=false response, so the manager can tell it from success.
                @Override public void onFailure(Throwable error) {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false), 
                            NodeCommunications.ControlDestination.MANAGER);
                }
            };
            // The callback fires once the replicator has applied the new replica set, replying
            // true or false.
            replicator.changeReplicaSet(record, forceResend, callback);
        }

        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master received ack: master="+node.getAddress()+"; "+descriptor);
            
            // An ack for a segment not mastered here is dropped and only logged at FINE.
            if (!segmentMasters.containsKey(descriptor.segment)) {
                LOG.log(Level.FINE, "Resilience-mediator master received ack for unknown segment: master="+node.getAddress()+"; "+descriptor);
                return;
            }
            
            segmentMasters.get(descriptor.segment).onAck(descriptor);
        }
        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master received missing-messages: master="+node.getAddress()+"; "+record);
            
            // The record's destination identifies the segment, for example a destination built by
            // SourceId.fromSegment maps back to the same segment.
            String segment = SourceId.toSegment(record.destination);

            if (!segmentMasters.containsKey(segment)) {
                LOG.warning("Resilience-mediator master received missing-messages for unknown segment: master="+node.getAddress()+"; "+record);
                return;
            }
            // Passes the requesting source and the missed range, from sinceSequenceNumber to
            // lastSequenceNumber, to the segment master.
            segmentMasters.get(segment).onMissingMessages(record.source, record.sinceSequenceNumber, record.lastSequenceNumber, record.missedMessages);
        }
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master received missing-messages-wrong-node: master="+node.getAddress()+"; "+record);
            
            // Segment found from the destination as in doOnMissedMessages; only the source is
            // passed on.
            String segment = SourceId.toSegment(record.destination);
            if (!segmentMasters.containsKey(segment)) {
                LOG.warning("Resilience-mediator master received missing-messages-wrong-node for unknown segment: master="+node.getAddress()+"; "+record);
                return;
            }
            
            segmentMasters.get(segment).onMissingMessagesWrongNode(record.source);
        }
        @Override
        protected boolean doIsSegmentMaster(String segment) {
            // Answers from segmentMasters alone; a segment held only as a backup gives false.
            boolean result = segmentMasters.containsKey(segment);
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica asked if segment-master: segment="+segment+"; replica="+node.getAddress()+"; result="+result);
            return result;
        }

        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
            // Only TP, LPP and JMS broker failures reach the segment masters; failures of any
            // other node type are logged and otherwise ignored.
            if (nodeType == Dmn1NodeType.TP || nodeType == Dmn1NodeType.LPP || nodeType == Dmn1NodeType.JMS_BROKER) {
                LOG.info("Resilience-mediator master notified of significant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
                for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
                    master.onNodeDown(failedNode, nodeType);
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master notified of irrelevant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
            }
        }

        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master received ask-for-missed-messages: master="+node.getAddress()+"; requester="+requester+"; from="+from+"; sinceSeqNum="+sinceSeqNum);
            // The segment comes from the source being asked about, not from the requester.
            String segment = SourceId.toSegment(from);
            if (!segmentMasters.containsKey(segment)) {
                LOG.warning("Resilience-mediator master received ask-for-missing-messages for unknown segment: master="+node.getAddress()+"; segment="+segment+"; sinceSeqNum="+sinceSeqNum);
                // When this node is not the segment's master, the requester is told so through the
                // router, using the router and route id last set by onRouterChanged.
                nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newMissedMessagesWrongNodeToLpp(SourceId.fromSegment(segment), requester, routeId), router);
            } else {
                segmentMasters.get(segment).onAskForMissedMessages(requester, sinceSeqNum);
            }
        }
    }

    private class ReplicantProcessor extends AbstractResilienceReplicantMediationProcessor {
        ReplicantProcessor() {
            super(node);
        }
        @Override
        protected void doHandleReplicationEvent(ResilienceEventRecord rawRecord) throws IOException, ClassNotFoundException {
            if (rawRecord instanceof LosslessEventRecords.InboundPreProcessedRecord) {
                LosslessEventRecords.InboundPreProcessedRecord record = (LosslessEventRecords.InboundPreProcessedRecord) rawRecord;
                doStorePreRequest(record.getMaster(), record.getSegment(), record.descriptor, record.msg);
            } else if (rawRecord instanceof LosslessEventRecords.InboundProcessedRecord) {
                LosslessEventRecords.InboundProcessedRecord record = (LosslessEventRecords.InboundProcessedRecord) rawRecord;
                doStorePostRequest(record.getMaster(), record.getSegment(), record.descriptor, record.msg);
            } else if (rawRecord instanceof LosslessEventRecords.OutboundSentRecord) {
                LosslessEventRecords.OutboundSentRecord record = (LosslessEventRecords.OutboundSentRecord) rawRecord;
                doPreOutboundMessage(record.getMaster(), record.getSegment(), record.descriptor, record.msg);
            } else if (rawRecord instanceof LosslessEventRecords.AckRecord) {
                LosslessEventRecords.AckRecord record = (LosslessEventRecords.AckRecord) rawRecord;
                doDiscardOutboundMessage(record.getMaster(), record.getSegment(), record.descriptor);
            } else {
                super.doHandleReplicationEvent(rawRecord);
            }
        }

        @Override
        protected void doDiscardBackup(String segment, NodeId expectedMaster) {
            if (!segmentBackups.containsKey(segment)) {
                LOG.info("Resilience-mediator replica received discard for unknown segment: replica="+node.getAddress()+"; segment="+segment+"; expectedMaster="+expectedMaster);
            } else if (expectedMaster.equals(segmentBackups.get(segment).expectedMaster)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica received discard segment-backup: segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                segmentBackups.remove(segment);
            } else {
                node.error("Segment backup has unexpected master: segment="+segment+"; master="+segmentBackups.get(segment).expectedMaster+"; expected="+expectedMaster);
            }
        }
        @Override
        protected void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (segmentMasters.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator on-pre-handover-failure when already master: segment="+segment+"; master="+node.getAddress());
                segmentMasters.get(segment).onPreSegmentRecovery();

            } else {
                // Don't do anything yet
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator on-pre-handover-failure when not-yet master: segment="+segment+"; node="+node.getAddress());
            }
        }
        @Override
        protected void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            SegmentLosslessResilienceMaster master;
            NodeId oldMasterId;
            List<Message> partlyProcessedMsgs;
            
            if (segmentMasters.containsKey(segment)) {
                // Already master for this segment; recover it in place
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator on-handover-failure when already master: segment="+segment+"; master="+node.getAddress());
                master = segmentMasters.get(segment);
                oldMasterId = node.getAddress();
                // Partly processed inbound messages are read from the existing master rather than
                // from a backup.
                partlyProcessedMsgs = master.getPartlyProcessedInboundMsgs();

            } else if (segmentBackups.containsKey(segment)) {
                // Have backup; must promote it
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator on-handover-failure promoting backup: segment="+segment+"; replica="+node.getAddress());
                SegmentLosslessResilienceBackup backup = segmentBackups.get(segment);
                // Read before createMasterFromBackup, which removes the backup from
                // segmentBackups; the backup object itself stays usable.
                partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator on-handover-failure promoting backup: segment="+backup.segment
                        +"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; seqNum="+backup.sequenceNumberTracker
                        +"; partlyProcssedMsgs="+partlyProcessedMsgs);
                // The backup entry is replaced by a master entry in segmentMasters before the
                // mediator is told.
                master = createMasterFromBackup(backup);
                oldMasterId = backup.expectedMaster;

            } else {
                // We've been chosen for promotion but have no segment-backup!
                throw new IllegalStateException("Failed to promote segment on-handover-failure as no backup state available: replica="+node.getAddress()+"; segment="+segment);
            }

            // As in doPromoteBackup, the latest state is copied so the mediator does not share it.
            mediationNodeProcessor.promoteSegment(segment, copy(master.getLatestState()), master.getResilienceHandoverState(), oldMasterId, transitionId, master.getSegmentSummary());
            // Partly processed inbounds are handed to the master only after promoteSegment
            // returns.
            master.onRecovery(partlyProcessedMsgs);
        }

        @Override
        protected void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            if (!segmentBackups.containsKey(segment)) {
                // We've been chosen for promotion but have no segment-backup!
                throw new IllegalStateException("Failed to promote segment as no backup state available: replica="+node.getAddress()+"; segment="+segment);
            }
            
            SegmentLosslessResilienceBackup backup = segmentBackups.get(segment);
            // Here the partly processed messages are read after the move; the local backup
            // reference keeps them reachable.
            SegmentLosslessResilienceMaster master = createMasterFromBackup(backup);
            List<Message> partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica promoting backup: segment="+backup.segment
                    +"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; seqNum="+backup.sequenceNumberTracker
                    +"; partlyProcssedMsgs="+partlyProcessedMsgs);
            // The backup's expected master is given as the old master, and the backup's segment
            // summary is used.
            mediationNodeProcessor.promoteSegment(segment, copy(master.getLatestState()), master.getResilienceHandoverState(), backup.expectedMaster, transitionId, backup.getSegmentSummary());
            // Recovery of partly processed inbounds follows the mediator's promotion, as in
            // doRecoverSegmentOnHandoverFailure.
            master.onRecovery(partlyProcessedMsgs);
        }

        /**
         * Precondition, checked only by assertions: the given backup is the one currently stored
         * for its segment.
         */
        private SegmentLosslessResilienceMaster createMasterFromBackup(SegmentLosslessResilienceBackup backup) {
            assert segmentBackups.containsKey(backup.segment) : "no backup available: replica="+node.getAddress()+"; segment="+backup.segment+"; oldMaster="+backup.expectedMaster;
            assert segmentBackups.get(backup.segment) == backup;
            Callback callback = Callback.NOOP;
            // Uses a NOOP callback, so nothing waits for the master to initialise, unlike
            // onMasteringSegment; a new state backup is created rather than reusing the backup's.
            SegmentLosslessResilienceMaster master = new SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor.this, node, mediationNodeProcessor, backup, callback, newSegmentStateBackup(backup.segment));
            // Removes then puts, so the segment is never in both maps once this returns.
            segmentBackups.remove(backup.segment);
            segmentMasters.put(master.getSegment(), master);
            return master;
        }
        
        @Override
        protected void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received init-segment: replica="+node.getAddress()+"; "+rawRecord);

            if (!(rawRecord instanceof LosslessEventRecords.LosslessSegmentBackupInitialisationRecord)) {
                throw new IllegalArgumentException("Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+
                        (rawRecord != null ? rawRecord.getClass().getCanonicalName() : "null") + "; "+rawRecord);
            }
            LosslessEventRecords.LosslessSegmentBackupInitialisationRecord record = (LosslessEventRecords.LosslessSegmentBackupInitialisationRecord) rawRecord;
            
            // An existing backup is replaced in every case; a repeat from the same master only
            // logs a warning, and one from a different master logs at FINE.
            if (segmentBackups.containsKey(record.getSegment())) {
                NodeId previousMaster = segmentBackups.get(record.getSegment()).expectedMaster;
                NodeId newMaster = record.getMaster();
                if (newMaster.equals(previousMaster)) {
                    LOG.warning("Resilience-mediator replica already has backup of segment from same master: replica="+node.getAddress()+"; "+record);
                } else {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator replica overwriting backup of segment: replica="+node.getAddress()+"; previousMaster="+previousMaster+"; "+record);
                }
            }

            // Creates a fresh backup whose expected master is the record's master.
            segmentBackups.put(record.getSegment(), new SegmentLosslessResilienceBackup(record));
        }
        @Override
        protected void doStoreCheckpoint(NodeId master, String segment, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received checkpoint: replica="+node.getAddress()+"; segment="+segment+"; master="+master);
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received checkpoint for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            } else {
                segmentBackups.get(segment).storeCheckpoint(state, master);
            }
        }
        @Override
        protected void doStoreDelta(NodeId master, String segment, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received delta: replica="+node.getAddress()+"; segment="+segment+"; master="+master);
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received delta for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
            } else {
                segmentBackups.get(segment).storeDelta(delta, master);
            }
        }
        
        /**
         * Acks for unknown segments are logged and dropped.
         */
        private void doDiscardOutboundMessage(NodeId master, String segment, MessageDescriptor descriptor) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received discard outbound-message: replica="+node.getAddress()+"; "+descriptor);
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received request-backup for unknown segment: "+descriptor);
            } else {
                segmentBackups.get(segment).discardOutboundMessage(descriptor);
            }
        }
        
        /**
         * The outbound message is stored for resending only by a known backup that expects this
         * master.
         */
        private void doPreOutboundMessage(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received outbound-message: replica="+node.getAddress()+"; "+descriptor);
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received request-backup for unknown segment: replica="+node.getAddress()+"; "+descriptor);
            } else {
                segmentBackups.get(segment).storeOutboundMessage(master, descriptor, msg);
            }
        }
        
        /**
         * Pre-request records for unknown segments are logged and dropped.
         */
        private void doStorePreRequest(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received pre-request: replica="+node.getAddress()+"; "+descriptor);
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received pre-request for unknown segment: replica="+node.getAddress()+"; "+descriptor);
            } else {
                segmentBackups.get(segment).storePreMediationRequest(master, descriptor, msg);
            }
        }
        
        /**
         * Payload decoding errors from the backup propagate to the caller as IOException or
         * ClassNotFoundException.
         */
        private void doStorePostRequest(NodeId master, String segment, MessageDescriptor descriptor, Message msg) throws IOException, ClassNotFoundException {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator replica received post-request: replica="+node.getAddress()+"; "+descriptor);
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received post-request for unknown segment: replica="+node.getAddress()+"; "+descriptor);
            } else {
                segmentBackups.get(segment).storePostMediationRequest(master, descriptor, msg);
            }
        }

        @Override
        protected Collection<String> findSementBackupsFromMaster(NodeId master) {
            Collection<String> result = new ArrayList<String>();
            for (SegmentLosslessResilienceBackup backup : segmentBackups.values()) {
                if (master.equals(backup.expectedMaster)) {
                    result.add(backup.segment);
                }
            }
            return result;
        }
    }
    
    /**
     * Entry point for segment masters to send initial records to the replicas; the callback is
     * passed through to the replicator.
     */
    public void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, final Callback callback) {
        replicator.initReplicants(record, callback);
    }

    /**
     * Replicates a single event record to the current replicas.
     */
    public void replicate(ResilienceEventRecord record, Callback callback) {
        replicator.replicate(record, callback);
    }
    
    /**
     * Replicates a batch of event records under one callback.
     */
    public void replicate(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> batch, Callback callback) {
        replicator.replicate(batch, callback);
    }
}
