/*
 * Serializable record types that a master puts into replication messages for the replicant
 * processors. There are two families: segment records keyed by a segment name with getters, and
 * LPP records exposing public master and lppId fields. Each family has an initialisation record, a
 * full-state checkpoint and a delta, and the processors' doHandleReplicationEvent picks a hook by
 * these classes. EventBatchRecord groups several records under one master, which is also the
 * target of the batch's ack.
 */
package com.soltator.monterey.network.resilience;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.api.StateBackup.StateDelta;
import com.soltator.monterey.network.resilience.ResilienceEventRecord.ResilienceInitRecord;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Replication event records that are sent to the replicant by the master.
 */
public class ResilienceEventRecords {

    /**
     * A holder for the nested types only, never instantiated.
     */
    private ResilienceEventRecords() {
    }

    /**
     * The master field is where the replicant sends the single ack for the batch.
     */
    public static class EventBatchRecord<T extends ResilienceEventRecord> implements Serializable {
        private static final long serialVersionUID = 6452665253615965630L;
        
        public final NodeId master;
        private final List<T> records;
        
        /**
         * Accepting ? extends T lets a list of a narrower record type be passed. The stored list
         * is the result of CollectionsUtils.unmodifiableCopy rather than the caller's list.
         */
        public EventBatchRecord(NodeId master, List<? extends T> records) {
            this.master = master;
            this.records = CollectionsUtils.unmodifiableCopy(records);
        }
        
        public List<T> getRecords() {
            return records;
        }
        
        public String toString() {
            return getClass().getSimpleName()+" master="+master+"; batch=["+records+"]";
        }
    }

    /**
     * The replicant uses the master both for discard matching and as the target of acks for single
     * events.
     */
    public static abstract class SegmentEventRecord implements ResilienceEventRecord {
        private static final long serialVersionUID = 6787391786936846955L;
        
        private final NodeId master;
        private final String segment;
        
        public SegmentEventRecord(NodeId master, String segment) {
            this.master = master;
            this.segment = segment;
        }
        
        public String getSegment() {
            return segment;
        }
        
        public NodeId getMaster() {
            return master;
        }
        
        public String toString() {
            return getClass().getSimpleName()+" segment="+segment+", master="+master;
        }
    }

    /**
     * Base for LPP backups keyed by SourceId. toString shows only the master, not lppId.
     */
    public static abstract class LppEventRecord implements ResilienceEventRecord {

        private static final long serialVersionUID = -4173871280993235875L;

        public final NodeId master;
        public final SourceId lppId;

        public LppEventRecord(NodeId master, SourceId lppId) {
            this.master = master;
            this.lppId = lppId;
        }

        public String toString() {
            return getClass().getSimpleName()+" master="+master;
        }
    }
    
    /**
     * The record's segment name is derived from summary.getUid(), so a null summary throws
     * NullPointerException in the constructor.
     */
    public static abstract class SegmentBackupInitialisationRecord extends SegmentEventRecord implements ResilienceInitRecord {
        private static final long serialVersionUID = 4541985548801837635L;
        
        private final SegmentSummary summary;
        
        public SegmentBackupInitialisationRecord(NodeId master, SegmentSummary summary) {
            super(master, summary.getUid());
            this.summary = summary;
        }
        
        public SegmentSummary getSegmentSummary() {
            return summary;
        }
    }

    /**
     * Abstract and without extra fields; only its class marks it as the event that makes the
     * replicant create an LPP backup.
     */
    public static abstract class LppBackupInitialisationRecord extends LppEventRecord implements ResilienceInitRecord {
        private static final long serialVersionUID = 3031857356317733273L;

        public LppBackupInitialisationRecord(NodeId master, SourceId sourceId) {
            super(master, sourceId);
        }
    }

    /**
     * Carries a full state snapshot, which the replicant passes to doStoreCheckpoint for its
     * segment.
     */
    public static class StateCheckpointRecord extends SegmentEventRecord {
        private static final long serialVersionUID = 5717183273947244210L;
        
        private final Serializable state;
        
        public StateCheckpointRecord(NodeId master, String segment, Serializable state) {
            super(master, segment);
            this.state = state;
        }
        
        public Serializable getState() {
            return state;
        }
    }

    /**
     * Carries a StateDelta, which the replicant passes to doStoreDelta for its segment.
     */
    public static class StateDeltaRecord extends SegmentEventRecord {
        private static final long serialVersionUID = 4771522573437233851L;
        
        private StateDelta delta;
        
        public StateDeltaRecord(NodeId master, String segment, StateDelta delta) {
            super(master, segment);
            this.delta = delta;
        }
        
        public StateDelta getDelta() {
            return delta;
        }
    }

    /**
     * The LPP counterpart of StateDeltaRecord, keyed by lppId instead of a segment name.
     */
    public static class LppStateDeltaRecord extends LppEventRecord {
        private static final long serialVersionUID = 5190605501267147629L;

        private final StateDelta delta;

        public LppStateDeltaRecord(NodeId master, SourceId lppId, StateDelta delta) {
            super(master, lppId);
            this.delta = delta;
        }

        public StateDelta getDelta() {
            return delta;
        }
    }

    /**
     * The LPP counterpart of StateCheckpointRecord, carrying a full Serializable state for one
     * lppId.
     */
    public static class LppStateCheckpointRecord extends LppEventRecord {
        private static final long serialVersionUID = 1396931038868098641L;

        private final Serializable state;

        public LppStateCheckpointRecord(NodeId master, SourceId lppId, Serializable state) {
            super(master, lppId);
            this.state = state;
        }

        public Serializable getState() {
            return state;
        }
    }
}
