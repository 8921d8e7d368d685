package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.node.api.NodeId;

/**
 * A pool source that a policy can also act through: its recommendations (moving items between
 * nodes, asking for more nodes, releasing nodes) go to the source's {@link RecommendationActor}.
 */
public interface LegacyPolicySourceAndActor<ItemOnNode> extends PolicyGenericSource.PolicyGenericNodeSource<ItemOnNode> {

    /** the water marks of this pool */
    public WatermarksConfiguration getConfigurationAsWatermarks();

    /** runs the task while holding the lock of the given scope, so policies do not overlap */
    public void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task);

    /** blocks until the moves recommended so far have completed */
    public void waitForAllTransitionsComplete();

    /** whether the item may be moved now (i.e. it is not already being moved) */
    public boolean isItemMoveable(ItemOnNode item);

    /** whether the item may live on a node in the given location */
    public boolean isItemAllowedIn(ItemOnNode item, MontereyLocation location);

    /** moves the item from the old node to the new node */
    public void moveOver(ItemOnNode item, NodeId oldNode, NodeId newNode);

    /**
     * Asks for the pool to have the given number of nodes in total.
     * @return the total number of nodes the pool will have, which may be more or less than asked
     */
    public int requestMoreNodes(int idealCount);

    /**
     * With releaseNodes, these shrink the pool, whereas requestMoreNodes takes a total rather than
     * a delta.
     */
    public void releaseNode(NodeId node);

    public void releaseNodes(NodeId... nodes);
}
