package com.soltator.monterey.servicebean.api;

import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpoint;

/**
 * A load bot that makes its requests through service beans. Its doRequest may be annotated
 * {@link com.soltator.monterey.servicebean.annotation.SupportsMultiThreaded} to be called from
 * several threads at once.
 */
public interface ServiceBeanBot {

    /** called once, with the endpoint through which to get the services */
    public void init(MontereyNetworkEndpoint endpoint);

    /** makes one request to the given segment */
    public void doRequest(String segment);

    /**
     * Called when the bot stops making requests.
     */
    public void shutdown();
}
