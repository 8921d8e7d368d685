/*
 * Extends AccountConfig with one optional setting, a preferred hostname, read from and written to
 * Properties under PREFERRED_HOSTNAME.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.AccountConfig;

import java.util.Properties;

public class SimulatorAccountConfig extends AccountConfig {
    private static final long serialVersionUID = -707223047086966250L;

    public static final String PREFERRED_HOSTNAME_PROPERTY = "PREFERRED_HOSTNAME";

    /**
     * The no-argument constructor leaves the hostname null, so the defaults hold only what the
     * base class writes.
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
        
        // A null hostname is left out of the properties rather than stored.
        if (preferredHostname != null) {
            result.setProperty(PREFERRED_HOSTNAME_PROPERTY, preferredHostname);
        }
        
        return result;
    }

    public SimulatorAccountConfig(Properties props) {
        super(props);

        // An absent key yields a null hostname.
        preferredHostname = props.getProperty(PREFERRED_HOSTNAME_PROPERTY);
    }

    public SimulatorAccountConfig(int preferredWebApiPort, String preferredHostname) {
        // Sets the base class's montereyWebApiPort field directly, after its no-argument
        // constructor has run.
        this.montereyWebApiPort = preferredWebApiPort;
        this.preferredHostname = preferredHostname;
    }
    
    public String getPreferredHostname() {
        return preferredHostname;
    }

}
