package com.soltator.monterey.servicebean.access.api;

import com.soltator.util.annotation.StagingApi;

import java.util.concurrent.TimeoutException;

/**
 * A client application's access to the services of a network's segments.
 */
@StagingApi
public interface MontereyNetworkEndpoint {

    /** connects to the network */
    public void start() throws TimeoutException;

    /** disconnects from the network */
    public void shutdown();

    /**
     * A proxy of the service bean of the given segment: each call of a method of the given
     * interface is made on the segment's bean, waiting up to the given timeout for its result.
     */
    public <T> T getService(Class<T> type, String segment, long serviceCallsTimeoutInMillis);
}
