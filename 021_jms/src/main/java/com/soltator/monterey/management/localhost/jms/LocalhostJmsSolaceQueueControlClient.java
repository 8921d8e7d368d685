/*
 * Keeps the Solace control-client setup as it is and changes only the comms factory class. Factory
 * returns the queue-based SolacePubSubQueueCommsFactory from the getCommsFactoryClass method.
 */
package com.soltator.monterey.management.localhost.jms;

import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.solace.jms.comms.SolacePubSubQueueCommsFactory;

/**
 * Solace JMS control client variant that uses queue-based pub-sub comms.
 */
public class LocalhostJmsSolaceQueueControlClient extends LocalhostJmsSolaceControlClient {
    
    public static class Factory extends LocalhostJmsSolaceControlClient.Factory {
        @Override
        protected Class<? extends CommunicationsFactory> getCommsFactoryClass() {
            return SolacePubSubQueueCommsFactory.class;
        }
    }
}
