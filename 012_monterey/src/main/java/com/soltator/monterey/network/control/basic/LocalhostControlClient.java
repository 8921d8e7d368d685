/*
 * Runs a simulator. It builds a management plane on this machine over socket communications
 * wrapped for simulated latency, and deploys one simulated cloud provider whose locations come
 * from system properties. It then forwards client calls to a delegate. The two factories differ
 * only in the useWebApi flag, which decides whether the delegate calls the management node in
 * process or through its web API with HTTP credentials. initialize must run first: before it, the
 * delegate getters return null. release tears down the delegate, then the management node, then
 * the control node.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.clouds.dto.CloudAccountDto;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.dto.CloudProviderSelectionDto;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.simlatency.SimulatedLatencyCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeBuilder;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.io.FileUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an embedded management plane on localhost with simulated locations, and talks to it
 * either directly or through its web API.
 */
public class LocalhostControlClient implements ControlPlaneClientApi, ControlPlaneClientApi.WithLocalNode {

    private static final Logger LOG = Loggers.getLogger(LocalhostControlClient.class);

    /**
     * Network-info poll periods in milliseconds, handed to the delegate config: 100 when the
     * delegate calls the management node in process, 500 when it goes through the web API.
     */
    private static final int NETWORK_INFO_DIRECT_POLL_PERIOD = 100;
    private static final int NETWORK_INFO_WEB_POLL_PERIOD = 500;
    
    /**
     * Builds the in-process variant. The session must be an AbstractDmnControlClientSession or the
     * casts throw ClassCastException. A null preferred local IP gives a null socket address rather
     * than one with port 0.
     */
    public static class Factory implements ControlPlaneFactory {
        public static final String EXTENSION_ID = "com.soltator.monterey.controlplane.localhost";
        
        @Override
        public LocalhostControlClient newControlPlane(ControlClientSession controlClient) {
            InetAddress preferredAddress = ((AbstractDmnControlClientSession)controlClient).getPreferredLocalIpAddress();
            return new LocalhostControlClient(
                    ((AbstractDmnControlClientSession)controlClient).getControlClientTool(),
                    (preferredAddress != null) ? new SocketAddress(preferredAddress, 0) : null, null,
                    (AbstractDmnControlClientSession)controlClient,
                    false);
        }
    }
    
    /**
     * Same as Factory but with useWebApi true, so the management node also serves its web API and
     * the delegate reaches it over HTTP.
     */
    public static class FactoryUsingWebApi implements ControlPlaneFactory {
        public static final String EXTENSION_ID = "com.soltator.monterey.controlplane.localhost.web";
        
        @Override
        public ControlPlaneClientApi newControlPlane(ControlClientSession controlClient) {
            InetAddress preferredAddress = ((AbstractDmnControlClientSession)controlClient).getPreferredLocalIpAddress();
            return new LocalhostControlClient(
                    ((AbstractDmnControlClientSession)controlClient).getControlClientTool(),
                    (preferredAddress != null) ? new SocketAddress(preferredAddress, 0) : null, null,
                    (AbstractDmnControlClientSession)controlClient,
                    true);
        }
    }

    private final CdmControlClientTool cdmControlClientTool;
    /**
     * Null when the session had no preferred local IP; passed unchanged to whichever delegate
     * initialize creates.
     */
    private final SocketAddress socketAddress;
    /**
     * Both factories pass null here, and the constructor is private, so this is always null; it is
     * only forwarded to the delegate.
     */
    private final PropertiesContext otherRuntimeProperties;
    private final AbstractDmnControlClientSession session;

    /**
     * Fixed per instance; it picks the management node's web API setting, the kind of delegate,
     * and the toString form.
     */
    private final boolean useWebApi;
    
    /**
     * These three are set only by initialize and stay null before it, which is why release and
     * most getters check for null.
     */
    private BasicNode controlNode;
    private ManagementNode managementNode;
    private ControlClientDelegate delegate;

