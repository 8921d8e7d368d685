/*
 * Runs a cloud network launch from stored attributes and offers a static entry point that creates
 * and starts such launches. launchNetwork checks its arguments, then in a short-priority
 * background job writes the environment id, location, account, descriptor path and comma-joined
 * bundle paths into a new launch configuration of this type, saves it and runs it. The launch
 * framework then calls launch, which reads those attributes back, finds the environment, creates a
 * network for the account and location, and deploys the environment. When a descriptor path is
 * present, it also deploys the application with the bundles rebuilt from the path list.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.studio.clouds.CloudEnvironmentsExecutiveImpl;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.osgi.BundleSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;

public class NetworkLaunchConfiguration extends LaunchConfigurationDelegate {
    private static final Logger LOG = Loggers.getLogger(NetworkLaunchConfiguration.class);

    /**
     * These attribute keys are shared by launchNetwork, launch and NetworkLauncherTab, which reads
     * and writes only the environment id.
     */
    public static final String ATTR_CLOUD_ENVIRONMENT_ID = "com.soltator.monterey.studio.clouds.launchConfig.cloudEnvironmentId";
    public static final String ATTR_LOCATION_ID = "com.soltator.monterey.studio.clouds.launchConfig.locationId";
    public static final String ATTR_ACCOUNT_ID = "com.soltator.monterey.studio.clouds.launchConfig.accountId";
    public static final String ATTR_DEPLOYMENT_APP_DESCRIPTOR_PATH = "com.soltator.monterey.studio.clouds.launchConfig.appDescriptorPath";
    public static final String ATTR_DEPLOYMENT_APP_BUNDLE_PATHS = "com.soltator.monterey.studio.clouds.launchConfig.appBundlePaths";

    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // Each attribute reads as null when absent, so a configuration edited only through
        // NetworkLauncherTab may carry just the environment id.
        String environmentId = configuration.getAttribute(ATTR_CLOUD_ENVIRONMENT_ID, (String) null);

        String locationId = configuration.getAttribute(ATTR_LOCATION_ID, (String) null);
        String accountId = configuration.getAttribute(ATTR_ACCOUNT_ID, (String) null);
        String descriptorPath = configuration.getAttribute(ATTR_DEPLOYMENT_APP_DESCRIPTOR_PATH, (String) null);
        String bundlePaths = configuration.getAttribute(ATTR_DEPLOYMENT_APP_BUNDLE_PATHS, (String) null);

        // If no environment matches the id, only a warning is logged and the launch does nothing
        // else.
        CloudEnvironment cloudEnvironment = CloudEnvironmentsExecutiveImpl.getInstance().getEnvironment(environmentId);
        if (cloudEnvironment != null) {
            try {
                // The constructor takes the account first and the location second.
                CloudProviderAccountAndLocationId locationAndAccountId = new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
                CloudNetwork network = cloudEnvironment.newNetwork(locationAndAccountId);
                // The environment is deployed before any application, so the application step runs
                // only after the environment deploy returns normally.
                network.deployCloudEnvironment(cloudEnvironment.getCloudEnvironmentDto());
                
                // Without a descriptor path only the environment is deployed, and the stored
                // bundle paths are ignored.
                if (descriptorPath != null) {
                    MontereyDeploymentDescriptor descriptor = DescriptorLoader.loadDescriptor(descriptorPath);
                    BundleSet bundles = bundlePathsToBundleSet(bundlePaths);
                    network.deployApplication(descriptor, bundles);
                }
            } catch (IOException ie) {
                // IOExceptions from creating or deploying the network, or from loading the
                // descriptor, are wrapped in an error CoreException so the launch framework
                // reports the failure.
                IStatus status = new Status(IStatus.ERROR, "com.soltator.monterey.studio", "Unable to start a Monterey network", ie);
                throw new CoreException(status);
            }
        } else {
            LOG.log(Level.WARNING, "Cloud environment couldn't start as service id: " + environmentId + " was not found");
        }
    }

    public static void launchNetwork(final CloudEnvironment env, final String descriptorPath, final BundleSet bundles, final CloudProviderAccountAndLocationId locAcc) {
        // These checks run on the caller's thread, so bad arguments fail at once instead of inside
        // the job.
        if (env == null) throw new IllegalArgumentException("env must not be null");
        if (descriptorPath == null) throw new IllegalArgumentException("descriptorPath must not be null");
        if (bundles == null) throw new IllegalArgumentException("bundles must not be null");
        if (locAcc == null) throw new IllegalArgumentException("locAcc must not be null");
        
        Job job = new Job(env.getDisplayName() + " launching network... ") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                LOG.info("Launching new Monterey network for " + env.getDisplayName());
                try {
                    ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
                    ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("com.soltator.monterey.studio.clouds.ui.NetworkLaunchConfiguration");
                    // The configuration is named after the environment's display name and saved;
                    // nothing here deletes it after it runs.
                    ILaunchConfigurationWorkingCopy wc = type.newInstance(null, env.getDisplayName());
                    // Tells the debug framework not to wait for a workspace build before
                    // launching.
                    wc.setAttribute("org.eclipse.debug.ui.wait_for_build", "never");
                            
                    wc.setAttribute(ATTR_CLOUD_ENVIRONMENT_ID, env.getId());
                    wc.setAttribute(ATTR_LOCATION_ID, locAcc.getLocationId());
                    wc.setAttribute(ATTR_ACCOUNT_ID, locAcc.getAccountId());
                    wc.setAttribute(ATTR_DEPLOYMENT_APP_DESCRIPTOR_PATH, descriptorPath);
                    // The bundle set is flattened to one comma-separated string because it has to
                    // fit a single string attribute; launch splits it again through
                    // bundlePathsToBundleSet.
                    wc.setAttribute(ATTR_DEPLOYMENT_APP_BUNDLE_PATHS, bundles != null ? bundleSetToBundlePaths(bundles) : null);

                    ILaunchConfiguration config = wc.doSave();
                    config.launch(ILaunchManager.RUN_MODE, null);
                } catch (IOException e) {
                    // Failures are only logged and the job still returns OK_STATUS, so no error
                    // status reaches the job's progress UI.
                    LOG.log(Level.SEVERE, "Could not start the launch configuration "+env.getDisplayName(), e);
                } catch (CoreException e) {
                    LOG.log(Level.SEVERE, "Could not start the launch configuration "+env.getDisplayName(), e);
                }

                return Status.OK_STATUS;
            }
        };

        job.setPriority(Job.SHORT);
        job.schedule();
    }

    /**
     * This is the inverse of bundlePathsToBundleSet: the bundle set's files are joined with
     * commas.
     */
    private static String bundleSetToBundlePaths(BundleSet bundles) throws IOException {
        return StringUtils.join(bundles.toFileList(), ",");
    }
    
    private static BundleSet bundlePathsToBundleSet(String bundlePaths) throws IOException {
        // Null, empty or whitespace-only input gives the empty bundle set instead of a set holding
        // one blank file.
        if (bundlePaths == null || bundlePaths.trim().length() == 0) {
            return BundleSet.EMPTY;
        }
        
        Collection<File> result = new ArrayList<File>();
        // Each comma-separated part becomes a File exactly as written, without trimming; for
        // example "/x/a.jar,/x/b.jar" gives two files.
        String[] parts = bundlePaths.split(",");
        for (String part : parts) {
            result.add(new File(part));
        }
        return BundleSet.fromFiles(result);
    }
}
