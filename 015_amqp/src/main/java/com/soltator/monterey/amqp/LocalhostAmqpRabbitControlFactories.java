/*
 * Builds AMQP pub/sub communications and defines the string-named addresses they use for routers
 * and brokers. The factory loads the delegate factory named by the "delegateCommsClass" property,
 * or a default, and creates injectable comms from it with the same properties. It wraps those
 * comms in AmqpRabbitComms. parseAddress turns strings back into AmqpAddress values, and
 * AmqpPubSubBroker holds only a randomly named address.
 */
package com.soltator.monterey.amqp;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.BrokerAddress;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.StringUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.StringConstructible;

public class LocalhostAmqpRabbitControlFactories {

    public static class AmqpRabbitPubSubQueueCommsFactory extends CommunicationsFactory {

        public AmqpRabbitPubSubQueueCommsFactory(ClassLoadingContext bundleContext) {
            super(bundleContext);
        }

        public AmqpRabbitPubSubQueueCommsFactory() {
            this(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        }

        @Override
        public Communications newComms(PropertiesContext props) {
            String delegateFactoryName = props.getProperty("delegateCommsClass");
            CommunicationsFactory delegateFactory = loadCommsFactoryOrDefault(delegateFactoryName, props);
            // The delegate must be injectable, since received messages are injected into it; any
            // other comms type fails this cast with ClassCastException.
            Communications.InjectableCommunications delegate = (Communications.InjectableCommunications) delegateFactory.newComms(props);
            return new AmqpRabbitComms(delegate);
        }

        public Address parseAddress(String address) {
            return new AmqpAddress(address);
        }
    }
    
    public static class AmqpPubSubBroker implements PubSubBroker {
        private final AmqpAddress address = new AmqpAddress("AMQP-"+StringUtils.makeRandomId(6));

        /**
         * Shutdown does nothing, as this broker holds no connections or other resources.
         */
        @Override
        public void shutdown() throws Exception {
        }

        @Override
        public Address getAddress() {
            // The random name is built once per broker, so every call on one broker returns an
            // equal address.
            return address;
        }
    }

    public static class AmqpAddress implements BrokerAddress, StringConstructible {

        private static final long serialVersionUID = -6720207967109306420L;

        final String name;

        public AmqpAddress(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashing use only the name, so two AmqpAddress objects with the same
            // name hit the same map entry, for example in the connection cache.
            return (obj instanceof AmqpAddress) && name.equals(((AmqpAddress)obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public String getConstructionString() {
            // The construction string is the name itself, so new
            // AmqpAddress(getConstructionString()) yields an equal address.
            return name;
        }
    }
}
