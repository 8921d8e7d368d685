/*
 * Represents one cloud environment, defined by the set of account/location pairs selected in its
 * memento. It resolves those pairs against the accounts executive and the location registry to
 * build a DTO, list the selected accounts and locations, and validate the selection. For each
 * account, a provider-specific DeploymentService is loaded through CloudUtils to supply
 * provisioning config or to create a new network. Networks live in the networks executive, which
 * this class queries by environment. Refreshing asks each network to re-poll its management node.
 */
package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.DescribedResult;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class CloudEnvironmentImpl implements CloudEnvironment {

    private static final Logger LOG = Loggers.getLogger(CloudEnvironmentImpl.class);
    
    private final CloudEnvironmentsExecutive cloudEnvironmentsExecutive;
    private final CloudAccountsExecutive cloudAccountsExecutive;
    private final CloudNetworksExecutive cloudNetworksExecutive;
    private final MontereyLocationRegistry locationRegistry;
    
    /**
     * Replaced as a whole by reconfigure; all queries read the current memento, so later calls see
     * the new selection.
     */
    private CloudEnvironmentMemento memento;
    
    public CloudEnvironmentImpl(
            CloudEnvironmentMemento memento, 
            CloudEnvironmentsExecutive cloudEnvironmentsExecutive, 
            CloudAccountsExecutive cloudAccountsExecutive,
            CloudNetworksExecutive cloudNetworksExecutive,
            MontereyLocationRegistry locationRegistry) {
        this.memento = memento;
        this.cloudEnvironmentsExecutive = cloudEnvironmentsExecutive;
        this.cloudAccountsExecutive = cloudAccountsExecutive;
        this.cloudNetworksExecutive = cloudNetworksExecutive;
        this.locationRegistry = locationRegistry;
    }
    
    @Override
    public void reconfigure(CloudEnvironmentMemento config) {
        // TODO do any need to propagate this config outwards? Or does that just happen on deploy-env?
        this.memento = config;
    }
    
    @Override
    public CloudEnvironmentMemento getCloudEnvironmentMemento() {
        return memento;
    }
    
    @Override
    public String getId() {
        return memento.getId();
    }
    
    @Override
    public String getDisplayName() {
        return memento.getDisplayName();
    }
    
    public boolean isTransient() {
        return memento.isTransient();
    }

    @Override
    public boolean isDeletable() {
        return memento.isDeletable();
    }

    @Override
    public String toString() {
        return memento.getDisplayName()+"("+memento.getId()+")";
    }
    
    @Override
    public CloudEnvironmentDto getCloudEnvironmentDto() {
        // Built in two passes. First, selections are grouped by account in first-seen order; then
        // each account's group becomes one provider entry. For example, pairs (A,l1), (B,l2),
        // (A,l3) give A→{l1,l3} and B→{l2}, which yields two CloudProviderSelectionDto entries.
        Set<CloudProviderSelectionDto> providers = new HashSet<CloudProviderSelectionDto>();

        Map<CloudAccount,Set<MontereyLocation>> accountToLocations = new LinkedHashMap<CloudAccount,Set<MontereyLocation>>();
        for (CloudProviderAccountAndLocationId locationAndAccountId : memento.getSelectedLocations()) {
            MontereyLocation location = locationRegistry.getLocation(locationAndAccountId.getLocationId());
            // Pairs with an unknown account id are skipped here; isValid reports this case instead.
            CloudAccount account = cloudAccountsExecutive.getAccounts().get(locationAndAccountId.getAccountId());
            if (account == null) continue;
            
            Set<MontereyLocation> locations = accountToLocations.get(account);
            if (locations == null) {
                locations = new LinkedHashSet<MontereyLocation>();
                accountToLocations.put(account, locations);
            }
            locations.add(location);
        }
        
        for (Map.Entry<CloudAccount, Set<MontereyLocation>> entry : accountToLocations.entrySet()) {
            CloudAccount account = entry.getKey();
            CloudAccountDto cloudAccountDto = account.getCloudAccountDto();
            Set<MontereyLocation> locations = entry.getValue();
            // A fresh deployment service is created for each account. An unloadable provider makes
            // the whole DTO build fail with IllegalStateException.
            DeploymentService deploymentService = newDeploymentServiceFor(account.getProviderId());
            ProvisioningConfigDto provisioningConf = deploymentService.getProvisioningConfig(account);
            providers.add(new CloudProviderSelectionDto(cloudAccountDto, locations, provisioningConf));
        }
        
        return new CloudEnvironmentDto(getId(), providers);
    }

    @Override
    public CloudNetwork newNetwork(CloudProviderAccountAndLocationId locationIdForManagementNode) throws IOException {
        // FIXME should we check if this cloud-environment has capacity? Or belongs to right owner?
        // FIXME perhaps delegate to DeploymentService (with peers?)
        CloudAccount primaryAccount = cloudAccountsExecutive.getAccounts().get(locationIdForManagementNode.getAccountId());
        DeploymentService deploymentService = newDeploymentServiceFor(primaryAccount.getProviderId());
        MontereyLocation locationForManagementNode = locationRegistry.getLocation(locationIdForManagementNode.getLocationId());

        CloudNetworkCustomMemento customMemento = deploymentService.newNetwork(locationForManagementNode, primaryAccount, this);
        MontereyNetworkSummary networkSummary = customMemento.getNetworkSummary();
        CloudNetworkMemento networkMemento = new CloudNetworkMemento(networkSummary, customMemento, locationIdForManagementNode, primaryAccount.getProviderId(), this.getId());
        
        // Registering first and then refreshing means the returned network already holds a cached
        // status and app name from its management node.
        CloudNetwork network = cloudNetworksExecutive.addNetwork(networkMemento);
        network.refresh();
        return network;
    }

    @Override
    public Collection<CloudNetwork> getNetworks() {
        return cloudNetworksExecutive.getNetworksOf(this);
    }

    @Override
    public CloudNetwork getNetwork(NetworkId networkId) {
        return cloudNetworksExecutive.getNetwork(networkId.getId());
    }
    
    @Override
    public CredentialsConfig getAdminCredentials() {
        throw new WorkInProgressException();
    }
    
    @Override
    public Set<CloudAccount> getSelectedAccounts() {
        Set<CloudAccount> result = new HashSet<CloudAccount>();
        for (CloudAccount account : cloudAccountsExecutive.getAccounts().values()) {
            // An account counts as selected when any pair it provides equals a selected pair. Both
            // the account id and the location id must match, so the same location chosen through
            // another account does not select this one.
            if (CollectionsUtils.intersection(memento.getSelectedLocations(), account.getProvidedLocations()).size() > 0) {
                result.add(account);
            }
        }
        return result;
    }
    
    @Override
    public Collection<MontereyLocation> getSelectedLocations() {
        // A set is used, so a location selected through two accounts appears once. Location ids
        // the registry cannot resolve are dropped.
        Set<MontereyLocation> result = new HashSet<MontereyLocation>();
        for (CloudProviderAccountAndLocationId locationAndAccountId : memento.getSelectedLocations()) {
            MontereyLocation location = locationRegistry.getLocation(locationAndAccountId.getLocationId());
            if (location != null) result.add(location);
        }
        return result;
    }
    
    @Override
    public Collection<KeyValuePair<CloudAccount, MontereyLocation>> getSelectedLocationsAndAccounts() {
        // Keeps one entry per selected pair, which can repeat a location across accounts. Pairs
        // whose account or location cannot be resolved are silently dropped.
        Collection<KeyValuePair<CloudAccount, MontereyLocation>> result = new ArrayList<KeyValuePair<CloudAccount,MontereyLocation>>();
        for (CloudProviderAccountAndLocationId locationAndAccountId : memento.getSelectedLocations()) {
            CloudAccount account = cloudAccountsExecutive.getAccount(locationAndAccountId.getAccountId());
            MontereyLocation location = locationRegistry.getLocation(locationAndAccountId.getLocationId());
            if (account != null && location != null) {
                result.add(new KeyValuePair<CloudAccount,MontereyLocation>(account, location));
            }
        }
        return result;
    }
    
    @Override
    public DescribedResult<Boolean> isValid() {
        Set<CloudProviderAccountAndLocationId> selectedLocations = memento.getSelectedLocations();

        if (selectedLocations.isEmpty()) {
            return new DescribedResult<Boolean>(false, "No locations");
        }

        for (CloudProviderAccountAndLocationId locAcc : selectedLocations) {
            CloudAccount account = cloudAccountsExecutive.getAccount(locAcc.getAccountId());
            if (account == null) {
                String error = "CloudAccount is null: Missing account with id "+locAcc.getAccountId();
                LOG.warning(error);
                return new DescribedResult<Boolean>(false, error);
            }
            if (!account.getProvidedLocations().contains(locAcc)) {
                return new DescribedResult<Boolean>(false, "Missing location '"+locAcc.getLocationId()+"' from account "+account.getDisplayName());
            }
        }
        
        return new DescribedResult<Boolean>(true);
   }

   @Override
    public int hasSpareCapacity() {
        // FIXME should we check if this cloud-environment has capacity? Or belongs to right owner?
       // FIXME Support underlying locations that have no capacity due to quotas
        throw new WorkInProgressException();
    }
    
    @Override
    public void refresh() {
        // Each network polls its management node in turn, and the environments executive is
        // notified after every network.
        for (CloudNetwork network : getNetworks()) {
        	network.refresh();
        	cloudEnvironmentsExecutive.notifyOfChange();
        }
    }
    
    /**
     * Turns a null factory from CloudUtils into an IllegalStateException naming the provider id,
     * so callers never get a null service.
     */
    private DeploymentService newDeploymentServiceFor(String providerId) {
        DeploymentServiceFactory deploymentServiceFactory = CloudUtils.loadDeploymentServiceFactory(providerId);
        if (deploymentServiceFactory == null) {
            throw new IllegalStateException("No deployment-service available with id "+providerId);
        }
        return deploymentServiceFactory.newDeploymentService();
    }
}
