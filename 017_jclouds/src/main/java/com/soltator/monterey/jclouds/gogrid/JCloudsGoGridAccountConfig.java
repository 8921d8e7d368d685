package com.soltator.monterey.jclouds.gogrid;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import java.util.Properties;

/**
 * Account configuration for the jclouds provider "gogrid" (the PROVIDER property).
 */
public class JCloudsGoGridAccountConfig extends JCloudsAccountConfig {

    private static final long serialVersionUID = 5809173551226019547L;

    /**
     * The properties of a config made with the no-argument constructor, which are the defaults.
     */
    public static Properties defaultProperties() {
        return new JCloudsGoGridAccountConfig().toProperties();
    }

    public JCloudsGoGridAccountConfig() {
    }

    /**
     * The account settings are read from the properties as the superclass does.
     */
    public JCloudsGoGridAccountConfig(Properties props) {
        super(props);
    }
}
