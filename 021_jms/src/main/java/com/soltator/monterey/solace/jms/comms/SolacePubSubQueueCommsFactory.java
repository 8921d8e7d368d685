package com.soltator.monterey.solace.jms.comms;

import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.util.javalang.ClassLoadingContext;

/**
 * Pub-sub comms at Solace brokers on JMS queues instead of topics: what is published before a
 * node subscribes is kept for it, and each message goes to one subscriber.
 */
public class SolacePubSubQueueCommsFactory extends SolacePubSubCommsFactory {

    public SolacePubSubQueueCommsFactory(ClassLoadingContext bundleContext) {
        super(bundleContext);
    }

    public SolacePubSubQueueCommsFactory() {
        this(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }

    @Override
    protected JmsComms.JmsCommsFactory getJmsCommsFactory() {
        // Only the JMS comms factory changes; broker addresses and the delegate comms are built as
        // for topics.
        return JmsComms.FACTORY_USING_QUEUES;
    }
}
