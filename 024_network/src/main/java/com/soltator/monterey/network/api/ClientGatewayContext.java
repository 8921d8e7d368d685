package com.soltator.monterey.network.api;

import java.io.Serializable;

/**
 * What an LPP offers to its client gateway.
 */
public interface ClientGatewayContext {

    /**
     * Sends a request to the given segment; replies come back to
     * {@link LppClientGateway#onPrivateMessage(String, String, Object)} with the same userRef.
     */
    public void sendMediationRequest(String userRef, String segment, Serializable data);

    /** reports an error to the node (and so to the management node) */
    public void error(String message, Throwable optionalException);

    /** sends application data to the monitor */
    public void sendToMonitor(Object data);

    /**
     * Support for segments, as offered by the hosting LPP.
     */
    public SegmentSupport getSegmentSupport();

    public MetricSupport getMetricSupport();

    /**
     * The resilience support of the hosting LPP, which goes with the state backup the gateway
     * factory supplies.
     */
    public ResilienceSupport getResilienceSupport();
}
