/*
 * Runs the master side of lossless resilience for an LPP node: each inbound step, outbound
 * request, ack and state change is recorded locally and passed to processor.replicate. Inbound
 * mediation responses pass preProcessMessage (duplicate, out-of-order and replay checks) and then
 * postProcessMessage, which acks the sender only once the processed record has replicated.
 * Broadcasts are only deduplicated. Outbound requests get a sequence number and stay in
 * unackedOutbounds until onAck. They are resent when a node goes down, when the old router fails
 * and when recovery runs. Recovery reinjects partly-processed messages as a replay and asks each
 * known inbound source for missed messages.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.executors.Callbacks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class LppLosslessResilienceMaster extends BaseLosslessResilienceMaster {

    private static final Logger LOG = Loggers.getLogger(LppLosslessResilienceMaster.class);
    
    private final LosslessResilienceLppProcessor processor;
    /**
     * Outbound requests awaiting an ack, keyed by their descriptors.
     */
    final MessageStore unackedOutbounds;
    /**
     * Tracks inbound mediation responses. The missed-messages tracker is built on it, and its
     * sources are the ones asked for missed messages on recovery.
     */
    private final InboundMessageTracker receivedPrivates;
    /**
     * Kept apart from receivedPrivates, so broadcasts are deduplicated without taking part in
     * missed-message or replay handling.
     */
    private final InboundMessageTracker receivedBroadcasts;
    private final DelegatingLppNodeProcessor lppNodeProcessor;
    
    /**
     * Constructor for a fresh master: sequence numbers start from a new generator, and the
     * trackers and the store start empty. The state backup is initialized with copy(initialState)
     * rather than the caller's object.
     */
    LppLosslessResilienceMaster(final LosslessResilienceLppProcessor processor, BasicNode node, DelegatingLppNodeProcessor lppNodeProcessor, 
            Serializable initialState, SourceId lppId, final Callback callback, LppStateBackup stateBackup) {
        
        super(node, new SequenceNumberGenerator(), lppId, stateBackup);
        
        this.processor = processor;
        this.lppNodeProcessor = lppNodeProcessor;
        this.receivedPrivates = new InboundMessageTracker("master "+node.getAddress());
        this.receivedBroadcasts = new InboundMessageTracker("master "+node.getAddress());
        this.missedMessagesTracker = new MissedMessagesTracker(receivedPrivates, "master "+node.getAddress());
        this.unackedOutbounds = new MessageStore();

        ((LppStateBackup)stateMaster).initialize(copy(initialState));
        
        // Runs later on the resilience thread, so newEntireBackup snapshots the fields when the
        // task runs, not at construction. On failure the callback is told, and the exception is
        // rethrown so the task fails too.
        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            public String toString() {
                return "initReplicas";
            }
        });
    }
    
    /**
     * Constructor used on promotion: the trackers and the unacked store are the backup's own
     * objects, not copies. The generator is seeded from the backup's sequence-number tracker.
     */
    LppLosslessResilienceMaster(final LosslessResilienceLppProcessor processor, BasicNode node, DelegatingLppNodeProcessor lppNodeProcessor, 
            LosslessResilienceLppProcessor.LppLosslessResilienceBackup backup, final Callback callback, LppStateBackup stateBackup) {
        
        super(node, new SequenceNumberGenerator(backup.sequenceNumberTracker), backup.sourceId, stateBackup);
        
        this.processor = processor;
        this.lppNodeProcessor = lppNodeProcessor;
        this.receivedPrivates = backup.receivedPrivates;
        this.receivedBroadcasts = backup.receivedBroadcasts;
        this.missedMessagesTracker = backup.missedPrivatesTracker;
        this.unackedOutbounds = backup.unackedOutbounds;
        
        ((LppStateBackup)stateMaster).initialize(copy(backup.stateBackup.getState()));
        
        // Relabels the adopted trackers so their logs name this master.
        receivedPrivates.setIdForLogging("master "+node.getAddress());
        receivedBroadcasts.setIdForLogging("master "+node.getAddress());
        missedMessagesTracker.setIdForLogging("master "+node.getAddress());

        node.executeInResilienceThreadHighPriority(new Runnable() {
            public void run() {
                try {
                    processor.initReplicants(newEntireBackup(), callback);
                } catch (Exception e) {
                    callback.onFailure(e);
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            public String toString() {
                return "initReplicas on promote";
            }
        });
    }
    
    /**
     * Full snapshot for initializing replicants: copy() of each tracker and the store, plus the
     * latest state and the most recent sequence number issued.
     */
    LosslessLppBackupInitialisationRecord newEntireBackup() {
        return new LosslessLppBackupInitialisationRecord(node.getAddress(), sourceId, receivedPrivates.copy(), receivedBroadcasts.copy(), unackedOutbounds.copy(), getLatestState(), sequenceNumberGenerator.getMostRecent(), missedMessagesTracker.copy());
    }

    /**
     * Resends the whole unacked store, not just the requests that went through the failed router.
     */
    public void onOldRouterFailed() {
        resendUnackedOutbounds();
    }
    
    /**
     * Decides whether an inbound message is processed now. The callback gets true at once for
     * messages handled here: duplicates dropped, out-of-order ones buffered, replay duplicates
     * ignored and overtaking ones reinjected. Messages to be processed now are recorded in their
     * tracker and replicated first; the callback then gets false through
     * CallbackWithDelegateResult. Only mediation responses and broadcasts are accepted.
     */
    @Override
    void preProcessMessage(final CallbackWithResult<Boolean> callback, Message msg, MessageDescriptor descriptor) {
        if (isMediationResponse(msg)) {
            // A duplicate response is acked again but not processed.
            if (receivedPrivates.isDuplicate(descriptor)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp discarding duplicate private-message: master="+node.getAddress()+"; msg="+msg);
    
                sendAck(descriptor.segment, descriptor);
                callback.onSuccess(true);
    
            } else if (missedMessagesTracker.isPotentiallyOutOfOrder(descriptor)) {
                // Buffered until the gap before it is filled; onPotentiallyOutOfOrder also asks
                // the source for missed messages.
                onPotentiallyOutOfOrder(msg, descriptor);
                callback.onSuccess(true);
                
            } else if (replayTracker.isReplaying()) {
                // During a replay only the next expected descriptor proceeds. A copy already in
                // the replay is ignored. One that overtook the replay is added to it and
                // reinjected, so it is processed in turn.
                if (replayTracker.isNextInReplay(descriptor)) {
                    if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp pre-response: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                    receivedPrivates.preProcess(descriptor, msg);
                    
                    processor.replicate(new LosslessLppEventRecords.InboundPreProcessedRecord(node.getAddress(), sourceId, descriptor, msg), 
                            new Callbacks.CallbackWithDelegateResult(callback, false));
                    
                } else if (replayTracker.isDuplicateOfReplay(descriptor)) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("Resilience-mediator ignoring message that is already in replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                    callback.onSuccess(true);
                    
                } else if (replayTracker.hasOvertakenCurrentReplay(descriptor)) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-mediator reinjecting message that overtook replay: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                    replayTracker.addToReplay(descriptor);
                    reinjectMessages(Collections.singletonList(msg));
                    callback.onSuccess(true);
                }
            } else {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp pre-response: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                // Outside a replay, the response is marked pre-processed locally and the same
                // record is replicated before processing may start.
                receivedPrivates.preProcess(descriptor, msg);
                processor.replicate(new LosslessLppEventRecords.InboundPreProcessedRecord(node.getAddress(), sourceId, descriptor, msg), 
                        new Callbacks.CallbackWithDelegateResult(callback, false));
            }
        } else if (isMediationBroadcast(msg)) {
            // Duplicate broadcasts are dropped without an ack; this class never acks broadcasts.
            if (receivedBroadcasts.isDuplicate(descriptor)) {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp discarding duplicate broadcast-message: master="+node.getAddress()+"; msg="+msg);
                
                callback.onSuccess(true);
                
            } else {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp pre-broadcast: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
                receivedBroadcasts.preProcess(descriptor, msg);
                processor.replicate(new LosslessLppEventRecords.InboundPreProcessedRecord(node.getAddress(), sourceId, descriptor, msg), 
                        new Callbacks.CallbackWithDelegateResult(callback, false));
            }
        } else {
            // Any other type is rejected with an exception naming the message type.
            throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; type="+Dmn1MessageFactory.INSTANCE.getType(msg)+"; msg="+msg);
        }
    }

    /**
     * Completes an inbound message after processing. The segment header is read up front because
     * the ack is sent later, from the replication callback. For a response the ack goes out only
     * after the processed record has replicated and callback.onSuccess has been called; if
     * replication fails, no ack is sent.
     */
    @Override
    void postProcessMessage(final Callback callback, Message msg, final MessageDescriptor descriptor) {
    	final String segment = msg.getHeader("MediationSegment");

    	if (isMediationResponse(msg)) {
	        receivedPrivates.postProcess(descriptor);
	        // Keeps replayTracker in step with processed responses; replay expectations are set in
	        // onRecovery and onMissingMessages.
	        replayTracker.postProcess(descriptor);
	        processor.replicate(new LosslessLppEventRecords.InboundProcessedRecord(node.getAddress(), sourceId, descriptor, msg), 
	                new Callback() {
    				public void onSuccess() {
    					callback.onSuccess();
    			        sendAck(segment, descriptor);
    				}
    				public void onFailure(Throwable cause) {
    					callback.onFailure(cause);
    				}
    			});
	        
    	} else if (isMediationBroadcast(msg)) {
	        receivedBroadcasts.postProcess(descriptor);
	        processor.replicate(new LosslessLppEventRecords.InboundProcessedRecord(node.getAddress(), sourceId, descriptor, msg), callback);
	        
    	} else {
            throw new IllegalStateException("Unexpected message: lpp="+node.getAddress()+"; msg="+msg);
    	}
    }

    /**
     * Stamps an outbound request with this source, its segment, the next sequence number and the
     * current route id. It is stored as unacked before replication, so a resend or a
     * missed-message query finds it at once. The assert checks that the segment argument matches
     * the message's own header.
     */
    void preSendMediationRequest(Message msg, final String segment, Callback callback) {
        final MessageDescriptor descriptor = MessageDescriptor.annotateRequest(msg, sourceId, segment, sequenceNumberGenerator.nextSequenceNumber(), processor.getRouteId());
        assert segment.equals(msg.getHeader("MediationSegment")) : "expected="+segment+"; actual="+msg.getHeader("MediationSegment")+"; msg="+msg;
        unackedOutbounds.addMessage(descriptor, msg);
        processor.replicate(new LosslessLppEventRecords.OutboundSentRecord(node.getAddress(), sourceId, descriptor, msg), callback);
    }
    
    /**
     * The message leaves the local store at once on the calling thread. Replicating the ack is
     * queued on the resilience thread with a no-op callback, so a failed replication never reaches
     * the caller and only surfaces as an exception from the task.
     */
    void onAck(final MessageDescriptor descriptor) {
        unackedOutbounds.onAck(descriptor);
        node.executeInResilienceThreadHighPriority(new Runnable() {
                public void run() {
                    try {
                        processor.replicate(new LosslessLppEventRecords.AckRecord(node.getAddress(), sourceId, descriptor), Callback.NOOP);
                    } catch (Exception e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
                public String toString() {
                    return new StringBuilder()
                            .append("replicate ack=").append(descriptor)
                            .toString();
                }
            });
    }

    /**
     * Resends the unacked store whichever node failed and whatever its type.
     */
    @Override
    void onNodeDown(NodeId failedNode, Dmn1NodeType nodeType) {
        resendUnackedOutbounds();
    }

    /**
     * Partly-processed messages are replayed in order: the replay is registered before the
     * messages are reinjected. reExecutingPartlyProcessedMsgs, reported by
     * isCurrentPotentialDuplicate, stays true until the last one has been post-replayed. The
     * "finished" log line therefore marks when reinjection was queued, not when the replay
     * completed.
     */
    @Override
    void onRecovery(List<Message> partlyProcessedMsgs) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp re-executing partly-processed-inbound messages (marking as potential duplicates): master="+node.getAddress()+"; numMsgs="+partlyProcessedMsgs.size()+(LOG.isLoggable(Level.FINEST)?"; msgs="+partlyProcessedMsgs:""));
        // Guards the get(size-1) below; with no partly-processed messages the flag is never set.
        if (partlyProcessedMsgs.size() > 0) {
            reExecutingPartlyProcessedMsgs = true;
            
            List<MessageDescriptor> toReplayDescriptors = MessageDescriptor.fromMediationResponses(partlyProcessedMsgs);
            replayTracker.expectReplay(toReplayDescriptors);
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
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp finished re-executing partly-processed-inbound messages (clearing mark of potential duplicates): master="+node.getAddress());

        // ask each inbound for the latest messages to which we have not been able to respond
        missedMessagesTracker.expectMissedMessages();
        // For each source seen by receivedPrivates, the ask is recorded before it is sent, so
        // onPotentiallyOutOfOrder will not send a second one. The ask carries the last sequence
        // number known to be in order from that source.
        Collection<SourceId> sources = receivedPrivates.getSources();
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp requesting potentially missed inbound messages: master="+node.getAddress()+"; inbound-sources="+sources);
        for (SourceId source : sources) {
            missedMessagesTracker.askedForMissedMessages(source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(source, sourceId, lastSeqNum), processor.getRouter());
        }

        // also immediately resend our un-acked messages
        resendUnackedOutbounds();
    }

    /**
     * Sends the ask for missed messages again through the current router, with the same last
     * in-order sequence number.
     */
    @Override
    void onMissingMessagesWrongNode(SourceId source) {
        SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(source);
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(source, sourceId, lastSeqNum), processor.getRouter());
    }
    
    /**
     * Merges the missed messages with those buffered since lastSeqNum, drops any already received
     * and replays the rest. For example, if 4 and 5 arrive as missed, 6 was buffered and 4 was
     * already received, only 5 and 6 are expected in the replay and reinjected. expectReplay comes
     * before reinjectMessages so that preProcessMessage treats them as the replay.
     */
    @Override
    void onMissingMessages(SourceId source, SequenceNumber sinceSeqNum, SequenceNumber lastSeqNum, List<Message> missedMessages) {
        List<Message> bufferedMsgsSinceLast = missedMessagesTracker.receivedMissedMessages(source, lastSeqNum, MessageDescriptor.fromMediationResponses(missedMessages));

        List<Message> msgsToInject = new ArrayList<Message>();
        List<MessageDescriptor> descriptorsToReplay = new ArrayList<MessageDescriptor>();
        for (Message msg : CollectionsUtils.union(missedMessages, bufferedMsgsSinceLast)) {
            MessageDescriptor descriptor = MessageDescriptor.fromMediationResponse(msg);
            if (!receivedPrivates.isDuplicate(descriptor)) {
                descriptorsToReplay.add(descriptor);
                msgsToInject.add(msg);
            }
        }
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp received missed-messages: master="+node.getAddress()+"; source="+source+"; sinceSeqNum="+sinceSeqNum+"; numMissed="+missedMessages.size()+"; numBufferedSinceLast="+bufferedMsgsSinceLast.size()+"; numInjecting="+msgsToInject.size());
        
        replayTracker.expectReplay(descriptorsToReplay);
        reinjectMessages(msgsToInject);
    }
    
    /**
     * Answers a query for missed messages from the unacked store: all unacked requests to that
     * destination since sinceSeqNum. lastSeqNum is the sequence number of the last one listed,
     * e.g. 9 for requests 7, 8 and 9, or SequenceNumber.NONE when none remain.
     */
    @Override
    void onAskForMissedMessages(SourceId destination, SequenceNumber sinceSeqNum) {
        List<Message> missedMessages = unackedOutbounds.allMessagesSince(destination, sinceSeqNum);
        
        SequenceNumber lastSeqNum = missedMessages.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationRequest(missedMessages.get(missedMessages.size()-1)).sequenceNumber;
        
        MissedMessagesRecord record = new MissedMessagesRecord(sourceId, destination, processor.getRouteId(), sinceSeqNum, lastSeqNum, missedMessages); 

        sendMissedMessages(record);
    }

    /**
     * Buffers the message, and asks its source for missed messages only if no ask has been
     * recorded for that source, so a burst of out-of-order messages triggers one request.
     */
    @Override
    void onPotentiallyOutOfOrder(Message msg, MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp buffering potentially-out-of-order message: master="+node.getAddress()+"; "+descriptor+"; msg="+msg);
        missedMessagesTracker.bufferMessage(descriptor, msg);
        
        if (!missedMessagesTracker.hasAskedForMissingMessages(descriptor.source)) {
            missedMessagesTracker.askedForMissedMessages(descriptor.source);
            SequenceNumber lastSeqNum = missedMessagesTracker.getLastGuaranteedInOrderFrom(descriptor.source); 
            nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAskForMissedMessagesFromMediator(descriptor.source, sourceId, lastSeqNum), 
                            processor.getRouter());
        }
    }

    boolean isCurrentPotentialDuplicate() {
        return reExecutingPartlyProcessedMsgs;
    }
    
    /**
     * The asserts check that each message is a response or broadcast addressed to this source
     * before the batch goes to the LPP node processor.
     */
    @Override
    void reinjectMessages(List<Message> msgs) {
        for (Message msg : msgs) {
        	assert isMediationResponse(msg) || isMediationBroadcast(msg) : "node="+node.getAddress()+"; msg="+msg;
        	assert sourceId.equals(MessageDescriptor.fromMediationResponse(msg).destination);
        }
        lppNodeProcessor.injectMessages(msgs);
    }

    /**
     * Applies the checkpoint to the local state backup first, then replicates it with the caller's
     * callback; stateDelta does the same for deltas.
     */
    @Override
    void stateCheckpoint(Serializable state, Callback callback) {
        ResilienceEventRecords.LppStateCheckpointRecord record = new ResilienceEventRecords.LppStateCheckpointRecord(node.getAddress(), sourceId, state);
    	((LppStateBackup)stateMaster).onCheckpoint(state);
    	processor.replicate(record, callback);
    }

    @Override
    void stateDelta(StateBackup.StateDelta delta, Callback callback) {
    	ResilienceEventRecords.LppStateDeltaRecord record = new ResilienceEventRecords.LppStateDeltaRecord(node.getAddress(), sourceId, delta);
    	((LppStateBackup)stateMaster).onDelta(delta);
		processor.replicate(record, callback);
    }

    /**
     * Must run on the control thread. Each message has both route headers replaced with the
     * current route id before it is sent again through the current router, since the route may
     * differ from the one it first used.
     */
    private void resendUnackedOutbounds() {
        assert node.isControlThread();
        
        List<Message> toResend = unackedOutbounds.allMessages();
        
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Resilience-lpp master resending unacked outbounds: master="+node.getAddress()+"; router="+processor.getRouter()+"; routeId="+processor.getRouteId()
                +"; numMsgs="+toResend.size()
                +"; lowestSeqNum="+(toResend.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationRequest(toResend.get(0)).sequenceNumber)
                +"; highestSeqNum="+(toResend.isEmpty() ? SequenceNumber.NONE : MessageDescriptor.fromMediationRequest(toResend.get(toResend.size()-1)).sequenceNumber)
                +(LOG.isLoggable(Level.FINER) ? "; msgs="+toResend : ""));
        
        for (Message msg : toResend) {
        	// point the resent message at the current route
        	msg.getEnvelope().replaceAtEnd("resilience.route", processor.getRouteId());
        	msg.getEnvelope().replaceAtEnd("routeId", processor.getRouteId());
            nodeMessageWriter.sendMessage(msg, processor.getRouter());
        }
    }
    
    /**
     * Acks go back through the current router, tagged with the segment and descriptor of the acked
     * message.
     */
    private void sendAck(String segment, MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp sending ack: lpp="+node.getAddress()+"; "+descriptor);
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newAckToMediator(segment, descriptor), processor.getRouter());
    }

    @Override
    void sendMissedMessages(MissedMessagesRecord record) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Resilience-lpp sending missed-messages: lpp="+node.getAddress()+"; "+record);
        nodeMessageWriter.sendMessage(Dmn1MessageFactory.INSTANCE.newMissedMessagesToMediator(record), processor.getRouter());
    }
    
    private static boolean isMediationResponse(Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Response", msg);
    }
    
    private static boolean isMediationBroadcast(Message msg) {
        return BasicControlMessageFactory.INSTANCE.isType("cloudsoft.dmn1.mediation.Broadcast", msg);
    }
}
