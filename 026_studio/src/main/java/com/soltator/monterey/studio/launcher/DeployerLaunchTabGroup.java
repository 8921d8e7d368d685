/*
 * Defines the tab set of the deployer launch configuration dialog and the attribute keys under
 * which launch settings are stored. The tab group puts the Monterey launcher tab ahead of the
 * standard Java arguments, plug-ins, configuration, tracing, environment and common tabs.
 * DeployerLaunchConfiguration reads the control plane, descriptor and bundle path keys when it
 * builds the VM arguments.
 */
package com.soltator.monterey.studio.launcher;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.pde.ui.launcher.ConfigurationTab;
import org.eclipse.pde.ui.launcher.PluginsTab;
import org.eclipse.pde.ui.launcher.TracingTab;

public class DeployerLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {

    static final Logger LOG = Loggers.getLogger(DeployerLaunchTabGroup.class);

    /**
     * These string values are the keys in the stored launch configuration, so changing one loses
     * any values saved under the old key.
     */
    public static final String CONTROL_PLANE_TO_RUN = "com.soltator.monterey.studio.launchConfiguration.controlExtPtToRun";
    public static final String APP_DESCRIPTOR_TO_RUN = "com.soltator.monterey.studio.launchConfiguration.appDescriptorToDeploy";
    public static final String APP_BUNDLE_PATHS_TO_DEPLOY = "com.soltator.monterey.studio.launchConfiguration.appBundlePathsToDeploy";
    
    public static final String PREFERRED_WEB_API_PORT = "com.soltator.monterey.studio.launchConfiguration.preferredWebApiPort";
    public static final String PREFERRED_HOSTNAME = "com.soltator.monterey.studio.launchConfiguration.preferredHostname";
    
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        // Array order is the order in which the tabs appear, and the same tabs are used for every
        // launch mode.
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
                new MontereyLauncherTab(),
                new JavaArgumentsTab(),
                new PluginsTab(),
                new ConfigurationTab(),
                new TracingTab(),
                new EnvironmentTab(),
                new CommonTab() 
        };
        setTabs(tabs);
    }
}
