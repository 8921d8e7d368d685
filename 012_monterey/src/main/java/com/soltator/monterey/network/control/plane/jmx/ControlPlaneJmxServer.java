package com.soltator.monterey.network.control.plane.jmx;

import com.soltator.util.jmx.server.BasicJmxServer;
import com.soltator.util.jmx.server.JmxConfig;

/**
 * The JMX server of the control plane: serves the managed objects that
 * {@link ControlPlaneJmxHandler} registers, under the domain
 * "com.soltator.monterey.controlplane", on the port and address of the JMX configuration,
 * with password authentication when the configuration has credentials.
 */
public class ControlPlaneJmxServer extends BasicJmxServer {

    public static final String SUB_DOMAIN = "controlplane";

    public ControlPlaneJmxServer(JmxConfig jmxConfig) {
        super(SUB_DOMAIN, jmxConfig.port, jmxConfig.preferredAddress);
        // Without hasAuth no credentials are set, even if a username and password are present.
        if (jmxConfig.hasAuth) {
            setCredentials(jmxConfig.username, jmxConfig.password);
        }
    }
}
