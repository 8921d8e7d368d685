/*
 * Acts as the master for one mediation segment and makes request processing lossless. Each inbound
 * request is checked for duplicates, gaps and replays, replicated before and after processing, and
 * acknowledged only after its effects have been replicated. Between preRequestMessage and
 * postRequestMessage, outbound responses, checkpoints and deltas are held in a shared buffer under
 * the isBuffering flag. flushBuffer then applies them locally, replicates them as one batch, and
 * only then sends the responses and the ack. Private responses stay in unackedOutbounds until
 * acked and are resent on router or node failure, on recovery, and by a periodic ack checker. Both
 * constructors push an entire backup to the replicants on the resilience thread, and user code
 * reaches the master through LosslessSegmentContextHandler.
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
 * Holds the per-segment trackers that are copied into backups and handover states: recentInbounds,
 * the inherited missedMessagesTracker field (assigned in each constructor), unackedOutbounds and
 * the sequence number generator.
 */
public class SegmentLosslessResilienceMaster extends BaseLosslessResilienceMaster {

    private static final Logger LOG = Loggers.getLogger(SegmentLosslessResilienceMaster.class);
    
    /**
     * Records inbound request descriptors. It is used to detect duplicates, to list
     * partly-processed requests, and to name the sources asked for missed messages on recovery.
     */
    private final InboundMessageTracker recentInbounds;
    private final LosslessResilienceMediationProcessor processor;
    private final AbstractMediationNodeProcessor mediationNodeProcessor;
    private final LosslessSegmentContextHandler contextHandler;

    /**
     * Records produced while one request is being processed. The list is also the monitor guarding
     * isBuffering, so pre-request, post-request, send, checkpoint and delta never interleave their
     * buffer-or-apply decisions.
     */
    private final List<ResilienceEventRecords.SegmentEventRecord> buffer = Collections.synchronizedList(new ArrayList<ResilienceEventRecords.SegmentEventRecord>());
    /**
     * True from preRequestMessage until postRequestMessage or postRequestMessageError. While it is
     * set, outbound sends and state changes go into the buffer instead of being applied and
     * replicated at once.
     */
    private volatile boolean isBuffering = false;
    /**
     * Private responses not yet acknowledged. It is the source for the periodic, failure and
     * recovery resends, and for answering requests for missed messages.
     */
    private final MessageStore unackedOutbounds;
    
    /**
     * Handle of the periodic ack check; stopMastering cancels it.
     */
    private final ScheduledFuture<?> ackCheckerFuture;
    /**
     * Upper bound fixed at construction. The periodic check resends only stored messages up to and
     * including this number, so responses this master sends later are left to the other resend
     * triggers.
     */
    private final SequenceNumber lastUnackedSeqNumOnStart;
    private final String segment;
    private final SegmentSummary summary;
    
    /**
     * Runs on the ack checker's thread and only hands the work to the resilience thread. The outer
     * catch logs instead of rethrowing, because a task scheduled at fixed rate gets no further
     * runs once one run throws.
     */
    private final Runnable ackCheckerRunnable = new Runnable() {
        public void run() {
            try {
                node.executeInResilienceThreadHighPriority(new Runnable() {
                    public void run() {
                        try {
                            // Only messages still held in the store up to the bound come back.
                            // Once none remain, each later run does nothing.
                            List<Message> toResend = unackedOutbounds.allMessagesBeforeAndIncluding(lastUnackedSeqNumOnStart);
                            if (!toResend.isEmpty()) {
                                resendUnackedOutbounds(toResend);
                            }
                        } catch (Exception e) { throw ExceptionUtils.throwRuntime(e); }
                    }});
            } catch (Exception e) { LOG.log(Level.WARNING, "", e); }
        }
    };    
    
