/*
 * Holds the saved settings of one cloud environment: an ordered, duplicate-free set of selected
 * provider account and location ids, a list of web user credentials, and the transient and
 * deletable flags. Callers build it by id, then adjust it through the setters and add methods.
 * reconfigure overwrites its settings from another instance.
 */
package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.util.collections.CollectionsUtils;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CloudEnvironmentMemento extends AbstractMemento {

    /**
     * Static, so callers can read the format version without an instance; it returns the same
     * literal on every call.
     */
    public static String getVersion(){
        return "1.0.0";
    }

    /**
     * LinkedHashSet keeps insertion order and ignores a location that is added a second time.
     */
    private Set<CloudProviderAccountAndLocationId> selectedLocations = new LinkedHashSet<CloudProviderAccountAndLocationId>();
    
    /**
     * Fixed two-entry list that each new memento starts with until setWebCredentials replaces it;
     * because it is immutable, every instance can share it.
     */
    private static final List<UserCredentialsConfig> DEFAULT_WEB_CREDENTIALS = ImmutableList.of(
            new UserCredentialsConfig("admin", "password", "admin"),
            new UserCredentialsConfig("guest", "password", "client")
    );

    private List<UserCredentialsConfig> webCredentials = DEFAULT_WEB_CREDENTIALS;

    private boolean isTransient = false;
    
    private boolean isDeletable = true;

    @SuppressWarnings("unused")
    private CloudEnvironmentMemento() {
        super();
    }

    public CloudEnvironmentMemento(String id) {
        super(id);
    }

    @Override
    public boolean isTransient() {
        return isTransient;
    }

    public void setSelectedLocations(Collection<CloudProviderAccountAndLocationId> val) {
        // Replaces the set rather than merging into it; the new set drops duplicates from val and
        // keeps them in first-seen order.
        selectedLocations = new LinkedHashSet<CloudProviderAccountAndLocationId>(val);
    }

    public void addSelectedLocation(CloudProviderAccountAndLocationId val) {
        selectedLocations.add(val);
    }

    public void addSelectedLocations(Collection<CloudProviderAccountAndLocationId> vals) {
        selectedLocations.addAll(vals);
    }

    public Set<CloudProviderAccountAndLocationId> getSelectedLocations() {
        return CollectionsUtils.unmodifiableCopy(selectedLocations);
    }

    public void setDeletable(boolean isDeletable) {
        this.isDeletable = isDeletable;
    }
    
    public boolean isDeletable() {
        return isDeletable;
    }
    
    public void setWebCredentials(Collection<UserCredentialsConfig> webCredentials) {
        this.webCredentials = ImmutableList.copyOf(webCredentials);
    }

    public List<UserCredentialsConfig> getWebCredentials() {
        return this.webCredentials;
    }
    
    /**
     * Copies the name, flags, credentials and locations from the given memento; the location set
     * and the credential list are taken by reference, not copied.
     */
    public void reconfigure(CloudEnvironmentMemento memento) {
        setDisplayName(memento.getDisplayName());
        this.isDeletable = memento.isDeletable;
        this.isTransient = memento.isTransient;
        this.webCredentials = memento.webCredentials;
        this.selectedLocations = memento.selectedLocations;
    }
}
