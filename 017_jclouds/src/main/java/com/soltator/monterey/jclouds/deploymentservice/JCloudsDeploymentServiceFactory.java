package com.soltator.monterey.jclouds.deploymentservice;

import com.soltator.monterey.clouds.DeploymentService;
import com.soltator.monterey.clouds.DeploymentServiceFactory;

/**
 * Creates the jclouds deployment service for accounts whose PROVIDER names a jclouds compute
 * provider (e.g. gogrid or vcloud, the ids of the studio's jclouds account wizards).
 */
public class JCloudsDeploymentServiceFactory implements DeploymentServiceFactory {

    @Override
    public DeploymentService newDeploymentService() {
        // A new service on every call; no instance is shared between callers.
        return new JCloudsDeploymentService();
    }
}
