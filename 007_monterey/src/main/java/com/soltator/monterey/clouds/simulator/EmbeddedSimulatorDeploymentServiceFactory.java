/*
 * Registers the embedded simulator under EMBEDDED_SIMULATOR_PROVIDER_ID as both a
 * resource-provisioner factory and a deployment-service factory. Provisioners it builds run nodes
 * through LocalhostResourceProvisioner, and each newDeploymentService call returns a new
 * EmbeddedSimulatorDeploymentService.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisioner;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

public class EmbeddedSimulatorDeploymentServiceFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    /**
     * The provisioner id is this class's fully qualified name.
     */
    public static final String MONTEREY_PROVISIONER_ID = EmbeddedSimulatorDeploymentServiceFactory.class.getName();
    
    /**
     * A fixed account, with id "simulatorid", bound to the embedded provider id.
     */
    public static final CloudAccountDto PROVIDER_ACCOUNT = new CloudAccountDto(new CloudAccountIdImpl("simulatorid", "simulator account"), SimulatorProvider.EMBEDDED_SIMULATOR_PROVIDER_ID);

    @Override
    public String getProvider() {
        return SimulatorProvider.EMBEDDED_SIMULATOR_PROVIDER_ID;
    }
    
    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // Passes null as the third constructor argument and the toothless class-loading context,
        // together with the caller's account, locations, bundle manager and coordinator.
        return new LocalhostResourceProvisioner(account, locations, null, ClassLoadingContext.Defaults.getToothlessClassLoadingContext(), bundleManager, coordinator);
    }

    @Override
    public DeploymentService newDeploymentService() {
        return new EmbeddedSimulatorDeploymentService();
    }
}
