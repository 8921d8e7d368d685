package com.soltator.monterey.network.control;

import com.soltator.monterey.location.impl.MontereyLocationRegistry;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class starts the plugin and registers the location registry as an OSGi service.
 * 
 * It is used to store the OSGi context so that it can be obtained via {@link #getBundleContext()}.
 */
public class Activator implements BundleActivator {

    public static final String SIMULATOR_MONTEREY_PROVIDER_ID = "simulator";
    public static final String EMBEDDED_SIMULATOR_MONTEREY_PROVIDER_ID = "simulator.embedded";
    public static final String EMBEDDED_SIMULATOR_WITH_SIMULATED_LATENCY_MONTEREY_PROVIDER_ID = "simulator.embedded.withSimulatedLatency";
    
    private static BundleContext context;

    public static BundleContext getBundleContext() {
        return context;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        // The context is kept statically so code without a bundle reference can reach the
        // framework through getBundleContext(); it stays null before start and after stop.
        Activator.context = context;

        MontereyLocationRegistry locationFactory = new MontereyLocationRegistry();
        // Registered under the registry's class name with no properties, so lookups must use that
        // exact class name.
        context.registerService(new String[] { MontereyLocationRegistry.class.getName() }, locationFactory, null);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        Activator.context = null;
    }

}
