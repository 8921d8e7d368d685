package com.soltator.monterey.comms.api;

/**
 * A running pub-sub broker that nodes publish to and subscribe at.
 */
public interface PubSubBroker {

    /**
     * The address nodes pass as the router when publishing or subscribing.
     */
    Address getAddress();

    void shutdown() throws Exception;
}
