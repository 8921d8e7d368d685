/*
 * Adapts generic JMS communications to ActiveMQ. newInstance gives JmsComms a factory that turns
 * ActiveMqBrokerAddress values into ActiveMQ connection factories, and newBroker starts an
 * embedded broker whose address those factories can connect to.
 */
package com.soltator.monterey.activemq.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.jms.comms.AddressConnectionFactory;
import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;

import java.io.File;
import java.util.Arrays;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class ActiveMqJmsComms {

    /**
     * Only static factory methods are offered, so no instances are made.
     */
    private ActiveMqJmsComms() {
    }

    public static JmsComms newInstance(Communications.InjectableCommunications comms) {
        AddressConnectionFactory addressConnectionFactory = new AddressConnectionFactory() {
            @Override
            public ConnectionFactory getConnectionFactoryForAddress(Address address) {
                // Any other address type, including null, is rejected here, since only this type
                // carries a broker URL.
                if (!(address instanceof ActiveMqBrokerAddress)) {
                    throw new IllegalArgumentException("Invalid address: expected ActiveMQ broker, but was " + address
                            + (address != null ? " of type " + address.getClass() : ""));
                }
                // Connects to the URL part of the address with ActiveMQ's default user and
                // password; the id part is not used.
                ActiveMQConnectionFactory result = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER, ActiveMQConnection.DEFAULT_PASSWORD, ((ActiveMqBrokerAddress) address).getBrokerUrl());
                // The object messages carry the nodes' messages (string headers and a payload of
                // bytes), so only the packages of those classes are trusted.
                result.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.soltator.monterey.comms", "com.soltator.util.collections", "com.soltator.util.io"));
                return result;
            }
        };

        return new JmsComms(comms, addressConnectionFactory);
    }

    public static PubSubBroker newBroker(String bindAddress) {
        try {
            // One random 8-character token names both the broker and its data directory under the
            // system temp directory, so separate calls are unlikely to share a directory.
            String txt = StringUtils.makeRandomId(8);
            String name = "broker-" + txt;
            // FIXME Should work out address automatically
            final ActiveMqBrokerAddress address = new ActiveMqBrokerAddress(bindAddress, name);
            final BrokerService broker = new BrokerService();
            String dataDirectory = System.getProperty("java.io.tmpdir") + File.separator + "activemq-" + txt;
            broker.setDataDirectory(dataDirectory);
            broker.setBrokerName(name);
            broker.setUseJmx(false);
            // The bind address is both the connector the broker listens on and the URL handed to
            // clients through getAddress, so it must be a URL that clients can reach.
            broker.addConnector(bindAddress);
            broker.start();
            return new PubSubBroker() {
                public Address getAddress() {
                    return address;
                }

                public void shutdown() throws Exception {
                    broker.stop();
                }
            };
        } catch (Exception e) {
            // Any failure while configuring or starting the broker is handed to
            // ExceptionUtils.throwRuntime, so callers see no checked exception.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
