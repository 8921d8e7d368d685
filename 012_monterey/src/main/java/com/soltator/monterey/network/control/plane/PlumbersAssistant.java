/*
 * Declares the operations that each produce a Transition for one change to the network layout.
 * These cover adding LPPs, backup LPPs, mediators, TPs, MRs and bots, and reverting a node. They
 * also cover changing segment or LPP backups, introducing and allocating segments, and registering
 * or unregistering external LPPs. The nested Factory builds an instance from segment info,
 * expected and observed topology, a resilience manager, an application descriptor and node comms.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Set;

interface PlumbersAssistant {
    
    interface Factory {
        PlumbersAssistant newInstance(
                ManagementNodeSegmentInfo segmentInfo,
                ManagementNodeExpectedTopology expectedTopology, 
                ManagementNodeObservedTopology observedTopology,
                ResilienceManager resilienceManager,
                MontereyApplicationDescriptor applicationDescriptor,
                SimpleNodeComms simpleNodeComms);
    }
    
    Transition newLpp(NodeId target, NodeId endNode, UseHubLpps hubLppUsage, Set<NodeId> hotNodes);
    
    Transition newMediator(NodeId target, NodeId referer);
    
    Transition newTp(NodeId target);
    
    Transition newMr(NodeId target);
    
    Transition newBot(NodeId target, NodeId refererId, Set<NodeId> hotId);

    /**
     * Takes the same arguments as newLpp: the target, an end node, the hub LPP usage and the set
     * of hot nodes.
     */
    Transition newLppBackup(NodeId target, NodeId endNode, UseHubLpps hubLppUsage, Set<NodeId> hotNodes);
    
    Transition revert(NodeId target);
    
    Transition changeSegmentBackups(NodeId target, Set<NodeId> backups);
    
    Transition changeLppBackups(NodeId target, Set<NodeId> backups);
    
    Transition newSegments(Collection<? extends SegmentSummary> segments);

    Transition allocateSegments(NodeId source, Set<SegmentSummary> allocations, Set<NodeId> targetsToRecompute);
    
    Transition registerExternalLpp(NodeId node, NodeId network, Set<NodeId> recompute);
    
    Transition unregisterExternalLpp(NodeId node);
    
}
