/*
 * Holds outbound messages that still await an ack, keyed by descriptor in insertion order;
 * addMessage records a send and onAck drops it. Queries copy entries while holding the map's own
 * lock, so callers get snapshots that later adds and acks do not change. The queries that depend
 * on ordering assume messages were added in rising sequence order.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageStore implements Serializable {
    
    private static final long serialVersionUID = -3608505436225666610L;
    
    private static final Logger LOG = Loggers.getLogger(MessageStore.class);
    
    /**
     * Insertion-ordered; putting a descriptor equal to an existing key replaces the message but
     * keeps the original key and its position.
     */
    private final Map<MessageDescriptor, Message> unackedOutbounds = Collections.synchronizedMap(new LinkedHashMap<MessageDescriptor, Message>());

    public MessageStore() {
    }
    
    private MessageStore(Map<MessageDescriptor, Message> copy) {
        unackedOutbounds.putAll(copy);
    }
    
    public MessageStore copy() {
        // Locking the synchronized map blocks adds and acks while the private constructor copies
        // it, so the copy is a consistent snapshot.
        synchronized (unackedOutbounds) {
            return new MessageStore(unackedOutbounds);
        }
    }
    
    void addMessage(MessageDescriptor descriptor, Message msg) {
        if (LOG.isLoggable(Level.FINEST)) LOG.log(Level.FINEST, "MessageStore.addMessage: msg="+descriptor);
        unackedOutbounds.put(descriptor, msg);
    }
    
    void onAck(MessageDescriptor descriptor) {
        if (LOG.isLoggable(Level.FINEST)) LOG.finest("MessageStore.onAck: msg="+descriptor);
        // Equality ignores route and destination, so an ack descriptor removes the entry with the
        // same type, source, sequence number and segment, whatever route the ack came by.
        unackedOutbounds.remove(descriptor);
    }
    
    public List<Message> allMessages() {
        synchronized (unackedOutbounds) {
            return new ArrayList<Message>(unackedOutbounds.values());
        }
    }
    
    public boolean isEmpty() {
        return unackedOutbounds.isEmpty();
    }
    
    public List<MessageDescriptor> allMessageDescriptors() {
        synchronized (unackedOutbounds) {
            return new ArrayList<MessageDescriptor>(unackedOutbounds.keySet());
        }
    }
    
    public List<Message> allMessagesSince(SourceId destination, SequenceNumber sinceSeqNum) {
        List<Message> result = new ArrayList<Message>();
        synchronized (unackedOutbounds) {
            for (Map.Entry<MessageDescriptor, Message> entry : unackedOutbounds.entrySet()) {
                MessageDescriptor descriptor = entry.getKey();
                // Strictly greater: with sinceSeqNum 4, messages 5 and 6 for that destination are
                // returned and 4 is not.
                if (destination.equals(descriptor.destination) && descriptor.sequenceNumber.compareTo(sinceSeqNum) > 0) {
                    result.add(entry.getValue());
                }
            }
            return result;
        }
    }
    
    public List<Message> allMessagesBeforeAndIncluding(SequenceNumber beforeSeqNum) {
        List<Message> result = new ArrayList<Message>();
        synchronized (unackedOutbounds) {
            for (Map.Entry<MessageDescriptor, Message> entry : unackedOutbounds.entrySet()) {
                MessageDescriptor descriptor = entry.getKey();
                // Stops at the first entry above the bound, so with stored numbers 3, 4, 7, 5 and
                // a bound of 5 only 3 and 4 come back; entries after 7 are never examined.
                if (descriptor.sequenceNumber.compareTo(beforeSeqNum) > 0) {
                    break;
                } else {
                    result.add(entry.getValue());
                }
            }
            return result;
        }
    }
    
    public SequenceNumber lastMessageSequenceNumber() {
        synchronized (unackedOutbounds) {
            // Uses the last inserted key, not the highest number; an empty store yields
            // SequenceNumber.NONE.
            MessageDescriptor msg = (unackedOutbounds.isEmpty()) ? null : CollectionsUtils.getLast(unackedOutbounds.keySet());
            return (msg == null) ? SequenceNumber.NONE : msg.sequenceNumber;
        }
    }
}
