package com.soltator.monterey.control.workrate.api;

import java.util.Collection;

/**
 * Something that contributes items to a node's workrate reports.
 */
public interface WorkrateContributor {

    /**
     * Adds this contributor's items for the period since the last report, starting a new period.
     */
    void contributeWorkrateItems(WorkrateReport report);

    /**
     * This contributor's items so far in the current period, without starting a new period.
     */
    Collection<WorkrateItem> peekWorkrateItems();
}
