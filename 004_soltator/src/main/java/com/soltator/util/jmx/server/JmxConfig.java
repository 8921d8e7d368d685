package com.soltator.util.jmx.server;

import com.soltator.util.Loggers;
import com.google.common.base.Strings;

import java.util.logging.Logger;

/**
 * Simple class to hold the JMX configuration for a container.
 * 
 */
public class JmxConfig {
    
    /**
     * This logs under the JmxServer class name, not under JmxConfig.
     */
    protected static final Logger LOG = Loggers.getLogger(JmxServer.class);

    public final boolean hasJmx;

    public final int port;

    public final String preferredAddress;

    public boolean hasAuth;

    public String username;

    public String password;
    
    public final boolean hasSecurity = false; // not implemented yet

    /**
     * Constructor for container JMX using the default port and no preferred address.
     * 
     * @param hasJmx indicates whether JMX is to be enabled
     */
    public JmxConfig(boolean hasJmx) {
        this(hasJmx, JmxServer.DEFAULT_MANAGEMENT_PORT, null);
    }

    /**
     * Constructor for container specifying port and address.
     * 
     * @param port to use for the JMX service
     * @param preferredAddress indicates the address to use for the JMX service
     * @param hasJmx indicates whether JMX is to be enabled
     * 
     */
    public JmxConfig(boolean hasJmx, int port, String preferredAddress) {
        this.hasJmx = hasJmx;
        this.port = port;
        this.preferredAddress = preferredAddress;
        hasAuth = false;
        // The port range is only checked when JMX is enabled, so a disabled config can carry any
        // port number.
        if (hasJmx && (port < 1 || port > 65535))
            throw new IllegalArgumentException("Invalid JMX port: " + port);
        // Ports below 1024 are only logged at fine level and still accepted.
        if (hasJmx && port < 1024)
            LOG.fine("JMX configuration specified port that may need root access: " + port);
    }

    /**
     * Calling this always enables authentication, even when both values are null.
     */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        this.hasAuth = true;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("hasJmx=").append(hasJmx);
        if (hasJmx) {
            builder.append("; port=").append(port);
            if (!Strings.isNullOrEmpty(preferredAddress)) {
                builder.append("; address=").append(preferredAddress);
            }
            builder.append("; hasAuth=").append(hasAuth);
            // When authentication is on, the username and a mask for any non-empty password are
            // written into the result; the password itself is not included.
            if (hasAuth) {
                builder.append("; credentials=").append(username);
                if (!Strings.isNullOrEmpty(password))
                    builder.append('/').append("****");
            }
        }
        return builder.toString();
    }
    
}
