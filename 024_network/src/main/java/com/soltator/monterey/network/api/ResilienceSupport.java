package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Lets a client gateway or segment service replicate its state to its backups.
 */
public interface ResilienceSupport {

    /** replicates the whole state; returns once the state is replicated */
    public void checkpoint(Serializable state);

    /** replicates a change to the state, which the backups apply to their copy */
    public void delta(StateBackup.StateDelta delta);

    /**
     * Whether the message being handled may already have been handled before (e.g. it is being
     * replayed after a failover), so its effects may already be in the state.
     */
    public boolean isCurrentPotentialDuplicate();
}
