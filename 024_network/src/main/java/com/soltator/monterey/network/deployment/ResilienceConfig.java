/*
 * Holds a resilience mode, replication mode, replica count and optional strategy, and rejects
 * inconsistent combinations when it is constructed. The fields have no setters, so a constructed
 * value keeps the state it was validated with.
 */
package com.soltator.monterey.network.deployment;

import java.io.Serializable;

public class ResilienceConfig implements Serializable {
    
    private static final long serialVersionUID = 4536918022751787928L;

    private ResilienceMode mode;
    private ResilienceReplicationMode replicationMode;
    private int numReplicas;
    private String strategy;
    
    private ResilienceConfig() {
    }
    
    public ResilienceConfig(ResilienceMode mode, int numReplicas) {
        // Shorthand for synchronous replication with no strategy.
        this(mode, ResilienceReplicationMode.SYNC, numReplicas, null);
    }
    
    public ResilienceConfig(ResilienceMode mode, ResilienceReplicationMode replicationMode, int numReplicas, String strategy) {
        this.mode = mode;
        // When the mode is NONE, any given replication mode, even null, is replaced with SYNC.
        this.replicationMode = mode == ResilienceMode.NONE ? ResilienceReplicationMode.SYNC : replicationMode;
        this.numReplicas = numReplicas;
        this.strategy = strategy;
        
        // The checks run after the fields are assigned so that each message can include toString.
        // For example, (NONE, 0) passes, while (NONE, 2), a non-NONE mode with 0 replicas, and any
        // negative count are rejected.
        if (mode == null) {
            throw new NullPointerException("Invalid resilience configuration (mode must be set): "+toString());
        }
        // Tests the argument rather than the field, because the field was already defaulted above.
        if (mode != ResilienceMode.NONE && replicationMode == null) {
            throw new NullPointerException("Invalid resilience configuration (replication mode must be set): "+toString());
        }
        if (numReplicas < 0) {
            throw new IllegalArgumentException("Invalid resilience configuration (replicas must not be negative): "+toString());
        }
        if (mode == ResilienceMode.NONE && numReplicas > 0) {
            throw new IllegalArgumentException("Invalid resilience configuration (cannot have replicas when mode is NONE): "+toString());
        }
        if (mode != ResilienceMode.NONE && numReplicas == 0) {
            throw new IllegalArgumentException("Invalid resilience configuration (must have replicas when resilience mode is "+mode+"): "+toString());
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
    
    @Override
    public String toString() {
        // The replication mode is not included in this text.
        return "mode="+mode+"; replicas="+numReplicas+(strategy != null ? "; strategy="+strategy : "");
    }
}
