package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Read-only view of the topology the control plane expects the network to have (i.e. including
 * the effects of transitions that are still in progress). Used by resilience strategies and
 * recovery logic to choose nodes.
 */
public interface ExpectedNetworkTopology {

    /**
     * Like every getter here, the answer includes the expected effect of transitions still in
     * progress. It can differ from what the nodes currently report.
     */
    Collection<NodeId> getAllLpps();

    Collection<NodeId> getAllMRs();

    Collection<NodeId> getAllMs();

    Collection<NodeId> getAllTPs();

    Collection<NodeId> getAllBots();

    Collection<NodeId> getAllSpares();

    Collection<NodeId> getAllLppBackups();

    Collection<NodeId> getAllOfType(Dmn1NodeType type);

    Collection<NodeId> getAllNodes();

    Map<NodeId, NodeSummary> getNodeSummaries();

    NodeSummary getNodeSummary(NodeId node);

    boolean contains(NodeId node);

    Dmn1NodeType getType(NodeId node);

    Collection<String> getAllSegments();

    Map<String, SegmentSummary> getSegmentSummaries();

    SegmentSummary getSegmentSummary(String segment);

    Map<String,NodeId> getSegmentAllocations();

    NodeId getSegmentAllocation(String segment);

    Collection<String> getSegmentsAtNode(NodeId node);

    Collection<SegmentSummary> getUnallocatedSegmentSummaries();

    /**
     * Segments whose move has not finished. getInFlightSegmentOldMaster takes one of these
     * segments.
     */
    Collection<String> getSegmentsInFlight();

    NodeId getInFlightSegmentOldMaster(String segment);

    Collection<NodeId> getInputsTo(NodeId target);

    Collection<NodeId> getTargetsOf(NodeId source);

    Set<NodeId> getBackupNodesFor(NodeId node);

    SourceId getLppId(NodeId node);

    Map<SourceId, NodeId> getLppIds();
}
