package com.soltator.monterey.solace.jms.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.jms.comms.AddressConnectionFactory;
import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.util.exception.ExceptionUtils;

import javax.jms.ConnectionFactory;

import com.solacesystems.jms.SolConnectionFactory;
import com.solacesystems.jms.SolJmsUtility;

/**
 * JMS comms at Solace message routers, reached through Solace's JMS client.
 */
public class SolaceJmsComms {

    /**
     * The setting that names the host ("host[:port]") of the one Solace broker the localhost
     * control clients use.
     */
    public static final String BROKER_HOST_PROPERTY = "com.soltator.monterey.solace.host";

    /**
     * Read once, when the class is initialized; setting the property afterwards has no effect.
     * Without the property the address is "localhost".
     */
    public static final SolaceBrokerAddress SOLACE_BROKER_ADDRESS = new SolaceBrokerAddress(System.getProperty(BROKER_HOST_PROPERTY, "localhost"));

    private SolaceJmsComms() {
    }

    /**
     * @param jmsCommsFactory makes the comms on topics ({@link JmsComms#FACTORY}) or on queues
     *        ({@link JmsComms#FACTORY_USING_QUEUES})
     */
    public static JmsComms newInstance(Communications.InjectableCommunications comms, JmsComms.JmsCommsFactory jmsCommsFactory) {
        // A new Solace connection factory on every call; none is cached or reused.
        AddressConnectionFactory addressConnectionFactory = new AddressConnectionFactory() {
            @Override
            public ConnectionFactory getConnectionFactoryForAddress(Address address) {
                // A null address also fails this test, and the message then leaves out the type.
                if (!(address instanceof SolaceBrokerAddress)) {
                    throw new IllegalArgumentException("Invalid address: expected Solace broker, but was " + address
                            + (address != null ? " of type " + address.getClass() : ""));
                }
                try {
                    SolConnectionFactory result = SolJmsUtility.createConnectionFactory();
                    result.setHost(((SolaceBrokerAddress) address).getHost());
                    return result;
                } catch (Exception e) {
                    // A checked failure from the Solace client leaves through
                    // ExceptionUtils.throwRuntime, so callers see no checked exception.
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        };

        return jmsCommsFactory.newInstance(comms, addressConnectionFactory);
    }
}
