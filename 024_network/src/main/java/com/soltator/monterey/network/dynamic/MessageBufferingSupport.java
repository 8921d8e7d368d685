/*
 * Keeps one buffer per transition id and decides, for each data message, whether to hold it, drop
 * it or let it pass. A buffer is created by whichever of startBuffering, stopBuffering or
 * abortBuffering first names its id. A second marker completes it, removes it and hands a copy of
 * its messages to the callback. An abort marks the id so later messages for it are dropped, and
 * passes its messages to onBufferingAborted. bufferIfNecessary and stopBuffering lock the same
 * BufferState, so each message either lands in the released list or is refused and processed by
 * the caller. Callbacks run on the thread that delivered the deciding marker.
 */
package com.soltator.monterey.network.dynamic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Buffers messages per buffer id during transitions, releasing them once both
 * first-from-new and last-from-old have been received.
 */
public class MessageBufferingSupport {
    
    /**
     * Keys are ids that have seen at least one marker and are not yet completed or aborted;
     * ConcurrentHashMap lets bufferIfNecessary read it without the class lock.
     */
    private final Map<String,BufferState> buffers = new ConcurrentHashMap<String,BufferState>();
    
    // a list of buffers that have been aborted, related messages should be discarded. 
    private final Collection<String> abortedBuffers = Collections.synchronizedSet(new HashSet<String>());
    
    /**
     * Used only in log messages.
     */
    private final String name;
    
    public MessageBufferingSupport(String label) {
        this.name = label;
    }

    /**
     * Includes ids that have seen just one marker, whether or not any message has been held.
     */
    public Collection<String> getActiveBufferIds() {
        return CollectionsUtils.unmodifiableCopy(buffers.keySet());
    }
    
