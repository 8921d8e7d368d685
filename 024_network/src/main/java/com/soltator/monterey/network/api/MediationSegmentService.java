package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * The application's service for one segment, hosted by whichever mediator masters the segment.
 */
public interface MediationSegmentService {

    /**
     * @param stateToResume the state returned by {@link #shutdown()} when the segment left its
     *   previous mediator (or null for a new segment)
     */
    public void initialize(SegmentServiceContext context, Object stateToResume);

    /** stops the service, returning the segment's state to hand to its next mediator */
    public Serializable shutdown();

    /** handles a request sent to the segment */
    public void doMediation(SenderReference senderRef, Object data);
}
