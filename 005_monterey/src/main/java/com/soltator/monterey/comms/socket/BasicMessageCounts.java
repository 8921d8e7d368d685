package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Communications;

/**
 * A fixed snapshot of received and sent message counts.
 */
public class BasicMessageCounts implements Communications.MessageCounts {

    /**
     * Fixed at construction, so the counts never follow later traffic; take a new snapshot to see
     * newer counts.
     */
    private final int receivedMessageCount;
    private final int sentMessageCount;

    public BasicMessageCounts(int receivedMessageCount, int sentMessageCount) {
        this.receivedMessageCount = receivedMessageCount;
        this.sentMessageCount = sentMessageCount;
    }

    @Override
    public int getReceivedMessageCount() {
        return receivedMessageCount;
    }

    @Override
    public int getSentMessageCount() {
        return sentMessageCount;
    }

    @Override
    public String toString() {
        return "MessageCounts[received="+receivedMessageCount+", sent="+sentMessageCount+"]";
    }
}
