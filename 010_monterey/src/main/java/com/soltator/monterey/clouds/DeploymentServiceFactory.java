package com.soltator.monterey.clouds;

/**
 * Found as a service registered under the provider id (see {@link CloudUtils#loadDeploymentServiceFactory(String)}).
 */
public interface DeploymentServiceFactory {

    public DeploymentService newDeploymentService();
}