    /**
     * Private, so instances come only from the two factories, and each one still needs initialize
     * before use.
     */
    private LocalhostControlClient(
            CdmControlClientTool cdmControlClientTool, 
            SocketAddress socketAddress, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession ctx,
            boolean useWebApi) {
        this.cdmControlClientTool = cdmControlClientTool;
        this.socketAddress = socketAddress;
        this.otherRuntimeProperties = otherRuntimeProperties;
        this.session = ctx;
        this.useWebApi = useWebApi;
    }

    /**
     * Order matters here. The management node must be built and the cloud environment deployed
     * before the delegate is made, because the delegate takes the management node itself, or its
     * web API URL, as its target. delegate.initialise runs last, after the control node thread has
     * started.
     */
    public void initialize() {
        LOG.info("Starting simulator: creating LocalhostControlClient and embedded management plane");
        
        ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        ClassLoadingContext toothlessClassloadingContext = ClassLoadingContext.Defaults.getToothlessClassLoadingContext();
        // The default-context bundle manager serves the location registry and the deployment
        // listener, while the other one is handed to the control node.
        BundleManager authoritativeBundleManager = new BundleManager(classloadingContext);
        BundleManager toothlessBundleManager = new BundleManager(toothlessClassloadingContext);

        LocalhostBundleManagingDeploymentListener localhostBundleManagingDeploymentListener = new LocalhostBundleManagingDeploymentListener(
                authoritativeBundleManager);

        // A single simulator account. Its locations are resolved through the registry, so the
        // provider can end up with an empty location list.
        CloudAccountDto providerAccount = new CloudAccountDto(
                new CloudAccountIdImpl("simulator.withSimulatedLatency.id", "Simulator"),
                "simulator.embedded.withSimulatedLatency");
        Collection<MontereyLocation> locations = getLocations(authoritativeBundleManager);
        CloudProviderSelectionDto simulatorProvider = new CloudProviderSelectionDto(providerAccount, locations, null);
        // The environment holds exactly one provider selection: the simulator account with the
        // locations found above.
        CloudEnvironmentDto cloudEnvironmentState = new CloudEnvironmentDto("localhostControlClientId", Collections.singleton(simulatorProvider));

        // Uses the preferred web API port property when it is set, otherwise 8080; the port is
        // passed to the builder whatever useWebApi is.
        int webApiPort = CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.isAvailable() ? CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getValue() : 8080;
        
        PropertiesContext props = new PropertiesContext();
        Communications rawComms = new CommunicationsFactory.SocketCommsFactory().newComms(props);
        // Raw socket comms are wrapped by the simulated-latency layer; the control node, and
        // through it the management node, use only the wrapped instance.
        Communications comms = SimulatedLatencyCommunications.newInstanceCompatibleWithNoLatency(rawComms);
        controlNode = new BasicNode(props, comms, true, toothlessBundleManager);
        
        try {
            // Two user entries, one per role, are written to a temporary file that the builder
            // takes as the web API's user list. The web delegate below logs in with the first
            // entry.
            String webUsers = "admin:password,admin\n"+"guest:password,client\n";
            File webUsersFile = FileUtils.makeTempFileOnDisk("monterey-simulator-webusers", webUsers.getBytes());
            // A null address is passed through when the hostname property is unset, leaving the
            // bind address to the builder.
            String preferredAddress = CloudsoftSystemProperties.HOSTNAME.isAvailable() ? CloudsoftSystemProperties.HOSTNAME.getValue() : null;
            
            managementNode = new ManagementNodeBuilder()
                    .useJmx(false)
                    .useWebApi(useWebApi)
                    .webApiPort(webApiPort)
                    .webApiAddress(preferredAddress)
                    .webUsersFile(webUsersFile)
                    .controlNode(controlNode)
                    .deploymentListener(localhostBundleManagingDeploymentListener)
                    .build();
        
            managementNode.deployCloudEnvironment(cloudEnvironmentState);
        } catch (UnknownHostException e) {
            throw ExceptionUtils.throwRuntime("Invalid web-address", e);
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        
        // Started only after the management node is built and the environment is deployed, and
        // before the delegate starts talking to it.
        controlNode.startThread();
        
        if (useWebApi) {
            ControlClientDelegate.ControlClientConfig delegateConfig = new ControlClientDelegate.ControlClientConfig(NETWORK_INFO_WEB_POLL_PERIOD, true);
            // These credentials must match the admin entry written to the users file above, or the
            // web delegate cannot log in.
            CredentialsConfig credentialsConfig = new CredentialsConfig(
                    "admin", "password", "monterey-management", ControlPlaneWebConstants.HTTP_AUTH.METHOD);
            delegate = ControlClientDelegate.newWebControlClient(cdmControlClientTool, socketAddress, otherRuntimeProperties, session, 
                    delegateConfig, managementNode.getWebApiUrl().toString(), credentialsConfig);
        } else {
            ControlClientDelegate.ControlClientConfig delegateConfig = new ControlClientDelegate.ControlClientConfig(NETWORK_INFO_DIRECT_POLL_PERIOD, true);
            delegate = ControlClientDelegate.newDirectControlClient(cdmControlClientTool, socketAddress, otherRuntimeProperties, session, 
                    delegateConfig, managementNode);
        }
        delegate.initialise();
    }

    /**
     * Resolves the simulator's locations in two steps. Definitions from an optional DSL file are
     * registered first, then a comma-separated id list is looked up in the registry. Ids the
     * registry does not know are logged and dropped, and a missing registry yields an empty list.
     * The method never throws for a bad file: read errors are logged and the id lookup still runs.
     */
    private Collection<MontereyLocation> getLocations(BundleManager bundleManager) {
        // loadService may give null here; every later registry use checks for that and logs a
        // warning instead.
        MontereyLocationRegistry locationRegistry = (MontereyLocationRegistry) bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null);
        
        File locationsConfFile = null;
        if (CloudsoftSystemProperties.SIMULATOR_LOCATIONS_CONF.isAvailable()) {
            String locationsConf = CloudsoftSystemProperties.SIMULATOR_LOCATIONS_CONF.getValue();
            // An empty property value is treated like an absent one, so no file is read.
            if (locationsConf != null && locationsConf.length() > 0) {
                locationsConfFile = new File(locationsConf);
            }
        }

        if (locationsConfFile != null) {
            Collection<MontereyLocation> locations;
            try {
                URL locationsConfUrl = locationsConfFile.toURI().toURL();
                // Only the values of the parsed map are kept. On an IOException the set is empty,
                // so nothing is registered, but ids already in the registry can still resolve
                // below.
                locations = MontereyLocationsDsl.parse(locationsConfUrl).values();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Exception reading "+locationsConfFile, e);
                locations = Collections.emptySet();
            }
            
            if (locationRegistry != null) {
                // Registration has to happen before the id lookups so that locations defined only
                // in the file can be found.
                locationRegistry.registerLocations(locations);
            } else {
                LOG.warning("Failed to find location-registry");
            }
        }
        
        String locationIds = null;
        if (CloudsoftSystemProperties.SIMULATOR_LOCATIONS.isAvailable()) {
            locationIds = CloudsoftSystemProperties.SIMULATOR_LOCATIONS.getValue();
        }
        // An unset or empty SIMULATOR_LOCATIONS falls back to three default ids.
        if (locationIds == null || locationIds.length() == 0) {
            locationIds = "simulator.london,simulator.new_york,simulator.tokyo";
        }
        Collection<MontereyLocation> result = new ArrayList<MontereyLocation>();
        
        if (locationRegistry != null) {
            // Entries are trimmed, so "simulator.london, simulator.tokyo" looks up
            // "simulator.london" and "simulator.tokyo". Order follows the property, and a repeated
            // id is added twice.
            for (String locationId : locationIds.split(",")) {
                locationId = locationId.trim();
                MontereyLocation location = locationRegistry.getLocation(locationId);
                if (location != null) {
                    result.add(location);
                } else {
                    LOG.warning("Failed to find location: id="+locationId);
                }
            }
        } else {
            LOG.warning("Failed to find location-registry");
        }
        
        return result;
    }

