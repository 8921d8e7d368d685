package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.basic.AbstractCdmControlTool;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmPreferenceConstants;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.provisioning.ProvisioningContext;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextMock;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A control-client session as the console makes one, without the console: the preferences are
 * given as properties (the console's keys, which are the system property names), the control plane
 * is made by the factory registered under the id in preference
 * {@link CdmPreferenceConstants#CONTROL_PLANE_EXTENSION}, and deployment warnings and errors are
 * logged instead of shown.
 */
public class HeadlessControlClientSession extends AbstractDmnControlClientSession {

    private static final Logger LOG = Loggers.getLogger(HeadlessControlClientSession.class);

    /** the control planes the console offers, by extension id (as its plugin registers them) */
    public static final Map<String, ControlPlaneClientApi.ControlPlaneFactory> CONTROL_PLANES = new LinkedHashMap<String, ControlPlaneClientApi.ControlPlaneFactory>();
    static {
        CONTROL_PLANES.put(LocalhostControlClient.Factory.EXTENSION_ID, new LocalhostControlClient.Factory());
        CONTROL_PLANES.put(LocalhostControlClient.FactoryUsingWebApi.EXTENSION_ID, new LocalhostControlClient.FactoryUsingWebApi());
        CONTROL_PLANES.put(WebControlClient.Factory.EXTENSION_ID, new WebControlClient.Factory());
    }

    /**
     * The tool side of the session: it keeps the activity model of the network, as the console
     * does, and logs what the console would show.
     */
    public static class Tool extends AbstractCdmControlTool {

        public Tool(String sessionName, ControlClientSession session) {
            super(sessionName, session);
        }

        @Override
        protected NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo createNodeGroupActivityModel() {
            return new CdmGlobalNodeGroupActivityModelSet("MontereyControlTool");
        }

        @Override
        public ClassLoadingContext getClassLoaderContext() {
            // Read on every call, so a context installed later by startOutsideOsgi is the one
            // used.
            return ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        }

        @Override
        public void onNodeQueueEvent(String severity, NodeId node, String message) {
            LOG.info("Node queue event at "+node+": "+severity+" "+message);
        }

        @Override
        public void onRolloutCompleted() {
            LOG.info("Rollout completed");
        }

        /**
         * The tests have no node view to refresh.
         */
        @Override
        public void onNodesChanged() {
        }
    }

    private final Properties preferences;
    private String descriptorPath;
    private String bundlePaths;

    /**
     * Descriptor and bundle paths are taken once here and can then change only through the
     * setters. Other preferences are read from the properties on each use.
     */
    public HeadlessControlClientSession(Properties preferences) {
        this.preferences = preferences;
        this.descriptorPath = preferences.getProperty(CloudsoftSystemProperties.APP_DESCRIPTOR.getPropertyName());
        this.bundlePaths = preferences.getProperty(CloudsoftSystemProperties.APP_BUNDLE_PATHS.getPropertyName());
    }

    @Override
    protected String getPreference(String key) {
        // Returns null for a key that is not set.
        return preferences.getProperty(key);
    }

    @Override
    protected ControlPlaneClientApi newControlPlaneConnection(ProvisioningContext provisioningContext) {
        String id = getPreference(CdmPreferenceConstants.CONTROL_PLANE_EXTENSION);
        // With no preference, the directly reached embedded simulator is used.
        if (id == null) id = LocalhostControlClient.Factory.EXTENSION_ID;
        ControlPlaneClientApi.ControlPlaneFactory factory = CONTROL_PLANES.get(id);
        if (factory == null) {
            // An unknown id fails the connection and lists the ids that are registered.
            throw new IllegalStateException("Control plane not found: "+id+"; known are "+CONTROL_PLANES.keySet());
        }
        // The factory is given this session, which it can use to read preferences such as the URL
        // and credentials.
        return factory.newControlPlane(this);
    }

    @Override
    public String getDeploymentDescriptorPath() {
        return descriptorPath;
    }

    @Override
    public String getAppBundlePaths() {
        return bundlePaths;
    }

    @Override
    protected void setDeploymentDescriptorPath(String descriptorPath) {
        this.descriptorPath = descriptorPath;
    }

    @Override
    protected void setAppBundlePaths(String bundlePaths) {
        this.bundlePaths = bundlePaths;
    }

    @Override
    protected void reportDeploymentWarning(String title, String message) {
        LOG.warning(title+": "+message);
    }

    @Override
    protected void reportDeploymentError(String title, String message) {
        LOG.severe(title+": "+message);
    }

    /**
     * Plays the part of the OSGi framework for the embedded simulator, outside one: the control
     * bundle's activator is started with a bundle context that has no bundles or services (the
     * management node takes its context from there), and a location registry holding the locations
     * of conf/simulator-locations.conf (what the location registrant's component registers) is
     * offered as a service through the default class-loading context.
     */
    public static void startOutsideOsgi() throws Exception {
        new Activator().start(new NoopBundleContext());
        MontereyLocationRegistry registry = new MontereyLocationRegistry();
        // Reads conf/simulator-locations.conf from the test class path.
        registry.registerLocations(MontereyLocationsDsl.parse(HeadlessControlClientSession.class.getClassLoader().getResource("conf/simulator-locations.conf")).values());
        OsgiClassLoadingContextMock context = new OsgiClassLoadingContextMock(HeadlessControlClientSession.class.getClassLoader());
        // Registered under the registry's class name, with no service properties, so a lookup by
        // that name finds it.
        context.registerService(new String[] {MontereyLocationRegistry.class.getName()}, registry, null);
        // This replaces the default for the whole process. Callers must restore the previous one,
        // as ControlClientSessionsTest does in stop.
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(context);
    }
}
