package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.WeightedObject;

import java.util.Collection;
import java.util.List;

/**
 * Finds suitable nodes of a given type, filtered by location and weighted by load.
 * See {@link OptimalNodeUtilImpls}.
 */
public interface OptimalNodeUtil {

    /**
     * Nodes of the given type, optionally restricted by a location constraint, a target location,
     * a white-list and a black-list (each may be null).
     */
    public Collection<NodeId> getFilteredNodes(Dmn1NodeType type, LocationConstraint optionalLocationConstraint, MontereyActiveLocation optionalTargetLocation,
            Collection<NodeId> optionalWhiteList, Collection<NodeId> optionalBlackList);

    /**
     * As {@link #getFilteredNodes}, but returning the nodes' summaries.
     */
    public Collection<NodeSummary> getFilteredNodeSummaries(Dmn1NodeType type, LocationConstraint optionalLocationConstraint, MontereyActiveLocation optionalTargetLocation,
            Collection<NodeId> optionalWhiteList, Collection<NodeId> optionalBlackList);

    /** The least loaded of the given mediators. */
    public NodeId findLeastLoadedMediator(Collection<NodeId> contenders);

    /** The given mediators, least loaded first. */
    public List<WeightedObject<NodeId>> getWeightedMediators(Collection<NodeId> contenders);
}
