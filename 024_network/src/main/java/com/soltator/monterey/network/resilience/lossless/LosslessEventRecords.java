/*
 * Groups the serializable event records for a segment under lossless resilience. Each record
 * carries the master node and segment id from its base type plus the descriptor and, for most
 * records, the message. One record bundles everything needed to start a segment backup. Fields are
 * package-private finals read directly by code in this package, and each toString appends the
 * descriptor or sequence number to the base text.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public class LosslessEventRecords {

    private LosslessEventRecords() {
        // prevent instantiation
    }
    
    /**
     * Bundles for a backup the source id, a tracker of inbound messages, a store of outbound
     * messages, the segment state, the last used sequence number and the missed-messages tracker,
     * alongside the base record's master and summary.
     */
    public static class LosslessSegmentBackupInitialisationRecord extends ResilienceEventRecords.SegmentBackupInitialisationRecord {

        private static final long serialVersionUID = 2016430933028843105L;
        
        final SourceId sourceId;
        final InboundMessageTracker recentInbounds;
        final MessageStore unackedOutbounds;
        final Serializable state;
        /**
         * A raw long rather than a SequenceNumber, so it can seed a generator directly.
         */
        final long mostRecentUsedSequenceNumber;
        final MissedMessagesTracker missedMessagesTracker;

        public LosslessSegmentBackupInitialisationRecord(NodeId master, SourceId sourceId, InboundMessageTracker recentInbounds, MessageStore unackedOutbounds,
                Serializable state, long mostRecentUsedSequenceNumber, MissedMessagesTracker missedMessagesTracker, SegmentSummary segmentSummary) {
            super(master, segmentSummary);
            this.sourceId = sourceId;
            this.recentInbounds = recentInbounds;
            this.unackedOutbounds = unackedOutbounds;
            this.state = state;
            this.mostRecentUsedSequenceNumber = mostRecentUsedSequenceNumber;
            this.missedMessagesTracker = missedMessagesTracker;
        }
        
        @Override
        public String toString() {
            return super.toString()+"; seqNum="+mostRecentUsedSequenceNumber;
        }
    }

    /**
     * Records an outgoing message with its descriptor so the exact message can be found again.
     */
    public static class OutboundSentRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = -7661975043155248786L;
        
        final MessageDescriptor descriptor;
        final Message msg;

        public OutboundSentRecord(NodeId master, String segmentId, MessageDescriptor descriptor, Message msg) {
            super(master, segmentId);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        @Override
        public String toString() {
            return super.toString()+" outbound=("+descriptor+")";
        }
    }

    /**
     * Same shape as InboundProcessedRecord; only the class tells the two steps apart.
     */
    public static class InboundPreProcessedRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = 8419990295293113914L;
        
        final MessageDescriptor descriptor;
        final Message msg;

        public InboundPreProcessedRecord(NodeId master, String segmentId, MessageDescriptor descriptor, Message msg) {
            super(master, segmentId);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        @Override
        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * Carries the message as well as the descriptor, so the record stands alone without the
     * matching pre-processed record.
     */
    public static class InboundProcessedRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = 9104960374748208573L;
        
        final MessageDescriptor descriptor;
        final Message msg;

        public InboundProcessedRecord(NodeId master, String segmentId, MessageDescriptor descriptor, Message msg) {
            super(master, segmentId);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        @Override
        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * Carries only the descriptor of the original message, with no message body.
     */
    public static class AckRecord extends ResilienceEventRecords.SegmentEventRecord {
        private static final long serialVersionUID = -395545110251345520L;
        
        final MessageDescriptor descriptor;

        public AckRecord(NodeId master, String segmentId, MessageDescriptor descriptor) {
            super(master, segmentId);
            this.descriptor = descriptor;
        }
        
        @Override
        public String toString() {
            return super.toString()+" original=("+descriptor+")";
        }
    }
}
