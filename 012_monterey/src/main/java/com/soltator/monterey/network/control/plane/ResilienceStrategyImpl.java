/*
 * Chooses replacement and backup nodes during failover, using the canonical expected topology to
 * look up each node's summary and location. Six of the seven single-node pick methods delegate to
 * getNearest and return the contender closest to the failed or subject node. The segment-based
 * mediator pick ignores location and takes the first contender. Backup selection keeps existing
 * backups that are still contenders and tops up from the contenders until the configured replica
 * count is reached. The change-reporting variants return only masters whose recomputed backup set
 * differs from the one the topology currently holds.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategy;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategyFactory;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.exception.KnownRuntimeException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ResilienceStrategyImpl implements ResilienceStrategy {

    /**
     * Builds one strategy per topology and config pair by delegating to the public constructor.
     */
    static class Factory implements ResilienceStrategyFactory {
        @Override
        public ResilienceStrategy newInstance(ExpectedNetworkTopology canonicalTopology, ResilienceConfig config) {
            return new ResilienceStrategyImpl(canonicalTopology, config);
        }
    }
    
    public static class ResilienceException extends KnownRuntimeException {
        private static final long serialVersionUID = -783722214286018740L;

        public ResilienceException(String message) {
            super(message);
        }
    }
    
    private final ExpectedNetworkTopology canonicalTopology;
    /**
     * Upper bound used by pickNodeBackupsFor when topping up backups; it is read once at
     * construction, so later changes to the config object are not seen by this instance.
     */
    private final int numReplicas;
    
    public ResilienceStrategyImpl(ExpectedNetworkTopology canonicalTopology, ResilienceConfig config) {
        this.canonicalTopology = canonicalTopology;
        this.numReplicas = config.getNumReplicas();
    }
    
    @Override
    public NodeId pickPromotableLpp(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }
    
    @Override
    public NodeId pickPromotableMediator(String segment, Collection<NodeId> contenders) {
        // Returns the first contender in the collection's iteration order, or null when there are
        // none; the segment and locations play no part.
        return contenders.isEmpty() ? null : contenders.iterator().next();
    }
    
    @Override
    public NodeId pickAlternativeLppHub(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }

    @Override
    public NodeId pickPromotableMediator(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }

    @Override
    public NodeId pickAlternativeMr(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }

    @Override
    public NodeId pickAlternativeTp(NodeId failedNode, Collection<NodeId> contenders) {
        return getNearest(failedNode, contenders);
    }
    
    @Override
    public NodeId pickAlternativeTarget(NodeId subject, Dmn1NodeType subjectType, Collection<NodeId> contenders) {
        return getNearest(subject, contenders);
    }

    @Override
    public Set<NodeId> pickLppBackupsFor(NodeId node, Collection<NodeId> contenders) {
        return pickNodeBackupsFor(node, contenders);
    }

    @Override
    public Map<NodeId, Set<NodeId>> pickLppBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders) {
        return pickNodeBackupsChanges(mastersAndContenders);
    }

    @Override
    public Map<NodeId, Set<NodeId>> pickMediatorBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders) {
        return pickNodeBackupsChanges(mastersAndContenders);
    }

    /**
     * An empty result means no master needs a change. Example with numReplicas 2 and existing
     * backups {B,C}: contenders {B,C,D} recompute to {B,C}, which is equal, so the master is
     * omitted; contenders {B,D} recompute to {B,D}, so the master is included.
     */
    private Map<NodeId, Set<NodeId>> pickNodeBackupsChanges(Map<NodeId, Set<NodeId>> mastersAndContenders) {
        Map<NodeId, Set<NodeId>> result = new LinkedHashMap<NodeId, Set<NodeId>>();
        
        for (Map.Entry<NodeId, Set<NodeId>> entry : mastersAndContenders.entrySet()) {
            NodeId master = entry.getKey();
            Set<NodeId> contenders = entry.getValue();
            Set<NodeId> existingBackups = canonicalTopology.getBackupNodesFor(master);
            Set<NodeId> newBackups = pickNodeBackupsFor(master, contenders);

            // Set equality ignores order, so reordering the same members does not count as a
            // change.
            if (!newBackups.equals(existingBackups)) {
                result.put(master, newBackups);
            }
        }
        
        return result;
    }
    
    /**
     * Chooses the backups for a given node, retaining the existing choices but filling in with
     * the given contenders if people have gone.
     */
    private Set<NodeId> pickNodeBackupsFor(NodeId node, Collection<NodeId> contenders) {
        Set<NodeId> existingBackups = canonicalTopology.getBackupNodesFor(node);
        Set<NodeId> result = new LinkedHashSet<NodeId>(existingBackups);
        // Drops existing backups that are no longer contenders while keeping the survivors, so
        // prior choices stay stable.
        result.retainAll(contenders);
        
        for (NodeId contender : contenders) {
            // This only stops additions, so if more than numReplicas existing backups survive, all
            // of them are kept; re-adding a node that is already present is a no-op.
            if (result.size() >= numReplicas) break;
            result.add(contender);
        }

        return result;
    }
    
    /**
     * Linear scan for the smallest LocationUtils distance. On ties the earliest contender wins,
     * and a distance of 0 returns at once. An empty collection gives null, and a contender at
     * Integer.MAX_VALUE distance is never chosen. Example: distances 5, 3, 3 pick the second
     * contender.
     */
    private NodeId getNearest(NodeId node, Collection<NodeId> contenders) {
        // The topology must hold a summary for this node, and likewise for every contender looked
        // up in the loop.
        MontereyActiveLocation location = canonicalTopology.getNodeSummary(node).getMontereyActiveLocation();
        
        int minDistance = Integer.MAX_VALUE;
        NodeId nearest = null;
        
        for (NodeId contender : contenders) {
            MontereyActiveLocation contenderLocation = canonicalTopology.getNodeSummary(contender).getMontereyActiveLocation();
            int distance = LocationUtils.distanceToLocation(location, contenderLocation);
            
            if (distance == 0) {
                // exact match
                return contender;
            } else if (distance < minDistance) {
                minDistance = distance;
                nearest = contender;
            }
        }
        
        return nearest;
    }

}
