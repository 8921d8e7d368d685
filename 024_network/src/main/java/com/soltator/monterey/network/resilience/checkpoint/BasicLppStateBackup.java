package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.api.LppStateBackup;
import com.soltator.monterey.network.api.StateBackup;

import java.io.Serializable;

/**
 * The LPP-state backup used when the application gives none: keeps the last checkpointed state,
 * and cannot apply deltas (whose meaning only the application knows).
 */
public class BasicLppStateBackup implements LppStateBackup {

    /**
     * Volatile, so a state written on one thread is seen by getState() on another.
     */
    private volatile Serializable state;

    @Override
    public void initialize(Serializable state) {
        this.state = state;
    }

    @Override
    public Serializable getState() {
        return state;
    }

    @Override
    public void onCheckpoint(Serializable state) {
        this.state = state;
    }

    @Override
    public void onDelta(StateBackup.StateDelta delta) {
        // Always throws: only the application knows how to apply a delta to its own state.
        throw new UnsupportedOperationException("State deltas not supported by "+getClass().getSimpleName()+"; the application must supply an lpp-state backup to use deltas: delta="+delta);
    }
}
