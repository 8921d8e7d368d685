/*
 * Hands out increasing sequence numbers from an atomic counter, seeded with a starting value taken
 * either from a plain long or from a tracker. The tracker records the highest sequence number seen
 * on outbound messages, so a generator built from it continues after that number.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;

import java.util.concurrent.atomic.AtomicLong;

class SequenceNumberGenerator {
    
    private final AtomicLong num = new AtomicLong();
    
    SequenceNumberGenerator() {
    }
    
    /**
     * Copies the tracker's value once, so later tracker updates don't affect this generator.
     */
    SequenceNumberGenerator(MostRecentSequenceNumberTracker tracker) {
        num.set(tracker.mostRecent);
    }
    
    public SequenceNumberGenerator(long mostRecent) {
        num.set(mostRecent);
    }
    
    /**
     * Increments before reading, so a counter seeded with 5 yields 6 first; concurrent callers
     * each get a distinct value.
     */
    SequenceNumber nextSequenceNumber() {
        return new SequenceNumber(num.incrementAndGet());
    }
    
    long getMostRecent() {
        return num.get();
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append("SeqNumGenerator=").append(num.get()).toString(); 
    }
    
    static class MostRecentSequenceNumberTracker {
        
        private volatile long mostRecent;
        
        MostRecentSequenceNumberTracker(long mostRecent) {
            this.mostRecent = mostRecent;
        }
        
        void onOutboundMessage(Message msg) {
            // Long.parseLong throws NumberFormatException when the header is absent or not
            // numeric.
            long seqNum = Long.parseLong(msg.getHeader("resilience.seq"));
            // Taking the maximum stops out-of-order messages from lowering the value: seeing 7
            // then 5 leaves 7.
            mostRecent = Math.max(mostRecent, seqNum);
        }

        void onOutboundMessage(MessageDescriptor descriptor) {
            mostRecent = Math.max(mostRecent, descriptor.sequenceNumber.toLong());
        }
        
        @Override
        public String toString() {
            return new StringBuilder().append("SeqNumTracker=").append(mostRecent).toString(); 
        }
    }
}
