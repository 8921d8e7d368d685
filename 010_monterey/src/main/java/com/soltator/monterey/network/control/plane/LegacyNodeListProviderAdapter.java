/*
 * Builds control-tool node lists from the observed topology by turning each NodeSummary into a
 * NodeRecord. Records are cached per NodeId, so repeated calls hand back the same record instance,
 * and each call refreshes its name and type. A node that leaves the topology can still be looked
 * up from the cache with its last values.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegacyNodeListProviderAdapter implements CdmControlClientAspects.NodeListProvider {

    private final ManagementNodeObservedTopology networkInfo;
    /**
     * Entries are added on first sight of a node and never removed. This lets lookup keep
     * answering for departed nodes.
     */
    private final Map<NodeId, com.soltator.monterey.control.api.NodeRecord> nodeRecords = new HashMap<NodeId, com.soltator.monterey.control.api.NodeRecord>();

    public LegacyNodeListProviderAdapter(ManagementNodeObservedTopology networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet() {
        return networkInfo.getNodeGroupActivityModelSet();
    }

    @Override
    public List<com.soltator.monterey.control.api.NodeRecord> getAllNodes() {
        List<com.soltator.monterey.control.api.NodeRecord> result = new ArrayList<com.soltator.monterey.control.api.NodeRecord>();
        
        for (NodeSummary nodeSummary : networkInfo.getNodeSummaries().values()) {
            result.add(getNodeRecord(nodeSummary));
        }
        return result;
    }

    @Override
    public List<com.soltator.monterey.control.api.NodeRecord> getNodesInLocation(MontereyActiveLocation location) {
        List<com.soltator.monterey.control.api.NodeRecord> result = new ArrayList<com.soltator.monterey.control.api.NodeRecord>();
        
        for (NodeSummary nodeSummary : networkInfo.getNodeSummaries().values()) {
            // Compares the wrapped location of the argument against each summary's location. Both
            // list methods keep the iteration order of getNodeSummaries().values().
            if (location.getLocation().equals(nodeSummary.getMontereyLocation())) {
                result.add(getNodeRecord(nodeSummary));
            }
        }
        return result;
    }

    @Override
    public com.soltator.monterey.control.api.NodeRecord lookup(NodeId id) {
        return getNodeRecord(id);
    }

    private com.soltator.monterey.control.api.NodeRecord getNodeRecord(NodeId id) {
        // Falls back to the cache for nodes no longer in the topology. The result is null for an
        // id that was never seen.
        if (networkInfo.contains(id)) {
            return getNodeRecord(networkInfo.getNodeSummary(id));
        } else {
            return nodeRecords.get(id);
        }
    }

    private com.soltator.monterey.control.api.NodeRecord getNodeRecord(NodeSummary summary) {
        // Reusing the cached record keeps its identity stable. Only name and type are refreshed;
        // every other field keeps what toNodeRecord set on first creation.
        com.soltator.monterey.control.api.NodeRecord result = nodeRecords.get(summary.getNodeId());
        if (result == null) {
            result = summary.toNodeRecord();
            nodeRecords.put(summary.getNodeId(), result);
        }
        
        result.setName(summary.getName());
        result.setNodeType(summary.getType().toLegacyType());
        return result;
    }
}
