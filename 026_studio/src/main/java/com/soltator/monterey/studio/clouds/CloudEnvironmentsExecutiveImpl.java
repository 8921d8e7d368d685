/*
 * Lazily built singleton that manages cloud-environment mementos and wraps each in a
 * CloudEnvironmentImpl wired to this executive, the accounts and networks executives and a
 * location registry. On an empty store it seeds a "Simulator" environment over three simulator
 * locations of the single seeded account. Wrappers are cached and re-synced with the mementos on
 * every read, and an edit updates both the stored memento and any existing wrapper.
 */
package com.soltator.monterey.studio.clouds;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudEnvironmentImpl;
import com.soltator.monterey.clouds.CloudEnvironmentsExecutive;
import com.soltator.monterey.clouds.CloudUtils;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.studio.clouds.persistence.CloudEnvironmentsPersister;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class CloudEnvironmentsExecutiveImpl extends AbstractCloudsExecutive<CloudEnvironmentMemento> implements CloudEnvironmentsExecutive {

	private static final Logger LOG = Loggers.getLogger(CloudEnvironmentsExecutiveImpl.class);

	/**
	 * Same holder idiom as the accounts executive: INSTANCE is built and initialised once, on
	 * first getInstance.
	 */
	private static class SingletonHolder {
		public static final CloudEnvironmentsExecutiveImpl INSTANCE = new CloudEnvironmentsExecutiveImpl();

		static {
			INSTANCE.init();

		}
	}
	
	private final Map<String, CloudEnvironment> environments = new ConcurrentHashMap<String, CloudEnvironment>();

	private final MontereyLocationRegistry locationRegistry = CloudUtils.loadLocationRegistry();
	
    public static CloudEnvironmentsExecutiveImpl getInstance () {
        return SingletonHolder.INSTANCE;
    }

	@Override
	protected void onFirstCreation() {
		// May trigger the accounts executive's own initialisation, which seeds its Simulator
		// account on an empty store.
		Collection<CloudAccount> accounts = CloudAccountsExecutiveImpl.getInstance().getAccounts().values();
		if (accounts.size() != 1) {
			LOG.warning("On first creation, expected one auto-generated account; not auto-generating simulator cloud environment; found "+accounts.size()+" accounts: "+accounts);
			return;
		}
		CloudAccount simulatorAccount = CollectionsUtils.getAt(accounts, 0);
		String simulatorAccountId = simulatorAccount.getId();
		Collection<CloudProviderAccountAndLocationId> locations = new ArrayList<CloudProviderAccountAndLocationId>();
		// Yields three pairs, each of the simulator account id with one location id, e.g. (account
		// id, "simulator.tokyo").
		for (String locationId : "simulator.london,simulator.new_york,simulator.tokyo".split(",")) {
			locationId = locationId.trim();
			locations.add(new CloudProviderAccountAndLocationIdImpl(simulatorAccountId,locationId));
		}
		CloudEnvironmentMemento simulatorEnvMemento = new CloudEnvironmentMemento(StringUtils.makeRandomId(6));
		simulatorEnvMemento.setDisplayName("Simulator");
		simulatorEnvMemento.setSelectedLocations(locations);
		addEnvironment(simulatorEnvMemento);
	}
	
	private CloudEnvironmentsExecutiveImpl() {
		super(CloudEnvironmentsPersister.newInstance(), "cloud-environment");
	}
	
	public Map<String, CloudEnvironment> getEnvironments() {
		// Builds wrappers for new mementos and drops those for removed ones before returning a
		// snapshot.
		refreshCache();
		return CollectionsUtils.unmodifiableCopy(environments);
	}
	
	public CloudEnvironment getEnvironment(String cloudEnvironmentId) {
		return getEnvironments().get(cloudEnvironmentId);
	}
	
    public void addEnvironment (CloudEnvironmentMemento memento) {
    	addMemento(memento);
    }
    
    public void editEnvironment (CloudEnvironmentMemento memento) {
    	changeMemento(memento);
    }
    
    public void removeEnvironment (CloudEnvironment env) {
    	// Looked up by id, so an environment with no stored memento is ignored.
    	CloudEnvironmentMemento memento = getMemento(env.getId());
    	if (memento != null) {
    		removeMemento(memento);
    	}
    }
	
    public CloudEnvironmentMemento getNewMemento() {
    	String newId;
    	// Random 6-character ids are drawn until one is unused; the id is not reserved until the
    	// memento is added.
    	do{
    		newId = StringUtils.makeRandomId(6);
    	}while(getMemento(newId) != null);
    	return new CloudEnvironmentMemento(newId);
    }

    private void refreshCache() {
		// Drops wrappers whose memento is gone; existing wrappers are kept rather than rebuilt,
		// which is why reconfigure updates them in place.
		environments.keySet().retainAll(getMementos().keySet());
		for(CloudEnvironmentMemento memento: getMementos().values()) {
            if (!environments.containsKey(memento.getId())) {
                // The first wrapper built also initialises the accounts and networks executives if
                // they have not been used yet.
                environments.put(memento.getId(), new CloudEnvironmentImpl(memento, getInstance(), CloudAccountsExecutiveImpl.getInstance(), CloudNetworksExecutiveImpl.getInstance(), locationRegistry));
            }
		}
	}

	public boolean hasEnvironmentWithDisplayName(String newDisplayName) {
		for(CloudEnvironmentMemento momento: getMementos().values()) {
			if (momento.getDisplayName().equals(newDisplayName))
				return true;
		}
		return false;
	}

	@Override
	public void reconfigure(CloudEnvironmentMemento memento) {
		// Public here, unlike the base class; the stored memento is updated first, and an unknown
		// id is skipped.
		CloudEnvironmentMemento existingMemento = getMemento(memento.getId());
		if (existingMemento != null) {
			existingMemento.reconfigure(memento);
		}

		CloudEnvironment cloudEnvironment = environments.get(memento.getId());
		// No wrapper exists if none has been built since the memento was added; the next refresh
		// then builds one from the updated memento.
		if (cloudEnvironment != null) {
			cloudEnvironment.reconfigure(memento);
		}
	}
}
