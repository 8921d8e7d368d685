package com.soltator.monterey.provisioning;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

/**
 * Creates and releases nodes at the locations it offers.
 */
public interface ResourceProvisioner {

    /**
     * The locations this provisioner offers. getActiveLocation looks one of them up by id.
     */
    Collection<MontereyActiveLocation> getActiveLocations();

    /** The active location with that location id, or null. */
    MontereyActiveLocation getActiveLocation(String locationId);

    /**
     * Starts creating a node at the location, with the given creation id and node properties;
     * returns at once with the handle of the node being created.
     */
    ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties);

    /** Releases the node; returns whether it was released. */
    boolean releaseNode(ResourceHandle handle);

    /** Told that the node has gone down. */
    void onNodeDown(ResourceHandle handle);
}
