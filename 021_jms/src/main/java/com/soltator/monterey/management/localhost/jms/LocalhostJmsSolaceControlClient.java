/*
 * Builds localhost JMS control planes that talk to a Solace broker. Factory takes the session's
 * control tool and preferred local IP, a broker factory and a comms factory class, and passes them
 * all to LocalhostJmsControlClient. Broker addresses come from one static queue that every
 * SolaceBrokerFactory shares.
 */
package com.soltator.monterey.management.localhost.jms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.solace.jms.comms.SolaceJmsComms;
import com.soltator.monterey.solace.jms.comms.SolacePubSubCommsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

public class LocalhostJmsSolaceControlClient {

    private static final Logger LOG = Loggers.getLogger(LocalhostJmsSolaceControlClient.class);

    /**
     * The static block adds one address to this queue, and each createBroker call removes one, so
     * after the first call the queue is empty.
     */
    private static final ConcurrentLinkedQueue<Address> brokerAddress = new ConcurrentLinkedQueue<Address>();
    static {
        brokerAddress.add(SolaceJmsComms.SOLACE_BROKER_ADDRESS);
    }
    
    public static class Factory implements ControlPlaneClientApi.ControlPlaneFactory {
        /**
         * The session is cast to AbstractDmnControlClientSession three times, so any other
         * ControlClientSession type throws ClassCastException. The local address uses the
         * session's preferred IP with port 0.
         */
        public ControlPlaneClientApi newControlPlane(ControlClientSession controlClient) {
            LocalhostJmsControlClient.BrokerFactory brokerFactory = new SolaceBrokerFactory();
            Class<? extends CommunicationsFactory> commsFactory = getCommsFactoryClass();
            return new LocalhostJmsControlClient(
                    ((AbstractDmnControlClientSession) controlClient).getControlClientTool(), 
                    new SocketAddress(((AbstractDmnControlClientSession) controlClient).getPreferredLocalIpAddress(), 0),
                    null, 
                    (AbstractDmnControlClientSession) controlClient,
                    brokerFactory,
                    commsFactory,
                    ClassLoadingContext.Defaults.newToothlessClassLoadingContext());
        }

        /**
         * Subclasses override this method to change the comms implementation and keep the rest of
         * newControlPlane as it is.
         */
        protected Class<? extends CommunicationsFactory> getCommsFactoryClass() {
            return SolacePubSubCommsFactory.class;
        }
    }

    protected LocalhostJmsSolaceControlClient() {
    }
    
    private static class SolaceBrokerFactory implements LocalhostJmsControlClient.BrokerFactory {

        @Override
        public PubSubBroker createBroker(CdmGeography geography) {
            // ConcurrentLinkedQueue.remove throws NoSuchElementException on an empty queue, so
            // with the single seeded address only the first call succeeds.
            final Address address = brokerAddress.remove();
            LOG.info("Using Solace JMS Broker: "+address);
            return new PubSubBroker() {
                @Override
                public Address getAddress() {
                    return address;
                }
                // The returned broker only wraps an address, so shutting it down leaves the Solace
                // broker running.
                @Override
                public void shutdown() throws Exception {
                    // no-op
                }
            };
        }
    }
}
