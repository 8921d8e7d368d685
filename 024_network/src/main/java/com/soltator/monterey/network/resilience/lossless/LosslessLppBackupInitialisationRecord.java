package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

/**
 * Everything a backup needs to take over an LPP losslessly: the tracking of received private and
 * broadcast messages, unacknowledged outbounds, state, the last sequence number used and the
 * missed-message tracker. The trackers are stored by reference, so callers should pass copies.
 */
public class LosslessLppBackupInitialisationRecord extends ResilienceEventRecords.LppBackupInitialisationRecord {

    private static final long serialVersionUID = -1754262460982334471L;

    /**
     * Package-private, read directly by the lossless classes in this package.
     */
    final InboundMessageTracker receivedPrivates;
    final InboundMessageTracker receivedBroadcasts;
    final MessageStore unackedOutbounds;
    final Serializable state;
    final long mostRecentUsedSequenceNumber;
    final MissedMessagesTracker missedMessagesTracker;

    public LosslessLppBackupInitialisationRecord(NodeId master, SourceId lppId, InboundMessageTracker receivedPrivates,
            InboundMessageTracker receivedBroadcasts, MessageStore unackedOutbounds, Serializable state,
            long mostRecentUsedSequenceNumber, MissedMessagesTracker missedMessagesTracker) {
        super(master, lppId);
        // Stored by reference: changes the caller makes afterwards show in this record until it is
        // serialized.
        this.receivedPrivates = receivedPrivates;
        this.receivedBroadcasts = receivedBroadcasts;
        this.unackedOutbounds = unackedOutbounds;
        this.state = state;
        this.mostRecentUsedSequenceNumber = mostRecentUsedSequenceNumber;
        this.missedMessagesTracker = missedMessagesTracker;
    }

    @Override
    public String toString() {
        // Only the sequence number is added to the superclass's text; the trackers and state are
        // left out.
        return super.toString()+"; seqNum="+mostRecentUsedSequenceNumber;
    }
}
