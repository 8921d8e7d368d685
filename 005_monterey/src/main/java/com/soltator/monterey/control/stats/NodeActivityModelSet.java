package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;

/**
 * The activity models kept for one node.
 */
public interface NodeActivityModelSet {

    /**
     * The node whose reports feed these models.
     */
    NodeRecord getNodeRecord();

    /** The reports exactly as last received. */
    NodeActivityModel activityLastKnown();

    /** The recent reports rolled up over a fixed period. */
    NodeActivityModel activityRolledUp();

    /** The activity expected once the transitions in progress have taken effect. */
    NodeActivityModel activityPredicted();
}
