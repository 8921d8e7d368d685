/*
 * Wraps a stored account memento to answer identity and provider questions for one cloud account.
 * It also works out which locations the account can offer, by asking the location registry for the
 * provider's built-in locations and, when configured, the account's custom locations. Each
 * location is reported as an account-id/location-id pair. These pairs are the same kind of value
 * that environments store as their selections.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.WorkInProgressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

public class CloudAccountImpl implements CloudAccount {

    /**
     * Not final because reconfigure replaces it; every getter reads whichever memento is current.
     */
    private CloudAccountMemento memento;
    private final MontereyLocationRegistry locationRegistry;

	public CloudAccountImpl(CloudAccountMemento memento, MontereyLocationRegistry locationRegistry) {
        this.memento = memento;
        this.locationRegistry = locationRegistry;
	}

    @Override
    public void reconfigure(CloudAccountMemento memento) {
        this.memento = memento;
        throw new WorkInProgressException();
    }

    @Override
    public String getId() {
        return memento.getId();
    }

    @Override
    public String getDisplayName() {
        return memento.getDisplayName();
    }

    @Override
    public String getProviderId() {
        return memento.getProviderId();
    }

    @Override
    public Properties getCloudAccountProperties() {
        return memento.getProviderProperties();
    }

    @Override
    public Collection<CloudProviderAccountAndLocationId> getProvidedLocations() {
        // Provider locations come first. Custom locations registered under this account's id are
        // merged in only when the memento has a non-null, non-empty custom-locations URL.
        Collection<MontereyLocation> locations = locationRegistry.getLocationsByProviderId(memento.getProviderId());
        if (memento.getCustomLocationsUrl() != null && memento.getCustomLocationsUrl().length() > 0) {
            locations = CollectionsUtils.union(
                    locations,
                    locationRegistry.getCustomLocationsBy(memento.getId()));
        }
        // Every location is paired with this account's own id, so a pair only matches a selection
        // made through this same account.
        Collection<CloudProviderAccountAndLocationId> result = new ArrayList<CloudProviderAccountAndLocationId>();
        for (MontereyLocation location : locations) {
            result.add(new CloudProviderAccountAndLocationIdImpl(getId(), location.getId()));
        }
        return result;
    }

    @Override
    public CloudAccountMemento getCloudAccountMemento() {
        return memento;
    }

    @Override
    public CloudAccountDto getCloudAccountDto() {
        // The DTO carries the id and display name, plus the provider id taken straight from the
        // memento.
        return new CloudAccountDto(new CloudAccountIdImpl(getId(), getDisplayName()), memento.getProviderId());
    }
}
