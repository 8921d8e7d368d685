/*
 * Same pairing of provisioner factory and deployment-service factory as the plain embedded
 * simulator, but registered under EMBEDDED_SIMULATOR_WITH_LATENCY_PROVIDER_ID. Its provisioners
 * are LocalhostResourceProvisionerWithLatency instances. Its deployment services are ordinary
 * EmbeddedSimulatorDeploymentService objects, so the management plane starts and stops exactly as
 * it does in the plain variant.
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
import com.soltator.monterey.provisioning.simulator.LocalhostResourceProvisionerWithLatency;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

public class EmbeddedSimulatorDeploymentServiceWithLatencyFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    /**
     * The provisioner id is this class's fully qualified name, which keeps it distinct from the
     * plain factory's id.
     */
    public static final String MONTEREY_PROVISIONER_ID = EmbeddedSimulatorDeploymentServiceWithLatencyFactory.class.getName();

    /**
     * The account id is the provider id with ".id" appended, giving
     * "simulator.embedded.withSimulatedLatency.id".
     */
    public static final CloudAccountDto PROVIDER_ACCOUNT = new CloudAccountDto(new CloudAccountIdImpl(SimulatorProvider.EMBEDDED_SIMULATOR_WITH_LATENCY_PROVIDER_ID+".id", "Simulator"), SimulatorProvider.EMBEDDED_SIMULATOR_WITH_LATENCY_PROVIDER_ID);

    @Override
    public String getProvider() {
        return SimulatorProvider.EMBEDDED_SIMULATOR_WITH_LATENCY_PROVIDER_ID;
    }
    
    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto config,
            BundleManager authoritativeBundleManager, String networkId, NodeCreationCoordinator coordinator) {
        // The bundle manager passed in is forwarded to the provisioner, alongside null and the
        // toothless class-loading context.
        return new LocalhostResourceProvisionerWithLatency(account, locations, null, ClassLoadingContext.Defaults.getToothlessClassLoadingContext(), authoritativeBundleManager, coordinator);
    }

    @Override
    public DeploymentService newDeploymentService() {
        return new EmbeddedSimulatorDeploymentService();
    }
}
