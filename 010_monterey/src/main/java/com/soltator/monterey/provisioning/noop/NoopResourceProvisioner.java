/*
 * Acts as a resource provisioner for the no-op provider. It wraps each given location as an active
 * location under one cloud account, and it never creates or releases nodes. The constructor fills
 * both maps once and every later call only reads them, so the set of locations stays fixed for the
 * provisioner's lifetime. Node-down events are ignored, while node creation and release throw
 * UnsupportedOperationException.
 */
package com.soltator.monterey.provisioning.noop;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.location.api.CloudAccountId;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class NoopResourceProvisioner implements ResourceProvisioner {

    private final Map<String,MontereyLocation> locations;
    /**
     * Keyed by location id in the order the list supplied them; if two locations share an id, only
     * the last one is kept.
     */
    private final Map<String,MontereyActiveLocationImpl> activeLocations;
    private CloudAccountId cloudAccountId;
    
    /**
     * Each active location pairs its location with the account taken from accountDto and a fresh,
     * empty metadata map.
     */
    public NoopResourceProvisioner(CloudAccountDto accountDto, Collection<MontereyLocation> locationsList, Properties props, String networkId, BundleManager bundleManager, NodeCreationCoordinator nodeCreationCoordinator) {
        cloudAccountId = accountDto.getAccount();
        locations = new LinkedHashMap<String,MontereyLocation>(locationsList.size());
        activeLocations = new LinkedHashMap<String,MontereyActiveLocationImpl>(locationsList.size());
        
        for (MontereyLocation location : locationsList) {
            locations.put(location.getId(), location);
            Map<String,String> metadata = new LinkedHashMap<String,String>();
            MontereyActiveLocationImpl activeLocation = new MontereyActiveLocationImpl(location, cloudAccountId, metadata);
            activeLocations.put(location.getId(), activeLocation);
        }
    }

    @Override
    public MontereyActiveLocation getActiveLocation(String location) {
        return activeLocations.get(location);
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return Collections.<MontereyActiveLocation>unmodifiableCollection(activeLocations.values());
    }

    @Override
    public void onNodeDown(ResourceHandle resourceHandle) {
        // no-op
    }

    @Override
    public ResourceHandle createNodeAt(CloudProviderAccountAndLocationId accountAndLocationId, String nodeInstanceSuffix, PropertiesContext nodeProperties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean releaseNode(ResourceHandle resourceHandle) {
        throw new UnsupportedOperationException();
    }
    
}
