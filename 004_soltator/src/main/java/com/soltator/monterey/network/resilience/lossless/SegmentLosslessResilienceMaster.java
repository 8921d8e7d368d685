/*
 * Masters lossless resilience for one mediation segment on this node. It screens each inbound
 * mediation request for duplicates, out-of-order arrival and replay, and replicates every
 * processing step to replicants through the processor. It also keeps outbound responses until they
 * are acked so they can be resent. Between preRequestMessage and postRequestMessage the
 * isBuffering flag is set, and sends, checkpoints and deltas are queued in buffer. flushBuffer
 * then applies them locally, replicates them as one batch, and only afterwards sends the acks and
 * responses. Recovery reinjects partly processed requests and asks every known source for missed
 * messages, while a periodic ack checker resends old unacked responses.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.m.AbstractMediationNodeProcessor;
import com.soltator.monterey.network.m.BasicSenderReference;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mediation-resilience-master for a (segment-uid, router-id) pair on a 
 * network-agent.
 * 
 * This class must be thread-safe etc!
 * 
 * A centralized segment-routing-switchover is not handled explicitly. Instead
 * messages are routed to the new router on arrival of the first message for
 * the mediation. This means some messages may go out via the previous router
 * for a little time; their acks will also come via the old router. This means
 * that the ack-checker (for re-sending unacked outbound messages) will
 * not kick in and send via the new router. Instead, it only concerns itself
 * with old messages (i.e. the first few that were not yet acked).
 */
public class SegmentLosslessResilienceMaster extends BaseLosslessResilienceMaster {

    private static final Logger LOG = Loggers.getLogger(SegmentLosslessResilienceMaster.class);
    
    /**
     * Inbound descriptors seen recently; used for duplicate detection, for listing partly
     * processed requests and as the set of sources asked after recovery. It is taken from the
     * handover state or backup rather than built here.
     */
    private final InboundMessageTracker recentInbounds;
    
    /**
     * Supplies replication, the current router and route id, and the scheduler for the ack
     * checker.
     */
    private final LosslessResilienceMediationProcessor processor;

    /**
     * Receives reinjected requests and reports the segment's handover id used when resending.
     */
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    
    private final LosslessSegmentContextHandler contextHandler;
    
    /**
     * Responses kept until acked; it is the source for every resend path and for answering
     * requests for missed messages.
     */
    private final MessageStore unackedOutbounds;

    /**
     * Records queued while a mediation is in progress. All code that reads or changes isBuffering
     * also synchronizes on this list, so it is the lock for both.
     */
    private final List<ResilienceEventRecords.SegmentEventRecord> buffer = Collections.synchronizedList(new ArrayList<ResilienceEventRecords.SegmentEventRecord>());

    // if true then there is a mediation-request to be post-processed;
    // while processing the mediation, sent messages and checkpoint/delta calls
    // are buffered and replicated together with the post-processing
    private volatile boolean isBuffering = false;

    /**
     * Cancelled by stopMastering; until then the ack checker keeps running every 30 seconds.
     */
    @SuppressWarnings("rawtypes")
    private final ScheduledFuture ackCheckerFuture;
    /**
     * Upper bound for the ack checker, which resends only messages numbered at or below it, so
     * later responses are left to the normal ack path.
     */
    private final SequenceNumber lastUnackedSeqNumOnStart;
    private final String segment;
    /**
     * Carried into the replicant initialisation record built by newEntireBackup.
     */
    private final SegmentSummary summary;
    
