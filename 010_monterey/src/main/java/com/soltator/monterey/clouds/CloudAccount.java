package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

import java.util.Collection;
import java.util.Properties;

/**
 * An account with a cloud provider, as configured by the user.
 */
public interface CloudAccount {

    /**
     * The key under which the accounts executive holds this account.
     */
    public String getId();

    public String getDisplayName();

    /**
     * The id under which the provider's DeploymentServiceFactory is registered.
     */
    public String getProviderId();

    /** The provider-specific settings of the account (see {@link AccountConfig}). */
    public Properties getCloudAccountProperties();

    /** The locations this account can provision in, each paired with this account's id. */
    public Collection<CloudProviderAccountAndLocationId> getProvidedLocations();

    public CloudAccountMemento getCloudAccountMemento();

    public CloudAccountDto getCloudAccountDto();

    /**
     * Replaces the account's settings with those in the memento.
     */
    public void reconfigure(CloudAccountMemento memento);
}
