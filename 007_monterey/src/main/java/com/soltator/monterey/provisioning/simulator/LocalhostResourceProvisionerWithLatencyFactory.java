package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

/**
 * The provisioner of the simulator's locations (their montereyProviderId): nodes run in the
 * management node's process, with simulated latency between the locations.
 */
public class LocalhostResourceProvisionerWithLatencyFactory implements ResourceProvisionerFactory {

    public String getProvider() {
        // Must match the locations' provider id for this factory to be the one chosen.
        return "simulator";
    }

    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager bundleManager, String networkId, NodeCreationCoordinator nodeCreationCoordinator) {
        // No comms factory is passed in, and the config and networkId arguments are ignored. Class
        // loading uses the toothless default context.
        return new LocalhostResourceProvisionerWithLatency(account, locations, null,
                ClassLoadingContext.Defaults.getToothlessClassLoadingContext(), bundleManager, nodeCreationCoordinator);
    }
}
