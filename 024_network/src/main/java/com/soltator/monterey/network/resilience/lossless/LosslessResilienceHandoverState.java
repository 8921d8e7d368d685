/*
 * Bundles the lossless-resilience state handed over for one segment: recent inbound messages,
 * outbound messages not yet acked, the most recent sequence number used, and a missed-messages
 * tracker. Fields are final and package-visible, so code in this package reads them directly.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.network.resilience.ResilienceProcessor;

public class LosslessResilienceHandoverState implements ResilienceProcessor.MediationResilienceProcessor.ResilienceHandoverState {

    private static final long serialVersionUID = 2016430933028843105L;
    
    /**
     * Builds a starting state with sequence number 0. The missed-messages tracker wraps the same
     * InboundMessageTracker instance as recentInbounds, so both share one inbound history.
     */
    static LosslessResilienceHandoverState newEmpty(String segment, String idForLogging) {
        InboundMessageTracker recentInbounds = new InboundMessageTracker(idForLogging);
        MessageStore unackedOutbounds = new MessageStore();
        
        MissedMessagesTracker missedMessagesTracker = new MissedMessagesTracker(recentInbounds, idForLogging);
        
        return new LosslessResilienceHandoverState(segment, recentInbounds, unackedOutbounds, 0L, missedMessagesTracker);
    }

    final String segment;
    final InboundMessageTracker recentInbounds;
    final MessageStore unackedOutbounds;
    final long mostRecentSequenceNumber;
    final MissedMessagesTracker missedMessagesTracker;
    
    LosslessResilienceHandoverState(String segment, InboundMessageTracker recentInbounds, MessageStore unackedOutbounds, long mostRecentUsedSequenceNumber, MissedMessagesTracker missedMessagesTracker) {
        this.segment = segment;
        this.recentInbounds = recentInbounds;
        this.unackedOutbounds = unackedOutbounds;
        this.mostRecentSequenceNumber = mostRecentUsedSequenceNumber;
        this.missedMessagesTracker = missedMessagesTracker;
    }
    
    @Override
    public String toString() {
        // For a newEmpty state with segment s this gives "segment=s; seqNum=0"; the trackers and
        // store are left out.
        return new StringBuilder()
                .append("segment=").append(segment)
                .append("; seqNum=").append(mostRecentSequenceNumber)
                .toString();
    }
}
