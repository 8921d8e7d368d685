package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.DescribedResult;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A chosen set of locations, each under one of the cloud accounts, in which networks are started
 * and provisioned.
 */
public interface CloudEnvironment {

    public String getId();

    public String getDisplayName();

    public boolean isDeletable();

    public CloudEnvironmentMemento getCloudEnvironmentMemento();

    /**
     * Replaces the environment's settings with those in the memento.
     */
    public void reconfigure(CloudEnvironmentMemento memento);

    /** The providers, accounts and locations, as sent to a network's management node. */
    public CloudEnvironmentDto getCloudEnvironmentDto();

    /** Starts a new network whose management node runs at the given location. */
    public CloudNetwork newNetwork(CloudProviderAccountAndLocationId locationIdForManagementNode) throws IOException;

    public Collection<CloudNetwork> getNetworks();

    /**
     * Matches on NetworkId, which compares by its id string.
     */
    public CloudNetwork getNetwork(NetworkId networkId);

    public CredentialsConfig getAdminCredentials();

    /**
     * A set, so an account selected for several locations appears once.
     */
    public Set<CloudAccount> getSelectedAccounts();

    public Collection<MontereyLocation> getSelectedLocations();

    /**
     * Pairs each selected location with the account it is selected under.
     */
    public Collection<KeyValuePair<CloudAccount, MontereyLocation>> getSelectedLocationsAndAccounts();

    public DescribedResult<Boolean> isValid();

    public int hasSpareCapacity();

    /** Refreshes the state of each of its networks. */
    public void refresh();
}
