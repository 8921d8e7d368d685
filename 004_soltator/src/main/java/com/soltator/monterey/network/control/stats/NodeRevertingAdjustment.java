/*
 * Blanks out the workrate of a node that is leaving: every item passed through it becomes null, so
 * the estimate drops it.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.node.api.NodeId;

class NodeRevertingAdjustment extends Adjustment {

    NodeId nodeReverting;
    
    protected NodeRevertingAdjustment(LegacyCdmNetworkInfo networkInfo, NodeId node) {
        // No transition id, since it is attached directly to the node's model rather than
        // registered by id.
        super(networkInfo, null);
        this.nodeReverting = node;
    }
                
    @Override
    public boolean canExpire() {
        // Never reports expiry, so the recomputation loop keeps it in the node's queue.
        return false;
    }
   
    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem) {
        // passes nothing on for a reverting node
        return null;
    }

    @Override
    public String toString() {
        return "NodeReverting["+nodeReverting+"]";
    }

}