    /**
     * Builds a master from a handover state, or from scratch when that state is null. Sequence
     * numbers continue from the handover's most recent number, or start from 0 when there is none.
     * The state backup gets a copy of initialState, so later changes the caller makes to that
     * object do not reach it.
     */
    SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor processor, BasicNode node, AbstractMediationNodeProcessor mediationNodeProcessor, LosslessResilienceHandoverState resilienceHandoverState, Serializable initialState, final Callback callback, SegmentStateBackup segmentStateBackup, SegmentSummary summary) {
        super(node, 
                new SequenceNumberGenerator(resilienceHandoverState != null ? resilienceHandoverState.mostRecentSequenceNumber : 0), 
                SourceId.fromSegment(summary.getUid()),
                segmentStateBackup);
        this.segment = summary.getUid();
        assert resilienceHandoverState == null || segment.equals(resilienceHandoverState.segment) : "segment="+segment+"; resilienceHandoverState.segment="+resilienceHandoverState.segment;
        // With no handover state, an empty one supplies fresh trackers, so the tracker fields
        // below never come from a null state.
        if (resilienceHandoverState == null) resilienceHandoverState = LosslessResilienceHandoverState.newEmpty(segment, "master "+node.getAddress());
        
        this.processor = processor;
        this.mediationNodeProcessor = mediationNodeProcessor;
        this.contextHandler = new LosslessSegmentContextHandler();
        this.recentInbounds = resilienceHandoverState.recentInbounds;
        this.missedMessagesTracker = resilienceHandoverState.missedMessagesTracker;
        this.unackedOutbounds = resilienceHandoverState.unackedOutbounds;
        this.summary = summary;
        ((SegmentStateBackup) stateMaster).initialize(segment, copy(initialState));
        
        // FIXME Does it actually try to replay at this point?? And is it really safe to initialise it here, 
        // given we're not in the resilience-thread....?!?
        recentInbounds.setIdForLogging("master "+node.getAddress());

        // Replicant initialisation is queued on the resilience thread instead of running in the
        // constructor. A failure there goes to the callback and is also rethrown in that thread.
        this.node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        });
        // The last stored number is the bound here: only responses already unacked at handover are
        // left to the checker.
        this.lastUnackedSeqNumOnStart = unackedOutbounds.lastMessageSequenceNumber();
        // First check after 3000 ms, then every 30000 ms on the processor's ack-checker scheduler.
        this.ackCheckerFuture = processor.getAckChecker().scheduleAtFixedRate(ackCheckerRunnable, 3*1000, 30*1000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Builds a master from a replicant's backup. It uses the backup's sequence tracker, source id,
     * summary, trackers and a copy of its state.
     */
    public SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor processor, BasicNode node, AbstractMediationNodeProcessor mediationNodeProcessor, LosslessResilienceMediationProcessor.SegmentLosslessResilienceBackup backup, final Callback callback, SegmentStateBackup segmentStateBackup) {
        super(node, 
                new SequenceNumberGenerator(backup.sequenceNumberTracker), 
                backup.sourceId, 
                segmentStateBackup);
        // The backup's source id must be the one derived from its own segment.
        assert backup.sourceId.equals(SourceId.fromSegment(backup.getSegment())) : "newMaster="+node.getAddress()+"; oldMaster="+backup.expectedMaster+"; segment="+backup.getSegment()+"; backup.sourceId="+backup.sourceId+"; expectedSourceId="+SourceId.fromSegment(backup.getSegment());
        
        this.processor = processor;
        this.mediationNodeProcessor = mediationNodeProcessor;
        this.segment = backup.getSegment();
        this.summary = backup.getSegmentSummary();
        this.contextHandler = new LosslessSegmentContextHandler();
        this.recentInbounds = backup.recentInbounds;
        this.missedMessagesTracker = backup.missedMessagesTracker;
        this.unackedOutbounds = backup.unackedOutbounds;
        ((SegmentStateBackup) stateMaster).initialize(segment, copy(backup.stateBackup.getState()));
        
        // FIXME Does it actually try to replay at this point?? And is it really safe to initialise it here, 
        // given we're not in the resilience-thread....?
        recentInbounds.setIdForLogging("master "+node.getAddress());
        // Gives the missed-messages tracker the same logging id as the inbound tracker.
        missedMessagesTracker.setIdForLogging("master "+node.getAddress());

        this.node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }});
        
        // Unlike the handover constructor, the bound is the incremented last stored number, so the
        // checker's range reaches one number past the responses held in the backup.
        this.lastUnackedSeqNumOnStart = unackedOutbounds.lastMessageSequenceNumber().increment();
        this.ackCheckerFuture = processor.getAckChecker().scheduleAtFixedRate(ackCheckerRunnable, 3*1000, 30*1000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Snapshot sent to replicants on initialisation: copies of the three trackers, the latest
     * state, the most recent sequence number, the source id and the summary.
     */
    LosslessEventRecords.LosslessSegmentBackupInitialisationRecord newEntireBackup() {
        return new LosslessEventRecords.LosslessSegmentBackupInitialisationRecord(
                node.getAddress(),
                sourceId,
                recentInbounds.copy(),
                unackedOutbounds.copy(),
                getLatestState(),
                sequenceNumberGenerator.getMostRecent(),
                missedMessagesTracker.copy(),
                summary);
    }
    
    /**
     * Responses that went out via the failed router may never be acked, so all unacked ones are
     * resent via the current router.
     */
    @Override
    public void onOldRouterFailed() {
        resendAllUnackedOutbounds();
    }
    
    // FIXME Are we synchronized sufficiently?
    // Recovering is done in the resilience-thread, but OK...
    @Override
    void preProcessMessage(final CallbackWithResult<Boolean> callback, final Message msg, final MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        // FIXME do we check that isRecovering might have to wait until replicants have been initialized
        // FIXME When a message is a duplicate, should not suspend the segment
        // FIXME Might get callback.onFailure? e.g. error replicating
        
        if (recentInbounds.isDuplicate(descriptor)) {
            // The checks run in this order: duplicate, then potentially out of order, then replay.
            // Early exits report true, while requests passed on to preRequestMessage report false
            // through the wrapper. A duplicate is only acked again and never processed.
            onDuplicate(msg, descriptor);
            callback.onSuccess(true);
            return;
        }
        
        // Such a message is buffered and missed messages are requested instead of processing it
        // now.
        if (missedMessagesTracker.isPotentiallyOutOfOrder(descriptor)) {
            onPotentiallyOutOfOrder(msg, descriptor);
            callback.onSuccess(true);
            return;
        }

        // During a replay, only the next expected replay message goes on to processing. Repeats of
        // a message already in the replay are dropped, and a message that has overtaken the replay
        // is added to it and reinjected.
        if (replayTracker.isReplaying()) {
            if (replayTracker.isNextInReplay(descriptor)) {
                // Once the pre-request record is replicated, the wrapper passes false to the
                // caller's callback.
                Callback callbackWrapper = new Callbacks.CallbackWithDelegateResult<Boolean>(callback, false);
                preRequestMessage(msg, descriptor, callbackWrapper);
            } else if (replayTracker.isDuplicateOfReplay(descriptor)) {
                if (LOG.isLoggable(Level.FINER))
                    LOG.finer("Resilience-mediator ignoring message that is already in replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                callback.onSuccess(true);
            } else if (replayTracker.hasOvertakenCurrentReplay(descriptor)) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("Resilience-mediator reinjecting message that overtook replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                // It is registered with the replay before reinjection, so its reinjected copy is
                // recognised by replayTracker when it comes back through this method.
                replayTracker.addToReplay(descriptor);
                reinjectMessages(Collections.singletonList(msg));
                callback.onSuccess(true);
            }
            // FIXME What to do if already in replay?
            // How/when to determine when replay is complete? We need to know when it is safe to
            // switch from replay (out-of-order or duplicate messages are not allowed) to normal.
            // Are we asserting all valid orderings come from the replay?
        } else {
            // Normal path: the request proceeds and the caller learns false once the pre-request
            // record is replicated.
            Callback callbackWrapper = new Callbacks.CallbackWithDelegateResult<Boolean>(callback, false);
            preRequestMessage(msg, descriptor, callbackWrapper);
        }
    }
    
    /**
     * Second half of the pair begun by preRequestMessage; it ends buffering and flushes the queued
     * records.
     */
    @Override
    void postProcessMessage(final Callback callback, final Message msg, final MessageDescriptor descriptor) {
        postRequestMessage(msg, descriptor, callback);
    }
    
    /**
     * The buffered records are discarded, yet the callback still reports success.
     */
    void onProcessMessageError(final Callback callback, final Message msg, final MessageDescriptor descriptor, final Throwable cause) {
        postRequestMessageError(msg, descriptor, cause);
        callback.onSuccess();
    }

    void onAck(final MessageDescriptor descriptor) {
        // The local store drops the message at once. Replication of the ack record is only queued,
        // with a no-op callback, and errors are rethrown on the resilience thread.
        unackedOutbounds.onAck(descriptor);
        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override
            public void run() {
                try {
                    processor.replicate(new LosslessEventRecords.AckRecord(node.getAddress(), segment, descriptor), Callback.NOOP);
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        });
    }
    
    /**
     * Every node failure triggers a full resend, whatever the failed node's type.
     */
    @Override
    void onNodeDown(final NodeId failedNode, final Dmn1NodeType nodeType) {
        resendAllUnackedOutbounds();
    }
    
    @Override
    public boolean isCurrentPotentialDuplicate() {
        // True only while partly processed requests from recovery are being re-executed.
        return reExecutingPartlyProcessedMsgs;
    }
    
    void onPreSegmentRecovery() {
        new WorkInProgressException("not throwing; just to find this easily!");
    }

    /**
     * Recovery runs in three steps: re-execute partly processed requests, ask every known inbound
     * source for missed messages, then resend all unacked responses.
     */
    @Override
    void onRecovery(List<Message> partlyProcessedMsgs) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator re-executing partly-processed-inbound messages (marking as potential duplicates): master="+node.getAddress()+"; numMsgs="+partlyProcessedMsgs.size() + (LOG.isLoggable(Level.FINEST) ? "; msgs="+partlyProcessedMsgs : ""));
        if (partlyProcessedMsgs.size() > 0) {
            // The flag is set before reinjection, so isCurrentPotentialDuplicate reports true for
            // the whole re-executed batch.
            reExecutingPartlyProcessedMsgs = true;
            List<MessageDescriptor> toReplayDescriptors = MessageDescriptor.fromMediationRequests(partlyProcessedMsgs);
            // Descriptors are registered as the expected replay before reinjection, so
            // preProcessMessage treats each reinjected request as next in replay instead of as a
            // duplicate.
            replayTracker.expectReplay(toReplayDescriptors);
            // Waiting on the last descriptor clears the flag only after the whole batch has been
            // post-processed. For example, with three requests the flag stays set until the third
            // finishes. A failure is turned into an IllegalStateException.
            replayTracker.notifyPostReplayed(toReplayDescriptors.get(toReplayDescriptors.size()-1), new Callback() {
                    @Override
                    public void onSuccess() {
                        reExecutingPartlyProcessedMsgs = false;
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        throw new IllegalStateException(error);
                    }});
            reinjectMessages(partlyProcessedMsgs);
        }
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator finished re-executing partly-processed-inbound messages (clearing mark of potential duplicates): master="+node.getAddress());
        
        // Requests that arrive from here on may be held back as potentially out of order until the
        // missed messages arrive.
        missedMessagesTracker.expectMissedMessages();
        Collection<SourceId> sources = recentInbounds.getSources();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator requesting potentially missed inbound messages: master="+node.getAddress()+"; inbound-sources="+sources);
        for (SourceId source : sources) {
            // The source is marked as asked before sending, so onPotentiallyOutOfOrder does not
            // send a second request for it. Each request carries the last sequence number known to
            // be in order from that source.
            missedMessagesTracker.askedForMissedMessages(source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(source, sourceId, lastSeqNum), processor.getRouter());
        }
        
        // Responses whose acks may have been lost along with the old master are resent via the
        // current router.
        resendAllUnackedOutbounds();
    }
    
    /**
     * Repeats the request from the same last in-order number, using the mediator form of the
     * message in place of the Lpp form.
     */
    @Override
    void onMissingMessagesWrongNode(SourceId source) {
        SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(source, sourceId, lastSeqNum), processor.getRouter());
    }

    /**
     * Reinjects missed requests from a source together with the ones buffered out of order since
     * then, and registers them as a replay first.
     */
    @Override
    void onMissingMessages(SourceId source, SequenceNumber sinceSeqNum, SequenceNumber lastSeqNum, List<Message> missedMessages) {
        // The tracker returns the messages it buffered after lastSeqNum; these follow the missed
        // ones.
        List<Message> bufferedMsgsSinceLast = missedMessagesTracker.receivedMissedMessages(source, lastSeqNum, MessageDescriptor.fromMediationRequests(missedMessages));
        
        // Remove any that are duplicates, based on latest state of inbounds-tracker;
        // when the replay starts then it could mark more messages as being in replay,
        // and subsequent messages in missedMessages would then be out-of-order (and 
        // would hence go into a further out-of-order buffer).
        List<Message> msgsToInject = new ArrayList<Message>();
        List<MessageDescriptor> descriptorsToReplay = new ArrayList<MessageDescriptor>();
        // Filtering uses the tracker state at this moment. A message already processed is dropped
        // here, while messages still only in flight are left to the replay checks in
        // preProcessMessage.
        for (Message msg : CollectionsUtils.union(missedMessages, bufferedMsgsSinceLast)) {
            MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
            if (!recentInbounds.isDuplicate(descriptor)) {
                descriptorsToReplay.add(descriptor);
                msgsToInject.add(msg);
            }
        }

        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator received missed-messages: master="+node.getAddress()+"; source="+source+"; sinceSeqNum="+sinceSeqNum+"; numMissed="+missedMessages.size()+"; numBufferedSinceLast="+bufferedMsgsSinceLast.size()+"; numInjecting="+msgsToInject);
        // Expectation comes before reinjection, so each reinjected request matches as next in
        // replay.
        replayTracker.expectReplay(descriptorsToReplay);
        reinjectMessages(msgsToInject);
    }
    
    @Override
    void onAskForMissedMessages(final SourceId destination, final SequenceNumber sinceSeqNum) {
        // Answers with the unacked responses kept for that destination after sinceSeqNum.
        // lastSeqNum is SequenceNumber.NONE when there are none, else the number of the last
        // message in the list.
        List<Message> missedMessages = unackedOutbounds.allMessagesSince(destination, sinceSeqNum);
        SequenceNumber lastSeqNum = missedMessages.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(missedMessages.get(missedMessages.size()-1)).sequenceNumber;
        MissedMessagesRecord record = new MissedMessagesRecord(sourceId, destination, processor.getRouteId(), sinceSeqNum, lastSeqNum, missedMessages);
        sendMissedMessages(record);
    }

    /**
     * Buffers the message, and asks for missed messages at most once per source until the tracker
     * records otherwise.
     */
    @Override
    void onPotentiallyOutOfOrder(Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator buffering potentially-out-of-order message: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
        missedMessagesTracker.bufferMessage(descriptor, msg);
        if (!missedMessagesTracker.hasAskedForMissingMessages(descriptor.source)) {
            missedMessagesTracker.askedForMissedMessages(descriptor.source);
            // The request goes to the address named in the message's DestinationAddress header,
            // with the last in-order number from that source.
            SourceId requester = getRequesterFromMediationRequest(msg);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(descriptor.source);
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(requester, sourceId, lastSeqNum), processor.getRouter());
        }
    }
    
    private void onDuplicate(Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator discarding duplicate message: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
        // The duplicate is acked again instead of being processed.
        sendAckNow(msg, descriptor);
    }

    /**
     * Hands requests back to the mediation processor. The asserts require each to be a mediation
     * request for this segment.
     */
    @Override
    void reinjectMessages(List<Message> msgs) {
        for (Message msg : msgs) {
            assert BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg) : "node="+node.getAddress()+"; segment="+segment+"; msg="+msg;
            assert segment.equals(MessageDescriptor.fromMediationRequest(msg).segment) : "node="+node.getAddress()+"; segment="+segment+"; msg="+msg;
        }
        mediationNodeProcessor.injectMessages(msgs);
    }
    
    /**
     * Runs on the scheduler thread and only queues the real work on the resilience thread. Any
     * exception while queueing is logged instead of thrown, because a periodic task that throws is
     * not run again by a ScheduledExecutorService.
     */
    final private Runnable ackCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                node.executeInResilienceThreadHighPriority(new Runnable() {
                    public void run() {
                        try {
                            // Only responses numbered up to lastUnackedSeqNumOnStart are resent.
                            // An empty result sends nothing.
                            List<Message> toResend = unackedOutbounds.allMessagesBeforeAndIncluding(lastUnackedSeqNumOnStart);
                            if (!toResend.isEmpty()) {
                                resendUnackedOutbounds(toResend);
                            }
                        } catch (Exception e) {
                            throw ExceptionUtils.throwRuntime(e);
                        }
                    }
                });
            } catch (Exception e) {
                LOG.log(Level.WARNING, "", e);
            }
        }
    };
    
    /**
     * Starts a mediation. It must not be called while one is already buffering, as the assert
     * shows. The inbound tracker marks the request as being processed, and the pre-processed
     * record is replicated with the caller's callback.
     */
    private void preRequestMessage(final Message msg, final MessageDescriptor descriptor, final Callback callback) {
        synchronized (buffer) {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator pre-request: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
            assert !isBuffering : "preRequestMessage: master="+node.getAddress()+"; isBuffering="+isBuffering+"; msg="+msg;
            isBuffering = true;

            recentInbounds.preProcess(descriptor, msg);
            // The replicant should, if appropriate, store this as being in-progress (so will do replay
            // on recovery of this segment).
            // TODO: We do care about information if doing replay due to recovery of another router;
            // other replicants must also be stored with this as being in flight (even if handed over)
            // so that they can be replayed if this router is reconstructed.
            // This is only relevant for the handover replicant and  LPP-replicant. The slave-replicant
            // must not mark a transaction as being in flight if a router-handover is ongoing (i.e. 
            // might not need replay but the segment-mastering (i.e. this) replicant will be told about
            // it?).
            processor.replicate(new LosslessEventRecords.InboundPreProcessedRecord(node.getAddress(), segment, descriptor, msg), callback);
        }
    }
    
    /**
     * Ends the mediation. The processed record is added last, so flushBuffer updates state and
     * sends the ack after any records buffered during processing.
     */
    private void postRequestMessage(final Message msg, final MessageDescriptor descriptor, final Callback callback) {
        synchronized (buffer) {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator post-request: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
            assert isBuffering : "postRequestMessage: master="+node.getAddress()+"; isBuffering="+isBuffering+"; msg="+msg;
            buffer.add(new LosslessEventRecords.InboundProcessedRecord(node.getAddress(), segment, descriptor, msg));
            // Cleared while still holding the lock, so the next request's pre-request assert holds
            // once this one returns.
            isBuffering = false;
            flushBuffer(callback);
        }
    }
    
    // TODO Do we need a specific notification for error-processing mediation-request, so we're always
    // told explicitly if a message didn't get fully processed?
    // Maybe we must store it as in-progress? The LPP-replicant should probably stay there. The handover-replcant
    // should maybe be told too (i.e. so it knows potential replays to come). But the slave-replicants should be
    // careful for segment-recovery!!
    private void postRequestMessageError(final Message msg, final MessageDescriptor descriptor, Throwable cause) {
        synchronized (buffer) {
            // Clearing the flag lets the next pre-request pass its assert. Records already
            // buffered for this mediation are discarded.
            LOG.severe("Resilience-mediator post-request-error discarding outbound and replication on error processing mediation request: error="+cause+"; message="+msg);
            // Discarded records were never applied locally or replicated, since only flushBuffer
            // applies them, so the mediation's responses and state changes are lost.
            buffer.clear();
            isBuffering = false;
        }
    }

    
    // ResilienceMasterContextHandler methods
    
    private void send(final Message msg, final Callback callback) {
        // Accepts only mediation responses or broadcasts. It stamps each with this master's source
        // id, the next sequence number and the route id before sending or buffering.
        assert BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg) || BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg) : "Expected mediation-response/broadcast, but got "+msg;

        try {
            String lpp = (String) msg.getHeader("DestinationAddress");
            // Destination stays null when the message has no DestinationAddress header.
            SourceId destination = (SourceId) (lpp != null ? node.getProperties().instantiate(lpp) : null);
            // The sequence number is used up here even if a later step throws.
            MessageDescriptor descriptor = MessageDescriptor.annotateResponse(msg, sourceId, destination, sequenceNumberGenerator.nextSequenceNumber(), processor.getRouteId());
            assert segment.equals(msg.getHeader("MediationSegment")) : "expected="+segment+"; actual="+msg.getHeader("MediationSegment")+"; msg="+msg;
            
            synchronized (buffer) {
                final LosslessEventRecords.OutboundSentRecord record = new LosslessEventRecords.OutboundSentRecord(node.getAddress(), segment, descriptor, msg);
                // While a mediation is buffering, the caller is told success at once, but the
                // message is sent only in flushBuffer's replication callback.
                if (isBuffering) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master buffering outbound message: master="+node.getAddress()+"; sement="+segment+"; router="+processor.getRouter()+"; msg="+descriptor);
                    buffer.add(record);
                    callback.onSuccess();
                } else {
                    // we're doing eager replication without checkpointing; the side-effect is that
                    // the replicants will have the unacked-outbound messages on failure
                    unackedOutbounds.addMessage(descriptor, msg);
                    // The message is stored as unacked before replication. It is sent, and the
                    // caller told success, after replication whether that succeeded or failed.
                    processor.replicate(record, new Callback() {
                        @Override
                        public void onSuccess() {
                            onDone();
                        }
                        @Override
                        public void onFailure(Throwable error) {
                            SegmentLosslessResilienceMaster.LOG.log(Level.WARNING, "Error replicating: master="+node.getAddress()+"; segment="+segment+"; event="+record, error);
                            onDone();
                        }
                        private void onDone() {
                            sendNow(msg);
                            callback.onSuccess();
                        }
                    });
                }
            }
            
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * While buffering, the checkpoint is queued and applied at flush. Otherwise it is applied
     * locally first and then replicated with the caller's callback.
     */
    @Override
    void stateCheckpoint(Serializable state, final Callback callback) {
        synchronized (buffer) {
            final ResilienceEventRecords.StateCheckpointRecord record = new ResilienceEventRecords.StateCheckpointRecord(node.getAddress(), segment, state);
            if (isBuffering) {
                buffer.add(record);
                callback.onSuccess();
            } else {
                stateCheckpointNow(state);
                processor.replicate(record, callback);
            }
        }
    }

    /**
     * Same two paths as stateCheckpoint, for a delta.
     */
    @Override
    void stateDelta(StateBackup.StateDelta delta, final Callback callback) {
        synchronized (buffer) {
            final ResilienceEventRecords.StateDeltaRecord record = new ResilienceEventRecords.StateDeltaRecord(node.getAddress(), segment, delta);
            if (isBuffering) {
                buffer.add(record);
                callback.onSuccess();
            } else {
                stateDeltaNow(delta);
                processor.replicate(record, callback);
            }
        }
    }

    /**
     * Resends the whole unacked store, not just messages up to the start bound.
     */
    private void resendAllUnackedOutbounds() {
        List<Message> toResend = unackedOutbounds.allMessages();
        resendUnackedOutbounds(toResend);
    }

    /**
     * Rewrites route headers to the current route id, and adds the segment's handover uid when
     * there is one. The messages then go via the current router, even those first sent through an
     * older one.
     */
    private void resendUnackedOutbounds(List<Message> msgs) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator master resending unacked outbounds: master="+node.getAddress()+"; sement="+segment+"; router="+processor.getRouter()+"; routeId="+processor.getRouteId()+"; numMsgs="+msgs.size()+"; lowestSeqNum="+(msgs.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(msgs.get(0)).sequenceNumber)+"; highestSeqNum="+(msgs.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(msgs.get(msgs.size()-1)).sequenceNumber) + (LOG.isLoggable(Level.FINER) ? "; msgs="+msgs : ""));
        for (Message msg : msgs) {
            msg.getEnvelope().replaceAtEnd("resilience.route", processor.getRouteId());
            msg.getEnvelope().replaceAtEnd("routeId", processor.getRouteId());
            String handoverId = mediationNodeProcessor.getSegmentHandoverId(segment);
            if (handoverId != null) 
                msg.getEnvelope().replaceAtEnd("handover.uid", handoverId);
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        }
    }
    
    /**
     * Runs in two phases. Each record is first applied locally, then the whole batch is
     * replicated, and acks and responses are sent only in the replication callback. Callers
     * already hold the buffer lock, which Java monitors allow to be taken again.
     */
    private void flushBuffer(final Callback callback) {
        final List<Throwable> exceptions = new ArrayList<Throwable>();
        synchronized (buffer) {
            // The copy is used from here on, including in the callback. Clearing the list lets
            // records added later go into a fresh batch.
            final ArrayList<ResilienceEventRecords.SegmentEventRecord> bufferCopy = new ArrayList<ResilienceEventRecords.SegmentEventRecord>(buffer);
            buffer.clear();

            // do sync actions, e.g. updating state and storing unacked outbound messages;
            // then replicate asynchronously and finish in the replication callback
            for (ResilienceEventRecords.SegmentEventRecord record : bufferCopy) {
                try {
                    // A processed request updates the segment state from its payload and marks it
                    // done in both the inbound and replay trackers.
                    if (record instanceof LosslessEventRecords.InboundProcessedRecord) {
                        updateStateNow(((LosslessEventRecords.InboundProcessedRecord)record).msg);
                        recentInbounds.postProcess(((LosslessEventRecords.InboundProcessedRecord)record).descriptor);
                        replayTracker.postProcess(((LosslessEventRecords.InboundProcessedRecord)record).descriptor);
                    } else if (record instanceof LosslessEventRecords.OutboundSentRecord) {
                        Message msg = ((LosslessEventRecords.OutboundSentRecord)record).msg;
                        MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);
                        // Only responses of type PRIVATE are stored as unacked in this phase.
                        if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
                            unackedOutbounds.addMessage(descriptor, msg);
                        }
                    } else if (record instanceof ResilienceEventRecords.StateCheckpointRecord) {
                        stateCheckpointNow(((ResilienceEventRecords.StateCheckpointRecord)record).getState());
                    } else if (record instanceof ResilienceEventRecords.StateDeltaRecord) {
                        stateDeltaNow(((ResilienceEventRecords.StateDeltaRecord)record).getDelta());
                    } else {
                        throw new IllegalStateException("Unknown record type: record="+record+"; type="+(record != null ? record.getClass().getName() : "null"));
                    }
                } catch (RuntimeInterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    // Interruption is rethrown as RuntimeInterruptedException. Other errors are
                    // logged and collected, and the loop goes on with the remaining records.
                    if (e instanceof InterruptedException) {
                        throw new RuntimeInterruptedException((InterruptedException)e);
                    } else {
                        SegmentLosslessResilienceMaster.LOG.log(Level.WARNING, "Error executing segment-event "+record, e);
                        exceptions.add(e);
                    }
                }
            }
            
            
            // now replicate
            Callback replicationCallback = new Callback() {
                    @Override
                    public void onSuccess() {
                        onDone();
                    }
                    @Override
                    public void onFailure(Throwable error) {
                        SegmentLosslessResilienceMaster.LOG.log(Level.WARNING, "Error replicating: master="+node.getAddress()+"; segment="+segment+"; events="+bufferCopy, error);
                        onDone();
                    }
                    // Runs after both success and failure of replication. It sends the acks and
                    // the outbound responses in the order they were buffered.
                    private void onDone() {
                        // Now that replicated, finish with next-step actions, e.g. send acks and outbound messages
                        try {
                            for (ResilienceEventRecords.SegmentEventRecord record : bufferCopy) {
                                try {
                                    if (record instanceof LosslessEventRecords.InboundProcessedRecord) {
                                        sendAckNow(((LosslessEventRecords.InboundProcessedRecord)record).msg, ((LosslessEventRecords.InboundProcessedRecord)record).descriptor);
                                    } else if (record instanceof LosslessEventRecords.OutboundSentRecord) {
                                        sendNow(((LosslessEventRecords.OutboundSentRecord)record).msg);
                                    } else if (record instanceof ResilienceEventRecords.StateCheckpointRecord) {
                                        // no-op
                                    } else if (record instanceof ResilienceEventRecords.StateDeltaRecord) {
                                        // no-op
                                    } else {
                                        throw new IllegalStateException("Unknown record type: record="+record+"; type="+(record != null ? record.getClass().getName() : "null"));
                                    }
                                    
                                } catch (RuntimeInterruptedException e) {
                                    throw e;
                                } catch (Exception e) {
                                    if (e instanceof InterruptedException) {
                                        throw new RuntimeInterruptedException((InterruptedException)e);
                                    } else {
                                        SegmentLosslessResilienceMaster.LOG.log(Level.WARNING, "Error executing segment-event "+record, e);
                                        exceptions.add(e);
                                    }
                                }
                            }
                            // The caller is told success even when some records failed. The
                            // collected errors from both phases are then thrown together from the
                            // finally block.
                            callback.onSuccess();
                        } catch (Exception e) {
                            callback.onFailure(e);
                            throw ExceptionUtils.throwRuntime(e);
                        } finally {
                            if (exceptions.size() > 0) {
                                throw ExceptionUtils.toRuntime(exceptions);
                            }
                        }
                    }
                };
            // The whole batch is replicated as one EventBatchRecord.
            processor.replicate(new ResilienceEventRecords.EventBatchRecord(node.getAddress(), bufferCopy), replicationCallback);
        }
    }

    /**
     * A comms failure is logged and not thrown, so callers continue; the message remains wherever
     * it was stored before.
     */
    private void sendNow(Message msg) {
        try {
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        } catch (CommsException e) {
            LOG.log(Level.WARNING, "Error sending mediation-respones; message is stored and replicated, and will be re-sent on recovery", e);
        }
    }
    
    /**
     * Builds the sender reference from three envelope headers and instantiates the request payload
     * from the node's properties. Both go to the segment state backup as one mediation.
     */
    private void updateStateNow(Message msg) throws IOException, ClassNotFoundException {
        // Because the message is gauranteed to have been mediated, we know it will parse okay
        BasicSenderReference userReference = new BasicSenderReference(msg.getEnvelope().getFirst("DestinationAddress"), msg.getEnvelope().getFirst("UserReference"), msg.getEnvelope().getFirst("TRACER_EVENTSTAMP"));
        Object requestPayload = node.getProperties().instantiate(msg.getPayload());
        ((SegmentStateBackup) stateMaster).onMediation(userReference, requestPayload);
    }
    
    /**
     * Acks the requester named in the request. A comms failure is only logged.
     */
    private void sendAckNow(Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        try {
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAckToLpp(getRequesterFromMediationRequest(msg), descriptor), processor.getRouter());
        } catch (CommsException e) {
            SegmentLosslessResilienceMaster.LOG.log(Level.WARNING, "Error sending ack", e);
        }
    }
    
    private void stateCheckpointNow(Serializable state) {
        ((SegmentStateBackup) stateMaster).onCheckpoint(state);
    }
    
    private void stateDeltaNow(StateBackup.StateDelta delta) {
        ((SegmentStateBackup) stateMaster).onDelta(delta);
    }

    /**
     * The requester's source id is instantiated from the address in the request's
     * DestinationAddress header.
     */
    private SourceId getRequesterFromMediationRequest(Message msg) throws ReflectionUtils.ReflectionNotFoundException {
        // Because the message is gauranteed to have been mediated, we know it will parse okay
        BasicSenderReference userReference = new BasicSenderReference(msg.getEnvelope().getFirst("DestinationAddress"), msg.getEnvelope().getFirst("UserReference"), msg.getEnvelope().getFirst("TRACER_EVENTSTAMP"));
        return (SourceId) node.getProperties().instantiate(userReference.getAddress());
    }

    List<Message> getPartlyProcessedInboundMsgs() {
        // Requests that were pre-processed but not yet post-processed, as tracked by
        // recentInbounds.
        return recentInbounds.getPartlyProcessed();
    }

    @Override
    void sendMissedMessages(MissedMessagesRecord record) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator sending missed-messages: master="+node.getAddress()+"; "+record);
        // Sent via the current router.
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newMissedMessagesToLpp(record), processor.getRouter());
    }
    
    /**
     * Descriptors of every response still waiting for an ack.
     */
    public List<MessageDescriptor> getUnackedOutboundsMessageDescriptors() {
        return unackedOutbounds.allMessageDescriptors();
    }

    public LosslessSegmentContextHandler getContextHandler() {
        return contextHandler;
    }
    
    public String getSegment() {
        return segment;
    }
    
    public SegmentSummary getSegmentSummary() {
        return summary;
    }

    void stopMastering() {
        // Passing true interrupts a check already running; nothing else is stopped here.
        ackCheckerFuture.cancel(true);
    }
    
    /**
     * The handover state holds copies of the three trackers and the most recent sequence number,
     * but no state backup or summary.
     */
    ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState getResilienceHandoverState() {
        return new LosslessResilienceHandoverState(
                segment, 
                recentInbounds.copy(),
                unackedOutbounds.copy(), 
                sequenceNumberGenerator.getMostRecent(),
                missedMessagesTracker.copy());
    }
    
    /**
     * The mediation side's entry points. Each queues the matching master method on the resilience
     * thread, then blocks the calling thread until the callback completes or the queued task is
     * cancelled.
     */
    class LosslessSegmentContextHandler implements ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler {
        private LosslessSegmentContextHandler() {
        }
        @Override
        public void checkpoint(final Serializable state) {
            // new replica will get old replica's state-backup, so we can replace it independently of replication
            // (otherwise, change of master would risk losing the state-updates)
            final Serializable stateCopy = copy(state);
            
            // No timeout is set; the wait ends only on success, failure or cancellation of the
            // future.
            final Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: segment="+segment+"; node="+node.getAddress());
            final Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        stateCheckpoint(stateCopy, callback);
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
            // new replica will get old replica's state-backup, so we can replace it independently of replication
            // (otherwise, change of master would risk losing the state-updates)
            final StateBackup.StateDelta deltaCopy = copy(delta);
            
            // The delta was copied above, so later changes by the caller cannot affect the queued
            // replication.
            final Callbacks.Blocking callback = new Callbacks.Blocking("delta: segment="+segment+"; node="+node.getAddress());
            final Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        stateDelta(deltaCopy, callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
            });
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }
        @Override
        public void send(final Message msg) {
            // Unlike checkpoint and delta, the message is passed on without copying.
            final Callbacks.Blocking callback = new Callbacks.Blocking("send: segment="+segment+"; mediator="+node.getAddress());
            final Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        // The outer send is named explicitly because this method's own name would
                        // hide it.
                        SegmentLosslessResilienceMaster.this.send(msg, callback);
                    } catch (Exception e) {
                        callback.onFailure(e);
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
            });
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }
        @Override
        public boolean isCurrentPotentialDuplicate() {
            // Lets mediation code tell whether the current request is being re-executed after
            // recovery.
            return SegmentLosslessResilienceMaster.this.isCurrentPotentialDuplicate();
        }
    }
}
