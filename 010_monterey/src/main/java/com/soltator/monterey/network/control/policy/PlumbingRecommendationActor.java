package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.executors.Callback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries out recommendations through the plumber, for the nodes in the locations accepted by the
 * location constraint: segments are migrated and nodes switched to other routers; more nodes of a
 * type are got by rolling out the spare nodes there, and when there are too few spares, by asking
 * the provisioning actor for new ones (which a later request rolls out); released nodes are either
 * shut down or reverted to spares (which the node pool policy releases when they stay unused).
 */
public class PlumbingRecommendationActor implements RecommendationActor.WithCallback {

    private final LegacyDmn1Plumber plumber;
    private final ProvisioningRecommendationActor provisioningActor;
    private final LegacyDmn1NetworkInfo networkInfo;
    private final CdmControlClientAspects.NodeListProvider nodeListProvider;
    private final LocationConstraint locationConstraint;
    private final boolean shutdownReleasedNodes;

    /**
     * Spares asked to be rolled out, with the type asked for; kept until the node is no longer a
     * spare, so that a spare is not rolled out twice and counts towards its new type meanwhile.
     */
    private final Map<NodeId,NodeType> sparesRollingOut = new LinkedHashMap<NodeId,NodeType>();

    public PlumbingRecommendationActor(LegacyDmn1Plumber plumber, ProvisioningRecommendationActor provisioningActor,
            LegacyDmn1NetworkInfo networkInfo, CdmControlClientAspects.NodeListProvider nodeListProvider,
            LocationConstraint locationConstraint, boolean shutdownReleasedNodes) {
        this.plumber = plumber;
        this.provisioningActor = provisioningActor;
        this.networkInfo = networkInfo;
        this.nodeListProvider = nodeListProvider;
        this.locationConstraint = locationConstraint;
        this.shutdownReleasedNodes = shutdownReleasedNodes;
    }

    @Override
    public void moveSegment(String segment, NodeRecord oldMediator, NodeRecord newMediator, String transitionId, Callback callback) {
        // Only the new mediator's address goes to the plumber; oldMediator is not used here.
        plumber.migrateSegment(segment, newMediator.getAddress(), transitionId, callback);
    }

    @Override
    public void changeTarget(NodeRecord source, NodeRecord oldRouter, NodeRecord newRouter, String transitionId, Callback callback) {
        // Only the source and new router addresses go to the plumber; oldRouter is not used here.
        plumber.routerSwitchover(source.getAddress(), newRouter.getAddress(), transitionId, callback);
    }

    @Override
    public int requestMediatorNodes(int idealCount) {
        return requestNodes(Dmn1NodeTypes.MEDIATOR, idealCount);
    }

    @Override
    public int requestMRouterNodes(int idealCount) {
        return requestNodes(Dmn1NodeTypes.M_ROUTER, idealCount);
    }

    @Override
    public int requestTProxyNodes(int idealCount) {
        return requestNodes(Dmn1NodeTypes.T_PROXY, idealCount);
    }

    /**
     * Returns the number of nodes of the type there will be once the spares being rolled out are
     * ready; nodes still to be provisioned are not counted.
     */
    protected synchronized int requestNodes(NodeType type, int idealCount) {
        // This counts nodes of the type in accepted locations, plus spares there already rolling
        // out as this type.
        int current = 0;
        List<NodeId> spares = new ArrayList<NodeId>();
        List<NodeId> allNodes = new ArrayList<NodeId>();
        for (NodeRecord nr : nodeListProvider.getAllNodes()) {
            NodeId node = nr.getAddress();
            allNodes.add(node);
            // Nodes in other locations still go into allNodes, so the retainAll below keeps their
            // rolling-out entries.
            if (!locationConstraint.accepts(nr.getMontereyLocation())) continue;
            NodeType nodeType = networkInfo.getType(node);
            if (Dmn1NodeTypes.isSpare(nodeType)) {
                // A spare already rolling out as another type is neither counted nor reused.
                NodeType rollingOutAs = sparesRollingOut.get(node);
                if (rollingOutAs == null) spares.add(node);
                else if (rollingOutAs.equals(type)) current++;
            } else {
                // Once the node is no longer a spare, its roll-out is over, so the entry goes and
                // the node counts by its actual type.
                sparesRollingOut.remove(node);
                if (type.equals(nodeType)) current++;
            }
        }
        // nodes that have gone altogether
        sparesRollingOut.keySet().retainAll(allNodes);

        // Example: idealCount 5, current 2 and one free spare gives needed 3; the spare is rolled
        // out, 2 nodes are asked of the provisioning actor, and 3 is returned.
        int needed = idealCount - current;
        // This never shrinks the pool; with enough or too many nodes it only returns the current
        // count.
        if (needed <= 0) return current;

        // The copy matters because subList is a view of spares; the first free spares in node-list
        // order are used.
        List<NodeId> sparesToUse = new ArrayList<NodeId>(spares.subList(0, Math.min(needed, spares.size())));
        if (!sparesToUse.isEmpty()) {
            // Spares are recorded before the roll-out call, so the next request already counts
            // them and does not pick them again.
            for (NodeId node : sparesToUse) sparesRollingOut.put(node, type);
            plumber.rolloutNodes(type, sparesToUse);
        }
        if (needed > sparesToUse.size()) {
            // Provisioned nodes are not rolled out here; a later request rolls them out.
            provisioningActor.requestMoreNodes(type, needed - sparesToUse.size(), locationConstraint);
        }
        // Nodes still being provisioned are left out of the count.
        return current + sparesToUse.size();
    }

    @Override
    public void releaseNodes(NodeRecord... nodes) {
        for (NodeRecord node : nodes) {
            // A reverted node becomes a spare again, which a later requestNodes may roll out; a
            // shut-down node does not come back.
            if (shutdownReleasedNodes) {
                plumber.shutdown(node.getAddress());
            } else {
                plumber.revert(node.getAddress());
            }
        }
    }

    @Override
    public String toString() {
        return "Plumbing["+locationConstraint+"]";
    }
}