    /**
     * Starts mastering from a handover state, or from nothing when resilienceHandoverState is
     * null. Sequence numbering continues from the handed-over most recent number, or from 0 when
     * there is no handover.
     */
    SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor processor, BasicNode node, AbstractMediationNodeProcessor mediationNodeProcessor, LosslessResilienceHandoverState resilienceHandoverState, Serializable initialState, final Callback callback, SegmentStateBackup segmentStateBackup, final SegmentSummary summary) {
        super(node, new SequenceNumberGenerator(resilienceHandoverState != null ? resilienceHandoverState.mostRecentSequenceNumber : 0), SourceId.fromSegment(summary.getUid()), segmentStateBackup);
        segment = summary.getUid();
        // A handover state must belong to this same segment; this is checked only when assertions
        // are enabled.
        assert (resilienceHandoverState == null || segment.equals(resilienceHandoverState.segment)) : "segment="+segment+"; resilienceHandoverState.segment="+(resilienceHandoverState != null ? resilienceHandoverState.segment : "null");
        if (resilienceHandoverState == null) {
            // With no handover, empty trackers and an empty store are created, so the rest of the
            // constructor treats both cases alike.
            resilienceHandoverState = LosslessResilienceHandoverState.newEmpty(segment, "master "+node.getAddress());
        }
        this.processor = processor;
        this.mediationNodeProcessor = mediationNodeProcessor;
        this.contextHandler = new LosslessSegmentContextHandler();
        this.recentInbounds = resilienceHandoverState.recentInbounds;
        this.missedMessagesTracker = resilienceHandoverState.missedMessagesTracker;
        this.unackedOutbounds = resilienceHandoverState.unackedOutbounds;
        this.summary = summary;

        ((SegmentStateBackup) stateMaster).initialize(segment, copy(initialState));

        // Labels this tracker's log output with this node's address.
        recentInbounds.setIdForLogging("master "+node.getAddress());
        
        // Replicants are initialised asynchronously on the resilience thread with a full snapshot.
        // The callback reports success or failure, and a failure is also rethrown on that thread.
        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e); throw ExceptionUtils.throwRuntime(e);
                }
            }});
        
        // The store here is the handed-over one, so the bound covers every response the previous
        // master left unacked; with no handover the store is empty.
        lastUnackedSeqNumOnStart = unackedOutbounds.lastMessageSequenceNumber();

        // The first check runs after 3 s, then every 30 s.
        ackCheckerFuture = processor.getAckChecker().scheduleAtFixedRate(ackCheckerRunnable, 3000, 30000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Starts mastering when this node's backup of the segment is promoted. Sequence numbering,
     * source id, trackers, store, summary and state all come from the backup.
     */
    public SegmentLosslessResilienceMaster(LosslessResilienceMediationProcessor processor, BasicNode node, AbstractMediationNodeProcessor mediationNodeProcessor, LosslessResilienceMediationProcessor.SegmentLosslessResilienceBackup backup, final Callback callback, SegmentStateBackup segmentStateBackup) {
        super(node, new SequenceNumberGenerator(backup.sequenceNumberTracker), backup.sourceId, segmentStateBackup);
        // The backup's source id must equal the one derived from its segment, so responses keep
        // the same source as under the previous master.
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

        recentInbounds.setIdForLogging("master "+node.getAddress());
        missedMessagesTracker.setIdForLogging("master "+node.getAddress());
    
        node.executeInResilienceThreadHighPriority(new Runnable() {
            @Override public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e); throw ExceptionUtils.throwRuntime(e);
                }
            }});

        // Here the bound is one past the last stored number, so allMessagesBeforeAndIncluding also
        // takes in a message stored with the next number.
        lastUnackedSeqNumOnStart = unackedOutbounds.lastMessageSequenceNumber().increment();

        ackCheckerFuture = processor.getAckChecker().scheduleAtFixedRate(ackCheckerRunnable, 3000, 30000, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Snapshot of everything a replicant needs to take over. It holds copies of the inbound
     * tracker, the unacked store and the missed-messages tracker, plus the latest state, the most
     * recent sequence number and the segment summary.
     */
    LosslessEventRecords.LosslessSegmentBackupInitialisationRecord newEntireBackup() {
        return new LosslessEventRecords.LosslessSegmentBackupInitialisationRecord(node.getAddress(), sourceId, recentInbounds.copy(), unackedOutbounds.copy(), getLatestState(), sequenceNumberGenerator.getMostRecent(), missedMessagesTracker.copy(), summary);
    }
    
    @Override
    public void onOldRouterFailed() {
        // Proactively re-send everything that has not yet been acked
        resendAllUnackedOutbounds();
    }

    /**
     * Decides how an inbound request is handled, checking in order: duplicate, potentially out of
     * order, replay in progress, then normal. The callback gets true when this class deals with
     * the message itself (re-ack, buffer, ignore or re-inject). Otherwise preRequestMessage
     * receives a wrapper built with false, which completes once the pre-processed record has been
     * replicated.
     */
    @Override
    void preProcessMessage(final CallbackWithResult<Boolean> callback, Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
      // Duplicates are checked first, so a message already seen is re-acked even while a replay is
      // running.
      if (recentInbounds.isDuplicate(descriptor)) {
          onDuplicate(msg, descriptor);
          callback.onSuccess(true);
          
      } else if (missedMessagesTracker.isPotentiallyOutOfOrder(descriptor)) {
          // Held back until the gap before it is filled by onMissingMessages.
          onPotentiallyOutOfOrder(msg, descriptor);
          callback.onSuccess(true);

      } else if (replayTracker.isReplaying()) {
          // During a replay only the expected next message goes through the normal path; the
          // others are ignored or queued behind the replay.
          if (replayTracker.isNextInReplay(descriptor)) {
              Callback callbackWrapper = new Callbacks.CallbackWithDelegateResult(callback, false);
              preRequestMessage(msg, descriptor, callbackWrapper);
              
          } else if (replayTracker.isDuplicateOfReplay(descriptor)) {
              if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator ignoring message that is already in replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg); 
              callback.onSuccess(true);
              
          } else if (replayTracker.hasOvertakenCurrentReplay(descriptor)) {
              // Add to the replay and re-inject, so it is processed in order after the replay
              if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator reinjecting message that overtook replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg); 
              // The message is added to the replay before re-injection, so its returning copy is
              // checked against the replay's expected order.
              replayTracker.addToReplay(descriptor);
              reinjectMessages(Collections.singletonList(msg));
              callback.onSuccess(true);
          }

      } else {
          // Normal path: replicate the pre-processed record, and let processing continue once the
          // wrapper completes.
          Callback callbackWrapper = new Callbacks.CallbackWithDelegateResult(callback, false);
          preRequestMessage(msg, descriptor, callbackWrapper);
      }
    }
    
    /**
     * Called after user processing; it finishes the request by buffering the processed record and
     * flushing.
     */
    @Override
    void postProcessMessage(Callback callback, Message msg, MessageDescriptor descriptor) {
        postRequestMessage(msg, descriptor, callback);
    }

    /**
     * Drops everything buffered for the failed request and still reports success, so the caller
     * moves on to the next message. The request is never post-processed here, so no ack is sent
     * for it.
     */
    void onProcessMessageError(Callback callback, Message msg, MessageDescriptor descriptor, Throwable cause) {
        postRequestMessageError(msg, descriptor, cause);
        callback.onSuccess();
    }
    
    /**
     * Removes the acked response from the store on the caller's thread, then replicates the ack so
     * replicants drop it too. The NOOP callback means nothing waits for, or reacts to, that
     * replication.
     */
    void onAck(final MessageDescriptor descriptor) {
        unackedOutbounds.onAck(descriptor);
        
        // Replicate the ack on the resilience thread
        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.replicate(new LosslessEventRecords.AckRecord(node.getAddress(), segment, descriptor), Callback.NOOP);
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }});
    }

    /**
     * Any node failure triggers a resend of every stored unacked response.
     */
    @Override
    void onNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
        resendAllUnackedOutbounds();
    }
    
    /**
     * True only while partly-processed requests from recovery are being re-executed, so user code
     * can treat the current request as possibly seen before.
     */
    @Override
    public boolean isCurrentPotentialDuplicate() {
        return reExecutingPartlyProcessedMsgs;
    }

    void onPreSegmentRecovery() {
        new WorkInProgressException("not throwing; just to find this easily!");
    }
    
    /**
     * Recovery on a new master runs in three steps. First it re-executes partly-processed requests
     * as potential duplicates. Then it asks every known inbound source for messages it may have
     * missed, and finally it resends all unacked responses.
     */
    @Override
    void onRecovery(List<Message> partlyProcessedMsgs) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator re-executing partly-processed-inbound messages (marking as potential duplicates): master="+node.getAddress()+"; numMsgs="+partlyProcessedMsgs.size()+(LOG.isLoggable(Level.FINEST) ? "; msgs="+partlyProcessedMsgs : ""));
        if (partlyProcessedMsgs.size() > 0) {
            // Set before re-injection and cleared by the replay callback when the tracker reports
            // the last descriptor as replayed, not when this method returns.
            reExecutingPartlyProcessedMsgs = true;
            
            List<MessageDescriptor> toReplayDescriptors = MessageDescriptor.fromMediationRequests(partlyProcessedMsgs);
            // Registered before re-injecting, so the re-injected copies arrive while the replay is
            // already expected.
            replayTracker.expectReplay(toReplayDescriptors);
            // Example: re-injecting requests with descriptors A, B and C waits on C, the last one,
            // before clearing the flag.
            replayTracker.notifyPostReplayed(toReplayDescriptors.get(toReplayDescriptors.size()-1), new Callback() {
                public void onSuccess() {
                    reExecutingPartlyProcessedMsgs = false;
                }
                public void onFailure(Throwable error) {
                    throw new IllegalStateException(error);
                }
            });
            reinjectMessages(partlyProcessedMsgs);
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator finished re-executing partly-processed-inbound messages (clearing mark of potential duplicates): master="+node.getAddress());
        
        // Switched before any request goes out, so replies to the requests below cannot arrive
        // first.
        missedMessagesTracker.expectMissedMessages();
        Collection<SourceId> sources = recentInbounds.getSources();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator requesting potentially missed inbound messages: master="+node.getAddress()+"; inbound-sources="+sources);
        for (SourceId source : sources) {
            // Marked per source, so onPotentiallyOutOfOrder does not send a second request to the
            // same source.
            missedMessagesTracker.askedForMissedMessages(source);
            // The request names the last sequence number known to be in order from that source, so
            // only later messages are asked for.
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(source, sourceId, lastSeqNum), processor.getRouter());
        }
        
        // Responses the previous master sent but never saw acked are resent with the current route
        // headers.
        resendAllUnackedOutbounds();
    }

    /**
     * Called when the first ask went to the wrong node. It asks again with the mediator form of
     * the request, from the same last in-order number.
     */
    @Override
    void onMissingMessagesWrongNode(SourceId source) {
        SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(source, sourceId, lastSeqNum), processor.getRouter());
    }
    
    /**
     * Fills a gap. The missed messages and any messages buffered as out of order since are merged,
     * already-seen ones are dropped, and the rest are registered as the expected replay and
     * re-injected.
     */
    @Override
    void onMissingMessages(SourceId source, SequenceNumber sinceSeqNum, SequenceNumber lastSeqNum, List<Message> missedMessages) {
        // Also returns the messages buffered from this source while the gap was open, so they are
        // processed together with the missed ones.
        List<Message> bufferedMsgsSinceLast = missedMessagesTracker.receivedMissedMessages(source, lastSeqNum, MessageDescriptor.fromMediationRequests(missedMessages));

        List<Message> msgsToInject = new ArrayList<Message>();
        List<MessageDescriptor> descriptorsToReplay = new ArrayList<MessageDescriptor>();
        for (Message msg : CollectionsUtils.union(missedMessages, bufferedMsgsSinceLast)) {
            MessageDescriptor descriptor = MessageDescriptor.fromMediationRequest(msg);
            // Filtering before expectReplay keeps the replay list and the injected list identical.
            if (recentInbounds.isDuplicate(descriptor)) {
                // discard duplicate
            } else {
                descriptorsToReplay.add(descriptor);
                msgsToInject.add(msg);
            }
        }
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator received missed-messages: master="+node.getAddress()+"; source="+source+"; sinceSeqNum="+sinceSeqNum+"; numMissed="+missedMessages.size()+"; numBufferedSinceLast="+bufferedMsgsSinceLast.size()+"; numInjecting="+msgsToInject.size());
        replayTracker.expectReplay(descriptorsToReplay);
        reinjectMessages(msgsToInject);
    }
    
    /**
     * Answers a peer's request by sending every stored unacked response for that destination after
     * sinceSeqNum. lastSeqNum is set to the number of the last message sent, or NONE when nothing
     * is held.
     */
    @Override
    void onAskForMissedMessages(SourceId destination, SequenceNumber sinceSeqNum) {
        List<Message> missedMessages = unackedOutbounds.allMessagesSince(destination, sinceSeqNum);
        // Example: stored responses 4, 5 and 7 for the destination with sinceSeqNum 3 give the
        // list 4, 5, 7 and a lastSeqNum of 7.
        SequenceNumber lastSeqNum = missedMessages.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(missedMessages.get(missedMessages.size()-1)).sequenceNumber;
        MissedMessagesRecord record = new MissedMessagesRecord(sourceId, destination, processor.getRouteId(), sinceSeqNum, lastSeqNum, missedMessages);
        sendMissedMessages(record);
    }
    
    /**
     * Buffers the message and, the first time for each source, asks for the messages before it.
     * Later out-of-order messages from that source are only buffered until onMissingMessages runs.
     */
    @Override
    void onPotentiallyOutOfOrder(Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
      if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator buffering potentially-out-of-order message: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
      missedMessagesTracker.bufferMessage(descriptor, msg);
  
      if (!missedMessagesTracker.hasAskedForMissingMessages(descriptor.source)) {
          missedMessagesTracker.askedForMissedMessages(descriptor.source);
          // The request is addressed using the requester read from this message's envelope.
          SourceId requester = getRequesterFromMediationRequest(msg);
          SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(descriptor.source);
          nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromLpp(requester, sourceId, lastSeqNum), processor.getRouter());
      }
    }
    
    /**
     * A duplicate is not processed again but is acked again, since the sender may not have
     * received the first ack.
     */
    private void onDuplicate(Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator discarding duplicate message: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
        sendAckNow(msg, descriptor);
    }

    /**
     * Feeds requests back into the mediation node processor. Each must be a mediation request for
     * this segment, which is checked only when assertions are enabled.
     */
    @Override
    void reinjectMessages(List<Message> msgs) {
        for (Message msg : msgs) {
            assert (BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Request", msg)) : "node="+node.getAddress()+"; segment="+segment+"; msg="+msg;
            assert (segment.equals(MessageDescriptor.fromMediationRequest(msg).segment)) : "node="+node.getAddress()+"; segment="+segment+"; msg="+msg;
        }

        mediationNodeProcessor.injectMessages(msgs);
    }

    /**
     * Opens processing of one request. It sets isBuffering, records the request as pre-processed,
     * and replicates that record, with callback completing on replication.
     */
    private void preRequestMessage(Message msg, MessageDescriptor descriptor, Callback callback) {
      synchronized (buffer) {
  	    if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator pre-request: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
        // Only one request may be between pre-request and post-request at any time.
        assert !isBuffering : "preRequestMessage: master="+node.getAddress()+"; isBuffering="+isBuffering+"; msg="+msg;
  
        isBuffering = true;
        
        // Recorded before replication, so the request can be listed as partly processed if this
        // master fails during processing.
        recentInbounds.preProcess(descriptor, msg);
  
        processor.replicate(new LosslessEventRecords.InboundPreProcessedRecord(node.getAddress(), segment, descriptor, msg), callback);
      }
    }

    /**
     * Closes processing of one request. The processed record goes to the end of the buffer, after
     * the responses and state changes the request produced, and isBuffering is cleared before the
     * flush.
     */
    private void postRequestMessage(Message msg, MessageDescriptor descriptor, Callback callback) {
      synchronized (buffer) {
          if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator post-request: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
          assert isBuffering : "postRequestMessage: master="+node.getAddress()+"; isBuffering="+isBuffering+"; msg="+msg;
  
          buffer.add(new LosslessEventRecords.InboundProcessedRecord(node.getAddress(), segment, descriptor, msg));
          isBuffering = false;
          
          this.flushBuffer(callback);
      }
    }

    /**
     * Discards the buffer without replicating or sending anything; only a severe log entry records
     * the cause.
     */
    private void postRequestMessageError(Message msg, MessageDescriptor descriptor, Throwable cause) {
      synchronized (buffer) {
          LOG.severe("Resilience-mediator post-request-error discarding outbound and replication on error processing mediation request: error="+cause+"; message="+msg);
          buffer.clear();
          isBuffering = false;
      }
    }
    
    /**
     * Sends a private response or a broadcast on behalf of user code. The message is numbered and
     * annotated first. While a request is being processed it is buffered; otherwise it is stored
     * (if private), replicated and then sent.
     */
    private void send(Message msg, final Callback callback) {
        assert BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg) || BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg) : "Expected mediation-response/broadcast, but got "+msg;

        try {
            String lpp = msg.getHeader("DestinationAddress");
            // A missing DestinationAddress header leaves destination null; otherwise the header is
            // instantiated as a SourceId.
            SourceId destination = (SourceId) (lpp != null ? node.getProperties().instantiate(lpp) : null);
            // A sequence number is taken here for every message, whether it is buffered or not.
            final MessageDescriptor descriptor = MessageDescriptor.annotateResponse(msg, sourceId, destination, sequenceNumberGenerator.nextSequenceNumber(), processor.getRouteId());
            assert segment.equals(msg.getHeader("MediationSegment")) : "expected="+segment+"; actual="+msg.getHeader("MediationSegment")+"; msg="+msg;
  
            synchronized (buffer) {
                final LosslessEventRecords.OutboundSentRecord record = new LosslessEventRecords.OutboundSentRecord(node.getAddress(), segment, descriptor, msg);
                // Buffered messages are stored, replicated and sent only by flushBuffer, so the
                // callback succeeds now although nothing has gone out yet.
                if (isBuffering) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator master buffering outbound message: master="+node.getAddress()+"; sement="+segment+"; router="+processor.getRouter()+"; msg="+descriptor);
                    buffer.add(record);
                    callback.onSuccess();
                } else {
                    // A private response is stored before replication and before sending, so a resend can
                    // cover it even if the send below fails. Broadcasts are never acked, so they are not stored.
                    if (descriptor.type == MessageDescriptor.MediationMessageType.PRIVATE) {
                        unackedOutbounds.addMessage(descriptor, msg);
                    }

                    // The message is sent whether replication succeeds or fails; a failure is only
                    // logged, and the stored private copy stays available for resends.
                    processor.replicate(record, new Callback() {
                        @Override public void onSuccess() {
                            onDone();
                        }
                        @Override public void onFailure(Throwable error) {
                            LOG.log(Level.WARNING, "Error replicating: master="+node.getAddress()+"; segment="+segment+"; event="+record, error);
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
     * Checkpoint from user code. During processing it is deferred into the buffer and replicated
     * with the request's batch. Otherwise it is applied locally and replicated at once, with
     * callback completing on replication.
     */
    @Override
    void stateCheckpoint(Serializable state, Callback callback) {
        synchronized (buffer) {
            ResilienceEventRecords.StateCheckpointRecord record = new ResilienceEventRecords.StateCheckpointRecord(node.getAddress(), segment, state);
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
     * Works like stateCheckpoint, but for a delta.
     */
    @Override
    void stateDelta(StateBackup.StateDelta delta, Callback callback) {
        synchronized (buffer) {
            ResilienceEventRecords.StateDeltaRecord record = new ResilienceEventRecords.StateDeltaRecord(node.getAddress(), segment, delta);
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
     * Resends every stored unacked response, regardless of sequence number.
     */
    private void resendAllUnackedOutbounds() {
        List<Message> toResend = unackedOutbounds.allMessages();
        resendUnackedOutbounds(toResend);
    }
    
    /**
     * Before each resend, the route headers are replaced with the current route id and the
     * segment's handover id, if there is one, so stored messages go out with current routing.
     */
    private void resendUnackedOutbounds(List<Message> msgs) {
        if (LOG.isLoggable(Level.FINE))LOG.fine("Resilience-mediator master resending unacked outbounds: master="+node.getAddress()+"; sement="+segment+"; router="+processor.getRouter()+"; routeId="+processor.getRouteId()+"; numMsgs="+msgs.size()+"; lowestSeqNum="+(msgs.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(msgs.get(0)).sequenceNumber)+"; highestSeqNum="+(msgs.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationResponse(msgs.get(msgs.size()-1)).sequenceNumber)+(LOG.isLoggable(Level.FINER) ? "; msgs="+msgs : ""));
        for (Message msg : msgs) {
            msg.getEnvelope().replaceAtEnd("resilience.route", processor.getRouteId());
            msg.getEnvelope().replaceAtEnd("routeId", processor.getRouteId());
            String handoverId = mediationNodeProcessor.getSegmentHandoverId(segment);
            // With no handover id, any handover.uid header already on the message is left as it
            // is.
            if (handoverId != null) msg.getEnvelope().replaceAtEnd("handover.uid", handoverId);
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        }
    }
    
    /**
     * Works in two phases. First, under the buffer lock, records are applied locally in buffer
     * order: processed inbounds update state and trackers, private outbounds are stored, and
     * checkpoints and deltas are applied. Then the whole batch is replicated as one record. Only
     * after replication completes, on success or failure, are responses sent and the inbound
     * acked.
     */
    private void flushBuffer(final Callback callback) {
        final List<Throwable> exceptions = new ArrayList<Throwable>();
        synchronized (buffer) {
            // Copied and then cleared, so the batch is fixed and any later records start a fresh
            // buffer.
            final ArrayList<ResilienceEventRecords.SegmentEventRecord> bufferCopy = new ArrayList<ResilienceEventRecords.SegmentEventRecord>(buffer);
            buffer.clear();

            for (ResilienceEventRecords.SegmentEventRecord record : bufferCopy) {
                try {
                    if (record instanceof LosslessEventRecords.InboundProcessedRecord) {
                        updateStateNow(((LosslessEventRecords.InboundProcessedRecord)record).msg);
                        recentInbounds.postProcess(((LosslessEventRecords.InboundProcessedRecord)record).descriptor);
                        replayTracker.postProcess(((LosslessEventRecords.InboundProcessedRecord)record).descriptor);
                    } else if (record instanceof LosslessEventRecords.OutboundSentRecord) {
                        Message msg = ((LosslessEventRecords.OutboundSentRecord)record).msg;
                        MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);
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
                    // Interruption stops the loop at once. Any other failure is logged and
                    // collected, so the remaining records are still applied.
                    throw e;
                } catch (Exception e) {
                    if (e instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException)e);
                    LOG.log(Level.WARNING, "Error executing segment-event "+record, e);
                    // Failures collected in both phases are thrown together at the end of onDone.
                    exceptions.add(e);
                }
            }
            
            // Both outcomes of replication lead to the send phase, so a replication failure never
            // holds back responses or the ack.
            final Callback replicationCallback = new Callback() {
                @Override
                public void onSuccess() {
                    onDone();
                }
                @Override
                public void onFailure(Throwable error) {
                    LOG.log(Level.WARNING, "Error replicating: master="+node.getAddress()+"; segment="+segment+"; events="+bufferCopy, error);
                    onDone();
                }
                private void onDone() {
                    try {
                        // Example: a request that sent r1, changed state with delta d, then sent
                        // r2 leaves [r1, d, r2, processed]. This loop sends r1, skips d, sends r2
                        // and acks the request last.
                        for (ResilienceEventRecords.SegmentEventRecord record : bufferCopy) {
                            try {
                                if (record instanceof LosslessEventRecords.InboundProcessedRecord) {
                                    sendAckNow(((LosslessEventRecords.InboundProcessedRecord) record).msg, ((LosslessEventRecords.InboundProcessedRecord) record).descriptor);
                                } else if (record instanceof LosslessEventRecords.OutboundSentRecord) {
                                    sendNow(((LosslessEventRecords.OutboundSentRecord)record).msg);
                                } else if (record instanceof ResilienceEventRecords.StateCheckpointRecord || record instanceof ResilienceEventRecords.StateDeltaRecord) {
                                    // nothing to do
                                } else {
                                    throw new IllegalStateException("Unknown record type: record="+record+"; type="+(record != null ? record.getClass().getName() : "null"));
                                }
                            } catch (RuntimeInterruptedException e) {
                                throw e;
                            } catch (Exception e) {
                                if (e instanceof InterruptedException) throw new RuntimeInterruptedException((InterruptedException)e);
                                LOG.log(Level.WARNING, "Error executing segment-event "+record, e);
                                exceptions.add(e);
                            }
                        }
                        // The callback succeeds even when some records failed; those failures are
                        // thrown afterwards from the finally block.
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

            // Replicated as one EventBatchRecord, so replicants receive all of the request's
            // effects together.
            processor.replicate(new ResilienceEventRecords.EventBatchRecord(node.getAddress(), bufferCopy), replicationCallback);
        }
    }
    
    /**
     * A failed send is logged, not rethrown.
     */
    private void sendNow(Message msg) {
        try {
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        } catch (CommsException e) {
            // Message is stored and replicated; so will be re-sent on recovery
            LOG.log(Level.WARNING, "Error sending mediation-respones; message is stored and replicated, and will be re-sent on recovery", e);
        }
    }

    /**
     * Rebuilds the sender reference from envelope headers and instantiates the payload with the
     * node's properties, then lets the segment state backup apply the mediation.
     */
    private void updateStateNow(Message msg) throws IOException, ClassNotFoundException {
        BasicSenderReference userReference = new BasicSenderReference(msg.getEnvelope().getFirst("DestinationAddress"), msg.getEnvelope().getFirst("UserReference"), msg.getEnvelope().getFirst("TRACER_EVENTSTAMP"));
        Object requestPayload = node.getProperties().instantiate(msg.getPayload());
        ((SegmentStateBackup) stateMaster).onMediation(userReference, requestPayload);
    }
    
    /**
     * Acks the requester taken from the message envelope; a failed send is only logged.
     */
    private void sendAckNow(Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException {
        try {
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAckToLpp(getRequesterFromMediationRequest(msg), descriptor), processor.getRouter());
        } catch (CommsException e) {
            LOG.log(Level.WARNING, "Error sending ack", e);
        }
    }

    private void stateCheckpointNow(Serializable state) {
        ((SegmentStateBackup) stateMaster).onCheckpoint(state);
    }

    private void stateDeltaNow(StateBackup.StateDelta delta) {
        ((SegmentStateBackup) stateMaster).onDelta(delta);
    }

    /**
     * A request's DestinationAddress envelope entry is instantiated as the requester's SourceId.
     */
    private SourceId getRequesterFromMediationRequest(Message msg) throws ReflectionUtils.ReflectionNotFoundException {
        BasicSenderReference userReference = new BasicSenderReference(msg.getEnvelope().getFirst("DestinationAddress"), msg.getEnvelope().getFirst("UserReference"), msg.getEnvelope().getFirst("TRACER_EVENTSTAMP"));
        return (SourceId) node.getProperties().instantiate(userReference.getAddress());
    }

    /**
     * Requests that recentInbounds lists as partly processed.
     */
    List<Message> getPartlyProcessedInboundMsgs() {
        return recentInbounds.getPartlyProcessed();
    }
    
    @Override
    void sendMissedMessages(MissedMessagesRecord record) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-mediator sending missed-messages: master="+node.getAddress()+"; "+record);
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newMissedMessagesToLpp(record), processor.getRouter());
    }

    /**
     * Descriptors of responses still awaiting an ack.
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
    
    /**
     * Cancels the periodic ack check, interrupting a run in progress on the checker thread.
     */
    void stopMastering() {
        ackCheckerFuture.cancel(true);
    }

    /**
     * Copies the trackers, the store and the most recent sequence number into a handover state,
     * the form the first constructor accepts.
     */
    ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState getResilienceHandoverState() {
        return new LosslessResilienceHandoverState(segment, recentInbounds.copy(), unackedOutbounds.copy(), sequenceNumberGenerator.getMostRecent(), missedMessagesTracker.copy());
    }

    /**
     * The context handler can be called by user code on an arbitrary thread.
     * Each method submits a runnable to the resilience thread, and blocks for 
     * its completion.
     */
    private class LosslessSegmentContextHandler implements ResilienceProcessor.MediationResilienceProcessor.SegmentContextHandler {
        /**
         * The state is copied on the caller's thread before the hand-off, then the caller blocks
         * until stateCheckpoint completes the callback. During request processing that happens as
         * soon as the record is buffered.
         */
        @Override
        public void checkpoint(final Serializable state) {
            final Serializable stateCopy = copy(state);
            final Callbacks.Blocking callback = new Callbacks.Blocking("checkpoint: segment="+segment+"; node="+node.getAddress());
            Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        stateCheckpoint(stateCopy, callback);
                    } catch (Exception e) { callback.onFailure(e); throw ExceptionUtils.throwRuntime(e); }
                }});
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }
        
        /**
         * Follows the same pattern as checkpoint, but for a delta.
         */
        @Override
        public void replicateDelta(final StateBackup.StateDelta delta) {
            final StateBackup.StateDelta deltaCopy = copy(delta);
            final Callbacks.Blocking callback = new Callbacks.Blocking("delta: segment="+segment+"; node="+node.getAddress());
            Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        stateDelta(deltaCopy, callback);
                    } catch (Exception e) { callback.onFailure(e); throw ExceptionUtils.throwRuntime(e); }
                }});
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }

        /**
         * The message itself is not copied. The callback completes once the message is buffered,
         * or once replication has finished and the send has been attempted.
         */
        @Override
        public void send(final Message msg) {
            final Callbacks.Blocking callback = new Callbacks.Blocking("send: segment="+segment+"; mediator="+node.getAddress());
            Future<Object> future = node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        SegmentLosslessResilienceMaster.this.send(msg, callback);
                    } catch (Exception e) { callback.onFailure(e); throw ExceptionUtils.throwRuntime(e); }
                }});
            callback.waitForeverForSuccessOrFutureCancelled(future);
        }

        /**
         * Reads the master's flag directly, without switching to the resilience thread.
         */
        @Override
        public boolean isCurrentPotentialDuplicate() {
            return SegmentLosslessResilienceMaster.this.isCurrentPotentialDuplicate();
        }
    }
}
