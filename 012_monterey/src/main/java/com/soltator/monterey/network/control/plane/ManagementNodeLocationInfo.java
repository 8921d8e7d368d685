package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.provisioning.ResourceProvisioner;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The locations known to the management node: those of the cloud-environment's provisioner (once
 * one is injected) and those where nodes are running.
 */
class ManagementNodeLocationInfo {

    /**
     * Volatile so a provisioner injected on one thread is seen by readers on other threads without
     * locking.
     */
    private volatile ResourceProvisioner provisioner;

    void injectProvisioner(ResourceProvisioner provisioner) {
        this.provisioner = provisioner;
    }

    /** The provisioner's active locations; empty until a provisioner is injected. */
    public Collection<MontereyActiveLocation> getActiveLocations() {
        // Read once into a local so the null check and the call use the same provisioner even if
        // it is replaced meanwhile.
        ResourceProvisioner p = provisioner;
        return (p != null) ? p.getActiveLocations() : Collections.<MontereyActiveLocation>emptySet();
    }

    /**
     * The provisioner's active locations plus the locations of the given nodes (e.g. of nodes
     * started outside the provisioner).
     */
    public Collection<MontereyActiveLocation> getActiveLocations(Collection<NodeSummary> nodes) {
        // The linked set keeps the provisioner's locations first, in their order, and drops a node
        // location already among them.
        Set<MontereyActiveLocation> result = new LinkedHashSet<MontereyActiveLocation>(getActiveLocations());
        for (NodeSummary node : nodes) {
            if (node.getMontereyActiveLocation() != null) {
                result.add(node.getMontereyActiveLocation());
            }
        }
        return result;
    }

    /**
     * The active location with the given location id and account id (a null account id matches
     * any account), or null if there is none.
     */
    public MontereyActiveLocation getActiveLocation(String locationId, String accountId) {
        if (locationId == null) return null;
        for (MontereyActiveLocation location : getActiveLocations()) {
            // A location with no account never matches a non-null account id.
            if (locationId.equals(location.getLocation().getId()) &&
                    (accountId == null || (location.getAccount() != null && accountId.equals(location.getAccount().getId())))) {
                return location;
            }
        }
        return null;
    }

    /**
     * As {@link #getActiveLocation(String, String)}.
     */
    public MontereyActiveLocation getActiveLocation(CloudProviderAccountAndLocationId accountAndLocationId) {
        return getActiveLocation(accountAndLocationId.getLocationId(), accountAndLocationId.getAccountId());
    }
}
