package com.soltator.monterey.network.control.legacy;

import com.soltator.monterey.control.apiinternal.CdmTopologyInfo;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

/**
 * The (legacy) console's view of how the network's nodes are connected.
 */
public interface Dmn1TopologyInfo extends CdmTopologyInfo {

    /** the nodes the given node sends to */
    public Collection<NodeId> getTargetsOf(NodeId node);

    /** the nodes sending to the given node */
    public Collection<NodeId> getInputsTo(NodeId node);

    /** a short description of the topology: the counts of LPPs, MRs, Ms and TPs, e.g. "2-1-3-1" */
    public String getTopologyDescription();
}
