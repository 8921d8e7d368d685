/*
 * Starts a network node when the OSGi bundle starts and shuts it down when the bundle stops. On
 * start it logs startup, starts resource-usage and heartbeat logging, pauses one second, then
 * builds a NetworkNodeStarter whose class loading goes through this bundle. The node gets one
 * argument string: the com.soltator.args property, or else key/value pairs taken from selected
 * system properties. Stop uses the starter saved by start, so it needs a prior successful start.
 */
package com.soltator.monterey.network.osgi;

import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.proc.ResourceUsageUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private static final Logger LOG = Loggers.getLogger(NetworkNodeStarter.class);

    private NetworkNodeStarter nodeStarter;

    @Override
    public void start(BundleContext context) throws Exception {
        LoggingUtils.logPluginStartup(LOG, Level.FINER, "Monterey Network Node", context);
        ResourceUsageUtils.startResourceUsageLoggerIfRequired();
        ResourceUsageUtils.startHeartbeatLogger(50, Level.FINER);
        Thread.sleep(1000);
        
        nodeStarter = new NetworkNodeStarter(
                new OsgiClassLoadingContextFromBundle(context, this.getClass().getClassLoader()));
        
        // Without explicit args, build them as key/value lines from individual system properties
        String args = System.getProperty("com.soltator.args");
        if(args == null) {
            // Only the keys listed here are collected; any other node setting must come through
            // com.soltator.args.
            StringKeyValuePairList props = populateAllFromSystem(
                    "cdm.node.creation.uid", 
                    "cdm.node.location", 
                    "cdm.node.account",
                    "commsClass", 
                    "commsBundle",
                    "control.address.Manager",
                    "control.address.Monitor");
            args = StringUtils.join(props, "\n");
        }
        // The whole configuration is passed as a single array element, even when it is empty.
        nodeStarter.start(new String[] {args});
    }
    
    private static StringKeyValuePairList populateAllFromSystem(String... keys) {
        StringKeyValuePairArrayList list = new StringKeyValuePairArrayList();
        for (String key : keys) {
            String value = System.getProperty(key);
            // Unset properties are skipped rather than added with a null value, so if none are set
            // the joined string is empty.
            if(value != null) list.add(key, value);
        }
        return list;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("Stopping network node... ");
        nodeStarter.getNode().shutdown();
    }
}
