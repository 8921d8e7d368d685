package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.proc.MachineLoadData;

import java.util.Map;
import java.util.Set;

/**
 * What a policy reads about the pool it manages: the nodes in the pool, how busy each of them is,
 * and how busy each item (segment, or input node) on a node is. Workrates are in messages per
 * second; a negative value means unknown (e.g. the node or item is in transition).
 *
 * @param <NodeT> how the pool's nodes are identified
 * @param <ItemOnNode> the items the nodes carry and the policies move between nodes
 */
public interface PolicyGenericSource<NodeT, ItemOnNode> {

    /** a short name for the pool, used in log messages */
    public String getAbbr();

    /**
     * The coldest- and hottest-node searches iterate over this set.
     */
    public Set<NodeT> getPoolContents();

    public String getNodeName(NodeT node);

    /** whether the node belongs to this pool */
    public boolean isInterestedIn(NodeT node);

    /** size of the pool, counting the nodes expected to arrive and not those expected to leave */
    public int getPoolPredictedSize();

    public double getPoolPredictedWorkrateTotal();

    /** the node's workrate, or -1 if unknown */
    public double getWorkrateByNode(NodeT node);

    /**
     * This holds one entry per node, in messages per second; a negative value means unknown, as in
     * getWorkrateByNode.
     */
    public Map<NodeT,Double> makeWorkrateByNodeMap();

    /** the workrate of each item on the node, or null if unavailable */
    public Map<ItemOnNode,Double> makeWorkrateByItemMap(NodeT node);

    /**
     * A source over a pool of network nodes, which also gives each node's record and reports.
     */
    public static interface PolicyGenericNodeSource<ItemOnNode> extends PolicyGenericSource<NodeId, ItemOnNode> {

        /**
         * This gives the record for a node identified by NodeId, the node type of this kind of
         * source.
         */
        public NodeRecord getNodeRecord(NodeId node);

        /** the node's (predicted) workrate report, or null if none */
        public WorkrateReport getWorkrateReport(NodeId node);

        /** the node's machine load, or null if none */
        public MachineLoadData getMachineLoadData(NodeId node);
    }
}
