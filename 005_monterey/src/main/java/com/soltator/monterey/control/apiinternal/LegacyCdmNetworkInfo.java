package com.soltator.monterey.control.apiinternal;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface LegacyCdmNetworkInfo {

    /**
     * Implemented by things that need to be given the CDM network info.
     */
    public static interface CdmNetworkInfoInjectable {
        /**
         * Receives the network info that the implementing object will query later.
         */
        public void setCdmNetworkInfo(LegacyCdmNetworkInfo val);
    }
    
    public static interface CdmNetworkInfoProvider {
        public LegacyCdmNetworkInfo getCdmNetworkInfo();
    }
    
    public Collection<NodeId> getAllNodes();

    public Collection<NodeId> getNodesOfType(NodeType type);
    
    /**
     * Unlike getNodesOfType, the result is a list whose order is meaningful to callers.
     */
    public List<NodeId> getNodesOfTypeInOrder(NodeType type);

    /**
     * @return The router that the actor is publishing events to, or null if not known as an actor
     */
    public @Nullable("if not known as an actor") NodeId getTargetRouter(NodeId actorNodeId);

    /**
     * @return The actors that are known to publish events to the given router, or null if not known as a router
     */
    public @Nullable("if not known as a router") Set<NodeId> getInputsToRouter(NodeId routerNodeId);
    
    public Set<String> getTopics();

    public NodeId getNodeForTopic(String topic);

    public Collection<String> getTopicsAtNode(NodeId nodeId);
    
    public String getRollOutInstanceId(NodeId nodeId);
    
}
