/*
 * OSGi bundle activator: start keeps the bundle context in a static field, makes an OSGi-backed
 * class loading context the process-wide default, sets up logging with a one-line formatter
 * everywhere, and logs the startup. stop does nothing, so the stored context and the defaults stay
 * in place after the bundle stops.
 */
package com.soltator.util;

import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.logging.SimpleOneLineLogFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    private static final Logger LOG = Loggers.getLogger(Activator.class);

    /**
     * Static and null until start runs, so getBundleContext returns null before activation.
     */
    private static BundleContext bc = null;
    
    @Override
    public void start(BundleContext context) throws Exception {
        bc = context;
        
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(new OsgiClassLoadingContextFromBundle(context, Activator.class.getClassLoader()));
        LoggingUtils.Setup.setDefault(Activator.class.getClassLoader());
        LoggingUtils.Setup.forceFormatterEverywhere(new SimpleOneLineLogFormatter());
        LoggingUtils.logPluginStartup(LOG, Level.INFO, "Cloudsoft Util", context);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
    
    
    public static BundleContext getBundleContext() {
        return bc;
    }
}
