package com.soltator.monterey.provisioning;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * Makes the provisioners of one cloud provider.
 */
public interface ResourceProvisionerFactory {

    /** The provider this factory is for. */
    String getProvider();

    /**
     * Each provisioner serves one account of this factory's provider, at the given locations, and
     * creates nodes through the given coordinator.
     */
    ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager bundleManager, String serviceNetworkId, NodeCreationCoordinator nodeCreationCoordinator);
}
