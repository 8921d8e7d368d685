package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * The network as the management node sees it: its nodes and their roles, segments and where they
 * are, backups, users, topology and activity.
 */
public interface Dmn1NetworkInfo {

    /**
     * The names of every segment in the network.
     */
    public Collection<String> getAllSegments();

    /**
     * Keyed by segment name.
     */
    public Map<String, SegmentSummary> getSegmentSummaries();

    public SegmentSummary getSegmentSummary(String segment);

    /** the mediator of the segment (null if not allocated) */
    public NodeId getSegmentAllocation(String segment);

    /** the mediator of each segment */
    public Map<String, NodeId> getSegmentAllocations();

    /**
     * The segments currently allocated to the given node.
     */
    public Collection<String> getSegmentsAtNode(NodeId node);

    /**
     * A snapshot of which nodes send to which.
     */
    public Dmn1Topology getTopology();

    public Dmn1NodeType getType(NodeId node);

    /**
     * Every node currently of the given type.
     */
    public Collection<NodeId> getAllOfType(Dmn1NodeType type);

    public Collection<NodeId> getAllBots();

    public Collection<NodeId> getAllLpps();

    public Collection<NodeId> getAllLppBackups();

    public Collection<NodeId> getAllMRs();

    public Collection<NodeId> getAllMs();

    public Collection<NodeId> getAllSpares();

    public Collection<NodeId> getAllTPs();

    /**
     * Every node of the network, whatever its type.
     */
    public Collection<NodeId> getAllNodes();

    /** the backups of the given node (empty if none) */
    public Collection<NodeId> getBackupsOf(NodeId node);

    /** the backups of each node that has any */
    public Map<NodeId, Collection<NodeId>> getBackups();

    /** the LPP id mastered by each LPP node */
    public Map<NodeId, SourceId> getLppMasters();

    public Map<NodeId, NodeSummary> getNodeSummaries();

    public NodeSummary getNodeSummary(NodeId node);

    /**
     * Whether the node is part of this view of the network.
     */
    public boolean contains(NodeId node);

    public Dmn1ActivityInfo getActivityModel();

    /** the users at each node, each with whether it is a bot */
    public Map<NodeId, Map<String, Boolean>> getAllUsers();

    public Collection<MontereyActiveLocation> getActiveLocations();
}
