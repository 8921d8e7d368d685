package com.soltator.monterey.jms.comms;

import com.soltator.monterey.comms.api.Address;

import javax.jms.ConnectionFactory;

/**
 * Gives the JMS connection factory that reaches the broker at an address.
 */
public interface AddressConnectionFactory {

    /**
     * An implementation may reject an address of another broker type, as the Solace one does with
     * IllegalArgumentException.
     */
    ConnectionFactory getConnectionFactoryForAddress(Address address);
}
