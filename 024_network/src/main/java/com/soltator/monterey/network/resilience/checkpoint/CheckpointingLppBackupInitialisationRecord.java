package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.resilience.ResilienceEventRecords;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;

/**
 * Backup initialisation record for checkpoint mode of an LPP; it carries the LPP's full state
 * alongside the master and LPP id held by the superclass.
 */
public class CheckpointingLppBackupInitialisationRecord extends ResilienceEventRecords.LppBackupInitialisationRecord {

    private static final long serialVersionUID = 2873349120488136917L;

    private final Serializable state;

    public CheckpointingLppBackupInitialisationRecord(NodeId master, SourceId lppId, Serializable state) {
        super(master, lppId);
        // Stored as given, without a copy, and serialized along with the record.
        this.state = state;
    }

    public Serializable getState() {
        return state;
    }
}
