/*
 * Supplies the launch dialog tabs for network launch configurations: the tab that picks a cloud
 * environment, followed by the standard environment-variable and common tabs.
 */
package com.soltator.monterey.studio.clouds.ui.view;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

public class NetworkLaunchTabGroup extends AbstractLaunchConfigurationTabGroup {
    static final Logger LOG = Loggers.getLogger(NetworkLaunchTabGroup.class);

    @Override
    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        // The array order is the order in which the dialog shows the tabs.
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { new NetworkLauncherTab(), new EnvironmentTab(), new CommonTab() };
        setTabs(tabs);
    }
}
