/*
 * Tracks, per sender, whether inbound messages may arrive out of order once missed messages are
 * expected. expectMissedMessages resets the per-source state, and until receivedMissedMessages
 * marks a source up to date, isPotentiallyOutOfOrder is true for it and bufferMessage can hold its
 * messages. When that source's missed messages arrive, buffered messages newer than the given last
 * sequence number are handed back in arrival order and the rest are dropped. One mutex guards all
 * state, and the asked-for set records which sources have already been sent a request.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MissedMessagesTracker implements Serializable {
    
    private static final long serialVersionUID = 2853702457789137229L;

    private static final Logger LOG = Loggers.getLogger(MissedMessagesTracker.class);

    private final InboundMessageTracker inboundTracker;

    /**
     * Set only by expectMissedMessages and never cleared here; once it is set, each source counts
     * as out of order until it is marked up to date.
     */
    private volatile boolean expectMissedMessages;
    
    private final Collection<SourceId> upToDateSources = new HashSet<SourceId>();
    
    private final Collection<SourceId> askedForSources = new HashSet<SourceId>();
    
    /**
     * Per-source buffers, insertion-ordered so that returned messages keep their arrival order.
     */
    private final Map<SourceId, Map<MessageDescriptor, Message>> bufferedMsgs = new HashMap<SourceId, Map<MessageDescriptor, Message>>();

    /**
     * Serves only as a lock; its value is never read or set.
     */
    private final AtomicReference<?> mutex = new AtomicReference<Object>();

    private volatile String idForLogging = "";

    
    public MissedMessagesTracker(InboundMessageTracker inboundTracker, String idForLogging) {
        this.inboundTracker = inboundTracker;
        this.idForLogging = idForLogging;
    }
    
    // Used by copy()
    private MissedMessagesTracker(MissedMessagesTracker orig) {
        // Buffered messages and idForLogging are not copied, so the copy starts with no buffers
        // and logs with an empty id.
        synchronized (orig.mutex) {
            this.inboundTracker = orig.inboundTracker;
            this.expectMissedMessages = orig.expectMissedMessages;
            this.upToDateSources.addAll(orig.upToDateSources);
            this.askedForSources.addAll(orig.askedForSources);
        }
    }
    
    /**
     * Copies the state of this tracker (in a synchronized manner), excluding buffered messages.
     */
    MissedMessagesTracker copy() {
        return new MissedMessagesTracker(this);
    }

    void setIdForLogging(String idForLogging) {
        this.idForLogging = idForLogging;
    }
    
    void expectMissedMessages() {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("MissedMessagesTracker expect missed messages "+idForLogging);
            expectMissedMessages = true;
            // Buffers are kept, so messages already held survive a repeated call and are still
            // returned or filtered when that source's missed messages arrive.
            upToDateSources.clear();
            askedForSources.clear();
        }
    }
    
    List<Message> receivedMissedMessages(SourceId source, SequenceNumber lastSeqNum, List<MessageDescriptor> missedMessages) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("MissedMessagesTracker received missed messages "+idForLogging+": source="+source+"; lastSeqNum="+lastSeqNum+"; numMsgs="+missedMessages.size());
            
            // Marked before the buffer is checked, so a source with nothing buffered is still up
            // to date afterwards.
            upToDateSources.add(source);
            
            Map<MessageDescriptor, Message> bufferedMsgsFromSource = bufferedMsgs.remove(source);
            if (bufferedMsgsFromSource == null) return Collections.<Message>emptyList();
            
            // Only buffered messages newer than the last one already received are returned
            List<Message> result = new ArrayList<Message>();
            for (Map.Entry<MessageDescriptor, Message> entry : bufferedMsgsFromSource.entrySet()) {
                // Strictly newer only: with buffered 5, 6, 7 and lastSeqNum 6, only 7 is returned,
                // and 5 and 6 are discarded with the buffer.
                if (entry.getKey().sequenceNumber.compareTo(lastSeqNum) > 0) {
                    result.add(entry.getValue());
                }
            }
            return result;
        }
    }

    boolean isPotentiallyOutOfOrder(MessageDescriptor descriptor) {
        SourceId source = descriptor.source;
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("MissedMessagesTracker.isPotentiallyOutOfOrder "+idForLogging+": source="+source+"; expectedMissedMessages="+expectMissedMessages+"; upToDateSource="+upToDateSources.contains(source)+"; msg="+descriptor);
            // False for every source until expectMissedMessages is called, and false again for a
            // source once its missed messages have been received.
            return expectMissedMessages && !upToDateSources.contains(source);
        }
    }

    SequenceNumber getLastGuaranteedInOrderFrom(SourceId source) {
        synchronized (mutex) {
            // Delegates to the inbound tracker; holding the mutex keeps the answer from
            // interleaving with this tracker's own updates.
            return inboundTracker.getLastPreProcessedFrom(source);
        }
    }

    void askedForMissedMessages(SourceId source) {
        synchronized (mutex) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("MissedMessagesTracker.askedForMissedMessages "+idForLogging+": source="+source);
            askedForSources.add(source);
        }
    }

    boolean hasAskedForMissingMessages(SourceId source) {
        synchronized (mutex) {
            boolean result = askedForSources.contains(source);
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("MissedMessagesTracker.hasAskedForMissedMessages "+idForLogging+": source="+source+"; result="+result);
            return result;
        }
    }

    void bufferMessage(MessageDescriptor descriptor, Message msg) {
        synchronized (mutex) {
            // Precondition, checked only with assertions enabled: the caller must have seen
            // isPotentiallyOutOfOrder return true for this descriptor.
            assert expectMissedMessages && !upToDateSources.contains(descriptor.source) : idForLogging+"; "+descriptor+"; expectMissedMessages="+expectMissedMessages+"; upToDateSources="+upToDateSources+"; msg="+msg;
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("MissedMessagesTracker.bufferMessage "+idForLogging+": "+descriptor+"; msg="+msg);

            Map<MessageDescriptor, Message> bufferedMsgsFromSource = bufferedMsgs.get(descriptor.source);
            if (bufferedMsgsFromSource == null) {
                bufferedMsgsFromSource = new LinkedHashMap<MessageDescriptor, Message>();
                bufferedMsgs.put(descriptor.source, bufferedMsgsFromSource);
            }
            
            // A descriptor equal to one already buffered replaces its message and keeps its place.
            bufferedMsgsFromSource.put(descriptor, msg);
        }
        
    }
}
