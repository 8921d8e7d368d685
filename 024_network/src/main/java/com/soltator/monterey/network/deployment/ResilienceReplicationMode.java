package com.soltator.monterey.network.deployment;

/**
 * Whether a resilience master waits for its replicas to acknowledge each replicated event (SYNC)
 * or carries on without waiting (ASYNC).
 */
public enum ResilienceReplicationMode {
    /**
     * The master waits for its replicas to acknowledge each event.
     */
    SYNC,
    ASYNC;
}
