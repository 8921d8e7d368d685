package com.soltator.monterey.management.swt.nodes.menu;

import com.soltator.monterey.location.api.MontereyActiveLocation;

import java.util.Collection;

/**
 * Provides information about where instances should be provisioned.
 */
public interface LocationProvider {

    /**
     * Returns the location(s) where new nodes should be provisioned.
     * 
     * @return the locations to provision in
     */
    Collection<MontereyActiveLocation> getProvisioningLocations();
    
}
