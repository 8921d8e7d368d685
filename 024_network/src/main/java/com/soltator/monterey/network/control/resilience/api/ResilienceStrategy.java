package com.soltator.monterey.network.control.resilience.api;

import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Chooses, among given contenders, the nodes that take over from failed nodes and the nodes that
 * back up masters. Each pick returns null if no contender is suitable.
 */
public interface ResilienceStrategy {

    /** the LPP backup to promote in place of the failed LPP */
    public NodeId pickPromotableLpp(NodeId failedNode, Collection<NodeId> contenders);

    /** the mediator backup to promote as the segment's master */
    public NodeId pickPromotableMediator(String segment, Collection<NodeId> contenders);

    /** the mediator backup to promote in place of the failed mediator */
    public NodeId pickPromotableMediator(NodeId failedNode, Collection<NodeId> contenders);

    /** the hub LPP for the failed hub's satellites */
    public NodeId pickAlternativeLppHub(NodeId failedNode, Collection<NodeId> contenders);

    /**
     * Picks the MR to take the failed one's place. The choice is among the contenders only and may
     * be null, so callers must handle finding no replacement.
     */
    public NodeId pickAlternativeMr(NodeId failedNode, Collection<NodeId> contenders);

    /**
     * As pickAlternativeMr, for a failed TP. Null if none of the contenders suits.
     */
    public NodeId pickAlternativeTp(NodeId failedNode, Collection<NodeId> contenders);

    /** the new target (e.g. router) for the subject, of the given type */
    public NodeId pickAlternativeTarget(NodeId subject, Dmn1NodeType subjectType, Collection<NodeId> contenders);

    /** the backups for the LPP */
    public Set<NodeId> pickLppBackupsFor(NodeId node, Collection<NodeId> contenders);

    /**
     * @param mastersAndContenders each LPP with the nodes that may back it up
     * @return the LPPs whose backups should change, with their new backups
     */
    public Map<NodeId, Set<NodeId>> pickLppBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders);

    /**
     * @param mastersAndContenders each mediator with the nodes that may back it up
     * @return the mediators whose backups should change, with their new backups
     */
    public Map<NodeId, Set<NodeId>> pickMediatorBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders);
}
