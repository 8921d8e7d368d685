/*
 * Plugs the no-op provisioner into the provider lookup. getProvider reports the no-op provider id,
 * and each newProvisioner call builds a separate NoopResourceProvisioner from the account and
 * locations.
 */
package com.soltator.monterey.provisioning.noop;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * Factory for the provisioner that never creates nodes, for the provider {@link NoopCloudProvider#PROVIDER_ID}.
 */
public class NoopResourceProvisionerFactory implements ResourceProvisionerFactory {

    /**
     * The factory's fully qualified class name.
     */
    public static final String MONTEREY_PROVISIONER_ID = NoopResourceProvisionerFactory.class.getName();

    @Override
    public String getProvider() {
        return NoopCloudProvider.PROVIDER_ID;
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account,
            Collection<MontereyLocation> locations, ProvisioningConfigDto config, BundleManager bundleManager, String serviceNetworkId, NodeCreationCoordinator nodeCreationCoordinator) {
        return new NoopResourceProvisioner(account, locations, null, null, bundleManager, nodeCreationCoordinator);
    }

}
