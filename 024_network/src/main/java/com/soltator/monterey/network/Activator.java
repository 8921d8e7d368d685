/*
 * Keeps the OSGi bundle context in a static field from bundle start until stop, so code holding no
 * context reference can reach it.
 */
package com.soltator.monterey.network;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private static BundleContext BUNDLE_CONTEXT;
	
	public final void start(BundleContext context) throws Exception {
		BUNDLE_CONTEXT = context;
	}

	public final void stop(BundleContext context) throws Exception {
		BUNDLE_CONTEXT = null;
	}
	
	/**
	 * Returns null before start and after stop.
	 */
	public static final BundleContext getBundleContext() {
		return BUNDLE_CONTEXT;
	}
	
}
