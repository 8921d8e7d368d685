package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.Loggers;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.osgi.BundleSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * For a management node whose network nodes all run in this process (the embedded simulator):
 * those nodes and the management node only have a toothless bundle manager, so the application's
 * bundles are installed and started once, here, with the process's own (authoritative) bundle
 * manager, and are stopped and uninstalled again when the application is undeployed.
 */
public class LocalhostBundleManagingDeploymentListener implements DeploymentListener {

    private static final Logger LOG = Loggers.getLogger(LocalhostBundleManagingDeploymentListener.class);

    private final BundleManager bundleManager;

    public LocalhostBundleManagingDeploymentListener(BundleManager bundleManager) {
        this.bundleManager = bundleManager;
    }

    @Override
    public void preDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {
        // The direct console client deploys with a null bundle set
        if (bundles != null) {
            LOG.fine("Installing bundles in this process for application "+descriptor);
            // Installed before the start below, which names the bundles only by their names.
            bundleManager.installBundles(bundles);
        }

        // What the management node and the node roles would each start in their own process
        Collection<String> bundlesToStart = new ArrayList<String>(descriptor.getManagementBundles());
        // Management bundles are started first, then the application's; a name in both lists is
        // passed twice.
        bundlesToStart.addAll(descriptor.getApplicationDescriptor().getBundles());
        bundleManager.startBundles(bundlesToStart);
    }

    /**
     * Nothing to do after deploying: the bundles were already started in preDeploy.
     */
    @Override
    public void postDeploy(MontereyDeploymentDescriptor descriptor, BundleSet bundles) {
    }

    @Override
    public void preUndeploy(MontereyDeploymentDescriptor descriptor) {
    }

    @Override
    public void postUndeploy(MontereyDeploymentDescriptor descriptor) {
        LOG.fine("Uninstalling the application bundles from this process");
        // Everything the manager holds is stopped, then uninstalled, not just this application's
        // bundles; stopping comes first.
        bundleManager.stopAllBundles();
        bundleManager.uninstallAllBundles();
    }
}
