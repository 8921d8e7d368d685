/*
 * Connects ActiveMQ to the localhost JMS control plane. The nested Factory builds a
 * LocalhostJmsControlClient from a control-client session and gives it two things: a broker
 * factory that starts ActiveMQ brokers on successive localhost TCP ports, and the ActiveMQ pub/sub
 * communications class. The main method starts one broker on its own, prints that broker's node id
 * as a string, and then sleeps so the broker stays up.
 */
package com.soltator.monterey.management.localhost.jms;

import com.soltator.monterey.activemq.comms.ActiveMqBrokerAddress;
import com.soltator.monterey.activemq.comms.ActiveMqJmsComms;
import com.soltator.monterey.activemq.comms.ActiveMqPubSubCommsFactory;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;

import java.util.logging.Logger;

public class LocalhostJmsActiveMqControlClient {

    public static class Factory implements ControlPlaneClientApi.ControlPlaneFactory {
        public ControlPlaneClientApi newControlPlane(ControlClientSession controlClient) {
            LocalhostJmsControlClient.BrokerFactory brokerFactory = new ActiveMqBrokerFactory();
            Class<? extends CommunicationsFactory> commsFactory = ActiveMqPubSubCommsFactory.class;
            // The session must be an AbstractDmnControlClientSession, or these casts throw
            // ClassCastException. Null is passed for the other runtime properties, and nodes get a
            // new toothless class-loading context.
            return new LocalhostJmsControlClient(((AbstractDmnControlClientSession)controlClient).getControlClientTool(), new SocketAddress(((AbstractDmnControlClientSession)controlClient).getPreferredLocalIpAddress(), 0), null, ((AbstractDmnControlClientSession)controlClient), brokerFactory, commsFactory, ClassLoadingContext.Defaults.newToothlessClassLoadingContext());
        }
    }
    
    private static final Logger LOG = Loggers.getLogger(LocalhostJmsActiveMqControlClient.class);
    
    private LocalhostJmsActiveMqControlClient() {
    }
    
    private static class ActiveMqBrokerFactory implements LocalhostJmsControlClient.BrokerFactory {
        private static final int FIRST_BROKER_PORT = 61616;
        /**
         * The port offset belongs to each factory instance, so two separate factories would both
         * start counting from the first port.
         */
        private int brokerCount = 0;
        @Override public PubSubBroker createBroker(CdmGeography geography) {
            String brokerUrl = new StringBuilder().append("tcp://localhost:").append(FIRST_BROKER_PORT+(brokerCount++)).toString();

            LOG.info("Creating new ActiveMQ JMS Broker: "+brokerUrl);
            try {
                return ActiveMqJmsComms.newBroker(brokerUrl);
            } catch (Exception e) {
                // Checked failures from broker creation are rethrown unchecked, and writing it as
                // a throw leaves the method with no path that lacks a return.
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    public static void main(String[] args) throws InterruptedException {
        // Null geography is accepted here because this factory never reads its argument.
        PubSubBroker createBroker = new ActiveMqBrokerFactory().createBroker(null);
        ActiveMqBrokerAddress address = (ActiveMqBrokerAddress) createBroker.getAddress();
        BasicNodeId nodeId = new BasicNodeId(address);
        System.out.println(JarUrlUtils.toStringUsingDefaultClassloadingContext(nodeId));
        // Sleeps for Long.MAX_VALUE milliseconds so the process, and the broker in it, keeps
        // running until it is killed.
        Thread.sleep(Long.MAX_VALUE);
    }
}
