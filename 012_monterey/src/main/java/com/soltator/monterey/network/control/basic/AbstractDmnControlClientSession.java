/*
 * Keeps a management-console session bound to a control plane and to a deployed application.
 * initialize first connects the control-plane accessor, retrying while a subclass offers other
 * connection details, then builds the application side from the descriptor path and
 * comma-separated bundle paths that subclasses store. Every application load goes through
 * newApplicationAccessor, which prefers a newly loaded descriptor, falls back to whatever the
 * control plane already has deployed, installs and starts bundles, picks a BotSetup and rebuilds
 * the BotSetConfiguration listener. Typed views of the plumbers, network info and topology info
 * are cached once the control plane is configured.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.bot.BotSetup;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.basic.AbstractControlClientSession;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.bot.DefaultBotSetup;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.InvalidConnectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractDmnControlClientSession extends AbstractControlClientSession implements BotSetup.HasBotSetup {

    private static final Logger LOG = Loggers.getLogger(AbstractDmnControlClientSession.class);

    /**
     * These four views are set together in configureControlPlaneOnInitialization by casting the
     * accessor's generic objects to Dmn1 types, so they stay null until then and a non-Dmn1
     * accessor fails there with a ClassCastException.
     */
    private LegacyDmn1NetworkInfo legacyNetworkInfo;
    private Dmn1PlumberInternalAsync asyncPlumber;
    private Dmn1BotPlumberInternalAsync botPlumber;
    private Dmn1TopologyInfo topologyInfo;
    /**
     * Registered with the control client tool as a node lifecycle listener and replaced on every
     * application load; null until the first load, which onUserOnline checks for.
     */
    private BotSetConfiguration<Object, Object> botSetConfiguration = null;
    /**
     * Defaults lazily to DefaultBotSetup in getBotSetup; newApplicationAccessor replaces it with
     * one made by the application's OSGi service or with a fresh default.
     */
    private BotSetup botSetup;
    /**
     * Result of the last application load: null when there is no control plane or nothing is
     * deployed.
     */
    private MontereyDeploymentDescriptor appDescriptor;
    private BundleManager bundleManager;
    
    @Override
    public void initialize(String name, CdmControlClientTool controller) {
        super.initialize(name, controller);
        // Created before the application is loaded below, because newApplicationAccessor installs
        // and starts bundles through it.
        bundleManager = new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        
        // Runs once unless a connection is rejected and the subclass hook supplies alternative
        // details, in which case it tries again, with no limit on the number of attempts.
        boolean retry = true;
        while (retry) {
            retry = false;
            try {
                initControlPlaneAccessor();
            } catch (InvalidConnectionException e) {
                if (requestAlternativeControlPlaneConnectionDetails(e.getMessage())) {
                    retry = true;
                    continue;
                } else {
                    // No alternative offered: the error is reported, retry stays false and the
                    // loop ends, so application setup below still runs, possibly without a
                    // control-plane accessor.
                    getControlClientTool().onError("Error connecting to control plane", e.getClass().getSimpleName(), e);
                }
            } catch (IllegalStateException e) {
                LOG.log(Level.SEVERE, "error initialising session control plane accessor", e);
                getControlClientTool().onError("Error initialising control plane", e.getClass().getSimpleName(), e);
            }
        }
        
        // Failures here are only logged, whereas control-plane failures are also reported to the
        // tool.
        try {
            initApplicationAccessor();
        } catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "error initialising session application accessor", e);
        }
    }
    
    /**
     * Subclasses return true after updating connection details to make initialize retry; this
     * default gives up on the first rejected connection.
     */
    protected boolean requestAlternativeControlPlaneConnectionDetails(String reason) {
        return false;
    }

    /**
     * The control plane is reset first because the application load reads the deployed descriptor
     * through the accessor; a control-plane failure skips the application reset entirely.
     */
    public void reset() {
        try {
            resetControlPlaneAccessor();
            try {
                resetApplicationAccessor();
            } catch (IllegalStateException e) {
                LOG.log(Level.SEVERE, "error initialising session application accessor", e);
                getControlClientTool().onError("Error resetting application", e.getClass().getSimpleName(), e);
            }
        } catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "error initialising session control plane accessor", e);
            getControlClientTool().onError("Error resetting control plane", e.getClass().getSimpleName(), e);
        } catch (InvalidConnectionException e) {
            getControlClientTool().onError("Error connecting to control plane", e.getClass().getSimpleName(), e);
        }
    }
    
    /**
     * False when not connected; otherwise whatever the accessor reports about release being
     * destructive.
     */
    public boolean isResetDestructive() {
        ControlPlaneClientApi cp = getControlPlaneAccessor();
        return cp != null ? cp.isReleaseDestructive() : false;
    }
    
    @Override
    public void release() {
        super.release();
    }
    
    @Override
    public void shutdown() {
        super.shutdown();
    }

    /**
     * Refuses to run without an accessor, then caches its network info, plumbers and topology info
     * as the Dmn1 types the getters below return.
     */
    @Override
    protected void configureControlPlaneOnInitialization() {
        super.configureControlPlaneOnInitialization();

        if (getControlPlaneAccessor()==null)
            throw new IllegalStateException("session being initialised with no valid control plane accessor");

        legacyNetworkInfo = (LegacyDmn1NetworkInfo) getControlPlaneAccessor().getNetworkInfo();
        asyncPlumber = (Dmn1PlumberInternalAsync) getControlPlaneAccessor().getPlumber();
        botPlumber = (Dmn1BotPlumberInternalAsync) getControlPlaneAccessor().getBotPlumber();
        topologyInfo = (Dmn1TopologyInfo) getControlPlaneAccessor().getTopologyInfo();
    }
    
    /**
     * Removes the previous listener before registering the new one so the tool holds only the
     * current configuration, and calls postListenerRegistration only after
     * addNodeLifecycleListener.
     */
    protected void reinitializeBotSetConfiguration() {
        if (botSetConfiguration!=null) getControlClientTool().removeNodeLifecycleListener(botSetConfiguration);

        botSetConfiguration = new BotSetConfiguration<Object, Object>(this, getBotSetup());
        getControlClientTool().addNodeLifecycleListener(botSetConfiguration);
        botSetConfiguration.postListenerRegistration();
    }

    public Dmn1TopologyInfo getTopologyInfo() {
        return topologyInfo;
    }
    
    public Dmn1BotPlumberInternalAsync getBotPlumber() {
        return botPlumber;
    }
    
    @Override
    public Dmn1PlumberInternalAsync getPlumber() {
        return asyncPlumber;
    }

    @Override
    public LegacyDmn1NetworkInfo getNetworkInfo() {
        return legacyNetworkInfo;
    }

    /**
     * Valid means only that a control-plane accessor exists, not that an application is deployed.
     */
    public boolean isValid() {
        return getControlPlaneAccessor() != null;
    }

    /**
     * Subclasses store the descriptor path and the comma-separated bundle path list that
     * initApplicationAccessor and resetApplicationAccessor() read.
     */
    public abstract String getDeploymentDescriptorPath();

    public abstract String getAppBundlePaths();

    protected abstract void setDeploymentDescriptorPath(String descriptorPath);

    protected abstract void setAppBundlePaths(String bundlePaths);

    @Override
    public MontereyDeploymentDescriptor getDeploymentDescriptor() {
        return appDescriptor;
    }

    /**
     * Lazily creates a DefaultBotSetup so callers get a non-null value even before any application
     * has been loaded.
     */
    public BotSetup getBotSetup() {
        if (botSetup == null) {
            botSetup = new DefaultBotSetup();
        }
        return botSetup;
    }

    /**
     * False when no descriptor is loaded.
     */
    public boolean getUsesHubLpps() {
        MontereyDeploymentDescriptor descriptor = getDeploymentDescriptor();
        return descriptor != null ? descriptor.getUseHubLpps() : false;
    }

    @Override
    public DmnPolicyManager getPolicyManager() {
        // Returns null when not connected.
        ControlPlaneClientApi cpca = getControlPlaneAccessor();
        if (cpca != null) {
            return (DmnPolicyManager) cpca.getPolicyManager();
        } else {
            return null;
        }
    }
    
    @Override
    public Dmn1ActivityInfo getActivityInfo() {
        // Requires a connected accessor: there is no null check here as there is in
        // getPolicyManager.
        return (Dmn1ActivityInfo) getControlPlaneAccessor().getActivityInfo();
    }

    public BotSetConfiguration<Object, Object> getBotSetConfiguration() {
        return botSetConfiguration;
    }

    /**
     * Builds the bundle set from the stored comma-separated paths and loads the application
     * through newApplicationAccessor, rethrowing I/O errors unchecked; resetApplicationAccessor()
     * performs the same steps.
     */
    public synchronized void initApplicationAccessor() {
        final String descriptorPath = getDeploymentDescriptorPath();
        final String bundlePaths = getAppBundlePaths();
        
        BundleSet bundles;
        try {
            bundles = BundleSet.fromFiles(bundlePathsToFiles(bundlePaths));
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        
        appDescriptor = newApplicationAccessor(descriptorPath, bundles);
    }

    public synchronized void resetApplicationAccessor() {
        final String descriptorPath = getDeploymentDescriptorPath();
        final String bundlePaths = getAppBundlePaths();
        BundleSet bundles;
        try {
            bundles = BundleSet.fromFiles(bundlePathsToFiles(bundlePaths));
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        appDescriptor = newApplicationAccessor(descriptorPath, bundles);
    }
    
    /**
     * Splits on commas without trimming, so "a.jar, b.jar" gives files "a.jar" and " b.jar"; null
     * or blank input gives an empty set.
     */
    private Collection<File> bundlePathsToFiles(String bundlePaths) {
        if (bundlePaths == null || bundlePaths.trim().length() == 0) return Collections.emptySet();
        Collection<File> result = new ArrayList<File>();
        String[] parts = bundlePaths.split(",");
        for (String part : parts) {
            result.add(new File(part));
        }
        return result;
    }

    /**
     * A client failure never propagates here: its message becomes the returned reason, as it does
     * when there is no control plane.
     */
    public synchronized String getReasonCannotUndeployApplication() {
        ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
        if (controlPlane == null) {
            return "Not connected to control plane; cannot undeploy";
        } else {
            try {
                return controlPlane.getDeploymentClient().getReasonCannotUndeployApplication();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error checking if reason cannot undeploy application", e);
                return "Error checking if reason cannot undeploy application: "+e.getMessage();
            }
        }
    }
    
    public synchronized String getReasonCannotDeployApplication() {
        ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
        if (controlPlane == null) {
            return "Not connected to control plane; cannot deploy";
        } else {
            try {
                return controlPlane.getDeploymentClient().getReasonCannotDeployApplication();
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error checking if reason cannot deploy application", e);
                return "Error checking if reason cannot deploy application: "+e.getMessage();
            }
        }
    }

    /**
     * Throws only when not connected; later failures are logged and reported through
     * reportDeploymentError instead.
     */
    public synchronized void undeployApplication() {
        ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
        if (controlPlane == null) {
            throw new IllegalStateException("Not connected to control plane; cannot undeploy");
        } else {
            try {
                controlPlane.getDeploymentClient().undeploy();
                 // Runs only after a successful undeploy: clears the system properties written by
                 // resetApplicationAccessor(String, BundleSet) and the stored descriptor path,
                 // then stops all bundles; if undeploy throws, none of this happens.
                 System.clearProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName());
                 System.clearProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName());
                 setDeploymentDescriptorPath(null);
                 bundleManager.stopAllBundles();
             } catch (Exception e) {
                LOG.log(Level.WARNING, "Error undeploying application", e);
                Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
                reportDeploymentError("Undeployment Failure", "Failed to undeploy application: "+unwrapped.getMessage());
            }
        }
    }
    
    public synchronized void resetApplicationAccessor(String newDescriptorPath) {
        resetApplicationAccessor(newDescriptorPath, BundleSet.EMPTY);
    }

    /**
     * Joins each bundle's file path with commas, e.g. bundles at /x/a.jar and /x/b.jar give
     * "/x/a.jar,/x/b.jar", the format bundlePathsToFiles splits. The path is stored before
     * loading, and the system properties are written only after newApplicationAccessor returns;
     * System.setProperty rejects a null value, so newDescriptorPath must not be null.
     */
    public synchronized void resetApplicationAccessor(String newDescriptorPath, BundleSet bundles) {
        StringBuilder bundlePaths = new StringBuilder();
        Iterator<VirtualResource> iter = bundles.getBundles().values().iterator();
        while (iter.hasNext()) {
            VirtualResource bundle = iter.next();
            try {
                bundlePaths.append(bundle.getAsFile().getPath());
                if (iter.hasNext())
                    bundlePaths.append(",");
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        setDeploymentDescriptorPath(newDescriptorPath);
        
        appDescriptor = newApplicationAccessor(newDescriptorPath, bundles);

        System.setProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName(), newDescriptorPath);
        System.setProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName(), bundlePaths.toString());
    }

    /**
     * With no accessor the result is null; with no new descriptor (blank path or failed load) it
     * is the one already deployed, possibly null; otherwise the new one is deployed, falling back
     * to the existing one if deployment throws. In every case the bot set configuration is rebuilt
     * and the tool is told the application changed.
     */
    private MontereyDeploymentDescriptor newApplicationAccessor(String descriptorPath, BundleSet bundleResources) {
        ControlPlaneClientApi cp = getControlPlaneAccessor();

        MontereyDeploymentDescriptor existingDescriptor = (cp == null) ? null : (MontereyDeploymentDescriptor) cp.getDeploymentClient().getDeployedApplication();

        // load attempted descriptor if provided
        MontereyDeploymentDescriptor newDescriptor = null;

        // A blank path skips loading; a load failure is reported and treated as no new descriptor.
        if ((descriptorPath != null) && (descriptorPath.trim().length() > 0)) {
            try {
                newDescriptor = loadDeploymentDescriptor(descriptorPath);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to load application descriptor from " + descriptorPath, e);
                reportDeploymentError("Application Descriptor Error", "Failed to load application descriptor from " + descriptorPath + ": " + e.getMessage() + "\n"
                        + "Abandoning deployment" + ((existingDescriptor != null) ? " and using existing application already deployed on this network" : "") + ".");
                newDescriptor = null;
            }
        }

        MontereyDeploymentDescriptor finalDescriptor;

        if (cp == null) {
            LOG.info("Management console could not connect to control plane; no application descriptor");
            finalDescriptor = null;

        } else if (newDescriptor == null) {
            if (existingDescriptor != null) {
                LOG.info("Management console loading pre-deployed application descriptor: " + existingDescriptor);
            } else {
                assert (existingDescriptor == null);
                LOG.info("Management console connected to control plane with no application deployed");
            }
            finalDescriptor = existingDescriptor;

        } else {
            try {
                LOG.info("Management console deploying application: descriptor=" + newDescriptor + "; bundles=" + bundleResources.getBundleIds());
                cp.getDeploymentClient().deployApplication(newDescriptor, bundleResources);
                finalDescriptor = newDescriptor;
            } catch (DeploymentException e) {
                LOG.log(Level.SEVERE, "Management console cannot deploy; defaulting to pre-deployed application descriptor: attempted=" + newDescriptor + "; existing=" + existingDescriptor, e);
                reportDeploymentWarning("Application Already Running", "An application is already deployed on this network and will not be redeployed. To run a new application, all nodes must be"
                        + " released and the current application must be undeployed. For details of the current application, see the menu Deployment->Describe Current Application.");
                finalDescriptor = existingDescriptor;
            }
        }

        // Bundles and bot setup change only when a descriptor was chosen; with none, the previous
        // botSetup stays.
        if (finalDescriptor != null) {
            Collection<String> appBundles = finalDescriptor.getApplicationDescriptor().getBundles();
            String botSetupSvc = finalDescriptor.getBotSetupService();

            // Every supplied bundle is installed, but only those the descriptor lists are started.
            bundleManager.installBundles(bundleResources);
            bundleManager.startBundles(appBundles);
            
            if (botSetupSvc != null && botSetupSvc.length() > 0) {
                LOG.finer("loading BotSetup " + botSetupSvc);
                // OSGi filter on the service's component.name property, e.g. a service name foo
                // gives (component.name=foo).
                String filter = "(component.name=" + botSetupSvc  + ")";
                BotSetup.BotSetupFactory botSetupFactory = (BotSetup.BotSetupFactory) bundleManager.loadService(BotSetup.BotSetupFactory.class, BotSetup.BotSetupFactory.class.getName(), filter);
                // If no service matches, botSetup keeps its previous value and only a warning is
                // logged.
                if (botSetupFactory != null) {
                    botSetup = botSetupFactory.newBotSetupInstance();
                } else {
                    LOG.warning("Failed to find BOT setup as an OSGi service: " + botSetupSvc);
                }
            } else {
                // An absent or empty service name resets the bot setup to a fresh default.
                botSetup = new DefaultBotSetup();
            }
        }

        // Runs even when no descriptor was chosen, so the configuration always uses the current
        // getBotSetup().
        reinitializeBotSetConfiguration();
        getControlClientTool().onApplicationChanged();

        return finalDescriptor;
    }

    protected MontereyDeploymentDescriptor loadDeploymentDescriptor(String descriptorPath) throws IOException {
        return DescriptorLoader.loadDescriptor(descriptorPath);
    }

    protected abstract void reportDeploymentWarning(String title, String message);

    protected abstract void reportDeploymentError(String title, String message);
    
    public long getWorkrateReportPeriod() {
        return 500;
    }
    
    @Override
    public void onUserOnline(String userId, boolean isBot, NodeId contactAddress) {
        super.onUserOnline(userId, isBot, contactAddress);

        NodeRecord nr = getControlClientTool().lookup(contactAddress);
        BotSetConfiguration<Object, Object> botSetConfig = getBotSetConfiguration();
        if (botSetConfig != null) {
            botSetConfig.addBot(userId, isBot, contactAddress, nr);
        }
    }
    
    /**
     * Pushes the current demo clock to the bot plumber, which is only set once the control plane
     * has been configured.
     */
    public void syncClock() {
        getBotPlumber().setTime(getCurrentDemoClock());
    }
}
