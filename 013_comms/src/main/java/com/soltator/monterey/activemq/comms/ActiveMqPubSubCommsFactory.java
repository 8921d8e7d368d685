package com.soltator.monterey.activemq.comms;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.javalang.ClassLoadingContext;

/**
 * Pub-sub comms over ActiveMQ brokers: wraps the comms made by the factory named in
 * "delegateCommsClass" (socket comms by default) and adds publish/subscribe at the brokers whose
 * addresses parse with {@link ActiveMqBrokerAddress}.
 */
public class ActiveMqPubSubCommsFactory extends CommunicationsFactory {

    public ActiveMqPubSubCommsFactory(ClassLoadingContext bundleContext) {
        super(bundleContext);
    }

    public ActiveMqPubSubCommsFactory() {
        this(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
    }

    @Override
    public Communications newComms(PropertiesContext props) {
        String delegateFactoryName = props.getProperty("delegateCommsClass");
        // A null name gives the default delegate factory.
        CommunicationsFactory delegateFactory = loadCommsFactoryOrDefault(delegateFactoryName, props);
        // The delegate must be injectable, or this cast throws ClassCastException.
        Communications.InjectableCommunications delegate = (Communications.InjectableCommunications) delegateFactory.newComms(props);
        return ActiveMqJmsComms.newInstance(delegate);
    }

    @Override
    public Address parseAddress(String address) {
        // Every address these comms handle is parsed as an ActiveMQ broker address.
        return new ActiveMqBrokerAddress(address);
    }
}
