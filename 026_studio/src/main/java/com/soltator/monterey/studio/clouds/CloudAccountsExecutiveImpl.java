/*
 * Lazily built singleton that manages cloud-account mementos and wraps each in a CloudAccountImpl
 * bound to one shared location registry. Initialisation loads stored accounts, seeds a "Simulator"
 * account when there are none, then registers the custom locations of every account. Each account
 * may name a URL whose location definitions are parsed, tagged with the account id and registered
 * under that id; add, edit and remove keep this registry in step with the mementos. Account
 * wrappers are cached and re-synced against the mementos on every read.
 */
package com.soltator.monterey.studio.clouds;

import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudAccountImpl;
import com.soltator.monterey.clouds.CloudAccountsExecutive;
import com.soltator.monterey.clouds.CloudUtils;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.studio.clouds.persistence.CloudAccountsPersister;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudAccountsExecutiveImpl extends AbstractCloudsExecutive<CloudAccountMemento> implements CloudAccountsExecutive{

	private static final Logger LOG = Loggers.getLogger(CloudAccountsExecutiveImpl.class);

	/**
	 * Holder idiom: JVM class initialisation builds INSTANCE and runs init exactly once, on the
	 * first getInstance call, with other callers blocked until it finishes.
	 */
	private static class SingletonHolder {
		public static final CloudAccountsExecutiveImpl INSTANCE = new CloudAccountsExecutiveImpl();

		static {
			INSTANCE.init();
		}
	}

    public static CloudAccountsExecutiveImpl getInstance () {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Wrapper cache keyed by account id, kept in step with the mementos by refreshCache.
     */
    private final Map<String, CloudAccount> accounts = new ConcurrentHashMap<String, CloudAccount>();

	private final MontereyLocationRegistry locationRegistry = CloudUtils.loadLocationRegistry();
	
	private CloudAccountsExecutiveImpl() {
		super(CloudAccountsPersister.newInstance(), "cloud-account");
	}

	@Override
	protected void onFirstCreation() {
    	// The seeded account goes through addAccount, so it is stored, persisted and notified like
    	// a user-created one.
    	CloudAccountMemento simulatorAccountMemento = new CloudAccountMemento(StringUtils.makeRandomId(6));
    	simulatorAccountMemento.setDisplayName("Simulator");
    	simulatorAccountMemento.setProviderId("simulator");
    	simulatorAccountMemento.setProviderProperties(new Properties());
        addAccount(simulatorAccountMemento);
	}
	
	@Override
	protected void init() {
		super.init();
		
		// Runs after super.init, so it covers every loaded memento and also the seeded one, which
		// addAccount already registered once.
		for (CloudAccountMemento account : getMementos().values()) {
			registerCustomLocations(account);
		}
	}
	
	/**
	 * Each call first builds wrappers for new mementos and drops those for removed ones, then
	 * returns a snapshot.
	 */
	public Map<String, CloudAccount> getAccounts() {
		refreshCache();
		return CollectionsUtils.unmodifiableCopy(accounts);
	}
	
	public CloudAccount getAccount(String accountId) {
		return getAccounts().get(accountId);
	}

	public void addAccount(CloudAccountMemento memento) {
		// Locations are registered before the memento is stored so listeners notified by
		// addMemento already find them.
		registerCustomLocations(memento);

		addMemento(memento);
	}
	
	public void editAccount(CloudAccountMemento memento) {
		// Unregistering first drops locations from the old URL, so a changed or cleared URL takes
		// effect.
		reregisterCustomLocations(memento);
		changeMemento(memento);
	}
	
	public void removeAccount(CloudAccount account) {
		CloudAccountMemento memento = getMemento(account.getId());
		if (memento != null) {
			unregisterCustomLocations(memento);
			removeMemento(memento);
		}
	}

	/**
	 * Draws 6-character random ids until one is not in the current map; the id is not reserved
	 * until the memento is added.
	 */
	public CloudAccountMemento getNewMemento() {
		String newId;
		do {
			newId = StringUtils.makeRandomId(6);
		} while (getMemento(newId) != null);
		
		return new CloudAccountMemento(newId);
	}
	
	private void refreshCache() {
		// Example: cached {a, b} and mementos {b, c} give {b, c}, where b keeps its existing
		// wrapper object and only c gets a new one.
		accounts.keySet().retainAll(getMementos().keySet());
		for(CloudAccountMemento memento: getMementos().values()) {
            if (!accounts.containsKey(memento.getId())) {
                accounts.put(memento.getId(), new CloudAccountImpl(memento, locationRegistry));
            }
		}
	}

	public boolean hasAccountWithDisplayName(String newDisplayName) {
		for(CloudAccountMemento momento: getMementos().values()) {
			// Exact, case-sensitive comparison.
			if (momento.getDisplayName().equals(newDisplayName))
				return true;
		}
		return false;
	}

	@Override
	protected void reconfigure(CloudAccountMemento memento) {
		// Copies the edited values into the stored memento so its identity, and any wrapper built
		// from it, stays the same; an unknown id is ignored.
		CloudAccountMemento existingMemento = getMemento(memento.getId());
		if (existingMemento != null) {
			existingMemento.reconfigure(memento);
		}
	}

	private void registerCustomLocations(CloudAccountMemento account) {
		String customLocationsUrlStr = account.getCustomLocationsUrl();
		// Null or empty URL means the account has no custom locations and nothing is registered.
		if (customLocationsUrlStr != null && customLocationsUrlStr.length() > 0) {
			LOG.info("Registering custom-locations: account="+account.getDisplayName()+" ("+account.getId()+"); url="+customLocationsUrlStr);
			try {
				URL customLocationsUrl = new URL(customLocationsUrlStr);
				Map<String, MontereyLocation> rawCustomLocations = MontereyLocationsDsl.parse(customLocationsUrl);
				Collection<MontereyLocation> customLocations = new ArrayList<MontereyLocation>(rawCustomLocations.size());
				for (MontereyLocation rawLocation : rawCustomLocations.values()) {
					// Each parsed location is rebuilt with the owning account id as metadata, so
					// it can be traced back to that account.
					MontereyLocation location = new MontereyLocationBuilder(rawLocation)
						.withMetadata(MontereyLocationKeysExperimental.MONTEREY_CUSTOM_ACCOUNT_ID, account.getId())
						.build();
					customLocations.add(location);
				}
				locationRegistry.registerCustomLocations(account.getId(), customLocations);
			} catch (RuntimeInterruptedException e) {
				throw e;
			} catch (MalformedURLException e) {
				LOG.warning("Invalid custom-location url (ignoring): account="+account.getDisplayName()+" ("+account.getId()+"); url="+customLocationsUrlStr);
			} catch (IOException e) {
				LOG.log(Level.WARNING, "Failed to retrieve custom-location for account (ignoring): account="+account.getDisplayName()+" ("+account.getId()+"); url="+customLocationsUrlStr, e);
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Failed to retrieve/register custom-location for account (ignoring): account="+account.getDisplayName()+" ("+account.getId()+"); url="+customLocationsUrlStr, e);
			}
		}
	}
	
	private void unregisterCustomLocations(CloudAccountMemento account) {
		locationRegistry.unregisterCustomLocations(account.getId());
	}

	private void reregisterCustomLocations(CloudAccountMemento account) {
		unregisterCustomLocations(account);
		registerCustomLocations(account);
	}
}
