package com.soltator.monterey.jclouds.amazon;

import com.soltator.monterey.jclouds.deploymentservice.JCloudsAccountConfig;

import java.util.Properties;

/**
 * Account configuration for the jclouds provider "aws-ec2" (the PROVIDER property).
 */
public class JCloudsAmazonAccountConfig extends JCloudsAccountConfig {

    private static final long serialVersionUID = -3052870312386442681L;

    /**
     * The properties of a config made with the no-argument constructor, which are the defaults.
     */
    public static Properties defaultProperties() {
        return new JCloudsAmazonAccountConfig().toProperties();
    }

    public JCloudsAmazonAccountConfig() {
    }

    /**
     * The account settings are read from the properties as the superclass does.
     */
    public JCloudsAmazonAccountConfig(Properties props) {
        super(props);
    }
}