    /**
     * The try part winds down activity: policies are disposed and preShutdown runs before any node
     * is released. The finally part always shuts down the delegate, management node and control
     * node, each only if it was created, even when the graceful step throws.
     */
    public void release() {
        try {
            if (managementNode != null) {
                managementNode.getPolicyManager().disposeAll();
                managementNode.preShutdown();
    
                // Nodes are released gracefully only when an application is deployed. The wait is
                // capped at 5000 ms, after which shutdown simply proceeds.
                if (managementNode.hasApplication()) {
                    DmnFuture<?> future = managementNode.getAsyncPlumber().releaseAllNodesGracefully();
                    try {
                        future.get(5000, TimeUnit.MILLISECONDS);
                    } catch (RuntimeInterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (TimeoutException e) {
                        LOG.info("Timeout shutting down nodes; continuing with shutdown");
                    } catch (ExecutionException e) {
                        // A failed release is rethrown as a runtime exception, but only after the
                        // finally block below has shut everything down.
                        throw ExceptionUtils.throwRuntime(e);
                    }
                }
            }
        } finally {
            // The delegate is released before the management node it talks to, and the management
            // node before the control node that carries it.
            if (delegate != null)
                delegate.release();
            if (managementNode != null)
                managementNode.shutdown();
            if (controlNode != null)
                controlNode.shutdown();
        }
    }
    
    @Override
    public boolean isReleaseDestructive() {
        // True only once initialize has run and the management node reports at least one node, so
        // release would take live nodes down.
        return (managementNode != null) && (managementNode.getNetworkInfo().getAllNodes().size() > 0);
    }
    
    @Override
    public String toString() {
        // The web form reads managementNode, so it depends on initialize having run; the direct
        // form does not.
        return (useWebApi ? "local-web("+managementNode.getWebApiUrl()+")" : "local-direct");
    }

    /**
     * The embedded control node; null until initialize.
     */
    public BasicNode getNode() {
        return controlNode;
    }

    @Override
    public DeploymentClientApi getDeploymentClient() {
        // Like the other delegate-backed methods below, this returns null, or does nothing, until
        // initialize has created the delegate.
        return (delegate != null ? delegate.getDeploymentClient() : null);
    }
    
    public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
        return (delegate != null ? delegate.getMenuContributor() : null);
    }
    
