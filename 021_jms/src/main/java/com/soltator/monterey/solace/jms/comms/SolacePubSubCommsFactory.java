package com.soltator.monterey.solace.jms.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.javalang.ClassLoadingContext;

/**
 * Pub-sub comms on JMS topics at Solace brokers: wraps the comms made by the factory named in
 * "delegateCommsClass" (socket comms by default) and adds publish/subscribe at the brokers whose
 * addresses parse with {@link SolaceBrokerAddress}.
 */
public class SolacePubSubCommsFactory extends CommunicationsFactory {

    public SolacePubSubCommsFactory(ClassLoadingContext bundleContext) {
        super(bundleContext);
    }

    public SolacePubSubCommsFactory() {
        this(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }

    @Override
    public Communications newComms(PropertiesContext props) {
        // Null when the property is unset; loadCommsFactoryOrDefault then picks the default
        // factory.
        String delegateFactoryName = props.getProperty("delegateCommsClass");
        CommunicationsFactory delegateFactory = loadCommsFactoryOrDefault(delegateFactoryName, props);
        // The delegate factory must make InjectableCommunications, or this cast throws
        // ClassCastException.
        Communications.InjectableCommunications delegate = (Communications.InjectableCommunications) delegateFactory.newComms(props);
        // The delegate gets the same properties, so its own settings come from the same context.
        return SolaceJmsComms.newInstance(delegate, getJmsCommsFactory());
    }

    /**
     * Subclasses override this to publish and subscribe on other JMS destinations.
     */
    protected JmsComms.JmsCommsFactory getJmsCommsFactory() {
        return JmsComms.FACTORY;
    }

    @Override
    public Address parseAddress(String address) {
        // Nothing is parsed: the whole string becomes the host, and null or "" throws
        // IllegalArgumentException.
        return new SolaceBrokerAddress(address);
    }
}
