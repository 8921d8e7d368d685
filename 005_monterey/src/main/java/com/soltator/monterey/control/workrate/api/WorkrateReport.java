package com.soltator.monterey.control.workrate.api;

import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;
import java.util.Collection;

/**
 * A report of the work a node did over a period, as a set of named {@link WorkrateItem}s.
 */
public interface WorkrateReport extends Iterable<WorkrateItem>, Serializable {

    /** Adds the item, replacing any item of the same name. */
    void addItem(WorkrateItem item);

    void addItems(Collection<? extends WorkrateItem> items);

    /** When the report was made (epoch millis). */
    long getReportTime();

    /** The length of the period reported on, in millis. */
    long getReportPeriodDuration();

    /**
     * The node that made the report.
     */
    NodeId getSourceNodeAddress();

    /** When the report was received (epoch millis), or -1 if not recorded. */
    long getReportReceiptTime();

    Collection<WorkrateItem> getWorkrateItems();

    /** The item of that name, or null. */
    WorkrateItem getWorkrateItem(String name);
}
