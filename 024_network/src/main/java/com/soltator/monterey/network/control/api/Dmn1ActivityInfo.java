/*
 * Read-only access to per-node activity. Workrate and machine-load reports can be fetched for a
 * single node id, or for all nodes as maps keyed by node id. A group summariser aggregates figures
 * over the node records that a filter selects.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;

import java.util.Collection;
import java.util.Map;

/**
 * Summary of node activity.
 */
public interface Dmn1ActivityInfo extends CdmActivityInfo {

    public WorkrateReport getWorkrateReport(NodeId nodeId);
    
    public MachineLoadReport getMachineLoadReport(NodeId nodeId);
    
    public Map<NodeId,WorkrateReport> getAllWorkrateReports();
    
    public Map<NodeId,MachineLoadReport> getAllMachineLoadReports();

    /**
     * The filter decides which node records go into the summary; the profile string is passed
     * along with it.
     */
    public NodeGroupActivitySummariser getGroupSummariser(String profile, Filter<NodeRecord> filter);

    /**
     * Provides aggregated information for a selection of nodes.
     */
    public static interface NodeGroupActivitySummariser {
        int getNodeCount();
        Collection<NodeId> getNodes();
        double getAveageMachineLoad();
        /**
         * The largest comms queue length among the selected nodes.
         */
        double getMaxCommsQueueLength();

        // total inbound msgs per second
        double getTotalMsgsPerSecInbound();
        
        // average inbound msgs per second
        double getAverageMsgsPerSecInbound();
    }
}
