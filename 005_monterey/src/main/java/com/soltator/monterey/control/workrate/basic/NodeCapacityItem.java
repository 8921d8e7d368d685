package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

/**
 * How busy a node is: its queue lengths (a snapshot) and the idle time of its main and replication
 * threads over the report period. Reported under the name "NodeCapacityItem".
 */
public interface NodeCapacityItem extends WorkrateItem {

    int getIncomingControlQueueLength();

    int getIncomingDataplaneQueueLength();

    /**
     * Together with the control and dataplane queues, this sums to getAggregatedQueueLength(). For
     * example 2 + 5 + 1 = 8.
     */
    int getIncomingReplicationQueueLength();

    /** The sum of the three queue lengths. */
    int getAggregatedQueueLength();

    /** Idle time of the main message thread over the period, in millis. */
    double getMainMessageIdleTime();

    /** Idle time of the replication thread over the period, in millis. */
    double getReplicationIdleTime();

    /**
     * The fraction (0 to 1) of the given period that the busier of the two threads spent
     * processing.
     */
    double getNormalisedProcessingTime(double duration);
}
