/*
 * Creates the Amazon EC2 objects for the "aws-ec2" provider, acting as both the provisioner
 * factory and the deployment-service factory. Each call builds a fresh instance from its
 * arguments, and the factory keeps no state between calls.
 */
package com.soltator.monterey.amazon;

import com.soltator.monterey.amazon.deploymentservice.AmazonDeploymentService;
import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;
import java.util.Properties;

public class AmazonResourceProvisionerFactory implements ResourceProvisionerFactory, DeploymentServiceFactory {

    @Override
    public String getProvider() {
        // Fixed identifier reported for both factory roles this class implements.
        return "aws-ec2";
    }

    @Override
    public ResourceProvisioner newProvisioner(CloudAccountDto credential, Collection<MontereyLocation> locations, ProvisioningConfigDto config, BundleManager bundleManager, String networkId,
            NodeCreationCoordinator coordinator) {

        // The provisioner receives only the config's properties, not the config object itself.
        Properties props = config.getProperties();
        // The constructor takes networkId before bundleManager, the reverse of this method's
        // parameter order.
        return new AmazonResourceProvisioner(credential, locations, props, networkId, bundleManager, coordinator);
    }

    @Override
    public DeploymentService newDeploymentService() {
       // Takes no arguments, so each call returns a new, unconfigured deployment service.
       return new AmazonDeploymentService();
    }
    
}
