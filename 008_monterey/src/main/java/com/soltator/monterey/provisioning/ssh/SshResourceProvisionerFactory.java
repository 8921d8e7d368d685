/*
 * Serves as the "ssh" provider's factory, creating a new SSH resource provisioner or deployment
 * service on each call.
 */
package com.soltator.monterey.provisioning.ssh;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.ssh.SshDeploymentService;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.NodeCreationCoordinator;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.osgi.BundleManager;

import java.util.Collection;

public class SshResourceProvisionerFactory implements DeploymentServiceFactory, ResourceProvisionerFactory {

    /**
     * Constant provider key for this factory, returned regardless of which of the two interfaces
     * the caller uses.
     */
    public String getProvider() {
        return "ssh";
    }
    
    /**
     * Only the config's property map reaches the provisioner. networkId is passed ahead of
     * bundleManager, unlike this method's own parameter order. A null conf throws here.
     */
    public ResourceProvisioner newProvisioner(CloudAccountDto account, Collection<MontereyLocation> locations, ProvisioningConfigDto conf, BundleManager bundleManager, String networkId, NodeCreationCoordinator coordinator) {
        return new SshResourceProvisioner(account, locations, conf.getProperties(), networkId, bundleManager, coordinator);
    }
    
    /**
     * Takes no inputs, so each call builds an SshDeploymentService with no arguments, independent
     * of any account or location.
     */
    public DeploymentService newDeploymentService() {
        return new SshDeploymentService();
    }
}
