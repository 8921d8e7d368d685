/*
 * Eclipse UI plug-in activator for the management console. `start` records the bundle context and
 * shared instance, routes the Eclipse log into a java.util.logging logger, applies control-tool
 * defaults and builds a session name. It hands that name and itself to
 * `ManagementConsoleGui.setPlugin`, then starts resource-usage logging. `stop` drops the GUI
 * singleton and the shared instance. Static accessors expose the bundle context, the instance,
 * plug-in images and class-path resources.
 */
package com.soltator.monterey.management.swt;

import com.soltator.monterey.control.basic.AbstractCdmControlTool;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.util.proc.ResourceUsageUtils;
import com.soltator.utils.eclipse.common.EclipseLogToJavaUtilLoggerListener;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

@SuppressWarnings("deprecation")
public class ManagementConsoleActivator extends AbstractUIPlugin {

    private static final Logger LOG = Logger.getLogger(ManagementConsoleActivator.class.getName());
    
    // The plug-in ID
    public static final String PLUGIN_ID = "com.soltator.monterey.management";

    // The shared instance
    private static ManagementConsoleActivator plugin;
    private static BundleContext bundleContext;

    /**
     * The constructor
     */
    public ManagementConsoleActivator() {
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Must be set before the GUI singleton is built, because the `ManagementConsoleGui`
        // constructor reads `getBundleContext()` to create its class-loading context.
        bundleContext = context;
        plugin = this;
        
        EclipseLogToJavaUtilLoggerListener.addLogger(LOG);
        
        AbstractCdmControlTool.setDefaultPropeties();
        LoggingUtils.logPluginStartup(LOG, Level.FINER, "Monterey Management Console", context);
        
        try {
            // The name is the user name followed by a date string in parentheses, fetched by
            // reflection so a missing class fails here and is wrapped below. A second `setPlugin`
            // call throws `IllegalAccessError`, which is an `Error` and so is not caught by this
            // `catch (Exception)`.
            String sessionName = System.getProperty("user.name") + " (" + Class.forName("com.soltator.util.TimeUtils").getMethod("makeDateString").invoke(null) + ")";
            ManagementConsoleGui.setPlugin(sessionName, plugin);
        } catch (Exception e) {
            throw new RuntimeException("Monterey Management Console cannot start, likely it is missing required classes", e);
        }
        
        ResourceUsageUtils.startResourceUsageLoggerIfRequired();
        
        LOG.fine("started plugin "+this);
    }

    Thread usageLogThread = null;
    
    @Override
    public void stop(BundleContext context) throws Exception {
        LOG.info("stopping plugin "+this);

        if (usageLogThread!=null)
        {
            usageLogThread.interrupt();
            usageLogThread = null;
        }
        
        // Only the reference is dropped here; the GUI's `shutdown` is not called by this method.
        ManagementConsoleGui.clearInstance();
        plugin = null;
        super.stop(context);
    }

    public static BundleContext getBundleContext() {
        return bundleContext;
    }

    public static ManagementConsoleActivator getDefault() {
        return plugin;
    }

    public static ImageDescriptor getImageDescriptor(String path) {
        // `path` is resolved inside this plug-in's bundle, identified by `PLUGIN_ID`.
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
    
    @Override
    public String toString() {
        return ManagementConsoleActivator.class.getSimpleName();
    }
    
    public static InputStream getResourceAsStream(String path) {
        // The path is resolved by this class's class loader, so it is taken from the class-path
        // root with no leading slash, and `null` is returned when nothing is found.
        return ManagementConsoleActivator.class.getClassLoader().getResourceAsStream(path);
    }
}
