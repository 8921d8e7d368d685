/*
 * Base for the master side of lossless resilience: it holds the node, its message writer, the
 * sequence number generator, the source id, a replay tracker and the state backup that subclasses
 * build on. Subclasses supply the message hooks, failure and recovery handling, missed-message
 * exchange and state replication. preProcessMessage reports its answer through a
 * CallbackWithResult rather than a return value, and postProcessMessage, stateCheckpoint and
 * stateDelta also take callbacks to signal completion.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.api.StateBackup;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.resilience.MissedMessagesRecord;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeMessageWriter;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.javalang.ReflectionUtils;

import java.io.Serializable;
import java.util.List;

public abstract class BaseLosslessResilienceMaster {

    protected final BasicNode node;
    protected final NodeMessageWriter nodeMessageWriter;
    
    protected final SequenceNumberGenerator sequenceNumberGenerator;
    
    protected final SourceId sourceId;
    
    /**
     * Not final and not set in the constructor, so it stays null until a subclass assigns it.
     */
    protected MissedMessagesTracker missedMessagesTracker;
    
    protected final ReplayTracker replayTracker;
    
    /**
     * Defaults to false; subclasses set it to mark that messages left partly processed are being
     * run again.
     */
    protected boolean reExecutingPartlyProcessedMsgs;
    
    protected final StateBackup stateMaster;
    
    protected BaseLosslessResilienceMaster(BasicNode node, SequenceNumberGenerator sequenceNumberGenerator, SourceId sourceId, StateBackup stateBackup) {
        this.node = node;
        // Cached once from the node, so every send in subclasses goes through the same writer.
        this.nodeMessageWriter = node.getCommunications();
        this.sequenceNumberGenerator = sequenceNumberGenerator;
        this.sourceId = sourceId;
        // The label only includes the node address, for telling trackers apart.
        this.replayTracker = new ReplayTracker("master "+node.getAddress());
        this.stateMaster = stateBackup;
    }

    @SuppressWarnings("unchecked")
    protected <T> T copy(T orig) {
        // Copies through the node's classloading context so the copy's classes resolve in the
        // node's context; the unchecked cast assumes the copy has the original's type.
        return (T) node.getProperties().getClassloadingContext().copy(orig);
    }

    /**
     * Gets latest state
     */
    Serializable getLatestState() {
        // Returns whatever the state backup currently holds; no copy is made here.
        return stateMaster.getState();
    }
    
    public abstract void onOldRouterFailed();

    abstract void preProcessMessage(CallbackWithResult<Boolean> callback, Message msg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException;
    
    abstract void postProcessMessage(com.soltator.util.executors.Callback callback, Message msg, MessageDescriptor descriptor);
    
    abstract void onNodeDown(NodeId nodeId, Dmn1NodeType nodeType);
    
    abstract void onRecovery(List<Message> missedResponsesFromMediations);
    
    abstract void onMissingMessagesWrongNode(SourceId sourceId);
    
    abstract void onMissingMessages(SourceId failedLpp, SequenceNumber ackUpTo, SequenceNumber base, List<Message> missingFromFailed);

    abstract void onAskForMissedMessages(SourceId failedLppId, SequenceNumber ackUpTo);

    abstract void onPotentiallyOutOfOrder(Message currentMsg, MessageDescriptor descriptor) throws ReflectionUtils.ReflectionNotFoundException;

    abstract boolean isCurrentPotentialDuplicate();

    abstract void reinjectMessages(List<Message> streamToReplay);

    abstract void stateCheckpoint(Serializable state, com.soltator.util.executors.Callback callback);
    
    abstract void stateDelta(StateBackup.StateDelta stateDelta, com.soltator.util.executors.Callback callback);
    
    abstract void sendMissedMessages(MissedMessagesRecord transfer);
}
