/*
 * Serves NodeRecord views of the observed topology to the control client. It keeps one NodeRecord
 * object per NodeId in a map, so repeated lookups of a node return the same instance. Each time a
 * node present in the topology is read, its record's name and type are refreshed from the current
 * NodeSummary. Records for nodes that have left the topology are kept and returned unchanged.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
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
     * Entries are added on first sight and never removed, so the map holds every node ever read.
     */
    private final Map<NodeId, NodeRecord> nodeRecords = new HashMap<NodeId, NodeRecord>();
    
    public LegacyNodeListProviderAdapter(ManagementNodeObservedTopology networkInfo) {
        this.networkInfo = networkInfo;
    }

    @Override
    public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet() {
        return networkInfo.getNodeGroupActivityModelSet();
    }
    
    @Override
    public List<NodeRecord> getAllNodes() {
        List<NodeRecord> result = new ArrayList<NodeRecord>();
        for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
            result.add(getNodeRecord(node));
        }
        return result;
    }

    public List<NodeRecord> getNodesInLocation(MontereyActiveLocation location) {
        List<NodeRecord> result = new ArrayList<NodeRecord>();
        for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
            // Matches on equals against the MontereyActiveLocation's location, so a node whose
            // location differs or is null is skipped.
            if (location.getLocation().equals(node.getMontereyLocation())) {
                result.add(getNodeRecord(node));
            }
        }
        return result;
    }

    @Override
    public NodeRecord lookup(NodeId nodeId) {
        return getNodeRecord(nodeId);
    }

    private NodeRecord getNodeRecord(NodeId node) {
        // For a node not in the topology, this returns the last record built for it without
        // refreshing it, or null if the node was never seen.
        if (networkInfo.contains(node)) {
            return getNodeRecord(networkInfo.getNodeSummary(node));
        } else {
            // Maintain remembered values, but don't get (and update) from Dmn1NetworkInfo
            return nodeRecords.get(node);
        }
    }

    private NodeRecord getNodeRecord(NodeSummary summary) {
        NodeRecord record = nodeRecords.get(summary.getNodeId());
        if (record == null) {
            // toNodeRecord runs once per NodeId. Later calls reuse this object and update only the
            // name and node type; no other field is touched here.
            record = summary.toNodeRecord();
            nodeRecords.put(summary.getNodeId(), record);
        }
        // Pick up any changes to name and type
        record.setName(summary.getName());
        record.setNodeType(summary.getType().toLegacyType());
        return record;
    }
}
