package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;

/**
 * One view (such as last known, rolled up, or predicted) of the activity of one node.
 */
public interface NodeActivityModel {

    /** The machine load, or null if none is known yet. */
    MachineLoadReport getMachineLoad();

    /** The workrate, or null if none is known yet. */
    WorkrateReport getNodeWorkrate();
}
