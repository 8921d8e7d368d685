package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.osgi.BundleSet;

/**
 * Told by the management node of each application being deployed and undeployed.
 */
public interface DeploymentListener {

    /** before the application is deployed; throwing aborts the deployment */
    public void preDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles);

    /** once the application is deployed */
    public void postDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles);

    /** before the application is undeployed (the descriptor is null if there is no application) */
    public void preUndeploy(MontereyDeploymentDescriptor descriptor);

    /** once the application is undeployed */
    public void postUndeploy(MontereyDeploymentDescriptor descriptor);
}
