/*
 * Lazily built singleton that manages cloud-network mementos, persisted in a
 * "monterey-cloud-networks" directory under the resources plugin's state location. Each memento is
 * wrapped in a CloudNetworkImpl linked to this executive and the environments and accounts
 * executives, and every newly built wrapper gets its own background Eclipse job that refreshes it.
 * Its reconfigure does nothing, so a change persists and notifies without touching the stored
 * memento or its wrapper.
 */
package com.soltator.monterey.studio.clouds;

import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.CloudNetworkImpl;
import com.soltator.monterey.clouds.CloudNetworksExecutive;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.studio.clouds.persistence.CloudNetworksPersister;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class CloudNetworksExecutiveImpl extends AbstractCloudsExecutive<CloudNetworkMemento> implements CloudNetworksExecutive {

	/**
	 * Plugin id reported in the status returned by each refresh job.
	 */
	private static final String PLUGIN_ID = "com.soltator.monterey.studio";

	private static class SingletonHolder {
		public static final CloudNetworksExecutiveImpl INSTANCE = new CloudNetworksExecutiveImpl();

		static {
			INSTANCE.init();
		}
	}

    private final Map<String, CloudNetwork> networks = new ConcurrentHashMap<String, CloudNetwork>();

    public static CloudNetworksExecutiveImpl getInstance () {
        return SingletonHolder.INSTANCE;
    }
    
	private CloudNetworksExecutiveImpl() {
		// getPersistenceDir is static, so it can run before the superclass constructor, creating
		// the directory if needed.
		super(new CloudNetworksPersister(getPersistenceDir("monterey-cloud-networks")), "cloud-network");
	}

	public Map<String, CloudNetwork> getNetworks() {
		refreshCache();
		return CollectionsUtils.unmodifiableCopy(networks);
	}

	public CloudNetwork getNetwork(String id) {
		return getNetworks().get(id);
	}
	
	/**
	 * Scans every network and keeps those whose environment id matches; networks without an
	 * environment are skipped.
	 */
	public Collection<CloudNetwork> getNetworksOf(CloudEnvironment env) {
		Collection<CloudNetwork> result = new ArrayList<CloudNetwork>();
		String envId = env.getId();
		for (CloudNetwork network : getNetworks().values()) {
			if (network.getCloudEnvironment() != null && envId.equals(network.getCloudEnvironment().getId())) {
				result.add(network);
			}
		}
		return result;
	}

	public CloudNetwork addNetwork(CloudNetworkMemento memento) {
		addMemento(memento);
		// getNetwork refreshes the cache, which builds the wrapper and schedules its refresh job,
		// so the returned network may not be refreshed yet.
		return getNetwork(memento.getId());
	}
	
	public void removeNetwork(CloudNetwork network){
		// The memento map is keyed by the plain string inside the network's id object.
		CloudNetworkMemento memento = getMemento(network.getId().getId());
		if (memento != null) {
			removeMemento(memento);
		}
	}
	
	@Override
	protected void reconfigure(CloudNetworkMemento memento) {
	}
	
	private void refreshCache() {
		networks.keySet().retainAll(getMementos().keySet());
		for(CloudNetworkMemento memento: getMementos().values()) {
            if (!networks.containsKey(memento.getId())) {
            	final CloudNetworkImpl cloudNetwork = new CloudNetworkImpl(memento, getInstance(), CloudEnvironmentsExecutiveImpl.getInstance(), CloudAccountsExecutiveImpl.getInstance());
                
            	// Cached before the job is scheduled, so readers get the wrapper right away while
            	// its refresh runs later on a job thread.
            	networks.put(memento.getId(), cloudNetwork);
            	
            	Job job = new Job("Refreshing cloud-network "+cloudNetwork.getId()) {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						cloudNetwork.refresh();
						monitor.done();
						return new Status(IStatus.OK, PLUGIN_ID, "Refreshed cloud network: "+cloudNetwork.getDisplayName());
					}
				};
				job.schedule();
            }
		}
	}

}
