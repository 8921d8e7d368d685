package com.soltator.monterey.network.resilience;

import java.io.Serializable;

/**
 * An event that a resilience master replicates to its replicas (see {@link ResilienceEventRecords}).
 */
public interface ResilienceEventRecord extends Serializable {

    /**
     * A record that sets up a replica's whole backup, sent when a replica joins the replica set.
     */
    public interface ResilienceInitRecord extends ResilienceEventRecord {
    }
}
