package com.soltator.monterey.network.control.resilience.api;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.plane.TransitionDescriptors;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Map;

/**
 * Told by the management node of failures, of how it recovered from them, and of the resilience
 * it could not provide.
 */
public interface DisasterListener {

    /** the segment is not at a location its location-constraint allows */
    public void onSegmentLocationConstraintViolation(SegmentSummary segment, String description);

    /** no location that the segment's location-constraint allows is available */
    public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary segment, String description);

    /** the LPP has fewer backups than desired */
    public void onInsufficientLppResilience(NodeId master, int replicas, int numDesired);

    /** the mediator has fewer backups than desired */
    public void onInsufficientMediatorResilience(NodeId master, int replicas, int numDesired);

    /** the network recovered from the failure of the node */
    public void onRecoveredFromNodeFailed(NodeId failedNode, Dmn1NodeType nodeType);

    /** the failed LPP's state was taken over by the replacement node */
    public void onLppRecovered(NodeId failedNode, NodeId replacementNode);

    /** the failed mediator's segments were taken over as given */
    public void onMediatorRecovered(NodeId failedNode, Map<String, NodeId> replacementSegmentAllocation);

    /** some of the segments' state (e.g. messages in flight) was lost */
    public void onSegmentsStatePartiallyLost(Collection<String> segments);

    /** the segments' state was lost */
    public void onSegmentsStateLost(Collection<String> segments);

    /** the failed LPP's state was lost */
    public void onLppStateLost(NodeId failedNode);

    /** the network could not recover from the failure of the node */
    public void onUnrecoverableNodeDown(NodeId failedNode, Dmn1NodeType nodeType, Throwable e);

    /** the transition failed and could not be recovered from */
    public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transition, Throwable e);
}
