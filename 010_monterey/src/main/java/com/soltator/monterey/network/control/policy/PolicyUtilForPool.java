package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.node.api.NodeId;

import java.util.Set;

/**
 * Finds nodes in a policy's pool: the coldest and hottest nodes, and the nodes whose incoming
 * queues show a backlog.
 */
public class PolicyUtilForPool<ItemOnNode> {

    /** a node with more messages than this queued is taken to be backlogged */
    public static int MAX_ACCEPTABLE_BACKLOG = 100;

    private final PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> source;

    /**
     * When not null, the nodes found backlogged so far; these are not checked again until the set
     * is cleared (the policy clears it at the start of each run).
     */
    public Set<NodeId> optionalCachedNodesWithBacklogDetected = null;

    public PolicyUtilForPool(PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> source) {
        this.source = source;
    }

    /**
     * Returns the number of messages queued at the node (as last reported), or 0 if unknown.
     */
    public int getBacklogQueueLength(NodeId node) {
        WorkrateReport wr = source.getWorkrateReport(node);
        // No report, or a report without a NodeCapacityItem, counts as no backlog, so such a node
        // is never taken as backlogged.
        if (wr == null) return 0;
        NodeCapacityItem capacity = (NodeCapacityItem) wr.getWorkrateItem("NodeCapacityItem");
        if (capacity == null) return 0;
        return capacity.getAggregatedQueueLength();
    }

    public boolean isNodeBacklogTooHigh(NodeId node) {
        // Once cached, a node stays backlogged until the set is cleared, even if its queue has
        // drained meanwhile.
        if (optionalCachedNodesWithBacklogDetected != null && optionalCachedNodesWithBacklogDetected.contains(node)) return true;
        // The limit is strictly more than: with 100, a queue of 100 is acceptable and 101 is not.
        boolean result = getBacklogQueueLength(node) > MAX_ACCEPTABLE_BACKLOG;
        if (result && optionalCachedNodesWithBacklogDetected != null) optionalCachedNodesWithBacklogDetected.add(node);
        return result;
    }

    /**
     * Returns the node of the pool with the lowest workrate, among those not excluded (null
     * excludes none), whose workrate is known and which are not backlogged; or null if there is
     * none.
     */
    public NodeId findColdestNodeExcluding(Set<NodeId> excluded) {
        NodeId result = null;
        // This starting value is never compared, because result is null until the first node
        // qualifies.
        double resultWorkrate = 0;
        for (NodeId node : source.getPoolContents()) {
            if (excluded != null && excluded.contains(node)) continue;
            double workrate = source.getWorkrateByNode(node);
            if (workrate < 0) continue;
            // Only the coldest search skips backlogged nodes; findHottestNodeExcluding has no such
            // check.
            if (isNodeBacklogTooHigh(node)) continue;
            // The strict comparison keeps the first of equally cold nodes, in pool iteration
            // order.
            if (result == null || workrate < resultWorkrate) {
                result = node;
                resultWorkrate = workrate;
            }
        }
        return result;
    }

    /**
     * Returns the node of the pool with the highest workrate, among those not excluded (null
     * excludes none) whose workrate is known; or null if there is none.
     */
    public NodeId findHottestNodeExcluding(Set<NodeId> excluded) {
        NodeId result = null;
        double resultWorkrate = 0;
        for (NodeId node : source.getPoolContents()) {
            if (excluded != null && excluded.contains(node)) continue;
            double workrate = source.getWorkrateByNode(node);
            if (workrate < 0) continue;
            if (result == null || workrate > resultWorkrate) {
                result = node;
                resultWorkrate = workrate;
            }
        }
        return result;
    }
}
