package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * Decides which nodes take which roles, and where new nodes, bots and segments are wired to.
 */
interface RolloutStrategy extends OptimalNodeUtil {

    /**
     * Chooses the spare nodes that fill the counts asked for in each location.
     */
    public NodesRolloutProceduralConfiguration assignNodes(NodesRolloutDeclarativeConfiguration config);

    public NodesRolloutProceduralConfiguration assignNodes(NodesRolloutConfiguration config);

    /**
     * Two ways to pick bot nodes: from the nodes given, or by count in one location.
     */
    public BotsRolloutProceduralConfiguration assignBots(Collection<NodeId> nodesToUse, long workrateReportingPeriod);

    public BotsRolloutProceduralConfiguration assignBots(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    public Map<SegmentSummary, NodeId> assignSegments(Collection<? extends SegmentSummary> segmentSummaries, Collection<NodeId> optionalWhiteList, boolean shouldAssignAll);

    public NodeId findAppropriateLppHubTarget(NodeId node);

    /**
     * preferred and excluding narrow the choice of target for the given node;
     * findAppropriateTpTarget takes them the same way.
     */
    public NodeId findAppropriateMrTarget(NodeId node, Collection<NodeId> preferred, Collection<NodeId> excluding);

    public NodeId findAppropriateTpTarget(NodeId node, Collection<NodeId> preferred, Collection<NodeId> excluding);

    public boolean isNetworkOffloadableFor(Collection<NodeId> nodesToOffload);

    public boolean isNetworkRevertableFor(Collection<NodeId> nodesToRevert);
}
