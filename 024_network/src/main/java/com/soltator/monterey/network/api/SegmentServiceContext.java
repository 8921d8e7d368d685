package com.soltator.monterey.network.api;

import java.io.Serializable;
import java.util.Map;

/**
 * What a mediator offers to the service of one segment.
 */
public interface SegmentServiceContext {

    /** the name of the segment */
    public String getSegment();

    /** the parameters of the segment, as given when it was added */
    public Map<String, String> getParams();

    /** replies to the sender of a request */
    public void send(SenderReference senderRef, Serializable data);

    /** sends the data to every LPP */
    public void broadcast(Serializable data);

    /** reports an error to the node (and so to the management node) */
    public void error(String message, Throwable optionalException);

    public SegmentSupport getSegmentSupport();

    public MetricSupport getMetricSupport();

    public ResilienceSupport getResilienceSupport();
}
