/*
 * Stores cloud-account mementos in Equinox secure preferences, under a node named by the memento
 * class and its current version, with each entry keyed by the account prefix plus the memento id.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.CloudAccountMemento;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;

public class CloudAccountsPersister extends SecurePersister<CloudAccountMemento> {

    /**
     * Binds to the platform's default secure store.
     */
    public static final CloudAccountsPersister newInstance() {
        ISecurePreferences n = SecurePreferencesFactory.getDefault();
        return new CloudAccountsPersister(n);
    }
    
    public CloudAccountsPersister(ISecurePreferences node) {
        super(node, CloudAccountMemento.class, CloudAccountMemento.getVersion());
    }

    @Override
    public String getType() {
        return "Cloud-accounts";
    }

    @Override
    public String getKeyPrefix() {
        return "account-";
    }
}