    public boolean bufferIfNecessary(@NonNull Message msg, String bufferId) {
        // Checked before the empty-map shortcut because an aborted id no longer has an entry in
        // buffers, yet its messages must still be dropped; true tells the caller the message is
        // consumed.
        if (isAborted(bufferId)) {
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("Message ignored because "+name+" buffer is aborted: " + 
                        "buffer="+bufferId+"; segment="+msg.getHeader("MediationSegment")+"; user="+msg.getHeader("UserReference")+"; msg="+msg);
            }
            return true;
        } else if (buffers.isEmpty()) { // optimisation so only calculate the string representation of message if we are either buffering (and so need to) or logging
            return false;
        }
        // TODO: need to change for multiple transitions - think only one active transition allowed at a time, anyway (so ok)
        if (bufferId == null) {
            // Without an id the message cannot belong to a buffer, so it passes through.
            return false;
        } else if (buffers.containsKey(bufferId)) {
            BufferState state = buffers.get(bufferId);
            // The entry may have been removed by stopBuffering or abortBuffering between
            // containsKey and get.
            if (state == null) {
                return false;
            }
            synchronized (state) {
                // stopBuffering removes the entry while holding this same lock, so a missing or
                // replaced entry means the list was already released and adding would lose the
                // message; returning false lets the caller process it directly.
                if (buffers.get(bufferId) != state) {
                    return false;
                }
                state.messages.add(msg);
            }
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION "+name+" BUFFERHIT ON "+msg.getHeader("MediationSegment")+" AT buffer("+bufferId+") FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                // Appends to a comma-separated tracer header: an existing value A becomes
                // A,BUFFERRHIT, and an absent one becomes BUFFERRHIT.
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old==null) ? "" : old+",";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"BUFFERRHIT");
            }
            return true;
        } else {
            // Some buffer is open, just not for this id; it is logged as a near miss and passes
            // through.
            if (DmnLoggers.MESSAGE_DURING_TRANSITION.isLoggable(Level.FINE)) {
                DmnLoggers.MESSAGE_DURING_TRANSITION.fine("TRANSITION "+name+" BUFFERNEAR ON "+msg.getHeader("MediationSegment")+" AT buffer FOR "+msg.getHeader("UserReference"));
            }
            if (DmnLoggers.EVENTSTAMP.isLoggable(Level.FINE)) {
                String old = msg.getHeader("TRACER_EVENTSTAMP");
                old = (old==null) ? "" : old+",";
                msg.getEnvelope().replaceAtEnd("TRACER_EVENTSTAMP", old+"BUFFERRNEAR");
            }
            return false;
        }
    }
    
    /**
     * Called for the first-from-new marker.
     */
    public void startBuffering(@NonNull String bufferId, @NonNull BufferingCompleteCallback callback) {
        BufferState buffer = getBuffer(bufferId);
        // A sum of 5 means last-from-old was already recorded, so nothing was held; the state is
        // dropped and completion is reported with an empty list.
        if (buffer.onFirstFromNew()) {
            // then i got the lastViaOld before the first-via-new; no need to buffer
            buffers.remove(bufferId);
            
            assert buffer.messages.isEmpty();

            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION skipping buffer (received last-from-old then first-from-new) for "+this.name+" bufferId="+bufferId);
            }

            callback.onBufferingComplete(bufferId, Collections.<Message>emptyList());
            
        } else {
            // Status is 4 here, so messages for this id are held from now until stopBuffering.
            assert buffer.hasFirstFromNew() && !buffer.hasLastFromOld();
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION BEGIN starting to buffer (received first-from-new before last-from-old) for "+this.name+" bufferId="+bufferId);
            }
        }
    }

    /**
     * Called for the last-from-old marker.
     */
    public void stopBuffering(@NonNull String bufferId, @NonNull BufferingCompleteCallback callback) {
        BufferState buffer = getBuffer(bufferId);

        if (buffer.onLastFromOld()) {
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION releasing buffer (received first-from-new then last-from-old) for "+this.name+" bufferId="+bufferId);
            }

            List<Message> released;
            // Removing the entry and copying the list under the buffer's lock pairs with the
            // re-check in bufferIfNecessary, so no message is added after the copy. For example,
            // first-from-new set 4, this call adds 1 to reach 5, and the held messages are
            // released.
            synchronized (buffer) {
                buffers.remove(bufferId);
                released = new ArrayList<Message>(buffer.messages);
            }
            // Runs outside the lock, on the caller's thread.
            callback.onBufferingComplete(bufferId, released);
        } else {
            // Status is 1 here; the entry stays so that the later first-from-new finds the marker.
            assert buffer.hasLastFromOld() && !buffer.hasFirstFromNew();
            if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_NODES.finer("TRANSITION not buffering (received last-from-old before first-from-new) for "+this.name+" bufferId="+bufferId);
            }
        }
    }

    /** Abort the buffering. The problematic buffer id is failedBufferId, the recovery is recoveryId */
    public void abortBuffering(String failedBufferId, String recoveryId, @NonNull BufferingCompleteCallback callback) {
        // Added first so that messages arriving from now on are dropped; nothing in this class
        // removes ids from this set.
        abortedBuffers.add(failedBufferId);
        // Creates an empty state if no marker was seen, so the callback always receives a list.
        BufferState buffer = getBuffer(failedBufferId);
        if (DmnLoggers.TRANSITIONS_AT_NODES.isLoggable(Level.FINE)) {
            DmnLoggers.TRANSITIONS_AT_NODES.fine("TRANSITION aborting and discarding buffer for "+this.name+" bufferId="+failedBufferId+"; recoveryId="+recoveryId+"; size="+buffer.messages.size());
        }

        buffers.remove(failedBufferId);
        buffer.abort();
        // Passes the messages held so far; they are not replayed anywhere in this class.
        callback.onBufferingAborted(failedBufferId, new ArrayList<Message>(buffer.messages));
    }

    /**
     * Creates state on first sight of an id, so start, stop or abort may arrive in any order; the
     * get and put run together under this object's lock.
     */
    private synchronized BufferState getBuffer(String bufferId) {
        BufferState buffer = buffers.get(bufferId);
        if (buffer == null) {
            buffers.put(bufferId, buffer = new BufferState());
        }
        return buffer;
    }

    private boolean isAborted(String bufferId) {
        return abortedBuffers.contains(bufferId);
    }

    /**
     * Receives the outcome of a buffer, either completion with the held messages or abort; both
     * may run synchronously inside the start, stop or abort call.
     */
    public interface BufferingCompleteCallback {
        void onBufferingComplete(@NonNull String bufferId, List<Message> messages);
        void onBufferingAborted(@NonNull String bufferId, List<Message> messages);
    }
    
    /**
     * Tracks which markers have arrived as a sum of flags, together with the held messages.
     */
    private static class BufferState {
        
        /**
         * Separate bits 1 and 4 make the two markers sum to 5 in either order: 4 then 1, or 1 then
         * 4.
         */
        private static final int LAST_RECEIVED = 1;
        private static final int FIRST_RECEIVED = 4;
        private static final int BUFFERING_COMPLETE = LAST_RECEIVED | FIRST_RECEIVED;

        final AtomicInteger status = new AtomicInteger(0);
        /**
         * Keeps insertion order, which is the order replayed on release; bufferIfNecessary and
         * stopBuffering access it under this object's monitor.
         */
        final List<Message> messages = new LinkedList<Message>();

        synchronized void abort() {
        }

        /**
         * @return Whether buffering complete (i.e. both first-from-new and last-from-old have been received)
         */
        synchronized boolean onFirstFromNew() {
            // addAndGet returns the new sum, so this is true only when the result is exactly 5, as
            // when last-from-old (1) was already recorded.
            int old = status.addAndGet(FIRST_RECEIVED);
            if (old==BUFFERING_COMPLETE) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * @return Whether buffering complete (i.e. both first-from-new and last-from-old have been received)
         */
        synchronized boolean onLastFromOld() {
            // Mirrors onFirstFromNew: an earlier 4 plus this 1 gives 5.
            int old = status.addAndGet(LAST_RECEIVED);
            if (old==BUFFERING_COMPLETE) {
                return true;
            } else {
                return false;
            }
        }
        
        boolean hasLastFromOld() {
            // Tests the bit rather than the sum; in this class it is used only in assertions.
            if ((status.get() & LAST_RECEIVED) > 0) {
                return true;
            }
            return false;
        }

        boolean hasFirstFromNew() {
            if ((status.get() & FIRST_RECEIVED) > 0) {
                return true;
            }
            return false;
        }
    }

}
