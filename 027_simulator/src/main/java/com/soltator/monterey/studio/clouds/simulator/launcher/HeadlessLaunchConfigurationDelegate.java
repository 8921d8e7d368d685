/*
 * Declares the launch delegate for headless OSGi networks, which inherits all launch behaviour
 * from the PDE OSGi delegate, plus the type id and attribute key that tag each launch.
 */
package com.soltator.monterey.studio.clouds.simulator.launcher;

import org.eclipse.pde.launching.OSGiLaunchConfigurationDelegate;

/**
 * Launches a headless OSGi-based Monterey Network.
 */
public class HeadlessLaunchConfigurationDelegate extends OSGiLaunchConfigurationDelegate {

	public static final String HEADLESS_LAUNCH_CONFIGURATION_TYPE_ID = "com.soltator.monterey.studio.clouds.simulator.HeadlessLaunchConfiguration";
	public static final String NETWORK_ID_ATTRIBUTE_NAME = "com.soltator.monterey.studio.clods.simulator.NetworkId";

	public HeadlessLaunchConfigurationDelegate() {
		super();
	}
}
