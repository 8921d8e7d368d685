/*
 * Stores cloud-environment mementos in Equinox secure preferences, under a node named by the
 * memento class and version, each keyed by the prefix plus the id, so id 42 is stored as
 * environment-42.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;

public class CloudEnvironmentsPersister extends SecurePersister<CloudEnvironmentMemento> {

    /**
     * Binds to the platform's default secure store.
     */
    public static final CloudEnvironmentsPersister newInstance() {
        ISecurePreferences n = SecurePreferencesFactory.getDefault();
        return new CloudEnvironmentsPersister(n);
    }
    
    public CloudEnvironmentsPersister(ISecurePreferences node) {
        super(node, CloudEnvironmentMemento.class, CloudEnvironmentMemento.getVersion());
    }

    @Override
    public String getType() {
        return "Cloud-environments";
    }

    @Override
    public String getKeyPrefix() {
        return "environment-";
    }
}
