/*
 * Carries, for a checkpointing backup of a segment, the master node and segment summary held by
 * the base record plus the checkpointed state object itself.
 */
package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

public class CheckpointingSegmentBackupInitialisationRecord extends ResilienceEventRecords.SegmentBackupInitialisationRecord {

    private static final long serialVersionUID = -6569970817152930670L;
    
    /**
     * Stored exactly as passed; the constructor does no null check, so getState can return null.
     */
    private final Serializable state;

    public CheckpointingSegmentBackupInitialisationRecord(NodeId master, Serializable state, SegmentSummary segmentSummary) {
        super(master, segmentSummary);
        
        this.state = state;
    }
    
    public Serializable getState() {
        return state;
    }
}
