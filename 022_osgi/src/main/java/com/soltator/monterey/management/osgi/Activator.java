/*
 * OSGi bundle activator that, when the bundle starts, builds a management node starter from the
 * bundle context and this class's loader, then runs it, and stops it when the bundle stops.
 */
package com.soltator.monterey.management.osgi;

import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	

	private static final Logger LOG = Loggers.getLogger(Activator.class);

	private ManagementNodeStarter managementNodeStarter;

	public void start(BundleContext context) throws Exception {
		LoggingUtils.logPluginStartup(LOG, Level.FINER, "Monterey Management Node", context);
		
		// On a construction failure, ManagementNodeStarter.handle sees the exception first, then
		// it is rethrown so the framework still reports the start as failed.
		try {
			managementNodeStarter = new ManagementNodeStarter(new OsgiClassLoadingContextFromBundle(context, getClass().getClassLoader()));
		} catch (Exception e) {
			ManagementNodeStarter.handle(e);
			throw e;
		}
		
		managementNodeStarter.start();
	}

	public void stop(BundleContext context) throws Exception {
		// The starter is not assigned when construction threw, so this check skips stopping in
		// that case.
		if (managementNodeStarter != null) {
			managementNodeStarter.stop();
		}
	}
}
