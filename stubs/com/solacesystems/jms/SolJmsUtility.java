package com.solacesystems.jms;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Stand-in for Solace's JMS client (not served by Maven Central), with only the members the
 * project calls. Its connection factories reach an ActiveMQ broker at the host they are given
 * (standin.SolaceBrokerStandIn runs one), which does the messaging.
 */
public class SolJmsUtility {

    private static final int DEFAULT_PORT = 55555;

    private SolJmsUtility() {
    }

    public static SolConnectionFactory createConnectionFactory() throws Exception {
        return new StandInConnectionFactory();
    }

    private static class StandInConnectionFactory extends ActiveMQConnectionFactory implements SolConnectionFactory {
        StandInConnectionFactory() {
            // Solace's client takes object messages of any class.
            setTrustAllPackages(true);
        }

        @Override
        public void setHost(String host) {
            // Any scheme gives ActiveMQ tcp here, unlike Solace's SMF client.
            String hostAndPort = host.contains("://") ? host.substring(host.indexOf("://") + 3) : host;
            if (!hostAndPort.contains(":")) hostAndPort += ":" + DEFAULT_PORT;
            setBrokerURL("tcp://" + hostAndPort);
        }
    }
}
