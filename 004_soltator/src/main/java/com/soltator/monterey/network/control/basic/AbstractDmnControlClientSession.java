/*
 * Control-client session that connects to a control plane and keeps its DMN-specific network,
 * plumber, bot plumber and topology views. It also manages which application descriptor is
 * deployed. initialize connects first, retrying while a subclass can supply other connection
 * details, and then resolves the application. reset repeats both steps in the same order.
 * newApplicationAccessor is the shared path: it loads a descriptor, deploys it or falls back to
 * the one already deployed, installs and starts bundles, picks a BotSetup, then rebuilds the bot
 * listener and notifies the tool. Subclasses supply the descriptor and bundle paths and the way
 * warnings and errors are shown.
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
     * These four views are set only by configureControlPlaneOnInitialization and stay null until a
     * control plane has been configured.
     */
    private LegacyDmn1NetworkInfo legacyNetworkInfo;
    private Dmn1PlumberInternalAsync asyncPlumber;
    private Dmn1BotPlumberInternalAsync botPlumber;
    private Dmn1TopologyInfo topologyInfo;

    /**
     * Replaced on every newApplicationAccessor run, and null before the first one.
     */
    private BotSetConfiguration<Object, Object> botSetConfiguration = null;
    /**
     * Filled lazily with DefaultBotSetup by getBotSetup, or set from the application's OSGi
     * factory in newApplicationAccessor.
     */
    private BotSetup botSetup;
    private MontereyDeploymentDescriptor appDescriptor;
    /**
     * Created in initialize. The application and undeploy methods use it, so initialize must run
     * before them.
     */
    private BundleManager bundleManager;

    @Override
    public void initialize(String name, CdmControlClientTool controller) {
        super.initialize(name, controller);

        bundleManager = new BundleManager(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());

        // The loop repeats only when requestAlternativeControlPlaneConnectionDetails returns true.
        // Any other failure is reported to the tool and ends the loop, so with the default hook
        // there is exactly one attempt.
        boolean retry = true;
        while (retry) {
            retry = false;
            try {
                // this will initialise the control plane and then call back into the session to
                // configure it
                initControlPlaneAccessor();
            } catch (InvalidConnectionException e) {
                if (requestAlternativeControlPlaneConnectionDetails(e.getMessage())) {
                    retry = true;
                } else {
                    getControlClientTool().onError("Error connecting to control plane", e.getClass().getSimpleName(), e);
                }
            } catch (IllegalStateException e) {
                LOG.log(Level.SEVERE, "error initialising session control plane accessor", e);
                getControlClientTool().onError("Error initialising control plane", e.getClass().getSimpleName(), e);
            }
        }

        try {
            // this will initialise the application, getting the deployment descriptor from the
            // control plane
            initApplicationAccessor();
        } catch (IllegalStateException e) {
            LOG.log(Level.SEVERE, "error initialising session application accessor", e);
            // FIXME How does the GUI get to know this?
        }
    }

    /**
     * Give the session a chance to provide alternative connection details for the control plane.
     * 
     * @return true if alternative settings have been stored within the session and it is safe to
     *         retry a connection
     */
    protected boolean requestAlternativeControlPlaneConnectionDetails(String reason) {
        // Returning false means no alternatives are offered, so initialize gives up after the
        // first InvalidConnectionException.
        return false;
    }

    @Override
    public void reset() {
        try {
            // this will reset the control plane and then call back into the session to configure it
            resetControlPlaneAccessor();

            try {
                // this will reinitialise the application, getting the deployment descriptor
                // from the control plane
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

    @Override
    public boolean isResetDestructive() {
        ControlPlaneClientApi cp = getControlPlaneAccessor();
        // Returns false when disconnected.
        return (cp != null) ? cp.isReleaseDestructive() : false;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void shutdown() {
        super.shutdown();
    }

    @Override
    protected void configureControlPlaneOnInitialization() {
        super.configureControlPlaneOnInitialization();
        // The casts below assume the accessor returns the DMN-specific implementations. Any other
        // implementation causes a ClassCastException here.
        if (getControlPlaneAccessor() == null) {
            throw new IllegalStateException("session being initialised with no valid control plane accessor");
        }

        this.legacyNetworkInfo = (LegacyDmn1NetworkInfo) getControlPlaneAccessor().getNetworkInfo();
        this.asyncPlumber = (Dmn1PlumberInternalAsync) getControlPlaneAccessor().getPlumber();
        this.botPlumber = (Dmn1BotPlumberInternalAsync) getControlPlaneAccessor().getBotPlumber();
        this.topologyInfo = (Dmn1TopologyInfo) getControlPlaneAccessor().getTopologyInfo();
    }

    protected void reinitializeBotSetConfiguration() {
        // The previous listener is removed before the new one is added, so only one configuration
        // receives node lifecycle events. postListenerRegistration runs only after registration.
        if (botSetConfiguration != null)
            getControlClientTool().removeNodeLifecycleListener(botSetConfiguration);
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

    @Override
    public boolean isValid() {
        return (getControlPlaneAccessor() != null);
    }

    public abstract String getDeploymentDescriptorPath();

    public abstract String getAppBundlePaths();

    protected abstract void setDeploymentDescriptorPath(String descriptorPath);

    protected abstract void setAppBundlePaths(String bundlePaths);

    @Override
    public MontereyDeploymentDescriptor getDeploymentDescriptor() {
        return appDescriptor;
    }

    @Override
    public BotSetup getBotSetup() {
        // this will return a default config if none has been found within the application
        if (botSetup == null) {
            // A lazy default. A later newApplicationAccessor run may replace it with the
            // application's own setup.
            botSetup = new DefaultBotSetup();
        }
        return botSetup;
    }

    @Override
    public boolean getUsesHubLpps() {
        MontereyDeploymentDescriptor descriptor = getDeploymentDescriptor();
        // Returns false when no descriptor is known, for example when disconnected.
        return (descriptor != null) ? descriptor.getUseHubLpps() : false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DmnPolicyManager getPolicyManager() {
        ControlPlaneClientApi cpca = getControlPlaneAccessor();
        if (cpca != null) {
            return (DmnPolicyManager) cpca.getPolicyManager();
        } else {
            return null;
        }
    }

    @Override
    public Dmn1ActivityInfo getActivityInfo() {
        ControlPlaneClientApi control = getControlPlaneAccessor();
        return (Dmn1ActivityInfo) control.getActivityInfo();
    }

    public BotSetConfiguration<Object, Object> getBotSetConfiguration() {
        return botSetConfiguration;
    }

    public synchronized void initApplicationAccessor() {
        // The paths are read from the subclass at call time. An IOException while opening the
        // bundles is rethrown unchecked, and the result replaces appDescriptor, which may become
        // null.
        String descriptorPath = getDeploymentDescriptorPath();
        String bundlePaths = getAppBundlePaths();

        BundleSet bundles;
        try {
            bundles = BundleSet.fromFiles(bundlePathsToFiles(bundlePaths));
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        appDescriptor = newApplicationAccessor(descriptorPath, bundles);
    }

    @Override
    public synchronized void resetApplicationAccessor() {
        // Same steps as initApplicationAccessor; it re-reads the subclass's current paths.
        String descriptorPath = getDeploymentDescriptorPath();
        String bundlePaths = getAppBundlePaths();

        BundleSet bundles;
        try {
            bundles = BundleSet.fromFiles(bundlePathsToFiles(bundlePaths));
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }

        appDescriptor = newApplicationAccessor(descriptorPath, bundles);
    }

    private Collection<File> bundlePathsToFiles(String bundlePaths) {
        // Null or blank input gives an empty set. "a.jar,b.jar" gives two files, and the parts are
        // not trimmed, so "a.jar, b.jar" yields " b.jar".
        if ((bundlePaths == null) || (bundlePaths.trim().length() == 0)) {
            return Collections.emptySet();
        } else {
            Collection<File> result = new ArrayList<File>();
            for (String part : bundlePaths.split(",")) {
                result.add(new File(part));
            }
            return result;
        }
    }

    /**
     * Returns a non-null reason if the control plane can't be connected to.
     */
    @Override
    public synchronized String getReasonCannotUndeployApplication() {
        ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
        // Without an accessor this returns a fixed reason. Exceptions from the deployment client
        // become a reason string instead of being thrown.
        if (controlPlane == null) {
            return "Not connected to control plane; cannot undeploy";
        }

        try {
            return controlPlane.getDeploymentClient().getReasonCannotUndeployApplication();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error checking if reason cannot undeploy application", e);
            return "Error checking if reason cannot undeploy application: " + e.getMessage();
        }
    }

    /**
     * Returns a non-null reason if the control plane can't be connected to.
     */
    @Override
    public synchronized String getReasonCannotDeployApplication() {
        ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
        // Mirrors getReasonCannotUndeployApplication, with the deploy check.
        if (controlPlane == null) {
            return "Not connected to control plane; cannot deploy";
        }

        try {
            return controlPlane.getDeploymentClient().getReasonCannotDeployApplication();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error checking if reason cannot deploy application", e);
            return "Error checking if reason cannot deploy application: " + e.getMessage();
        }
    }

    @Override
    public synchronized void undeployApplication() {
        ControlPlaneClientApi controlPlane = getControlPlaneAccessor();
        // Unlike the getReason checks, this throws when disconnected.
        if (controlPlane == null) {
            throw new IllegalStateException("Not connected to control plane; cannot undeploy");
        }

        try {
            // The control plane is undeployed first. The system properties, descriptor path and
            // bundles are cleared only after it succeeds. Any exception skips the remaining steps
            // and is passed to reportDeploymentError instead of being thrown.
            controlPlane.getDeploymentClient().undeploy();

            System.clearProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName());
            System.clearProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName());

            // update the parties
            setDeploymentDescriptorPath(null);

            bundleManager.stopAllBundles();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error undeploying application", e);
            Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
            reportDeploymentError("Undeployment Failure", "Failed to undeploy application: " + unwrapped.getMessage());
        }
    }

    @Override
    public synchronized void resetApplicationAccessor(String newDescriptorPath) {
        // Uses an empty bundle set, so nothing extra is installed for this descriptor.
        resetApplicationAccessor(newDescriptorPath, BundleSet.EMPTY);
    }

    @Override
    public synchronized void resetApplicationAccessor(String newDescriptorPath, BundleSet bundles) {
        // Builds a comma-separated list of bundle file paths with no trailing comma. For example,
        // two bundles give "p1,p2", the format bundlePathsToFiles parses back.
        StringBuilder bundlePaths = new StringBuilder();
        for (Iterator<VirtualResource> iter = bundles.getBundles().values().iterator(); iter.hasNext();) {
            VirtualResource bundle = iter.next();
            try {
                bundlePaths.append(bundle.getAsFile().getPath());
                if (iter.hasNext()) {
                    bundlePaths.append(",");
                }
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        // update the parties
        setDeploymentDescriptorPath(newDescriptorPath);
        // The subclass path is stored before deploying, and the system properties are written
        // afterwards. System.setProperty rejects a null value, so newDescriptorPath must be
        // non-null.
        appDescriptor = newApplicationAccessor(newDescriptorPath, bundles);

        System.setProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName(), newDescriptorPath);
        System.setProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName(), bundlePaths.toString());
    }

    private MontereyDeploymentDescriptor newApplicationAccessor(String descriptorPath, BundleSet bundleResources) {
        ControlPlaneClientApi cp = getControlPlaneAccessor();
        // The currently deployed descriptor is captured first because it is the fallback whenever
        // no new descriptor can be deployed.
        MontereyDeploymentDescriptor existingDescriptor = (cp == null ? null : (MontereyDeploymentDescriptor) cp.getDeploymentClient().getDeployedApplication());
        MontereyDeploymentDescriptor newDescriptor = null;

        // A blank path skips loading. A load failure is reported and treated the same as no new
        // descriptor.
        if ((descriptorPath != null) && (descriptorPath.trim().length() > 0)) {
            try {
                newDescriptor = loadDeploymentDescriptor(descriptorPath);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to load application descriptor from " + descriptorPath, e);
                reportDeploymentError("Application Descriptor Error", "Failed to load application descriptor from "
                        + descriptorPath + ": " + e.getMessage() + "\n" + "Abandoning deployment"
                        + ((existingDescriptor != null) ? " and using existing application already deployed on this network" : "") + ".");
                newDescriptor = null;
            }
        }

        MontereyDeploymentDescriptor finalDescriptor;

        // Four cases: no accessor gives null; a newly loaded descriptor is deployed, falling back
        // to the existing one on DeploymentException; otherwise the existing descriptor is used;
        // otherwise the result is null.
        if (cp == null) {
            LOG.info("Management console could not connect to control plane; no application descriptor");
            finalDescriptor = null;

        } else if ((newDescriptor != null)) {
            try {
                LOG.info("Management console deploying application: descriptor=" + newDescriptor + "; bundles=" + bundleResources.getBundleIds());
                cp.getDeploymentClient().deployApplication(newDescriptor, bundleResources);

                finalDescriptor = newDescriptor;
            } catch (DeploymentException e) {
                LOG.log(Level.SEVERE, "Management console cannot deploy; defaulting to pre-deployed application descriptor: attempted=" + newDescriptor
                        + "; existing=" + existingDescriptor, e);
                reportDeploymentWarning("Application Already Running", "An application is already deployed on this network and will not be redeployed. "
                        + "To run a new application, all nodes must be released and the current application must be undeployed. For details of the "
                        + "current application, see the menu Deployment->Describe Current Application.");
                finalDescriptor = existingDescriptor;
            }

        } else if ((existingDescriptor != null)) {
            LOG.info("Management console loading pre-deployed application descriptor: " + existingDescriptor);
            finalDescriptor = existingDescriptor;

        } else {
            assert existingDescriptor == null;
            LOG.info("Management console connected to control plane with no application deployed");
            finalDescriptor = null;
        }

        // Bundles are installed and started only when some descriptor was resolved.
        if (finalDescriptor != null) {
            Collection<String> appBundles = finalDescriptor.getApplicationDescriptor().getBundles();
            String botSetupSvc = finalDescriptor.getBotSetupService();

            bundleManager.installBundles(bundleResources);
            bundleManager.startBundles(appBundles);

            if ((botSetupSvc != null) && (botSetupSvc.length() > 0)) {
                LOG.finer("loading BotSetup " + botSetupSvc);
                // The filter selects the OSGi BotSetupFactory whose component.name equals the
                // configured service; for example, "x" gives "(component.name=x)". If no factory
                // is found, the previous botSetup is kept.
                String filter = "(component.name=" + botSetupSvc + ")";

                BotSetup.BotSetupFactory botSetupFactory = bundleManager.loadService(BotSetup.BotSetupFactory.class, BotSetup.BotSetupFactory.class.getName(), filter);
                if (botSetupFactory != null) {
                    botSetup = botSetupFactory.newBotSetupInstance();
                } else {
                    LOG.warning("Failed to find BOT setup as an OSGi service: " + botSetupSvc);
                }
            } else {
                // An empty service name resets the setup to the default.
                botSetup = new DefaultBotSetup();
            }
        }

        // update the collaborating component
        reinitializeBotSetConfiguration();

        // tell the control client that the actual application has changed
        getControlClientTool().onApplicationChanged();

        return finalDescriptor;
    }

    protected MontereyDeploymentDescriptor loadDeploymentDescriptor(String descriptorPath) throws IOException {
        // An overridable hook; newApplicationAccessor catches anything it throws and reports a
        // descriptor error.
        return DescriptorLoader.loadDescriptor(descriptorPath);
    }

    protected abstract void reportDeploymentWarning(String title, String message);

    protected abstract void reportDeploymentError(String title, String message);

    public long getWorkrateReportPeriod() {
        return 500L;
    }

    @Override
    public void onUserOnline(String userId, boolean isBot, NodeId contactAddress) {
        super.onUserOnline(userId, isBot, contactAddress);
        // The node record is looked up by contact address. The bot is added only once a
        // configuration exists, which is after the first newApplicationAccessor run.
        NodeRecord nr = getControlClientTool().lookup(contactAddress);
        BotSetConfiguration<Object, Object> botSetConfig = getBotSetConfiguration();
        if (botSetConfig != null)
            botSetConfig.addBot(userId, isBot, contactAddress, nr);
    }

    @Override
    public void syncClock() {
        // Pushes the current demo clock to the bot plumber, which is set when the control plane is
        // configured.
        getBotPlumber().setTime(this.getCurrentDemoClock());
    }
}