    public void addProcessorOnNodes(MessageProcessor processor) {
        if (delegate != null) delegate.addProcessorOnNodes(processor);
    }
    
    public void deregisterListener(Object potentialListener) {
        if (delegate != null) delegate.deregisterListener(potentialListener);
    }
    
    public NodeId[] getControlPlaneContactAddresses() {
        return (delegate != null ? delegate.getControlPlaneContactAddresses() : null);
    }

    /**
     * Unlike the delegate getters, these two read managementNode directly, so callers must run
     * initialize first.
     */
    public LegacyDmn1Plumber getLegacyPlumber() {
        return this.managementNode.getLegacyPlumber();
    }

    public LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
        return this.managementNode.getLegacyNetworkInfo();
    }

    @Override
    public Dmn1ActivityInfo getActivityInfo() {
        return (delegate != null ? delegate.getActivityInfo() : null);
    }

    @Override
    public DmnPolicyManager getPolicyManager() {
        return (delegate != null ? delegate.getPolicyManager() : null);
    }

    @Override
    public LegacyCdmNetworkInfo getNetworkInfo() {
        return (delegate != null ? delegate.getNetworkInfo() : null);
    }

    public void registerListener(Object potentialListener) {
        if (delegate != null) delegate.registerListener(potentialListener);
    }

    @Override
    public CdmBotPlumber getBotPlumber() {
        return (delegate != null ? delegate.getBotPlumber() : null);
    }

    @Override
    public Dmn1PlumberInternalAsync getPlumber() {
        return (delegate != null ? delegate.getPlumber() : null);
    }

    @Override
    public Dmn1TopologyInfo getTopologyInfo() {
        return (delegate != null ? delegate.getTopologyInfo() : null);
    }
}
