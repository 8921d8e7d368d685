/*
 * Holds the LPP counterparts of the segment event records: sent, pre-processed, processed and
 * acknowledged messages. Each is keyed by master node and the LPP's SourceId through
 * LppEventRecord instead of by a segment id.
 */
package com.soltator.monterey.network.resilience.lossless;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

public class LosslessLppEventRecords {

    private LosslessLppEventRecords() {
        // prevent instantiation
    }
    

    /**
     * Keeps the outgoing message with its descriptor, keyed by the sending LPP's SourceId.
     */
    public static class OutboundSentRecord extends ResilienceEventRecords.LppEventRecord {
        private static final long serialVersionUID = -2773694822802796797L;
        
        final MessageDescriptor descriptor;
        final Message msg;

        public OutboundSentRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor, Message msg) {
            super(master, lppId);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        @Override
        public String toString() {
            return super.toString()+" outbound=("+descriptor+")";
        }
    }

    /**
     * Same fields as InboundProcessedRecord; the class alone marks which step is recorded.
     */
    public static class InboundPreProcessedRecord extends ResilienceEventRecords.LppEventRecord {
        private static final long serialVersionUID = 13244083829679580L;
        
        final MessageDescriptor descriptor;
        final Message msg;

        public InboundPreProcessedRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor, Message msg) {
            super(master, lppId);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        @Override
        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * Includes the message itself, not just the descriptor, for the processed step.
     */
    public static class InboundProcessedRecord extends ResilienceEventRecords.LppEventRecord {
        private static final long serialVersionUID = 3083920544433030264L;
        
        final MessageDescriptor descriptor;
        final Message msg;

        public InboundProcessedRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor, Message msg) {
            super(master, lppId);
            this.descriptor = descriptor;
            this.msg = msg;
        }
        
        @Override
        public String toString() {
            return super.toString()+" inbound=("+descriptor+")";
        }
    }

    /**
     * Holds only the descriptor of the acknowledged original, with no message body.
     */
    public static class AckRecord extends ResilienceEventRecords.LppEventRecord {
        private static final long serialVersionUID = 5005857704124246331L;
        
        final MessageDescriptor descriptor;

        public AckRecord(NodeId master, SourceId lppId, MessageDescriptor descriptor) {
            super(master, lppId);
            this.descriptor = descriptor;
        }
        
        @Override
        public String toString() {
            return super.toString()+" original=("+descriptor+")";
        }
    }
}
