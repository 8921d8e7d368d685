package com.soltator.monterey.jclouds.vcloud;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import java.util.Properties;

/**
 * Account configuration for the jclouds provider "vcloud" (the PROVIDER property).
 */
public class JCloudsVCloudAccountConfig extends JCloudsAccountConfig {

    private static final long serialVersionUID = 1467020592237801386L;

    /**
     * The properties of a config made with the no-argument constructor, which are the defaults.
     */
    public static Properties defaultProperties() {
        return new JCloudsVCloudAccountConfig().toProperties();
    }

    public JCloudsVCloudAccountConfig() {
    }

    /**
     * The account settings are read from the properties as the superclass does.
     */
    public JCloudsVCloudAccountConfig(Properties props) {
        super(props);
    }
}
