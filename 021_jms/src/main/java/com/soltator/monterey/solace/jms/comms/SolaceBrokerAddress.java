package com.soltator.monterey.solace.jms.comms;

import com.soltator.monterey.comms.api.BrokerAddress;
import com.soltator.util.javalang.StringConstructible;

/**
 * A Solace message router, by the host the JMS client connects to: "host[:port]" (the client's
 * default port when none is given), optionally with a scheme such as "smf://".
 */
public class SolaceBrokerAddress implements BrokerAddress, StringConstructible {

    private static final long serialVersionUID = 2619284370263184761L;

    private final String host;

    public SolaceBrokerAddress(String host) {
        // Only null and "" are rejected; a blank or malformed host is accepted as given.
        if (host == null || "".equals(host)) throw new IllegalArgumentException("Host of Solace broker address must not be null or empty");
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    @Override
    public int hashCode() {
        // Equality is by the exact string, so "Host" and "host" are different addresses even when
        // they name the same router.
        return host.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof SolaceBrokerAddress) && host.equals(((SolaceBrokerAddress) other).host);
    }

    @Override
    public String toString() {
        return host;
    }

    /**
     * The same string as the host, so new SolaceBrokerAddress(getConstructionString()) equals this
     * address.
     */
    public String getConstructionString() {
        return host;
    }
}
