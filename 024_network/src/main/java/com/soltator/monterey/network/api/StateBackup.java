package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * Holds a copy of an application's state on a resilience master or replica, kept up to date
 * from the checkpoints and deltas that the application replicates through its
 * {@link ResilienceSupport}.
 */
public interface StateBackup {

    /**
     * A change to an application's state, replicated instead of a whole checkpoint; only a
     * backup that knows the application's state can apply it.
     */
    public interface StateDelta extends Serializable {
    }

    /** the state as it stands after every checkpoint and delta applied so far */
    public Serializable getState();

    /** replaces the held state by the given one */
    public void onCheckpoint(Serializable state);

    /** applies the given change to the held state */
    public void onDelta(StateDelta delta);
}
