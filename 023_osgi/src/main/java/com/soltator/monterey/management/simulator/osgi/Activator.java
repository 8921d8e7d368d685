/*
 * Starts an embedded simulator network when the OSGi bundle starts, and stops it when the bundle
 * stops. Start reads three optional system properties (web API port, hostname, web users file) and
 * treats empty strings as unset. It then installs a bundle-based default class loading context
 * before it creates the network.
 */
package com.soltator.monterey.management.simulator.osgi;

import com.soltator.monterey.clouds.simulator.EmbeddedSimulatorNetwork;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.network.control.plane.ManagementNodeBuilder;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;

import java.io.File;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private final static Logger LOG = Loggers.getLogger(Activator.class);

    private EmbeddedSimulatorNetwork embeddedSimulatorNetwork;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Uses the builder's default port unless the property is available.
        int preferredWebApiPort = ManagementNodeBuilder.DEFAULT_PREFERRED_WEB_API_PORT;
        if(CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.isAvailable()) {
            preferredWebApiPort = CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getValue();
        }
        
        String preferredHostname = null;
        // An empty hostname counts as unset, so preferredHostname stays null.
        if(CloudsoftSystemProperties.HOSTNAME.isAvailable() && CloudsoftSystemProperties.HOSTNAME.getValue().length() > 0) {
            preferredHostname = CloudsoftSystemProperties.HOSTNAME.getValue();
        }

        File webUsersFile = null;
        if(CloudsoftSystemProperties.CONTROL_PLANE_WEB_USERS_FILE.isAvailable() && CloudsoftSystemProperties.CONTROL_PLANE_WEB_USERS_FILE.getValue().length() > 0) {
            webUsersFile = new File(CloudsoftSystemProperties.CONTROL_PLANE_WEB_USERS_FILE.getValue());
        }
        
        // Sets up the defaultClassLoadingContext from this bundle
        OsgiClassLoadingContextFromBundle classLoadingContext = new OsgiClassLoadingContextFromBundle(bundleContext, Activator.class.getClassLoader());
        // Set before the network is created and started, so the context is already in place for
        // both.
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(classLoadingContext);

        // Start everything
        embeddedSimulatorNetwork = new EmbeddedSimulatorNetwork(bundleContext, webUsersFile, preferredWebApiPort, preferredHostname);
        embeddedSimulatorNetwork.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Null if start failed before the network was created, or if stop runs without a prior
        // start.
        if (embeddedSimulatorNetwork != null) {
            embeddedSimulatorNetwork.stop();
        }
    }
}
