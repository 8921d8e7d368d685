/*
 * Puts the provisioners of several cloud providers behind one ResourceProvisioner. The constructor
 * builds one delegate per provider selection, using a factory service picked by the provisioner id
 * of the provider's first location, and records which delegate serves each account-and-location
 * pair. createNodeAt routes a request by that pair and remembers which delegate issued the
 * returned handle. releaseNode and onNodeDown therefore only accept handles created here, and both
 * forget the handle once it is used. Location queries go to every delegate in the order the
 * delegates were created.
 */
package com.soltator.monterey.provisioning.aggregator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinatorImpl;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.osgi.BundleManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AggregatingProvisioner implements ResourceProvisioner {

	private static final Logger LOG = Loggers.getLogger(AggregatingProvisioner.class);
	
	/**
	 * Concurrent map from handle to issuing delegate; an entry is added on creation and removed on
	 * release or node-down.
	 */
	private final Map<ResourceHandle,ResourceProvisioner> handleToProvisioner = new ConcurrentHashMap<ResourceHandle, ResourceProvisioner>();
	/**
	 * Written only by the constructor; keys hold a null account id when the provider selection has
	 * no account.
	 */
	private final Map<CloudProviderAccountAndLocationId,ResourceProvisioner> locationToProvisioner = new ConcurrentHashMap<CloudProviderAccountAndLocationId,ResourceProvisioner>();
	/**
	 * Plain list written only during construction and only read afterwards.
	 */
	private final Collection<ResourceProvisioner> provisioners = new ArrayList<ResourceProvisioner>();
	
	public AggregatingProvisioner(BundleManager bundleManager, CloudEnvironmentDto cloudEnvironment, String networkId) {
		for (CloudProviderSelectionDto provider : cloudEnvironment.getProviders()) {
			CloudAccountDto account = provider.getProviderAccount();
			Collection<MontereyLocation> locations = provider.getLocations();
			ProvisioningConfigDto config = provider.getConfig();
			
			// A provider with no locations gets no delegate, so node creation at its locations
			// fails later with "No suitable provisioner found".
			if (locations.isEmpty()) {
				LOG.warning("Provider "+(account != null ? account.getProviderId() : "")+" has no locations defined; ignoring");
				continue;
			}
			// The first location's provisioner id and provider serve for every location of this
			// provider.
			String provisionerId = CollectionsUtils.getAt(locations, 0).getMontereyProviderId();
			String providerId = CollectionsUtils.getAt(locations, 0).getProvider();
			
			LOG.finer("Creating provisioner: provider="+providerId+"; account="+(account != null ? account.getAccount() : "<none>")+"; provisioner="+provisionerId+"; locations="+locations);
			// The LDAP-style filter selects the factory whose component.name equals the
			// provisioner id.
			ResourceProvisionerFactory factory = bundleManager.loadService(
					ResourceProvisionerFactory.class, 
					ResourceProvisionerFactory.class.getName(), 
					"(component.name="+provisionerId+")", 
					provisionerId);
			// One missing factory aborts the whole construction, even if earlier providers
			// succeeded.
			if (factory == null) {
				throw new IllegalArgumentException("No provisioner factory found: provider="+providerId+"; account="+(account != null ? account.getAccount().getDisplayName() : "<none>")+"; provisioner="+provisionerId+"; locations="+locations);
			}
			// Each delegate gets its own coordinator, so coordination is never shared across
			// providers.
			NodeCreationCoordinatorImpl coordinator = new NodeCreationCoordinatorImpl();
			ResourceProvisioner nodeProvisioner = factory.newProvisioner(account, locations, config, bundleManager, networkId, coordinator);
			
			provisioners.add(nodeProvisioner);
			
			for (MontereyLocation location : locations) {
				CloudProviderAccountAndLocationId concreteLocationId = new CloudProviderAccountAndLocationIdImpl((account != null ? account.getAccount().getId() : null), location.getId());
				locationToProvisioner.put(concreteLocationId, nodeProvisioner);
			}
		}
	}

	@Override
	public Collection<MontereyActiveLocation> getActiveLocations() {
		Collection<MontereyActiveLocation> result = new ArrayList<MontereyActiveLocation>();
		// Results are concatenated in delegate order with no duplicate removal.
		for (ResourceProvisioner provisioner : provisioners) {
			result.addAll(provisioner.getActiveLocations());
		}
		return result;
	}

	@Override
	public MontereyActiveLocation getActiveLocation(String locationId) {
		// The first delegate that returns a non-null location wins.
		for (ResourceProvisioner provisioner : provisioners) {
			MontereyActiveLocation contender = provisioner.getActiveLocation(locationId);
			if (contender != null) {
				return contender;
			}
		}
		return null;
	}
	
	@Override
	public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties) {
		ResourceProvisioner provisioner = findProvisioner(accountAndLocationId);
		if (provisioner == null) {
			throw new IllegalArgumentException("No suitable provisioner found: account="+accountAndLocationId.getAccountId()+"; location="+accountAndLocationId.getLocationId());
		}
		ResourceHandle handle = provisioner.createNodeAt(accountAndLocationId, creationId, nodeProperties);
		// The handle is recorded only after the delegate succeeds; if createNodeAt throws, nothing
		// is stored.
		handleToProvisioner.put(handle, provisioner);
		return handle;
	}

	@Override
	public boolean releaseNode(ResourceHandle handle) {
		// The mapping is removed before delegating, so releasing the same handle twice throws on
		// the second call even if the first release returned false.
		ResourceProvisioner delegate = handleToProvisioner.remove(handle);
		if (delegate != null) {
			return delegate.releaseNode(handle);
		} else {
			throw new IllegalArgumentException("Unknown resource-handle: "+handle);
		}
	}
	
	@Override
	public void onNodeDown(ResourceHandle handle) {
		// After node-down the handle is forgotten, so a later releaseNode with it throws.
		ResourceProvisioner delegate = handleToProvisioner.remove(handle);
		if (delegate != null) {
			delegate.onNodeDown(handle);
		} else {
			throw new IllegalArgumentException("Unknown resource-handle: "+handle);
		}
	}

	private ResourceProvisioner findProvisioner(String accountId, String locationId) {
		for (Map.Entry<CloudProviderAccountAndLocationId,ResourceProvisioner> entry : locationToProvisioner.entrySet()) {
			CloudProviderAccountAndLocationId key = entry.getKey();
			// A null requested account acts as a wildcard, but the location id must match exactly.
			// For example, (null, "loc-a") matches the key ("acct1", "loc-a"). A non-null account
			// never matches a key with a null account. Map iteration order is unspecified, so if
			// two accounts share a location id, a wildcard request may get either delegate.
			if ((accountId!=null&&!accountId.equals(key.getAccountId())) || !key.getLocationId().equals(locationId)) {
				continue;
			}
			return entry.getValue();
		} 
		return null;
	}

	private ResourceProvisioner findProvisioner(CloudProviderAccountAndLocationId accountAndLocationId) {
		return findProvisioner(accountAndLocationId.getAccountId(), accountAndLocationId.getLocationId());
	}
}
