/*
 * Holds a resilience setting (mode, replication mode, replica count and an optional strategy
 * name), and the constructor rejects combinations that disagree.
 */
package com.soltator.monterey.network.deployment;

import java.io.Serializable;

public class ResilienceConfig implements Serializable {

    private static final long serialVersionUID = 4536918022751787928L;
    private ResilienceMode mode;
    private ResilienceReplicationMode replicationMode;
    private int numReplicas;
    private String strategy;

    @SuppressWarnings("unused")
    private ResilienceConfig() {
    }

    /**
     * Defaults replication to SYNC and strategy to null.
     */
    public ResilienceConfig(ResilienceMode mode, int numReplicas) {
        this(mode, ResilienceReplicationMode.SYNC, numReplicas, null);
    }

    /**
     * Fields are set before the checks so exception messages can print them. Mode must be
     * non-null, and replication mode must be non-null unless mode is NONE. Replicas must be
     * exactly 0 for NONE and at least 1 otherwise: (NONE, 0) passes, while (NONE, 1) and
     * (non-NONE, 0) throw.
     */
    public ResilienceConfig(ResilienceMode mode, ResilienceReplicationMode replicationMode, int numReplicas, String strategy) {
        this.mode = mode;
        // With NONE the given replication mode is ignored and SYNC is stored.
        this.replicationMode = (mode == ResilienceMode.NONE ? ResilienceReplicationMode.SYNC : replicationMode);
        this.numReplicas = numReplicas;
        this.strategy = strategy;

        if (mode == null) {
            throw new NullPointerException("Invalid resilience configuration (mode must be set): " + toString());
        }
        if (mode != ResilienceMode.NONE && replicationMode == null) {
            throw new NullPointerException("Invalid resilience configuration (replication mode must be set): " + toString());
        }
        if (numReplicas < 0) { 
            throw new IllegalArgumentException("Invalid resilience configuration (replicas must not be negative): " + toString()); 
        }
        if (mode == ResilienceMode.NONE && numReplicas > 0) { 
            throw new IllegalArgumentException("Invalid resilience configuration (cannot have replicas when mode is NONE): " + toString()); 
        }
        if (mode != ResilienceMode.NONE && numReplicas == 0) { 
            throw new IllegalArgumentException("Invalid resilience configuration (must have replicas when resilience mode is " + mode + "): " + toString()); 
        }
    }

    public ResilienceMode getMode() {
        return mode;
    }

    public ResilienceReplicationMode getReplicationMode() {
        return replicationMode;
    }

    public int getNumReplicas() {
        return numReplicas;
    }

    public String getStrategy() {
        return strategy;
    }

    /**
     * Leaves out the replication mode and shows the strategy only when it is set.
     */
    @Override
    public String toString() {
        return "mode=" + mode + "; replicas=" + numReplicas + (strategy!=null ? "; strategy=" + strategy : "");
    }
}
