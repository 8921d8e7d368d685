/*
 * Tracks, per source, how far inbound messages have got through processing. Messages that have
 * been pre-processed but not yet post-processed are kept in arrival order, keyed by their
 * descriptor, and for each source the highest fully processed sequence number is remembered.
 * isDuplicate compares an incoming sequence number with the last processed one. preProcess
 * requires each source's numbers to rise past everything already pending or processed, and
 * postProcess moves a message from pending to processed. Both maps are synchronized; every method
 * that locks both takes recentUnprocessed before recentProcessed.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.util.Loggers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InboundMessageTracker implements Serializable {

    private static final long serialVersionUID = 8191569033263077449L;
    
    private static final Logger LOG = Loggers.getLogger(InboundMessageTracker.class);
    
    /**
     * Insertion order matters: getPartlyProcessed returns messages in pre-process order, and the
     * fallback in removeUnprocessed finds the earliest matching entry.
     */
    private final Map<MessageDescriptor, Message> recentUnprocessed = Collections.synchronizedMap(new LinkedHashMap<MessageDescriptor, Message>());
    /**
     * Holds only the latest number per source; a source with no entry counts as
     * SequenceNumber.NONE.
     */
    private final Map<SourceId, SequenceNumber> recentProcessed = Collections.synchronizedMap(new HashMap<SourceId, SequenceNumber>());

    // for logging
    private volatile String idForLogging = "";

    /**
     * @param idForLogging The "owner" of this tracker, for debug purposes
     */
    public InboundMessageTracker(String idForLogging) {
        this.idForLogging = idForLogging;
    }

    /**
     * Locks orig's maps, recentUnprocessed first, so both are copied as one consistent view.
     * idForLogging is not copied and stays the empty default.
     */
    private InboundMessageTracker(InboundMessageTracker orig) {
        synchronized (orig.recentUnprocessed) {
            synchronized (orig.recentProcessed) {
                recentUnprocessed.putAll(orig.recentUnprocessed);
                recentProcessed.putAll(orig.recentProcessed);
            }
        }
    }
    
    /**
     * Makes a copy (e.g. to take a snapshot to store in guaranteed state).
     */
    public InboundMessageTracker copy() {
        return new InboundMessageTracker(this);
    }
    
    void setIdForLogging(String idForLogging) {
        this.idForLogging = idForLogging;
    }

    boolean isDuplicate(MessageDescriptor descriptor) {
        synchronized (recentProcessed) {
            if (LOG.isLoggable(Level.FINEST)) LOG.finest("InboundMessageTracker.isDuplicate "+idForLogging+": previousSeqNum="+recentProcessed.get(descriptor.source)+"; received="+descriptor);

            SequenceNumber previousSeqNum = getLastProcessedFrom(descriptor.source);
            // A number at or below the last processed one is a duplicate: with 5 processed,
            // receiving 3 or 5 gives true and receiving 6 gives false.
            return previousSeqNum.compareTo(descriptor.sequenceNumber) >= 0;
        }
    }

    void preProcess(MessageDescriptor descriptor, Message msg) {
        synchronized (recentUnprocessed) {
            // This route-insensitive check runs before the ordering check, so a repeat that
            // differs only in route returns quietly instead of throwing.
            if (isPartlyProcessed(descriptor)) {
                // Already pre-processed (ignoring route); treat as a duplicate
                if (LOG.isLoggable(Level.FINE)) LOG.fine("InboundMessageTracker.preProcess "+idForLogging+" ignoring duplicate (due to promotion?): received="+descriptor);
                return;
            }
            
            // Compares against the highest pending or processed number; with 4 processed and 5
            // pending, another 5 that is not a route-only repeat throws, while 6 is stored.
            if (descriptor.sequenceNumber.compareTo(getLastPreProcessedFrom(descriptor.source)) <= 0) {
                // out-of-order
                throw new IllegalStateException("Out-of-order pre-process: "+"source="+descriptor.source+"; processed="+recentProcessed.get(descriptor.source)+"; preProcssed="+getLastPreProcessedFrom(descriptor.source)+"; received="+descriptor+
                        (LOG.isLoggable(Level.FINEST) ? "; recentUnprocessed="+recentUnprocessed+"; recentProcessed="+recentProcessed : ""));
            }

            if (LOG.isLoggable(Level.FINEST)) LOG.finest("InboundMessageTracker.preProcess "+idForLogging+": received="+descriptor);
            recentUnprocessed.put(descriptor, msg);
        }
    }
    
    void postProcess(MessageDescriptor descriptor) {
        synchronized (recentUnprocessed) {
            synchronized (recentProcessed) {
                // Checks only against the processed number, not the pending entries, so a
                // descriptor that was never pre-processed can still advance its source.
                if (descriptor.sequenceNumber.compareTo(getLastProcessedFrom(descriptor.source)) <= 0) {
                    // out-of-order
                    throw new IllegalStateException("Out-of-order post-process: "+"source="+descriptor.source+"; "+"processed="+recentProcessed.get(descriptor.source)+"; "+descriptor);
                }
    
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("InboundMessageTracker.postProcess "+idForLogging+": source="+descriptor.source+"; previousSeqNum="+recentProcessed.get(descriptor.source)+"; received="+descriptor);
    
                removeUnprocessed(descriptor);
                // Overwrites the previous entry, so after processing 6 the source's recorded value
                // is 6.
                recentProcessed.put(descriptor.source, descriptor.sequenceNumber);
            }
        }
    }
    
    Collection<SourceId> getSources() {
        synchronized (recentUnprocessed) {
            synchronized (recentProcessed) {
                // Sources with processed messages come first, then sources that have only pending
                // messages; the set drops repeats.
                LinkedHashSet<SourceId> result = new LinkedHashSet<SourceId>(recentProcessed.keySet());
                
                for (MessageDescriptor descriptor : recentUnprocessed.keySet()) {
                    result.add(descriptor.source);
                }
                
                return result;
            }
        }
    }

    /**
     * Gets a copy of the list of messages that have been pre-processed, but whose post-processing has not yet completed.
     */
    List<Message> getPartlyProcessed() {
        // The list is a snapshot: later pre- or post-processing does not change it, and it cannot
        // be modified.
        return Collections.unmodifiableList(new ArrayList<Message>(recentUnprocessed.values()));
    }
    
    SequenceNumber getLastPreProcessedFrom(SourceId source) {
        synchronized (recentUnprocessed) {
            synchronized (recentProcessed) {
                SequenceNumber result = getLastProcessedFrom(source);
                
                // Pending entries are visited in insertion order and the assert expects each to
                // exceed the one before, so the last match is the highest; with 4 processed and 5
                // and 6 pending, the result is 6.
                for (MessageDescriptor descriptor : recentUnprocessed.keySet()) {
                    if (source.equals(descriptor.source)) {
                        assert descriptor.sequenceNumber.compareTo(result) > 0 : "source="+source+"; processed="+recentProcessed.get(source)+"; unprocessed="+recentUnprocessed;
                        
                        result = descriptor.sequenceNumber;
                    }
                }
                
                return result;
            }
        }
    }

    private boolean isPartlyProcessed(MessageDescriptor descriptor) {
        assert Thread.holdsLock(recentUnprocessed);
        return MessageDescriptor.containsMsgIgnoringRoute(recentUnprocessed.keySet(), descriptor);
    }
    
    /**
     * Runs inside postProcess with both locks held; an exact match is removed first, otherwise the
     * first route-insensitive match, and nothing changes if neither exists.
     */
    private void removeUnprocessed(MessageDescriptor descriptor) {
        Message removed = recentUnprocessed.remove(descriptor);
        if (removed==null) {
            // Didn't match exactly; remove the first entry that matches when ignoring the route.
            for (MessageDescriptor contender : recentUnprocessed.keySet()) {
                if (descriptor.equalsIgnoringRoute(contender)) {
                    recentUnprocessed.remove(contender);
                    // Returning straight after the removal avoids continuing to iterate a key set
                    // that has just been changed.
                    return;
                }
            }
        }
    }
    
    private SequenceNumber getLastProcessedFrom(SourceId source) {
        // Supplies NONE for unknown sources, so comparisons in the callers need no null handling.
        return recentProcessed.containsKey(source) ? recentProcessed.get(source) : SequenceNumber.NONE;
    }
}
