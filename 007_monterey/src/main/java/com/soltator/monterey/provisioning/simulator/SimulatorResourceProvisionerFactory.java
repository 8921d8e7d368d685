/*
 * Builds the provisioner for the "simulator" provider, which runs nodes in the local process. The
 * config and networkId arguments are ignored.
 */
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

public class SimulatorResourceProvisionerFactory implements ResourceProvisionerFactory {

    public SimulatorResourceProvisionerFactory() {
    }

    public String getProvider() {
        return "simulator";
    }
    
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config, 
            BundleManager bundleManager, String networkId, NodeCreationCoordinator nodeCreationCoordinator) {
        // The null comms factory makes the provisioner fall back to its properties-based
        // communications. The default class loading context is used in place of a caller-supplied
        // one.
        LocalhostResourceProvisioner result = new LocalhostResourceProvisioner(account, locations, null, 
                ClassLoadingContext.Defaults.getToothlessClassLoadingContext(), bundleManager, nodeCreationCoordinator);
        return result;
    }
}
