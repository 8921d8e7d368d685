package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

/**
 * The total messages a node received and sent (and bytes it wrote) over the report period.
 * Reported under the name "TotalMessageWorkrate".
 */
public interface TotalMessageWorkrateItem extends WorkrateItem {

    /**
     * Totals over the report period, held as double rather than int.
     */
    double getReceivedMessageCount();

    double getSentMessageCount();

    /** Bytes written, or negative if not measured. */
    double getBytesWritten();
}
