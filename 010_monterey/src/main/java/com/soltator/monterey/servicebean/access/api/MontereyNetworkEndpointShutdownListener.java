package com.soltator.monterey.servicebean.access.api;

/**
 * Told when an endpoint's connection to the network shuts down.
 */
public interface MontereyNetworkEndpointShutdownListener {

    /**
     * Called once the connection is already down.
     */
    public void onShutdown();
}
