package com.soltator.monterey.studio.clouds.simulator;

import org.eclipse.pde.launching.OSGiLaunchConfigurationDelegate;

/**
 * Delegate class that is used to create and customize the headless PDE OSGi Launch
 */
public class HeadlessLaunchConfigurationDelegate extends OSGiLaunchConfigurationDelegate {
    /**
     * Must match the launch configuration type id used by findLaunch and newNetwork to locate
     * simulator launches.
     */
    public static final String HEADLESS_LAUNCH_CONFIGURATION_TYPE_ID = "com.soltator.monterey.studio.clouds.simulator.HeadlessLaunchConfiguration";

    /**
     * Attribute key under which each launch stores its network id; findLaunch compares against
     * this exact key, so renaming it orphans existing launches.
     */
    public static final String NETWORK_ID_ATTRIBUTE_NAME = "com.soltator.monterey.studio.clods.simulator.NetworkId";
}
