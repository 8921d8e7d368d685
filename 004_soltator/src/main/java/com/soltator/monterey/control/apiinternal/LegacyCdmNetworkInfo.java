package com.soltator.monterey.control.apiinternal;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Read-only view of the network layout: nodes by type, the router each actor targets, router
 * inputs and topic placement.
 */
public interface LegacyCdmNetworkInfo {

    /**
     * Implemented by components that can give out the current layout.
     */
    interface CdmNetworkInfoProvider {
        LegacyCdmNetworkInfo getCdmNetworkInfo();
    }
    
    /**
     * Implemented by components that accept the layout from outside.
     */
    interface CdmNetworkInfoInjectable {
        void setCdmNetworkInfo(LegacyCdmNetworkInfo info);
    }
    
    public Collection<NodeId> getAllNodes();
    
    public Collection<NodeId> getNodesOfType(NodeType type);

    /** returns the list of nodes of the given NodeType, in order */
    public List<NodeId> getNodesOfTypeInOrder(NodeType type);

    /**
     * Returns the router an actor sends to, or null if the node is not known as an actor.
     */
    @Nullable("if not known as an actor")
    public NodeId getTargetRouter(NodeId actor);

    /**
     * Returns the nodes feeding a router, or null if the node is not known as a router.
     */
    @Nullable("if not known as a router")
    public Set<NodeId> getInputsToRouter(NodeId router);
    
    public Set<String> getTopics();
    
    /**
     * Returns the node that is connected to the given topic.
     */
    public NodeId getNodeForTopic(String topic);

    /**
     * Returns the topics connected to a node.
     */
    public Collection<String> getTopicsAtNode(NodeId node);
    
    public String getRollOutInstanceId(NodeId node);
}
