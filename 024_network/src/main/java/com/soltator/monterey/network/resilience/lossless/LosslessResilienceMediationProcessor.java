/*
 * Keeps lossless resilience state for a mediation node, both for segments it masters and for
 * segments it backs up for other masters. Data-plane calls to pre-process, post-process or report
 * an error on a mediation request are posted to the node's resilience thread, and the calling
 * thread blocks on a callback until that segment's master answers. Replication records arrive
 * through the replicant processor and update the matching backup, but only after the sender is
 * checked against the backup's expected master. On promotion or handover failure, a backup is
 * moved from segmentBackups into segmentMasters, and its partly-processed inbound messages are
 * handed to the new master for recovery. The master processor routes acks, missed-message
 * requests, replica-set changes and node failures to the segment's master, using the segment id
 * carried by each event.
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
 * The lossless strategy for resilience:
 * <ul>
 *   <li>Keeps lots of backup information in memory
 *   <li>Any failure will cause the routes to be re-established and ack mechanism to catch up.
 * </ul>
 */
public class LosslessResilienceMediationProcessor implements ResilienceProcessor.MediationResilienceProcessor {

    private static final Logger LOG = DmnLoggers.RESILIENCE;

    /**
     * TODO What is a sensible value?
     */
    public static final long ACK_CHECK_TIME_TILL_FIRST = 3*1000;
    
	/**
	 * TODO What is a sensible value?
	 */
	public static final long ACK_CHECK_PERIOD = 30*1000;

    /**
     * Serializable snapshot returned by getDescription: the replicator's current replicants, the
     * unacked outbound descriptors of every mastered segment, and the ids of the segments backed
     * up on this node.
     */
    public static class LosslessResilienceMediatorDescription implements ResilienceProcessor.ResilienceDescription {
        private static final long serialVersionUID = -71575517029157815L;
        
        public final Collection<NodeId> backups;
        public final Collection<MessageDescriptor> unackedOutbounds;
        public final Collection<String> replicatedSegments;
        
        /**
         * Package-private, so within this file only getDescription builds one; each argument is
         * stored through CollectionsUtils.unmodifiableCopy rather than kept as given.
         */
        LosslessResilienceMediatorDescription(Collection<NodeId> backups, Collection<MessageDescriptor> unackedOutbounds, Collection<String> replicatedSegments) {
            this.backups = CollectionsUtils.unmodifiableCopy(backups);
            this.unackedOutbounds = CollectionsUtils.unmodifiableCopy(unackedOutbounds);
            this.replicatedSegments = CollectionsUtils.unmodifiableCopy(replicatedSegments);
        }
    }

    /**
     * Kept after construction so that newSegmentStateBackup can look up the application factory
     * for each segment.
     */
    private final ResilienceProcessor.MediationResilienceProcessorInitializationRecord record;
    private final BasicNode node;
    private final NodeMessageWriter nodeMessageWriter;
    
    /**
     * Passed to every segment master and is the target of promoteSegment when this node takes over
     * a segment.
     */
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    /**
     * Sends replication records to the replica set; its newEntireBackup builds one initialisation
     * record per mastered segment.
     */
    private final Replicator replicator;
    private final MasterProcessor masterProcessor;
    private final ReplicantProcessor replicantProcessor;
    
    /**
     * Single-thread scheduler created in the constructor and stopped in release; this class never
     * schedules work on it and only exposes it through getAckChecker.
     */
    private final ScheduledExecutorService ackChecker;
    
    /**
     * Written by onRouterChanged and read on other threads; doOnAskForMissedMessages uses router
     * and routeId to address its wrong-node reply.
     */
    private volatile NodeId router;
    private volatile String routeId;
    
    /**
     * Keyed by segment uid; an entry exists while this node masters that segment. Entries are
     * added by onMasteringSegment and createMasterFromBackup, and removed by
     * onStoppedMasteringSegment.
     */
    private final Map<String,SegmentLosslessResilienceMaster> segmentMasters = new HashMap<String, SegmentLosslessResilienceMaster>();
    /**
     * Keyed by segment uid; entries are added or replaced by doCreateBackup and removed by
     * doDiscardBackup or when createMasterFromBackup moves the segment into segmentMasters.
     */
    private final Map<String,SegmentLosslessResilienceBackup> segmentBackups = new HashMap<String, SegmentLosslessResilienceBackup>();
    
