package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.basic.AbstractCdmControlTool;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.logging.SimpleOneLineLogFormatter;
import com.soltator.util.proc.ResourceUsageUtils;
import com.soltator.utils.eclipse.common.EclipseLogToJavaUtilLoggerListener;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CdmControlToolActivator extends AbstractUIPlugin {

    private static final Logger LOG = Logger.getLogger(CdmControlToolActivator.class.getName());
    // The plug-in ID
    public static final String PLUGIN_ID = "com.soltator.monterey.management";

    // The shared instance
    private static CdmControlToolActivator plugin;
    private static BundleContext bundleContext;

    /**
     * The constructor
     */
    public CdmControlToolActivator() {
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        // Static fields are set only after super.start succeeds, so getDefault and
        // getBundleContext return null until then and again after stop.
        bundleContext = context;
        plugin = this;

        // These two lines might be helpful during development, but is it true in production?
        LoggingUtils.Setup.setDefault(getClass().getClassLoader());
        LoggingUtils.Setup.forceFormatterEverywhere(new SimpleOneLineLogFormatter());
        
        // hook up eclipse logger and bundle to logger
        EclipseLogToJavaUtilLoggerListener.addLogger(LOG);
        AbstractCdmControlTool.setDefaultPropeties();

        LoggingUtils.logPluginStartup(LOG, Level.FINER, "Monterey Management Console", context);
        
        // Set the plugin, but wrapped with try-catch so can give more identifiable error
        try {
        	// TimeUtils is loaded reflectively so that its absence surfaces as the identifiable
        	// RuntimeException below instead of a bare class-loading error.
        	Class<?> timeUtilsClazz = Class.forName("com.soltator.util.TimeUtils");
        	// The session name is the OS user followed by the date string in brackets, for example
        	// "alice (…)".
        	String sessionName = System.getProperty("user.name") + " ("+timeUtilsClazz.getMethod("makeDateString").invoke(null)+")";
        	
        	// Any failure here, including a missing method or an exception inside makeDateString,
        	// aborts plugin start.
        	GuiCdmControlTool.setPlugin(sessionName, plugin);
        } catch (Exception e) {
        	throw new RuntimeException("Monterey Management Console cannot start, likely it is missing required classes", e);
        }
        
        ResourceUsageUtils.startResourceUsageLoggerIfRequired();

        LOG.fine("started plugin " + this);
    }

    Thread usageLogThread = null;
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("stopping plugin " + this);
        // Nothing in this class assigns usageLogThread, so this branch only runs if another class
        // in the package sets it.
        if (usageLogThread!=null) {
            usageLogThread.interrupt();
            usageLogThread = null;
        }
        // Cleared before plugin is nulled, so the tool never holds an instance after getDefault
        // starts returning null.
        GuiCdmControlTool.clearInstance();
        plugin = null;
        super.stop(context);
    }

    public static BundleContext getBundleContext() {
        return bundleContext;
    }

    /**
     * Returns the shared instance
     */
    public static CdmControlToolActivator getDefault() {
        return plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in
     * relative path
     * 
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    @Override
    public String toString() {
        return CdmControlToolActivator.class.getSimpleName();
    }
    
    /**
     * Uses this bundle's class loader, so names resolve against this plugin's classpath; returns
     * null when the resource is absent.
     */
    public static InputStream getResourceAsStream(String name) {
        return CdmControlToolActivator.class.getClassLoader().getResourceAsStream(name);
    }
}
