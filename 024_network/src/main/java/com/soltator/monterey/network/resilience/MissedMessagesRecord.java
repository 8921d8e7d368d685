/*
 * A Serializable value holding the messages that a destination missed from a source on a named
 * route, between two sequence numbers. All fields are public and final, and the constructor stores
 * its arguments as given, without copies or checks.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.lossless.SequenceNumber;
import com.soltator.monterey.network.resilience.lossless.SourceId;

import java.io.Serializable;
import java.util.List;

/**
 * The messages missed between a source and a destination on a route, within a range of sequence numbers.
 */
public class MissedMessagesRecord implements Serializable {

    /**
     * Fixed so that serialized records stay readable. Changing it makes deserialization fail
     * against instances written with the old value.
     */
    private static final long serialVersionUID = -1067924387437166561L;

    public final SourceId source;
    public final SourceId destination;
    public final String route;
    public final SequenceNumber sinceSequenceNumber;
    public final SequenceNumber lastSequenceNumber;
    /**
     * Stored exactly as passed, so later changes to the caller's list show up here.
     */
    public final List<Message> missedMessages;

    public MissedMessagesRecord(SourceId source, SourceId destination, String route,
            SequenceNumber sinceSequenceNumber, SequenceNumber lastSequenceNumber, List<Message> missedMessages) {
        this.source = source;
        this.destination = destination;
        this.route = route;
        this.sinceSequenceNumber = sinceSequenceNumber;
        this.lastSequenceNumber = lastSequenceNumber;
        this.missedMessages = missedMessages;
    }

    /**
     * Prints only the count of missed messages, not the messages themselves. A null list makes
     * this throw NullPointerException.
     */
    public String toString() {
        return "MissedMessagesRecord source=" + source + "; destination=" + destination + 
                "; route=" + route + "; sinceSeqNum=" + sinceSequenceNumber + "; toSeqNum=" + lastSequenceNumber+"; missed="+missedMessages.size();
    }
}
