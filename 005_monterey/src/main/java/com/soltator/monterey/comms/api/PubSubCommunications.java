package com.soltator.monterey.comms.api;

import java.util.Collection;

/**
 * Communications that can also publish on topics at routers (brokers), and receive what is
 * published there on subscribed topics.
 */
public interface PubSubCommunications extends Communications {

    /**
     * Subscribes to each topic at each of the given routers.
     */
    void addSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters);

    void removeSubscriptions(Collection<String> topics, Collection<? extends Address> upstreamRouters);

    /**
     * The message is published on the topic at the router rather than sent point to point.
     */
    void publish(String topic, Address router, Message msg);
}
