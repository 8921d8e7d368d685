/*
 * Groups the serializable records that lossless resilience emits for each segment event: an
 * acknowledgement, an inbound message before and after processing, an outbound message sent, and
 * the set-up of a new backup. Each record extends SegmentEventRecord with the master node and
 * segment, then adds a message descriptor and, for inbound and outbound events, the message
 * itself. The initialisation record instead carries the whole replicated context: source id,
 * trackers, unacknowledged outbound store, application state and last sequence number. Fields are
 * package-private and final, so only code in this package reads them once a record is built.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public class LosslessEventRecords {

    /**
     * The private constructor keeps this class a namespace only; just the nested record types are
     * instantiated.
     */
    private LosslessEventRecords() {}

    public static class AckRecord extends ResilienceEventRecords.SegmentEventRecord {
        /**
         * Explicit UIDs keep the serialized form stable. Changing a record's fields without
         * reviewing its UID can break reading records written by nodes that run the other layout.
         */
        private static final long serialVersionUID = -395545110251345520L;
    
        /**
         * Identifies the message that is being acknowledged; the toString label calls it the
         * original.
         */
        final MessageDescriptor descriptor;
        
        public AckRecord(NodeId master, String segment, MessageDescriptor descriptor) {
            super(master, segment);
            this.descriptor = descriptor;
        }

        public String toString() {
            return super.toString()+" original=("+descriptor+")";
        }
    }
    
    public static class InboundPreProcessedRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = 8419990295293113914L;
    
        final MessageDescriptor descriptor;
        final Message msg;
        
        /**
         * Holds both the descriptor and the full message, so a backup could reprocess it. This
         * separates it from InboundProcessedRecord, which has the same fields but marks a later
         * stage.
         */
        public InboundPreProcessedRecord(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            super(master, segment);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }
    
    public static class InboundProcessedRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = 9104960374748208573L;
    
        final MessageDescriptor descriptor;
        final Message msg;
        
        public InboundProcessedRecord(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            super(master, segment);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }
    
    /**
     * Keeps the sent message alongside its descriptor, so a copy stays available after the send.
     */
    public static class OutboundSentRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = -7661975043155248786L;
    
        final MessageDescriptor descriptor;
        final Message msg;
        
        public OutboundSentRecord(NodeId master, String segment, MessageDescriptor descriptor, Message msg) {
            super(master, segment);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        public String toString() {
            return super.toString()+" outbound=("+descriptor+")";
        }
    }
    
    /**
     * Built once for each new backup of a segment. The segment itself comes from the summary
     * passed to the superclass rather than from a field here.
     */
    public static class LosslessSegmentBackupInitialisationRecord extends ResilienceEventRecords.SegmentBackupInitialisationRecord {
        private static final long serialVersionUID = 2016430933028843105L;
        
        final SourceId sourceId;
        final InboundMessageTracker recentInbounds;
        final MessageStore unackedOutbounds;
        final Serializable state;
        /**
         * Taken from the constructor's mostRecentUsedSeqNum argument; it is the only field that
         * toString reports.
         */
        final long mostRecentUsedSequenceNumber;
        final MissedMessagesTracker missedMessagesTracker;
        
        public LosslessSegmentBackupInitialisationRecord(NodeId master, SourceId source, InboundMessageTracker recentInbounds, MessageStore unackedOutbounds, Serializable state, long mostRecentUsedSeqNum, MissedMessagesTracker missedMessagesTracker, SegmentSummary summary) { 
            super(master, summary);
            this.sourceId = source;
            this.recentInbounds = recentInbounds;
            this.unackedOutbounds = unackedOutbounds;
            this.state = state;
            this.mostRecentUsedSequenceNumber = mostRecentUsedSeqNum;
            this.missedMessagesTracker = missedMessagesTracker;
        }
        
        @Override
        public String toString() {
            // Only the sequence number is appended; the state, trackers and message store are left
            // out of the text.
            return super.toString()+"; seqNum="+mostRecentUsedSequenceNumber;
        }
    }
}
