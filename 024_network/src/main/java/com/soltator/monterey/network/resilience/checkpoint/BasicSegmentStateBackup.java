package com.soltator.monterey.network.resilience.checkpoint;

import com.soltator.monterey.network.api.SegmentStateBackup;
import com.soltator.monterey.network.api.SenderReference;
import com.soltator.monterey.network.api.StateBackup;

import java.io.Serializable;

/**
 * The segment-state backup used when the application gives none: keeps the last checkpointed
 * state, and cannot apply deltas or replay requests (whose meaning only the application knows).
 */
public class BasicSegmentStateBackup implements SegmentStateBackup {

    /**
     * Used only to name the segment in error messages.
     */
    private volatile String segment;
    /**
     * Volatile, so a state written on one thread is seen by getState() on another.
     */
    private volatile Serializable state;

    @Override
    public void initialize(String segment, Serializable state) {
        this.segment = segment;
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
        throw new UnsupportedOperationException("State deltas not supported by "+getClass().getSimpleName()+"; the application must supply a segment-state backup to use deltas: segment="+segment+"; delta="+delta);
    }

    @Override
    public void onMediation(SenderReference senderRef, Object data) {
        // Always throws; the message names the sender but not the request data.
        throw new UnsupportedOperationException("Replaying requests not supported by "+getClass().getSimpleName()+"; the application must supply a segment-state backup: segment="+segment+"; sender="+senderRef);
    }
}
