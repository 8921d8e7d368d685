package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.node.api.NodeId;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Watermark-based elasticity policy: the pool grows when its average workrate is above the pool
 * high-water mark and shrinks when it is below the pool low-water mark, in both cases to the size
 * that brings the average to the middle of the two pool marks; nodes are balanced against the node
 * water marks.
 *
 * @param <ItemOnNode>
 */
public class WatermarkElasticityPolicy<ItemOnNode> extends AbstractCommonElasticityPolicy<ItemOnNode> {

    public static final String NAME = "Watermark Elasticity";

    /** items moved onto or off one node in one balancing pass */
    static final int MAX_MIGRATIONS_PER_BALANCING_NODE = 1;

    public WatermarkElasticityPolicy(String name, LegacyPolicySourceAndActor<ItemOnNode> source) {
        super(name, source);
    }

    @Override
    public int getMaxMigrationsPerBalancingNode() {
        return MAX_MIGRATIONS_PER_BALANCING_NODE;
    }

    /**
     * The middle of the two pool marks, the average that growing and shrinking aim for; e.g. pool
     * marks 6 and 10 give 8.
     */
    private double getIdealPoolRate() {
        return (getConfiguration().poolLowWaterMark + getConfiguration().poolHighWaterMark) / 2;
    }

    @Override
    protected boolean growPool(Collection<NodeId> dirtyNodes) {
        int poolSize = getDataProvider().getPoolPredictedSize();
        // An empty pool has no average to compare, and returning here also avoids dividing by
        // zero.
        if (poolSize == 0)
            return false;

        double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
        double poolRate = poolTotal / poolSize;
        // A pool exactly at the high-water mark does not grow.
        if (poolRate <= getConfiguration().poolHighWaterMark) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not growing; "+
                        "workrate {0,number,#.##} x {1} nodes is below high-water mark {2,number,#.##}",
                        poolRate, poolSize, getConfiguration().poolHighWaterMark));
            return false;
        }

        // e.g. a total of 45 over 4 nodes, with pool marks 6 and 10, gives ceil(45 / 8) = 6 nodes
        int idealPoolSize = (int) Math.ceil(poolTotal / getIdealPoolRate());
        // Makes sure the request is always for more nodes than the pool has now, even if rounding
        // gives no more.
        if (idealPoolSize <= poolSize) idealPoolSize = poolSize + 1;

        // The request is for the total pool size, not the number to add; the answer is the total
        // that can be had.
        int availableNodes = getDataProvider().requestMoreNodes(idealPoolSize);
        if (availableNodes >= idealPoolSize) {
            DmnLoggers.POLICY.info(MessageFormat.format("policy "+getDataProvider().getAbbr()+" growing; requested "+
                    idealPoolSize+" total nodes (getting "+availableNodes+"), "+
                    "because current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##})",
                    poolRate, poolSize, getConfiguration().poolHighWaterMark));
            loggedInfoCantGrow = false;
        } else {
            // Only the first of a run of denials is logged at INFO; the rest go to FINER until a
            // grow succeeds or a shrink starts.
            DmnLoggers.POLICY.log(loggedInfoCantGrow ? Level.FINER : Level.INFO, MessageFormat.format("policy "+getDataProvider().getAbbr()+
                    " growing denied; requested "+idealPoolSize+" total nodes but told can only have "+availableNodes+"; "+
                    "current workrate ({0,number,#.##} x {1} nodes) is above high-water mark ({2,number,#.##})",
                    poolRate, poolSize, getConfiguration().poolHighWaterMark));
            loggedInfoCantGrow = true;
        }
        // True if the pool gets any bigger at all, even if short of the ideal size.
        return availableNodes > poolSize;
    }

    /**
     * Picks the coldest nodes to release, as many as keep the pool's average at or below the middle
     * of the pool marks; moves their items to the coldest remaining nodes and releases each node
     * that could be emptied. Released nodes are removed from nonFrozenDirtyNodes.
     */
    @Override
    protected boolean shrinkPoolInternal(Set<NodeId> nonFrozenDirtyNodes) {
        int poolSize = getDataProvider().getPoolPredictedSize();
        // The pool never shrinks below one node.
        if (poolSize <= 1)
            return false;

        double poolTotal = getDataProvider().getPoolPredictedWorkrateTotal();
        double poolRate = poolTotal / poolSize;
        if (poolRate >= getConfiguration().poolLowWaterMark) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not shrinking; "+
                        "workrate {0,number,#.##} x {1} nodes is above low-water mark {2,number,#.##}",
                        poolRate, poolSize, getConfiguration().poolLowWaterMark));
            return false;
        }

        Set<NodeId> nodesToRelease = new LinkedHashSet<NodeId>();
        int resultingSize = poolSize;
        // Drops one more node only while the rest would still average at or below the middle; e.g.
        // a total of 12 over 4 nodes with pool marks 6 and 10: 12/3 = 4 and 12/2 = 6 pass, 12/1 =
        // 12 does not, so 2 nodes are picked.
        while (resultingSize > 1 && poolTotal / (resultingSize - 1) <= getIdealPoolRate()) {
            // Excludes the nodes already picked, so each pick is a different node; null ends the
            // picking early.
            NodeId coldNode = nodeFinder.findColdestNodeExcluding(nodesToRelease);
            if (coldNode == null) break;
            nodesToRelease.add(coldNode);
            resultingSize--;
        }
        if (nodesToRelease.isEmpty()) {
            if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                DmnLoggers.POLICY.finer(MessageFormat.format("policy "+getDataProvider().getAbbr()+" not shrinking; "+
                        "workrate {0,number,#.##} x {1} nodes is below low-water mark {2,number,#.##} but no node can be removed",
                        poolRate, poolSize, getConfiguration().poolLowWaterMark));
            return false;
        }

        DmnLoggers.POLICY.info(MessageFormat.format("policy "+getDataProvider().getAbbr()+" shrinking; "+
                "workrate {0,number,#.##} x {1} nodes is below low-water mark {2,number,#.##}; attempting to shed "+nodesToRelease,
                poolRate, poolSize, getConfiguration().poolLowWaterMark));
        loggedInfoCantGrow = false;

        for (NodeId coldNode : nodesToRelease) {
            // Taken out of the dirty set before its items move, even if the node is then kept.
            nonFrozenDirtyNodes.remove(coldNode);
            Map<ItemOnNode, Double> items = getDataProvider().makeWorkrateByItemMap(coldNode);
            if (items == null) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINER))
                    DmnLoggers.POLICY.finer("policy "+getDataProvider().getAbbr()+" shrinking; not releasing "+coldNode+
                            ", its item report is unavailable");
                continue;
            }
            boolean emptied = true;
            // Stops at the first item that cannot move; items already moved stay on their new
            // nodes.
            for (Map.Entry<ItemOnNode, Double> item : items.entrySet()) {
                // a negative rate marks an item in transition
                if (item.getValue() < 0 || !getDataProvider().isItemMoveable(item.getKey())) {
                    emptied = false;
                    break;
                }
                // Targets exclude every node picked for release, so items never land on a node
                // about to be shed.
                NodeId target = nodeFinder.findColdestNodeExcluding(nodesToRelease);
                // No target, one that would go above the node high-water mark, or one whose
                // location the item may not be in, keeps this node.
                if (target == null || getDataProvider().getWorkrateByNode(target) + item.getValue() > getConfiguration().nodeHighWaterMark
                        || !getDataProvider().isItemAllowedIn(item.getKey(), getDataProvider().getNodeRecord(target).getMontereyLocation())) {
                    emptied = false;
                    break;
                }
                getDataProvider().moveOver(item.getKey(), coldNode, target);
            }
            if (!emptied) {
                if (DmnLoggers.POLICY.isLoggable(Level.FINE))
                    DmnLoggers.POLICY.fine("policy "+getDataProvider().getAbbr()+" shrinking; not releasing "+coldNode+
                            ", not all of its items could be moved off");
                continue;
            }
            // Waits for the moves to finish before releasing, then for the release before handling
            // the next node.
            getDataProvider().waitForAllTransitionsComplete();
            getDataProvider().releaseNode(coldNode);
            getDataProvider().waitForAllTransitionsComplete();
        }
        // True once shedding was tried, even if no node ended up released.
        return true;
    }
}
