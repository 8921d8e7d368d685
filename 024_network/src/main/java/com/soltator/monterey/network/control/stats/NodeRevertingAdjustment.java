package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.node.api.NodeId;

/**
 * Marker adjustment for a node being reverted; it drops every workrate item of that node, so no
 * work is predicted from a node that is leaving, and never expires by itself.
 */
class NodeRevertingAdjustment extends Adjustment {
    NodeId nodeReverting;
    
    protected NodeRevertingAdjustment(LegacyCdmNetworkInfo networkInfo, NodeId node) {
        super(networkInfo, null);
        this.nodeReverting = node;
    }
    /**
     * Returning null removes the workrate item from the adjusted estimate.
     */
    @Override public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem) { return null; }
    @Override public boolean canExpire() { return false; }
    @Override public String toString() { return "NodeReverting["+nodeReverting+"]"; }
}
