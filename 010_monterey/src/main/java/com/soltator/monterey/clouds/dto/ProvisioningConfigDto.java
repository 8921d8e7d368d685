package com.soltator.monterey.clouds.dto;

import java.io.Serializable;
import java.util.Properties;

/**
 * The settings a provider's resource provisioner is created with (e.g. keys, machine registry),
 * as generated from the cloud account's configuration.
 */
public class ProvisioningConfigDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Properties properties;

    /**
     * Only the public constructor calls this, and it always sets the properties afterwards.
     */
    private ProvisioningConfigDto() {}

    public ProvisioningConfigDto(Properties properties) {
        this();
        // The Properties object is kept as given, not copied, so later changes to it show through
        // getProperties.
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
