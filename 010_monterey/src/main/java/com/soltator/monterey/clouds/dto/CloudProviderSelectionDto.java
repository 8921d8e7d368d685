package com.soltator.monterey.clouds.dto;

import com.soltator.monterey.location.api.MontereyLocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * One provider of a cloud environment: the account to use, the locations chosen in it, and the
 * provisioning configuration for the provider's resource provisioner (may be null).
 */
public class CloudProviderSelectionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private CloudAccountDto providerAccount;
    private Collection<MontereyLocation> locations;
    private ProvisioningConfigDto config;

    /**
     * Leaves every field null; used only by the public constructor.
     */
    private CloudProviderSelectionDto() {}

    public CloudProviderSelectionDto(CloudAccountDto providerAccount, Collection<MontereyLocation> locations, ProvisioningConfigDto config) {
        this();
        this.providerAccount = providerAccount;
        // Copied, so later changes to the caller's collection do not alter the DTO. A null
        // collection throws NullPointerException.
        this.locations = new ArrayList<MontereyLocation>(locations);
        this.config = config;
    }

    public CloudAccountDto getProviderAccount() {
        return providerAccount;
    }

    public Collection<MontereyLocation> getLocations() {
        // Returns the held list itself, so changes made through it show in the DTO.
        return locations;
    }

    public ProvisioningConfigDto getConfig() {
        return config;
    }

    @Override
    public String toString() {
        // The config is left out of the text.
        return "CloudProviderSelectionDto[account="+providerAccount+"; locations="+locations+"]";
    }
}
