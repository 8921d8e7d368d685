/*
 * Resolves a segment's Helloee through a Monterey network endpoint, passing along a call timeout
 * that can be changed after construction.
 */
package com.soltator.monterey.example.noapisimple;

import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;

public class HelloCloudServiceLocatorImpl implements HelloCloudServiceLocator {

    private final MontereyNetworkEndpoint networkEndpoint;
    private final Class<Helloee> clazz = Helloee.class;

    /**
     * Defaults to 20 seconds (20 * 1000 ms), and each later getService call passes whatever value
     * is current at that moment.
     */
    private long serviceCallsTimeoutInMillis = 20 * 1000;

    public HelloCloudServiceLocatorImpl(MontereyNetworkEndpoint networkEndpoint) {
        // Rejects null up front, so getService can rely on the final endpoint field being set.
        if (networkEndpoint == null) throw new NullPointerException("Network-endpoint must not be null");
        this.networkEndpoint = networkEndpoint;
    }

    public void setServiceCallsTimeoutInMillis(long val) {
        this.serviceCallsTimeoutInMillis = val;
    }

    @Override
    public Helloee getService(String segment) {
        return networkEndpoint.getService(clazz, segment, serviceCallsTimeoutInMillis);
    }

}