    /**
     * Order matters: node must be assigned before MasterProcessor and ReplicantProcessor are
     * built, because their constructors pass the outer node field to their superclasses. Both
     * processors are registered with the node only after every field is set.
     */
    public LosslessResilienceMediationProcessor(ResilienceProcessor.MediationResilienceProcessorInitializationRecord record) {
        if (record == null) throw new NullPointerException("Record must not be null");
        this.record = record;
        // The record's node must be a BasicNode; any other implementation fails here with
        // ClassCastException.
        this.node = (BasicNode) record.getNode();
        this.mediationNodeProcessor = record.getMediationNodeProcessor();
        this.nodeMessageWriter = node.getCommunications();
        this.ackChecker = Executors.newSingleThreadScheduledExecutor();
        this.replicator = new Replicator(node, record.getReplicationMode());
        this.masterProcessor = new MasterProcessor();
        this.replicantProcessor = new ReplicantProcessor();
        node.addProcessor(masterProcessor);
        node.addProcessor(replicantProcessor);
    }
    
    @Override
    public void release() {
        // Only the ack-check executor is stopped; shutdownNow also drops any tasks already queued
        // on it.
        ackChecker.shutdownNow();
    }
    
    @Override
    public ResilienceProcessor.ResilienceDescription getDescription() {
        // For example, two mastered segments with three and one unacked messages give a list of
        // four descriptors.
        Collection<MessageDescriptor> unackedOutbounds = new ArrayList<MessageDescriptor>();
        for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
            unackedOutbounds.addAll(master.getUnackedOutboundsMessageDescriptors());
        }
        // The replicated segments are the keys of segmentBackups, which are the segments this node
        // holds backups for.
        return new LosslessResilienceMediatorDescription(replicator.getReplicants(), unackedOutbounds, segmentBackups.keySet());
    }

    public ScheduledExecutorService getAckChecker() {
        return ackChecker;
    }
    
    @Override
    public boolean preProcessMessage(final Message msg) {
        // Must be called on the data-plane thread; the segment master's work is then run on the
        // resilience thread while this thread waits.
        assert node.isDataplaneThread();

        // Only mediation requests are accepted; anything else is rejected before any work is
        // queued.
        if (!isMediationRequest(msg)) {
            // TODO Support processing of migrated requests and onward-migrated-requests
            throw new IllegalStateException("Unexpected message: mediator="+node.getAddress()+"; msg="+msg);
        }
        
        // The MediationSegment header selects which segment master handles the message.
        final String segment = msg.getHeader("MediationSegment");
        final MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
        // Carries the Boolean answer from the resilience thread back to the blocked data-plane
        // thread.
        final Callbacks.BlockingWithResult<Boolean> callback = new Callbacks.BlockingWithResult<Boolean>("pre-process: segment="+segment+"; node="+node.getAddress());

        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override public void run() {
                try {
                    // The lookup and the call happen inside one run on the resilience thread, so
                    // the master found is the one that gets the call.
                    if (segmentMasters.containsKey(segment)) {
                        segmentMasters.get(segment).preProcessMessage(callback, msg, descriptor);
                    } else {
                        // TODO Support processing of migrated requests and onward-migrated-requests; so not an error
                        LOG.warning("Resilience-mediator master notified of pre-process message for unknown segment: node="+node.getAddress()+"; segment="+segment+"; msg="+msg);
                        // Unknown segments answer false, so the waiting caller is released instead
                        // of blocking.
                        callback.onSuccess(false);
                    }
                } catch (Exception e) {
                    // The failure is passed to the callback first, so the waiting thread wakes
                    // with the error; it is then rethrown to the executor.
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            @Override public String toString() {
                return "resilience-pre-process-msg="+msg;
            }
        });
        
        try {
            // Long.MAX_VALUE makes this an unbounded wait; a TimeoutException is rethrown as a
            // runtime exception.
            return callback.waitForSuccess(Long.MAX_VALUE);
        } catch (TimeoutException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    @Override
    public void postProcessMessage(final Message msg) {
        // Same handoff as preProcessMessage, but no value comes back; the call returns once the
        // segment master completes the callback.
        assert node.isDataplaneThread();

        if (!isMediationRequest(msg)) {
            // TODO Support processing of migrated requests and onward-migrated-requests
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
                        // TODO Support processing of migrated requests and onward-migrated-requests; so not an error
                        LOG.warning("Resilience-mediator master notified of post-process message for unknown segment: node="+node.getAddress()+"; segment="+segment+"; msg="+msg);
                        // Unknown segments complete the callback at once, so the data-plane thread
                        // is not left waiting.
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
        // Unlike pre- and post-processing, this method does not assert that it runs on the
        // data-plane thread; the cause is forwarded to the segment master.
        if (!isMediationRequest(msg)) {
            // TODO Support processing of migrated requests and onward-migrated-requests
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
                        // TODO Support processing of migrated requests and onward-migrated-requests; so not an error
                        LOG.warning("Resilience-mediator master notified of error processing message for unknown segment: node="+node.getAddress()+"; segment="+segment+"; msg="+msg+"; cause="+cause);
                        // Unknown segments complete without error so the caller returns.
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
        // Reads segmentMasters on the caller's thread, not on the resilience thread; a segment not
        // mastered here throws IllegalStateException.
        if (segmentMasters.containsKey(segment)) {
            return segmentMasters.get(segment).getContextHandler();
        }
        throw new IllegalStateException("No segment-master replication state stored: segment="+segment+"; node="+node.getAddress());
    }

    @Override
    public void onRouterChanged(NodeId router, String routeId) {
        // Both values are replaced together; later wrong-node replies go to this router with this
        // route id.
        this.router = router;
        this.routeId = routeId;
    }
    
    public NodeId getRouter() {
        return router;
    }

    public String getRouteId() {
        return routeId;
    }

    @Override
    public void onOldRouterFailed() {
        // Each mastered segment is told that the previous router has failed.
        for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
            master.onOldRouterFailed();
        }
    }
    
    @Override
    public void onMasteringSegment(ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState resilienceHandoverState, Serializable state, SegmentSummary summary) {
        final String segment = summary.getUid();
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Resilience-mediator notified of mastering-segment: node="+node.getAddress()+"; segment="+segment);
        }
        // A repeated notification for a segment already mastered here returns early, keeping the
        // existing master and its state.
        if (segmentMasters.containsKey(segment)) {
            return;
        }

        Callbacks.Blocking callback = new Callbacks.Blocking("onMasteringSegment: segment="+segment+"; node="+node.getAddress());
        // The handover state must be a LosslessResilienceHandoverState, or the cast fails. The
        // entry is put in the map before waiting, so it is already visible while the master is
        // still initialising.
        segmentMasters.put(segment, new SegmentLosslessResilienceMaster(this, node, mediationNodeProcessor, 
                (LosslessResilienceHandoverState)resilienceHandoverState, state, callback, newSegmentStateBackup(segment), summary));

        // Blocks until the new segment master signals its callback, with no time limit.
        callback.waitForeverForSuccess();
    }
    
    @Override
    public ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState onStoppedMasteringSegment(String segment) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Resilience-mediator notified of stopped-mastering-segment: node="+node.getAddress()+"; segment="+segment);
        }
        // Precondition: the segment must be mastered here; this is checked only when assertions
        // are enabled.
        assert segmentMasters.containsKey(segment) : "Unknown segment: segment="+segment+"; node="+node.getAddress();
        
        // The entry is removed before stopMastering, so no later lookup by segment reaches the
        // stopping master.
        SegmentLosslessResilienceMaster oldMaster = segmentMasters.remove(segment);
        oldMaster.stopMastering();
        // The master's handover state is returned so the caller can pass it on for the segment's
        // next master.
        return oldMaster.getResilienceHandoverState();
    }
    

    
    private boolean isMediationRequest(Message msg) {
        // Recognised by message type string through BasicControlMessageFactory; used to guard the
        // three data-plane entry points.
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg);
    }
    
    /**
     * Called for every new segment master and every new backup, so each gets its own
     * SegmentStateBackup from the segment's application factory; a null result throws
     * NullPointerException naming the factory.
     */
    private SegmentStateBackup newSegmentStateBackup(String segment) {
        MediationSegmentServiceFactory factory = record.getAppFactory(segment);
        SegmentStateBackup result = factory.newSegmentBackup(segment);
        if (result == null) {
            throw new NullPointerException("Application factory returned null segment-backup: node="+node.getAddress()+"; appFactory="+factory);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T copy(T orig) {
        // The copy made by the node's classloading context is cast back to the argument's type
        // without a check.
        return (T) node.getProperties().getClassloadingContext().copy(orig);
    }


    /**
     * Supplies the content of a full backup to the AbstractReplicator base, built from the current
     * segment masters.
     */
    private class Replicator extends AbstractReplicator {

        Replicator(BasicNode node, ResilienceReplicationMode replicationMode) {
            super(node, replicationMode);
        }

        @Override
        protected List<? extends ResilienceEventRecord.ResilienceInitRecord> newEntireBackup() {
            // Holds one initialisation record per mastered segment; it is empty when this node
            // masters none.
            List<LosslessEventRecords.LosslessSegmentBackupInitialisationRecord> result = new ArrayList<LosslessEventRecords.LosslessSegmentBackupInitialisationRecord>();
            for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
                result.add( master.newEntireBackup() );
            }
            return result;
        }
    }

    // FIXME The backup instances would be siginificantly cleaner for application-developers if had wrapped SegmentStateBackup
    // so the state-delta is stored internally by the reflection / codegen wrapper given by startBackup, 
    // rather than by the SegmentLosslessResilienceBackup, and the addMessage delegated internally too.
    public class SegmentLosslessResilienceBackup {

        /**
         * Taken from the uid of the initialisation record's segment summary.
         */
        private final String segment;
        
        final SourceId sourceId;
        final SegmentStateBackup stateBackup;
        /**
         * Starts at the master's most recently used sequence number and is advanced by each
         * outbound message accepted from the expected master.
         */
        final SequenceNumberGenerator.MostRecentSequenceNumberTracker sequenceNumberTracker;
        /**
         * Taken from the initialisation record. Each inbound request is marked as pre-processed
         * and then as post-processed; requests with no post mark are returned as partly processed.
         */
        final InboundMessageTracker recentInbounds;
        final MissedMessagesTracker missedMessagesTracker;
        /**
         * Replicated outbound messages are held here until an ack record removes them.
         */
        final MessageStore unackedOutbounds;
        
        /**
         * Only records from this node are applied to the backup; doDiscardBackup and
         * findSementBackupsFromMaster also match against it.
         */
        volatile NodeId expectedMaster;
        
        private SegmentSummary summary;
        
        /**
         * The trackers and message store come from the record and are used as they are. Only the
         * application state backup is newly created, and it is initialised with the record's state
         * before any delta can be applied.
         */
        public SegmentLosslessResilienceBackup(LosslessEventRecords.LosslessSegmentBackupInitialisationRecord record) {
            this.summary = record.getSegmentSummary();
            this.segment = summary.getUid();
            this.sourceId = record.sourceId;
            this.expectedMaster = record.getMaster();
            this.stateBackup = newSegmentStateBackup(segment);
            stateBackup.initialize(segment, record.state);
            this.recentInbounds = record.recentInbounds;
            this.missedMessagesTracker = record.missedMessagesTracker;
            this.unackedOutbounds = record.unackedOutbounds;
            this.sequenceNumberTracker = new SequenceNumberGenerator.MostRecentSequenceNumberTracker(record.mostRecentUsedSequenceNumber);
            
            // Labels the tracker's log output as this node's replica copy.
            recentInbounds.setIdForLogging("replica "+node.getAddress());
        }

        public String getSegment() {
            return segment;
        }

        public SegmentSummary getSegmentSummary() {
            return summary;
        }
        
        void storeCheckpoint(Serializable state, NodeId master) {
            // A checkpoint from any node other than expectedMaster is logged and dropped, leaving
            // the stored state unchanged.
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica discarding checkpoint from unexpected master: "
                        +"segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster
                        +"; from="+master);
                
                return;
            }
            stateBackup.onCheckpoint(state);
        }
        
        void storeDelta(StateBackup.StateDelta delta, NodeId master) {
            // Deltas from the expected master are applied to the state backup in the order they
            // arrive.
            if (!master.equals(expectedMaster)) {
                LOG.info("Resilience-mediator replica discarding delta from unexpected master: "
                        +"segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster
                        +"; from="+master);
                return;
            }
            stateBackup.onDelta(delta);
        }
        
        void storeOutboundMessage(NodeId master, MessageDescriptor descriptor, Message msg) {
            // The message is dropped unless it comes from expectedMaster, so neither the tracker
            // nor the store is changed.
            if (!master.equals(expectedMaster)) {
                // The master should always be the same.
                LOG.warning("Resilience-mediator replica discarding outbound-message from unexpected master: "
                        +"segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster
                        +"; newMaster="+master+"; "+descriptor);
                return;
            }

            // This runs before the type check, so broadcasts still advance the tracked sequence
            // number even though they are not stored.
            sequenceNumberTracker.onOutboundMessage(descriptor);
            
            // TODO What about broadcast messages?
            if (descriptor.type != MessageDescriptor.MediationMessageType.BROADCAST) {
                unackedOutbounds.addMessage(descriptor, msg);
            } else {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Resilience-mediator replica ignoring outbound "+descriptor.type+"; broadcasts are not resilient!");
                }
            }
        }
        
        /**
         * Marks the request as started and keeps its message, so it can be replayed on promotion
         * if no post-mediation record follows.
         */
        void storePreMediationRequest(NodeId master, MessageDescriptor descriptor, Message msg) {
            if (!master.equals(expectedMaster)) {
                // The master should always be the same.
                LOG.warning("Resilience-mediator replica discarding pre-mediation from unexpected master: "
                        +"segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; newMaster="+master+"; "+descriptor);
                return;
            }

            recentInbounds.preProcess(descriptor, msg);
        }
        
        /**
         * Rebuilds the sender reference from three envelope fields and turns the payload into an
         * object through the node properties. It then applies the mediation to the state backup
         * and marks the request complete.
         */
        void storePostMediationRequest(NodeId master, MessageDescriptor descriptor, Message msg) throws IOException, ClassNotFoundException {
            if (!master.equals(expectedMaster)) {
                LOG.warning("Resilience-mediator replica discarding post-mediation from unexpected master: "
                        +"segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster+"; from="+master+"; "+descriptor);
                return;
            }

            SenderReference userReference = new BasicSenderReference(
                    msg.getEnvelope().getFirst("DestinationAddress"), 
                    msg.getEnvelope().getFirst("UserReference"), 
                    msg.getEnvelope().getFirst("TRACER_EVENTSTAMP"));
            
            // If instantiation throws, postProcess is never reached, so the request stays partly
            // processed.
            Object requestPayload = node.getProperties().instantiate(msg.getPayload());
            
            stateBackup.onMediation(userReference, requestPayload);
            
            // The request is marked complete only after the state backup has applied the
            // mediation.
            recentInbounds.postProcess(descriptor);
        }

        void discardOutboundMessage(MessageDescriptor descriptor) {
            // Unlike the store methods, this does not check the sending master before removing the
            // acked message.
            unackedOutbounds.onAck(descriptor);
        }

        /**
         * Finds any messages that were partly-processed when the master failed, and returns their messages
         * so that they can be processed again.
         */
        List<Message> getPartlyProcessedInboundMsgs() {
            return recentInbounds.getPartlyProcessed();
        }
    }
    
    /**
     * Master-side event handlers. Each finds the segment master by segment id and, for an unknown
     * segment, logs and drops the event; an ask-for-missed-messages request is the only case that
     * sends a reply.
     */
    private class MasterProcessor extends AbstractResilienceMasterProcessor {

        MasterProcessor() {
            super(node);
        }

        @Override
        protected void doUpdateReplicaSet(final Dmn1MessageFactory.BackupAddressesRecord record, final String correlationId, boolean forceResend) {
            // Runs on the replication thread. The replicator changes the replica set and then
            // sends the manager a change-backup-address response with the same correlation id:
            // true on success, false on failure.
            assert node.isReplicationThread();
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator master received update-replica-set: master="+node.getAddress()+"; "+record+"; forceResend="+forceResend);
            }
            
            Callback callback = new Callback() {
                @Override public void onSuccess() {
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), true),
                            NodeCommunications.ControlDestination.MANAGER);
                }
                @Override public void onFailure(Throwable error) {
                    // TODO Signal failure somehow to MasterProcessor, so that manager's callback only invoked when new backup has data.
                    node.getCommunications().sendControlMessage(
                            Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListResponse(correlationId, node.getAddress(), false),
                            NodeCommunications.ControlDestination.MANAGER);
                }
            };
            replicator.changeReplicaSet(record, forceResend, callback);
        }

        @Override
        protected void doOnAck(MessageDescriptor descriptor) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator master received ack: master="+node.getAddress()+"; "+descriptor);
            }
            // An ack for a segment no longer mastered here is logged at FINE only and dropped.
            if (!segmentMasters.containsKey(descriptor.segment)) {
                LOG.log(Level.FINE, "Resilience-mediator master received ack for unknown segment: master="+node.getAddress()+"; "+descriptor);
                return;
            }
            segmentMasters.get(descriptor.segment).onAck(descriptor);
        }

        @Override
        protected void doOnMissedMessages(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator master received missing-messages: master="+node.getAddress()+"; "+record);
            }
            // The segment is derived from the destination source id of the record.
            String segment = SourceId.toSegment(record.destination);
            if (!segmentMasters.containsKey(segment)) {
                LOG.warning("Resilience-mediator master received missing-messages for unknown segment: master="+node.getAddress()+"; "+record);
                return;
            }
            // Forwards the source and the range from sinceSequenceNumber to lastSequenceNumber
            // together with the missed messages.
            segmentMasters.get(segment).onMissingMessages(record.source, record.sinceSequenceNumber, record.lastSequenceNumber, record.missedMessages);
        }
        
        @Override
        protected void doOnMissedMessagesWrongNode(MissedMessagesRecord record) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator master received missing-messages-wrong-node: master="+node.getAddress()+"; "+record);
            }
            // Same segment lookup as doOnMissedMessages; only the record's source is passed on.
            String segment = SourceId.toSegment(record.destination);
            if (!segmentMasters.containsKey(segment)) {
                LOG.warning("Resilience-mediator master received missing-messages-wrong-node for unknown segment: master="+node.getAddress()+"; "+record);
                return;
            }
            segmentMasters.get(segment).onMissingMessagesWrongNode(record.source);
        }

        @Override
        protected boolean doIsSegmentMaster(String segment) {
            // True only while segmentMasters has an entry for the segment.
            boolean result = segmentMasters.containsKey(segment);

            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator replica asked if segment-master: segment="+segment+"; replica="+node.getAddress()+"; result="+result);
            }
            return result;
        }
        
        @Override
        protected void doOnNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
            // Only TP, LPP and JMS_BROKER failures are forwarded, and then to every segment
            // master; other node types are only logged at FINE.
            if (nodeType == Dmn1NodeType.TP || nodeType == Dmn1NodeType.LPP || nodeType == Dmn1NodeType.JMS_BROKER) {
                LOG.info("Resilience-mediator master notified of significant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
                for (SegmentLosslessResilienceMaster master : segmentMasters.values()) {
                    master.onNodeDown(failedNode, nodeType);
                }
            } else {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator master notified of irrelevant node-down: master="+node.getAddress()+"; failedNode="+failedNode+"; type="+nodeType);
                }
            }
        }

        @Override
        protected void doOnAskForMissedMessages(SourceId from, SourceId requester, SequenceNumber sinceSeqNum) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator master received ask-for-missed-messages: master="+node.getAddress()+"; requester="+requester+"; from="+from+"; sinceSeqNum="+sinceSeqNum);
            }

            // The segment is taken from the source the requester wants messages from.
            String segment = SourceId.toSegment(from);
            if (!segmentMasters.containsKey(segment)) {
                // TODO Does that make sense? Maybe the master restarted (or segment was moved), getting new segment-master id?
                LOG.warning("Resilience-mediator master received ask-for-missing-messages for unknown segment: master="+node.getAddress()+"; segment="+segment+"; sinceSeqNum="+sinceSeqNum);
                // For an unknown segment a wrong-node reply is sent to the requester through the
                // router, using the router and routeId last set by onRouterChanged.
                nodeMessageWriter.sendMessage(
                        Dmn1MessageFactory.INSTANCE.newMissedMessagesWrongNodeToLpp(SourceId.fromSegment(segment), requester, routeId), 
                        router);
                return;
            } else {
                segmentMasters.get(segment).onAskForMissedMessages(requester, sinceSeqNum);
            }
        }
    }

    /**
     * Replica-side handlers. Incoming replication events are matched to a backup by segment id,
     * and backups are created, discarded or promoted into segment masters.
     */
    private class ReplicantProcessor extends AbstractResilienceReplicantMediationProcessor {

        ReplicantProcessor() {
            super(node);
        }

        @Override
        protected void doHandleReplicationEvent(final ResilienceEventRecord rawRecord) throws IOException, ClassNotFoundException {
            // The four lossless record types are handled here; any other record goes to the
            // superclass.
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
            // A discard for a segment with no backup is logged at INFO and ignored.
            if (!segmentBackups.containsKey(segment)) {
                LOG.info("Resilience-mediator replica received discard for unknown segment: replica="+node.getAddress()+"; segment="+segment+"; expectedMaster="+expectedMaster);
                return;
            }
            
            // The backup is removed only when the named master matches its expectedMaster; a
            // mismatch is reported through node.error and the backup is kept.
            if (expectedMaster.equals(segmentBackups.get(segment).expectedMaster)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator replica received discard segment-backup: segment="+segment+"; replica="+node.getAddress()+"; expectedMaster="+expectedMaster);
                }
                segmentBackups.remove(segment);
            } else {
                node.error("Segment backup has unexpected master: segment="+segment+"; master="+segmentBackups.get(segment).expectedMaster+"; expected="+expectedMaster);
            }
        }
        
        @Override
        protected void doPreRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // Acts only when this node already masters the segment; otherwise it just logs.
            if (segmentMasters.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator on-pre-handover-failure when already master: segment="+segment+"; master="+node.getAddress());
                }
                segmentMasters.get(segment).onPreSegmentRecovery();

            } else if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator on-pre-handover-failure when not-yet master: segment="+segment+"; node="+node.getAddress());
            }
        }

        @Override
        protected void doRecoverSegmentOnHandoverFailure(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            SegmentLosslessResilienceMaster master;
            NodeId oldMasterId;
            List<Message> partlyProcessedMsgs;
            
            // Three cases: if already master, the old master is this node and the existing master
            // is reused; if a backup exists, it is promoted and its expectedMaster is the old
            // master; otherwise recovery fails.
            if (segmentMasters.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator on-handover-failure when already master: segment="+segment+"; master="+node.getAddress());
                }
                master = segmentMasters.get(segment);
                oldMasterId = node.getAddress();
                partlyProcessedMsgs = master.getPartlyProcessedInboundMsgs();
                
            } else if (segmentBackups.containsKey(segment)) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator on-handover-failure promoting backup: segment="+segment+"; replica="+node.getAddress());
                }
                SegmentLosslessResilienceBackup backup = segmentBackups.get(segment);
                // Partly-processed messages are read from the backup before createMasterFromBackup
                // removes it from segmentBackups.
                partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Resilience-mediator on-handover-failure promoting backup: segment="+backup.segment+"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; seqNum="+backup.sequenceNumberTracker+"; partlyProcssedMsgs="+partlyProcessedMsgs);
                }
                master = createMasterFromBackup(backup);
                oldMasterId = backup.expectedMaster;

            } else {
                throw new IllegalStateException("Failed to promote segment on-handover-failure as no backup state available: replica="+node.getAddress()+"; segment="+segment);
            }

            // As in doPromoteBackup, the latest state is copied so the mediator does not share it.
            mediationNodeProcessor.promoteSegment(segment, copy(master.getLatestState()), master.getResilienceHandoverState(), oldMasterId, transitionId, master.getSegmentSummary());
            // Recovery runs after promoteSegment, so the mediator already holds the segment when
            // the partly-processed messages are handed back.
            master.onRecovery(partlyProcessedMsgs);
        }

        @Override
        protected void doPromoteBackup(String segment, String transitionId) throws ReflectionUtils.ReflectionNotFoundException {
            // Unlike recovery on handover failure, this requires a backup and does not check
            // whether the segment is already mastered.
            if (!segmentBackups.containsKey(segment)) {
                throw new IllegalStateException("Failed to promote segment as no backup state available: replica="+node.getAddress()+"; segment="+segment);
            }
            
            SegmentLosslessResilienceBackup backup = segmentBackups.get(segment);
            SegmentLosslessResilienceMaster master = createMasterFromBackup(backup);
            List<Message> partlyProcessedMsgs = backup.getPartlyProcessedInboundMsgs();
            
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Resilience-mediator replica promoting backup: segment="+backup.segment+"; replica="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; seqNum="+backup.sequenceNumberTracker+"; partlyProcssedMsgs="+partlyProcessedMsgs);
            }
            // The summary comes from the backup; the old master passed on is the backup's
            // expectedMaster.
            mediationNodeProcessor.promoteSegment(segment, copy(master.getLatestState()), master.getResilienceHandoverState(), backup.expectedMaster, transitionId, backup.getSegmentSummary());
            master.onRecovery(partlyProcessedMsgs);
        }
        
        private SegmentLosslessResilienceMaster createMasterFromBackup(SegmentLosslessResilienceBackup backup) {
            // Precondition: the backup must be the very instance stored for its segment; this is
            // checked only with assertions enabled.
            assert segmentBackups.containsKey(backup.segment) : "no backup available: replica="+node.getAddress()+"; segment="+backup.segment+"; oldMaster="+backup.expectedMaster;
            assert segmentBackups.get(backup.segment) == backup;
            
            // NOOP because nothing waits on a promoted master, unlike onMasteringSegment, which
            // blocks on its callback.
            Callback callback = Callback.NOOP;
            SegmentLosslessResilienceMaster master = new SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor.this, node, mediationNodeProcessor, 
                    backup, callback, newSegmentStateBackup(backup.segment));
            
            // The segment moves from segmentBackups to segmentMasters; the new entry is keyed by
            // the master's own segment id.
            segmentBackups.remove(backup.segment);
            segmentMasters.put(master.getSegment(), master);
            
            return master;
        }

        @Override
        protected void doCreateBackup(ResilienceEventRecords.SegmentBackupInitialisationRecord rawRecord) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received init-segment: replica="+node.getAddress()+"; "+rawRecord);
            }
            
            // Any other initialisation record type, including null, is rejected with
            // IllegalArgumentException.
            if (!(rawRecord instanceof LosslessEventRecords.LosslessSegmentBackupInitialisationRecord)) {
                throw new IllegalArgumentException(
                        "Unexected type for initialise segment backup: replica="+node.getAddress()+"; type="+(rawRecord != null ? rawRecord.getClass().getCanonicalName() : "null")+"; "+rawRecord);
            }
            
            LosslessEventRecords.LosslessSegmentBackupInitialisationRecord record = (LosslessEventRecords.LosslessSegmentBackupInitialisationRecord) rawRecord;
            // An existing backup is replaced in every case; a repeat from the same master is
            // logged as a warning, and a new master only at FINE.
            if (segmentBackups.containsKey(record.getSegment())) {
                NodeId previousMaster = segmentBackups.get(record.getSegment()).expectedMaster;
                NodeId newMaster = record.getMaster();
                if (newMaster.equals(previousMaster)) {
                    LOG.warning("Resilience-mediator replica already has backup of segment from same master: replica="+node.getAddress()+"; "+record);
                } else {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Resilience-mediator replica overwriting backup of segment: replica="+node.getAddress()+"; previousMaster="+previousMaster+"; "+record);
                    }
                }
                
                // FIXME Should we pre-copy entire state? Concerned about large sizes and slow copying in a pull model. I guess a push model will be needed in future...
            }
            // Replacing the entry discards the previous backup's trackers and unacked store.
            segmentBackups.put(record.getSegment(), new SegmentLosslessResilienceBackup(record));
        }
        
        @Override
        protected void doStoreCheckpoint(NodeId master, String segment, Serializable state) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received checkpoint: replica="+node.getAddress()+"; segment="+segment+"; master="+master);
            }
            // A checkpoint for an unknown segment is logged and dropped; the master check is left
            // to the backup.
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received checkpoint for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
                return;
            }
            
            segmentBackups.get(segment).storeCheckpoint(state, master);
        }
        
        @Override
        protected void doStoreDelta(NodeId master, final String segment, StateBackup.StateDelta delta) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received delta: replica="+node.getAddress()+"; segment="+segment+"; master="+master);
            }
            // A delta for an unknown segment is dropped, as with checkpoints.
            if (!segmentBackups.containsKey(segment)) {
                LOG.warning("Resilience-mediator replica received delta for unknown segment: segment="+segment+"; replica="+node.getAddress()+"; master="+master);
                return;
            }
            
            segmentBackups.get(segment).storeDelta(delta, master);
        }
        
        private void doDiscardOutboundMessage(NodeId master, final String segment, final MessageDescriptor descriptor) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received discard outbound-message: replica="+node.getAddress()+"; "+descriptor);
            }
            // Removes the acked outbound message from the backup's store; an unknown segment is
            // only logged.
            if (segmentBackups.containsKey(segment)) {
                segmentBackups.get(segment).discardOutboundMessage(descriptor);
            } else {
                LOG.warning("Resilience-mediator replica received request-backup for unknown segment: "+descriptor);
            }
        }
        
        private void doPreOutboundMessage(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received outbound-message: replica="+node.getAddress()+"; "+descriptor);
            }
            // Passes the master on so the backup can reject messages from an unexpected node.
            if (segmentBackups.containsKey(segment)) {
                segmentBackups.get(segment).storeOutboundMessage(master, descriptor, msg);
            } else {
                LOG.warning("Resilience-mediator replica received request-backup for unknown segment: replica="+node.getAddress()+"; "+descriptor);
            }
        }

        private void doStorePreRequest(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received pre-request: replica="+node.getAddress()+"; "+descriptor);
            }
            // An unknown segment is logged; otherwise the backup records the request as started.
            if (segmentBackups.containsKey(segment)) {
                segmentBackups.get(segment).storePreMediationRequest(master, descriptor, msg);
            } else {
                LOG.warning("Resilience-mediator replica received pre-request for unknown segment: replica="+node.getAddress()+"; "+descriptor);
            }
        }

        /**
         * May throw IOException or ClassNotFoundException from rebuilding the payload inside the
         * backup.
         */
        private void doStorePostRequest(NodeId master, String segment, MessageDescriptor descriptor, Message msg) throws IOException, ClassNotFoundException {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Resilience-mediator replica received post-request: replica="+node.getAddress()+"; "+descriptor);
            }
            if (segmentBackups.containsKey(segment)) {
                segmentBackups.get(segment).storePostMediationRequest(master, descriptor, msg);
            } else {
                LOG.warning("Resilience-mediator replica received post-request for unknown segment: replica="+node.getAddress()+"; "+descriptor);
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
     * Passes the initialisation record and completion callback straight to the replicator.
     */
    public void initReplicants(ResilienceEventRecord.ResilienceInitRecord record, Callback callback) {
        replicator.initReplicants(record, callback);
    }
    
    /**
     * Passes one replication record and its callback to the replicator.
     */
    public void replicate(ResilienceEventRecord record, Callback callback) {
        replicator.replicate(record, callback);
    }
    
    /**
     * Passes a batch of records and one callback to the replicator.
     */
    public void replicate(ResilienceEventRecords.EventBatchRecord<? extends ResilienceEventRecord> batch, Callback callback) {
        replicator.replicate(batch, callback);
    }
}
