/*
 * Generates a throwaway launch configuration of the deployer type, points it at a network's
 * management URL with optional admin credentials, runs it, and deletes the saved configuration
 * once that launch ends. A background thread polls the launch every 10 milliseconds, so
 * launchConsole returns as soon as the launch has started.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.studio.launcher.MontereyLauncherTab;
import com.soltator.util.web.client.CredentialsConfig;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;

public class ManagementConsoleLauncher {

    public static void launchConsole(CloudNetwork network) throws CoreException {
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
        ILaunchConfigurationType type = launchManager.getLaunchConfigurationType("com.soltator.monterey.studio.launcher.deployerLaunchConfiguration");

        // A null container makes this a local configuration, and the same name is used on every
        // call.
        ILaunchConfigurationWorkingCopy wc = type.newInstance(null, "GeneratedDeploymentConfig");

        MontereyLauncherTab montereyLauncherTab = new MontereyLauncherTab();
        // Defaults are applied first so that the attributes set below override them instead of
        // being overwritten by them.
        montereyLauncherTab.setDefaults(wc);
        MontereyNetworkSummary networkSummary = network.getNetworkSummary();

        String controlPlane = "com.soltator.monterey.controlplane.remote.web";
        wc.setAttribute("com.soltator.monterey.studio.launchConfiguration.controlExtPtToRun", controlPlane);
        // The management URL is dereferenced here, so the network summary must carry one.
        wc.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_URL, networkSummary.getManagementUrl().toString());
        
        CredentialsConfig credentials = networkSummary.getWebApiAdminCredentials();
        // Without credentials only the URL is stored, and the username and password attributes
        // keep whatever setDefaults wrote.
        if (credentials != null) {
            wc.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_USERNAME, credentials.getUsername());
            wc.setAttribute(CdmPreferenceConstants.REMOTE_CONTROL_PLANE_PASSWORD, credentials.getPassword());
        }
        
        // Launching and the later delete both work on this saved configuration, not on the working
        // copy.
        final ILaunchConfiguration config = wc.doSave();

        final ILaunch launch = config.launch("run", null);
        // Waits for the launch to terminate and then deletes the configuration so generated
        // entries do not pile up; an interrupt ends the thread without deleting it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (!launch.isTerminated()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    } else {
                        try {
                            config.delete();
                        } catch (CoreException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
            
        };
        thread.start();
    }
}
