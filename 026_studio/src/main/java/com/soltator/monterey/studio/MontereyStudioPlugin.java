/*
 * Eclipse UI plugin activator that keeps its running instance in the static PLUGIN field from
 * start until stop and logs startup at FINER level.
 */
package com.soltator.monterey.studio;

import com.soltator.util.Loggers;
import com.soltator.util.logging.LoggingUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MontereyStudioPlugin extends AbstractUIPlugin {

	private static final Logger LOG = Loggers.getLogger(MontereyStudioPlugin.class);
	
	/**
	 * Volatile so that threads other than the one running start or stop see the current instance;
	 * it is null before start and after stop.
	 */
	public volatile static MontereyStudioPlugin PLUGIN;

	public static final String PLUGIN_ID = "com.soltator.monterey.studio";

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		PLUGIN = this;
		LoggingUtils.logPluginStartup(LOG, Level.FINER, "Monterey Studio", context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// Cleared only after the superclass has stopped, so PLUGIN still points at this instance
		// during shutdown.
		PLUGIN = null;
	}
}
