package com.soltator.monterey.network.deployment;

/**
 * How a deployment backs up segment and LPP state: not at all, by checkpoints (state and deltas
 * only), or losslessly (state plus every in-flight message).
 */
public enum ResilienceMode {
    /**
     * Nothing is backed up; segment and LPP state have no replica.
     */
    NONE,
    CHECKPOINT,
    LOSSLESS;
}
