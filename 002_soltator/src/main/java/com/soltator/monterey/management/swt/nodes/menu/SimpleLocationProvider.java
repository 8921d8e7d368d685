package com.soltator.monterey.management.swt.nodes.menu;

import com.soltator.monterey.location.api.MontereyActiveLocation;

import java.util.Collection;
import java.util.Collections;

/**
 * Basic impl that provides no information about node-group's preferred provisioning location.
 */
public class SimpleLocationProvider implements LocationProvider {

    @Override
    public Collection<MontereyActiveLocation> getProvisioningLocations() {
        // Always an empty collection, never null, so callers can iterate it without a check.
        return Collections.emptyList();
    }

}
