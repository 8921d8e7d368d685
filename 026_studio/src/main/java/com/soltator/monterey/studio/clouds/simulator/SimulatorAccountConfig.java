/*
 * Adds an optional preferred hostname to the shared account configuration and carries it in and
 * out of java.util.Properties under the PREFERRED_HOSTNAME key, next to whatever the superclass
 * stores.
 */
package com.soltator.monterey.studio.clouds.simulator;

import com.soltator.monterey.clouds.AccountConfig;

import java.util.Properties;

public class SimulatorAccountConfig extends AccountConfig {
    private static final long serialVersionUID = -707223047086966250L;

    public static final String PREFERRED_HOSTNAME_PROPERTY = "PREFERRED_HOSTNAME";

    /**
     * Built from a fresh no-arg instance, so the hostname key is absent because the field starts
     * null.
     */
    public static Properties defaultProperties() {
        return new SimulatorAccountConfig().toProperties();
    }

    private String preferredHostname;

    public SimulatorAccountConfig() {
    }

    @Override
    public Properties toProperties() {
        Properties result = super.toProperties();
        // Null omits the key entirely, and reading such properties back through the Properties
        // constructor restores null.
        if (preferredHostname != null) {
            result.setProperty(PREFERRED_HOSTNAME_PROPERTY, preferredHostname);
        }
        return result;
    }

    public SimulatorAccountConfig(Properties props) {
        super(props);
        preferredHostname = props.getProperty(PREFERRED_HOSTNAME_PROPERTY);
    }
    
    public SimulatorAccountConfig(int preferredWebApiPort, String preferredHostname) {
        this.montereyWebApiPort = preferredWebApiPort;
        this.preferredHostname = preferredHostname;
    }

    /** null (or zero-length) means use default */
    public String getPreferredHostname() {
        return preferredHostname;
    }
}
