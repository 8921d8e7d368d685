package com.solacesystems.jms;

import javax.jms.ConnectionFactory;

/**
 * Stand-in for Solace's JMS client (not served by Maven Central): the connection factory, with
 * only the members the project calls.
 */
public interface SolConnectionFactory extends ConnectionFactory {

    /**
     * The broker to connect to: "host[:port]", optionally after a scheme such as "smf://" or
     * "tcp://"; without a port, 55555.
     */
    void setHost(String host);
}
