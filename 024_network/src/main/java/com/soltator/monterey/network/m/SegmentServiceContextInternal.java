package com.soltator.monterey.network.m;

import com.soltator.monterey.network.api.SegmentServiceContext;
import com.soltator.monterey.node.api.NodeId;

/**
 * The segment-service context as seen by the project's own services, which also need the address
 * of the mediator hosting the segment.
 */
public interface SegmentServiceContextInternal extends SegmentServiceContext {

    /** the address of the mediator hosting the segment */
    public NodeId getAddress();
}
