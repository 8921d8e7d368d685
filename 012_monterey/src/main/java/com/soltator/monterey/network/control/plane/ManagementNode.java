/*
 * Runs the control plane of a network of nodes: it registers message processors on its hosting
 * node, tracks nodes and segments in an observed and an expected topology, and switches between a
 * no-application state and a deployed-application state. Until deployApplication succeeds, the
 * getters hand out delegator objects whose targets are no-app placeholders. deployApplication
 * builds a plumber, its adapters and a policy manager and points the delegators at them, and
 * undeployApplication points them back. Lifecycle, error, queue and segment messages from nodes
 * update the topologies, the node-down detector, the provisioner and a bounded error store, which
 * callers read through getErrorInfo or an incremental iterator. Deploy, undeploy and shutdown are
 * serialized on one mutex, and deploy and undeploy both refuse while either topology reports
 * active nodes.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.basic.CheckpointMessageProcessor;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.network.control.main.BasicCredential;
import com.soltator.monterey.network.control.plane.jmx.ControlPlaneJmxHandler;
import com.soltator.monterey.network.control.plane.jmx.ControlPlaneJmxServer;
import com.soltator.monterey.network.control.plane.web.ControlPlaneWebHandler;
import com.soltator.monterey.network.control.plane.web.ControlPlaneWebServer;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategy;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategyFactory;
import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.ControlMessageProcessorForType;
import com.soltator.monterey.provisioning.ResourceProvisioner;
import com.soltator.monterey.provisioning.aggregator.AggregatingProvisioner;
import com.soltator.util.DescribedResult;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.condition.Condition;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;
import com.soltator.util.javalang.ReflectionUtils;
import com.soltator.util.osgi.BundleManager;
import com.soltator.util.osgi.BundleRepository;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.server.RealmSecurityHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class ManagementNode {
    
    private static final Logger LOG = Loggers.getLogger(ManagementNode.class);
    
    /**
     * Given a provisioner by injectProvisioner or deployCloudEnvironment, and asked during
     * NODE_ONLINE handling to turn a location id and account id into an active location.
     */
    private final ManagementNodeLocationInfo locationInfo;
    private final ManagementNodeSegmentInfo segmentInfo;
    /**
     * Topology built from the status messages nodes send; it also serves as the event dispatcher,
     * the network info and the source of activity models and node lists for policies.
     */
    private final ManagementNodeObservedTopology observedTopology;
    /**
     * Topology the control plane expects; NODE_ONLINE registers each new node here just before the
     * observed topology learns of it, and the resilience strategy and plumber are built on it.
     */
    private final ManagementNodeExpectedTopology expectedTopology;
    /**
     * Handles delivery receipts and receipt errors, matched by the responseReceiptId header, and
     * is also told whenever a node goes down.
     */
    private final ReceiptHandler receiptHandler;
    private final SimpleNodeComms comms;
    
    /**
     * Watches nodes added on NODE_ONLINE until they are removed on NODE_OFFLINE; error reports
     * that look like remote-node failures feed it suspects, and it is given NodeDownListenerImpl
     * as its listener.
     */
    private final NodeDownDetector nodeDownDetector;
    
    /**
     * Built in the constructor to pass each event to ReportingDisasterListener and to the
     * listeners found through the OSGi bundle context; the resilience manager and plumber are
     * given it.
     */
    private final DisasterListener disasterListener;
    
    /**
     * Bounded store shared by the provisioner, the message processors, the node-down listener and
     * the disaster listener; read through getErrorInfo and newErrorInfoIterator.
     */
    private final ErrorStorer errorStorer = new ErrorStorer();
    
    /**
     * Scopes the provisioner that deployCloudEnvironment builds.
     */
    private final String networkId;
    
    // details of the node on which the ManagementNode is running. 
    private final BasicNode node;
    
    // the cloud-provisioner. Will be null until a provisioner is injected (ie until an environment is deployed).
    private ResourceProvisioner resourceProvisioner;
    
    // will be NoCloudProvisionerAsync or ManagementNodeProvisionerAsyncImpl
    private ManagementNodeProvisioner provisioner;
    
    // the application's deployment descriptor. Will be null until a descriptor is injected (ie until an app is deployed).
    private MontereyDeploymentDescriptor deploymentDescriptor;
    
    // the cloud-environment's deployment descriptor. Will be null until an environment is deployed.
    private CloudEnvironmentDto cloudEnvironment;
    
    // null until an application is deployed
    private ManagementNodePlumber plumber;
    
    // the current policy-manager. Never null.
    private DmnPolicyManager policyManager;
    
    /**
     * Stable object returned by getPolicyManager and handed to the JMX handler; deploy and
     * undeploy swap its delegate, so holders of it follow the current policy manager without being
     * re-injected.
     */
    private PolicyManagerDelegator policyManagerRef;
    
    /**
     * Null before deployApplication and again after undeployApplication, so getLegacyNetworkInfo
     * returns null then; the policy factory is given it, so it must be set before newPolicyManager
     * runs.
     */
    private LegacyDmn1NetworkInfo legacyNetworkInfo;
    
    /**
     * Built around the current plumber and shared by the async adapters; released on undeploy and
     * on shutdown.
     */
    private Dmn1FuturePlaceholder dmnFuturePlaceholder;
    
    /**
     * Held by deployApplication, undeployApplication and shutdown so they never interleave;
     * message handling does not take it.
     */
    private final Object deploymentMutex = new Object();
    
    /**
     * The three plumber delegators are final and are what the getters return; they start at no-app
     * placeholders, and deploy and undeploy change their targets in place.
     */
    private final ManagementNodePlumberDelegator plumberRef;
    
    private final AsyncPlumberDelegator asyncPlumberRef;
    
    private final AsyncBotPlumberDelegator asyncBotPlumberRef;
    
    /**
     * Null when the web interface is disabled; its base URL is the root of the bundle URLs sent to
     * nodes.
     */
    private final ControlPlaneWebServer webServer;
    
    /**
     * Created with no-app placeholders and the policy manager itself rather than its delegator,
     * which is why deploy and undeploy call injectDependencies on it again.
     */
    private final ControlPlaneWebHandler webHandler;
    
    /**
     * Sent to nodes in bundle-update messages; it is either a randomly made internal user added to
     * the web server or the first configured web credential.
     */
    private BasicCredential webInternalUserCredentials;
    
    /**
     * Both JMX fields are null when JMX is disabled; the handler receives policyManagerRef, so it
     * needs no re-injection on deploy or undeploy.
     */
    private final ControlPlaneJmxHandler jmxHandler;
    
    private final ControlPlaneJmxServer jmxServer;
    
    /**
     * One clock object shared with the placeholders, adapters and plumber; syncClock hands the new
     * clock to this object instead of replacing the field.
     */
    private final CdmClock clock;

    /**
     * Besides identity and bundle context, supplies the node-down detector, queue-monitoring and
     * transition settings and the default node properties.
     */
    private final ManagementNodeConfig managmentNodeConfig;

    /**
     * Copy-on-write because the message thread iterates it for each describe response while
     * collectNodeDescriptions callers add and remove entries.
     */
    private final Collection<NodeDescriptionCollector> nodeDescriptionCollectors = new CopyOnWriteArrayList<NodeDescriptionCollector>();

    /**
     * Used to find OSGi disaster listeners and given to the policy manager.
     */
    private final BundleContext bundleContext;
    /**
     * Holds the deployed application's bundles so nodes coming online later can be sent them;
     * while it is empty no bundle updates are sent.
     */
    private final BundleRepository bundleRepository;
    private final BundleManager bundleManager;
    
    /**
     * Copy-on-write so listeners can be added or removed while a deploy or undeploy is iterating
     * them.
     */
    private final Collection<DeploymentListener> deploymentListeners = new CopyOnWriteArrayList<DeploymentListener>();
    
    public ManagementNode(ManagementNodeConfig managementNodeConfig) {
        // A null config falls back to ManagementNodeConfig.DEFAULT, so every later read of the
        // config can assume it is set.
        if (managementNodeConfig == null) managementNodeConfig = ManagementNodeConfig.DEFAULT;
        
        this.networkId = managementNodeConfig.networkId;
        this.node = managementNodeConfig.node;
        
        LOG.info("Management node running on node "+node);
        
        this.managmentNodeConfig = managementNodeConfig;
        this.bundleContext = managementNodeConfig.bundleContext;
        this.bundleManager = node.getBundleManager();
        bundleRepository = new BundleRepository();
        
        this.locationInfo = new ManagementNodeLocationInfo();
        this.segmentInfo = new ManagementNodeSegmentInfo();
        // The observed topology shares locationInfo and segmentInfo with this class, so segments
        // added on deploy are visible through it.
        this.observedTopology = new ManagementNodeObservedTopology(locationInfo, segmentInfo);
        // getControlNodeId reads managmentNodeConfig and node, so both must be assigned above
        // before this line runs.
        this.expectedTopology = new ManagementNodeExpectedTopology(segmentInfo, getControlNodeId(), getControlNodeId());
        
        this.clock = new CdmClock();
        
        this.receiptHandler = new ReceiptHandler();
        // comms pairs the node's communications with the receipt handler and is what newPlumber
        // hands to the plumber and the resilience manager.
        this.comms = new SimpleNodeComms(node.getCommunications(), receiptHandler);

        this.nodeDownDetector = new NodeDownDetectorImpl(node.getCommunications(), new NodeDownListenerImpl(), managementNodeConfig.nodeDownDetectorConfig);
        
        // No-app and no-cloud placeholders, so the policy, provisioner and plumber getters return
        // working objects before anything is deployed.
        this.policyManager = new NoAppPolicyManager();
        this.policyManagerRef = new PolicyManagerDelegator(policyManager);
        this.provisioner = new NoCloudProvisionerAsync();

        this.plumber = null;
        this.plumberRef = new ManagementNodePlumberDelegator(new NoAppPlumber(clock));
        
        Dmn1PlumberInternalAsync asyncPlumber = new NoAppPlumberAsync();
        this.asyncPlumberRef = new AsyncPlumberDelegator(asyncPlumber);
        
        Dmn1BotPlumberInternalAsync asyncBotPlumber = new NoAppBotPlumberAsync(clock);
        this.asyncBotPlumberRef = new AsyncBotPlumberDelegator(asyncBotPlumber);
        
        // Each disaster event goes to the reporting listener, which logs it and stores it in
        // errorStorer, and to the listeners the OSGi retriever supplies.
        ReportingDisasterListener reportingDisasterListener = new ReportingDisasterListener();
        DelegatingDisasterListener.DisasterListenerRetriever disasterListenerRetriever = new DelegatingDisasterListener.AggregatingDisasterListenerRetriever(
                new DelegatingDisasterListener.ConstantDisasterListenerRetriever(reportingDisasterListener),
                new DelegatingDisasterListener.OsgiDisasterListenerRetriever(bundleContext));
        this.disasterListener = new DelegatingDisasterListener(disasterListenerRetriever);
        
        // Processors are registered before the web and JMX servers start; until an application is
        // deployed the bundle repository is empty, so NODE_ONLINE handling does not yet read the
        // web fields.
        node.addProcessor(new LifecycleMessageProcessor());
        node.addProcessor(new ErrorMessageProcessor());
        node.addProcessor(new NodeQueueEventProcessor());
        node.addProcessor(new SegmentSupportControlProcessor());
        node.addProcessor(new CheckpointMessageProcessor());
        
        if (managementNodeConfig.webConfig.hasWeb) {
            webHandler = new ControlPlaneWebHandler(
                    observedTopology,
                    asyncPlumber,
                    asyncBotPlumber,
                    policyManager,
                    new NoAppProvisionerAsync(),
                    this,
                    node.getCommunications(),
                    node.getProperties().getClassloadingContext());
            
            if (managementNodeConfig.webCredentialsFile != null) {
                // create internal-endpoint credentials
                RealmSecurityHandlerFactory.AdditionalUser additionalUser = new RealmSecurityHandlerFactory.AdditionalUser("internal_"+StringUtils.makeRandomId(4), StringUtils.makeRandomId(8), new String[] {"internal"});
                webInternalUserCredentials = new BasicCredential(additionalUser.username, additionalUser.password);
                webServer = new ControlPlaneWebServer(webHandler, managementNodeConfig.webConfig, managementNodeConfig.webCredentialsFile, Collections.singleton(additionalUser));
            } else {
                // Without a credentials file the first configured web credential doubles as the
                // one nodes use to fetch bundles, so webCredentials needs at least one entry.
                webInternalUserCredentials = managementNodeConfig.webCredentials.get(0);
                webServer = new ControlPlaneWebServer(webHandler, managementNodeConfig.webConfig, managementNodeConfig.webCredentials);
            }

            try {
                // A failure to start is rethrown as a runtime exception, so construction fails
                // instead of leaving a control plane without its web interface.
                webServer.start();
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime("Failed to start web-server", e);
            }
        } else {
            webHandler = null;
            webServer = null;
        }
        
        if (managementNodeConfig.jmxConfig.hasJmx) {
            jmxServer = new ControlPlaneJmxServer(managementNodeConfig.jmxConfig);
            jmxHandler = new ControlPlaneJmxHandler(jmxServer, observedTopology, policyManagerRef, this,  node.getCommunications(), node.getProperties().getClassloadingContext());
            try {
                jmxServer.start();
            } catch (Exception ioe) {
                ExceptionUtils.throwRuntime("Failed to start JMX server", ioe);
            }
            jmxHandler.registerManagers();
        } else {
            jmxHandler = null;
            jmxServer = null;
        }

        // Listeners from the config are copied in; more can be added or removed at any time
        // through addDeploymentListener and removeDeploymentListener.
        for (DeploymentListener listener : managementNodeConfig.deploymentListeners) {
            deploymentListeners.add(listener);
        }
    }
    
    public void addDeploymentListener(DeploymentListener listener) {
        deploymentListeners.add(listener);
    }
    
    public void removeDeploymentListener(DeploymentListener listener) {
        deploymentListeners.remove(listener);
    }
    
    /**
     * Prefers the node id set in the config, otherwise the hosting node's address; the expected
     * topology is built with this id.
     */
    public NodeId getControlNodeId() {
        if (managmentNodeConfig.nodeId != null) {
            return managmentNodeConfig.nodeId;
        } else {
            return node.getAddress();
        }
    }
    
    public NodeCommunications getCommunications() {
        return node.getCommunications();
    }
    
    /**
     * Null when the web interface is disabled.
     */
    public URL getWebApiUrl() {
        if (webServer == null) return null;
        return webServer.getBaseUrl();
    }
    
    public CdmControlClientAspects.CdmEventDispatcher getEventDispatcher() {
        return observedTopology.getEventDispatcher();
    }

    public MontereyDeploymentDescriptor getDeploymentDescriptor() {
        return deploymentDescriptor;
    }

    /**
     * Passes the given clock to sync on the shared clock; the field never changes, so every holder
     * keeps the same object.
     */
    public void syncClock(CdmClock newClock) {
        clock.sync(newClock);
    }
    
    /**
     * True exactly while a deployment descriptor is held, from deployApplication until
     * undeployApplication.
     */
    public boolean hasApplication() {
        return (deploymentDescriptor != null);
    }

    /**
     * Injects the provisioner.
     * 
     * Alternatively, call {@link #deployCloudEnvironment} to 
     * start the provisioner from the given cloud-environment.
     */
    @Deprecated
    public void injectProvisioner(ResourceProvisioner injectedProvisioner) {
        // Refuses a second provisioner; unlike deployCloudEnvironment it takes an already-built
        // provisioner and leaves cloudEnvironment unset.
        if (resourceProvisioner != null) throw new IllegalStateException("Cannot deploy cloud-environment because a cloud-environment already exists");
        resourceProvisioner = injectedProvisioner;
        locationInfo.injectProvisioner(resourceProvisioner);
        // The async provisioner wraps the resource provisioner with the config's default node
        // properties and errorStorer; getAsyncProvisioner returns it from then on.
        provisioner = new ManagementNodeProvisionerAsyncImpl(resourceProvisioner, managmentNodeConfig.getDefaultNodeProperties(), errorStorer);
    }
    
    public boolean deployCloudEnvironment(CloudEnvironmentDto newCloudEnvironment) {
        // Only one cloud environment per control plane; the check is on resourceProvisioner, so it
        // also refuses after injectProvisioner.
        if (resourceProvisioner != null) throw new IllegalStateException("Cannot deploy cloud-environment because a cloud-environment already exists");
        
        LOG.info("Control plane applying cloud-environment: "+newCloudEnvironment);
        
        // The provisioner is built from the environment's own description and scoped to this
        // network id; the environment is kept only once its provisioner is built.
        resourceProvisioner = new AggregatingProvisioner(bundleManager, newCloudEnvironment, networkId);
        this.cloudEnvironment = newCloudEnvironment;
        
        // Location info and the async provisioner are rebuilt around the new provisioner, as in
        // injectProvisioner.
        locationInfo.injectProvisioner(resourceProvisioner);
        provisioner = new ManagementNodeProvisionerAsyncImpl(resourceProvisioner, managmentNodeConfig.getDefaultNodeProperties(), errorStorer);
        
        // Always true when it returns; failures surface as exceptions.
        return true;
    }
    

    /**
     * @see #deployApplication(MontereyDeploymentDescriptor, BundleSet)
     */
    public boolean deployApplication(MontereyDeploymentDescriptor newDeploymentDescriptor) {
        // Deploys with no bundles, so the bundle repository stays empty and nodes are sent no
        // bundle updates.
        return deployApplication(newDeploymentDescriptor, BundleSet.EMPTY);
    }

    public boolean deployApplication(MontereyDeploymentDescriptor newDeploymentDescriptor, BundleSet bundles) {
        // Holding the mutex keeps deploy, undeploy and shutdown from interleaving.
        synchronized(deploymentMutex) {
            // Preconditions in order: no application already held, no active node in either
            // topology, then a non-null descriptor; each throws before listeners run or any state
            // changes.
            if (deploymentDescriptor != null) throw new IllegalStateException("Cannot deploy application because an application already exists");
            if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) throw new IllegalStateException("Cannot deploy application while nodes are active");
            if (newDeploymentDescriptor == null) throw new NullPointerException("Deployment descriptor must not be null");
            // The assert restates the no-app state left by the constructor or by
            // undeployApplication.
            assert (plumber == null && policyManager instanceof NoAppPolicyManager) : "plumber="+plumber+"; policyManager="+policyManager;
            
            LOG.info("Control plane applying deployment descriptor: "+newDeploymentDescriptor+"; bundles="+bundles);

            // preDeploy runs before any state changes, so a listener that throws aborts the
            // deployment with nothing changed.
            for (DeploymentListener listener : deploymentListeners) {
                listener.preDeploy(newDeploymentDescriptor, bundles);
            }

            // The descriptor is stored before newPlumber runs, because newPlumber reads its
            // resilience settings from this field.
            this.deploymentDescriptor = newDeploymentDescriptor;
            
            // Bundles enter the repository before existing nodes are updated, since
            // deployApplicationAtNetworkNode sends nothing while the repository is empty.
            this.bundleRepository.addBundles(bundles);
            
            // install the given bundles
            Map<String,Throwable> errors = new HashMap<String,Throwable>();
            // installBundles reports failures in errors, keyed by a string the messages print,
            // instead of throwing; each is stored and logged and deployment continues. For
            // example, two bundles where one cannot be read leave one IOException entry, one read
            // error in the store, and a false return.
            bundleManager.installBundles(bundles, errors);
            for (Map.Entry<String,Throwable> error : errors.entrySet()) {
                if (error.getValue() instanceof IOException) {
                    errorStorer.addError(new BasicControlMessageFactory.ErrorReport("Exception trying to read bundle: "+error.getKey(), error.getValue()));
                    LOG.log(Level.SEVERE, "Exception trying to read bundle: "+error.getKey(), error.getValue());
                } else {
                    errorStorer.addError(new BasicControlMessageFactory.ErrorReport("Exception trying to install bundle: "+error.getKey(), error.getValue()));
                    LOG.log(Level.SEVERE, "Exception trying to install bundle: "+error.getKey(), error.getValue());
                }
            }

            // Start the management bundles
            bundleManager.startBundles(newDeploymentDescriptor.getManagementBundles());
            
            // Update bundles in any existing nodes
            try {
                // Bundle URLs are built the same way for every node, so a malformed one fails for
                // the first node; it is passed to node.error and deployment carries on.
                for (NodeId node : observedTopology.getAllNodes()) {
                    deployApplicationAtNetworkNode(node);
                }
            } catch (MalformedURLException e) {
                node.error(e);
            }
            
            LOG.finest("Creating new plumber");

            // Set up the plumber and its adapters
            this.plumber = newPlumber();
            // The plumber, future placeholder, legacy adapter, network-info adapter and async
            // adapters are all built on the same new plumber, and the delegators are pointed at
            // them one by one.
            this.dmnFuturePlaceholder = new Dmn1FuturePlaceholder(plumber);
            LegacyDmn1Plumber legacyPlumber = new Dmn1PlumberClientSimpleAdapter(plumber);
            this.plumberRef.setDelegate(legacyPlumber);
            legacyNetworkInfo = new LegacyNetworkInfoAdapter(observedTopology, legacyPlumber, plumber.getTransitionMutexHandler());
            Dmn1PlumberInternalAsync asyncPlumber = new AsyncPlumberAdapter(plumber, dmnFuturePlaceholder, locationInfo);
            this.asyncPlumberRef.setDelegator(asyncPlumber);
            Dmn1BotPlumberInternalAsync asyncBotPlumber = new AsyncBotPlumberAdapter(plumber, clock, dmnFuturePlaceholder, locationInfo);
            this.asyncBotPlumberRef.setDelegator(asyncBotPlumber);
            
            // The policy manager is built from the adapters just made and the provisioner held
            // now; policyManagerRef is then pointed at it so JMX and getPolicyManager callers
            // follow.
            this.policyManager = newPolicyManager(legacyPlumber, asyncPlumber, provisioner);
            this.policyManagerRef.setDelegate(policyManager);
            // The web handler holds direct references, not delegators, so it is re-injected here.
            if (webHandler != null) {
                webHandler.injectDependencies(asyncPlumber, asyncBotPlumber, this.policyManager, provisioner);
            }
            
            // Handle segment allocation
            Collection<? extends SegmentSummary> segments = newDeploymentDescriptor.getInitialSegments();
            LOG.fine("Starting " + segments.size() + " segments.");
            for (SegmentSummary segment : segments) {
                segmentInfo.segmentAdded(segment);
            }
            
            // postDeploy runs last, once plumber, policy manager and segments are in place.
            for (DeploymentListener listener : deploymentListeners) {
                listener.postDeploy(newDeploymentDescriptor, bundles);
            }

            // True only when every bundle installed; the application counts as deployed either
            // way.
            return errors.isEmpty();
        }
    }
    
    private ManagementNodePlumber newPlumber() {
        // Builds the resilience strategy from the descriptor's settings, then a resilience manager
        // reporting to disasterListener, then a plumber sharing the topologies, node-down
        // detector, comms and clock with this class.
        ResilienceStrategyFactory resilienceStrategyFactory = loadResilienceStrategyFactory(deploymentDescriptor.getResilience().getStrategy());
        ResilienceStrategy resilienceStrategy = resilienceStrategyFactory.newInstance(expectedTopology, deploymentDescriptor.getResilience());
        ResilienceManager resilienceManager = new ResilienceManager(
                node,
                expectedTopology,
                deploymentDescriptor.getResilience(),
                comms,
                resilienceStrategy,
                disasterListener);
        return new ManagementNodePlumber(node, segmentInfo, observedTopology, expectedTopology, nodeDownDetector, resilienceManager, disasterListener, clock, comms, managmentNodeConfig.transitionConfig, deploymentDescriptor);
    }
    
    private ResilienceStrategyFactory loadResilienceStrategyFactory(String serviceId) {
        // A null or blank strategy id selects the built-in ResilienceStrategyImpl factory; any
        // other id is looked up as an OSGi service whose component.name matches, so id foo gives
        // the filter (component.name=foo).
        if (serviceId == null || serviceId.trim().length() == 0) {
            return new ResilienceStrategyImpl.Factory();
        }
        String filter = "(component.name=" + serviceId + ")";
        return (ResilienceStrategyFactory) bundleManager.loadService(ResilienceStrategyFactory.class, ResilienceStrategyFactory.class.getName(), filter, serviceId);
    }
    
    private DmnPolicyManager newPolicyManager(LegacyDmn1Plumber legacyPlumber, Dmn1PlumberInternalAsync plumberAsync, Dmn1ProvisionerInternalAsync provisioner) {
        // The factory receives the observed topology's activity models, event dispatcher and node
        // list, the adapters and the current plumber; the policy manager is also given the bundle
        // context.
        NodeGroupActivityModelSet.WithSubGroups activityModel = observedTopology.getNodeGroupActivityModelSet();
        CdmControlClientAspects.CdmEventDispatcher controller = observedTopology.getEventDispatcher();
        PolicyFactory policyFactory = new PolicyFactory(activityModel, controller, legacyPlumber, observedTopology.getNodeListProvider(), legacyNetworkInfo, observedTopology, clock, plumber, plumberAsync, provisioner);
        return new PolicyManagerServerSideImpl(policyFactory, bundleContext);
    }
    
    /**
     * False with a reason once deployCloudEnvironment has recorded an environment; otherwise true
     * with no description.
     */
    public DescribedResult<Boolean> isCloudEnvironmentDeployable() {
        if (cloudEnvironment != null) {
            return new DescribedResult<Boolean>(false, "There is already a cloud-environment deployed.");
        }
        return new DescribedResult<Boolean>(true, null);
    }
    
    /**
     * Mirrors the first two checks of deployApplication in the same order, so the first failing
     * reason is the one returned.
     */
    public DescribedResult<Boolean> isApplicationDeployable() {
        if (deploymentDescriptor != null) {
            return new DescribedResult<Boolean>(false, "An application already exists.");
        }
        if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) {
            return new DescribedResult<Boolean>(false, "There are active nodes in the network.");
        }
        return new DescribedResult<Boolean>(true, null);
    }
    
    /**
     * For undeploy an application must be held and no node active in either topology.
     */
    public DescribedResult<Boolean> isApplicationUndeployable() {
        if (deploymentDescriptor == null) {
            return new DescribedResult<Boolean>(false, "There is no application deployed.");
        }
        if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) {
            return new DescribedResult<Boolean>(false, "There are active nodes in the network.");
        }
        return new DescribedResult<Boolean>(true, null);
    }

    public void undeployApplication() {
        synchronized(deploymentMutex) {
            // Must not do an undeploy if there are still running nodes.
            if (observedTopology.getAllActiveNodes().size() > 0 || expectedTopology.getAllActiveNodes().size() > 0) 
                throw new IllegalStateException("Cannot undeploy application while nodes are active");
            
            // With no application the undeploy still runs every step, resetting to the no-app
            // state.
            if (deploymentDescriptor == null) LOG.info("Doing undeploy when no application is deployed; going through the motions...");
            LOG.info("Undeploying application, previous="+deploymentDescriptor);
            
            // preUndeploy runs before anything is torn down.
            for (DeploymentListener listener : deploymentListeners) {
                listener.preUndeploy(deploymentDescriptor);
            }

            // Teardown order: dispose the plumber and all policies, point every delegator back at
            // no-app placeholders, release the future placeholder and re-inject the web handler,
            // so holders of the delegators see no-app behaviour from here on.
            deploymentDescriptor = null;
            if (plumber != null) plumber.dispose();
            if (policyManager != null) policyManager.disposeAll();
            plumber = null;
            policyManager = new NoAppPolicyManager();
            legacyNetworkInfo = null;
            plumberRef.setDelegate(new NoAppPlumber(clock));
            Dmn1PlumberInternalAsync noAppPlumber = new NoAppPlumberAsync();
            asyncPlumberRef.setDelegator(noAppPlumber);
            Dmn1BotPlumberInternalAsync asyncBotPlumber = new NoAppBotPlumberAsync(clock);
            asyncBotPlumberRef.setDelegator(asyncBotPlumber);
            policyManagerRef.setDelegate(policyManager);
            if (dmnFuturePlaceholder != null) {
                dmnFuturePlaceholder.release();
                dmnFuturePlaceholder = null;
            }
            if (webHandler != null) {
                webHandler.injectDependencies(noAppPlumber, asyncBotPlumber, policyManager, new NoAppProvisionerAsync());
            }

            // Clear topology
            this.segmentInfo.undeployed();
            this.observedTopology.undeployed();
            this.expectedTopology.undeployed();

            // Bundles are stopped and uninstalled here and the repository emptied, so nodes coming
            // online afterwards are sent no bundles.
            bundleManager.stopAllBundles();
            bundleManager.uninstallAllBundles();
            bundleRepository.clearBundles();
            
            // Each node the observed topology still lists is told to uninstall its bundles.
            for (NodeId node : observedTopology.getAllNodes()) {
                undeployApplicationAtNetworkNode(node);
            }

            for (DeploymentListener listener : deploymentListeners) {
                listener.postUndeploy(deploymentDescriptor);
            }
        }
    }
    
    // Releases the node-down-detector ahead of a shutdown.
    public void preShutdown() {
        nodeDownDetector.release();
    }
    
    public void shutdown() {
        synchronized(deploymentMutex) {
            // Releases the provisioner, node-down detector, future placeholder and plumber in
            // turn; a failure to stop the web server is only logged, so the bundles are still
            // stopped and uninstalled.
            provisioner.release();
            nodeDownDetector.release();
            if (dmnFuturePlaceholder != null) dmnFuturePlaceholder.release();
            if (plumber != null) plumber.dispose();
            if (webServer != null) {
                try {
                    webServer.stop();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error stopping web server for control plane", e);
                }
            }
            
            bundleManager.stopAllBundles();
            bundleManager.uninstallAllBundles();
            bundleRepository.clearBundles();
        }
    }

    private class NodeDownListenerImpl implements NodeDownDetector.NodeDownListener {
        @Override
        public void onNodeDown(NodeId node, String description) {
            // The type is read before nodeDown is called and used only for the error text; a node
            // the observed topology does not contain gets no type label.
            Dmn1NodeType type = observedTopology.contains(node) ? observedTopology.getType(node) : null;
            
            // A runtime failure from the provisioner is logged and ignored so the topology,
            // receipt handler and plumber are still told; an interruption is rethrown and skips
            // those steps.
            try {
                provisioner.onNodeDown(node);
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Error when provisioner releasing node, continuing...", e);
            }
            
            observedTopology.nodeDown(node);
            receiptHandler.onNodeDown(node);
            if (plumber != null) {
                plumber.onNodeDown(node);
            }
            // Every node-down ends as an error record, such as Control plane detected node-down
            // for <long label> <node>: <description>.
            errorStorer.addError(new BasicControlMessageFactory.ErrorReport("Control plane detected node-down for "+(type != null ? type.getLongLabel()+" " : "")+node+": "+description, null));
        }
    }
    
    private class LifecycleMessageProcessor implements MessageProcessor {
        
        /**
         * Types this processor takes; processMessage has a branch for each, and SegmentDeparted is
         * accepted and ignored.
         */
        private final List<String> ACCEPTED_MESSAGE_TYPES = Arrays.asList(
                "NODE_ONLINE",
                "NODE_OFFLINE",
                "cloudsoft.dmn.status.NodeTypeGained",
                "cloudsoft.dmn.status.NodeTypeLost",
                "cloudsoft.dmn.status.SegmentAdded",
                "cloudsoft.dmn.status.SegmentArrived",
                "cloudsoft.dmn.status.SegmentDeparted",
                "cloudsoft.dmn.status.RouterChanged",
                "cloudsoft.dmn.status.BackupsChanged",
                "cloudsoft.dmn.status.noLongerBackup",
                "cloudsoft.dmn.status.LppMasterChanged",
                "cloudsoft.monterey.appmonitor",
                "WORKRATE_REPORT",
                "MACHINE_LOAD",
                "DELIVERY_RECEIPT",
                "DELIVERY_RECEIPT_ERROR",
                "cloudsoft.dmn1.describereponse"
                );

        @Override
        public boolean acceptsMessage(Message msg) {
            // Read with BasicControlMessageFactory, the same reader processMessage uses.
            return ACCEPTED_MESSAGE_TYPES.contains(BasicControlMessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(Message msg) {
            // Any exception while handling one message goes to node.error, so one bad message does
            // not stop later ones.
            try {
                String type = BasicControlMessageFactory.INSTANCE.getType(msg);
                
                if ("cloudsoft.dmn1.describereponse".equals(type)) {
                    // Each registered collector gets its own instance of the description,
                    // including collectors that did not ask that node.
                    for (NodeDescriptionCollector collector : nodeDescriptionCollectors) {
                        Dmn1MessageFactory.NodeDescription description = (Dmn1MessageFactory.NodeDescription) node.getProperties().instantiate(msg.getPayload());
                        collector.onDescription(description);
                    }

                } else if ("NODE_ONLINE".equals(type)) {
                    // The payload properties give the node address, creation uid, location id and
                    // account id; an unknown location is logged and replaced by NULL_LOCATION so
                    // the node is still registered.
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    String creationUid = p.getProperty("cdm.node.creation.uid");
                    String locationId = p.getProperty("cdm.node.location");
                    String accountId = p.getProperty("cdm.node.account");
                    MontereyActiveLocation location = locationInfo.getActiveLocation(locationId, accountId);
                    if (location == null) {
                        LOG.warning("No location for node-online: node="+nodeId+"; locationId="+locationId+"; accountId="+accountId);
                        location = MontereyActiveLocationImpl.NULL_LOCATION;
                    }
                    // Every new node starts as SPARE; later NodeTypeGained messages change its
                    // type.
                    Dmn1NodeType nodeType = Dmn1NodeType.SPARE;
                    
                    // Order: watch the node for failure, push the deployed bundles, add it to the
                    // expected then the observed topology, tell the provisioner with the observed
                    // summary, and last send it the queue-monitoring settings from the config.
                    nodeDownDetector.addNode(nodeId);
                    
                    // Does nothing until bundles have been deployed.
                    deployApplicationAtNetworkNode(nodeId);
                    
                    // register the node in the expected topology
                    expectedTopology.expectNodeAdded(nodeId, location, nodeType, creationUid);
                    
                    NodeSummary nodeSummary = observedTopology.nodeAdded(nodeId, location, nodeType, creationUid);
                    provisioner.onNodeAdded(nodeSummary);
                    
                    ManagementNodeConfig.NodeQueueConfig q = managmentNodeConfig.nodeQueueConfig;
                    Message queueMonitorConfigMsg = BasicControlMessageFactory.NodeQueue.newMonitoringControlMessage(
                            q.periodMillis, 
                            q.spikeWarningLevel, 
                            q.spikeErrorLevel, 
                            q.spikeClearedLevel, 
                            q.dropOnSpikeError);
                    node.getCommunications().sendMessage(queueMonitorConfigMsg, nodeId);
                    
                } else if ("NODE_OFFLINE".equals(type)) {
                    // NODE_OFFLINE stops watching the node and removes it from the observed
                    // topology and the provisioner; it is not recorded as a node-down.
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    
                    nodeDownDetector.removeNode(nodeId);
                    observedTopology.nodeRemoved(nodeId);
                    provisioner.onNodeRemoved(nodeId);
                    
                } else if ("cloudsoft.dmn.status.NodeTypeGained".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    // valueOf throws on an unknown type name; the catch below passes that to
                    // node.error.
                    Dmn1NodeType nodeType = Dmn1NodeType.valueOf(p.getProperty("node.Type"));
                    observedTopology.nodeTypeChanged(nodeId, nodeType);

                } else if ("cloudsoft.dmn.status.NodeTypeLost".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    // Losing a type returns the node to SPARE.
                    observedTopology.nodeTypeChanged(nodeId, Dmn1NodeType.SPARE);
                    
                } else if ("cloudsoft.dmn.status.BackupsChanged".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    // Backups arrive as an array and are passed on as a list.
                    NodeId[] backups = (NodeId[]) p.instantiateFromKey("backups");
                    observedTopology.backupsChanged(nodeId, Arrays.asList(backups));
                    
                } else if ("cloudsoft.dmn.status.noLongerBackup".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    observedTopology.noLongerBackup(nodeId);
                    
                } else if ("cloudsoft.dmn.status.LppMasterChanged".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId nodeId = (NodeId) p.instantiateFromKey("node.Address");
                    // The new master node comes from node.Address and the id of the lpp it masters
                    // from masterId.
                    SourceId lppId = (SourceId) p.instantiateFromKey("masterId");
                    observedTopology.lppMasterChanged(lppId, nodeId);
                    
                } else if ("cloudsoft.dmn.status.SegmentAdded".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId mediator = (NodeId) p.instantiateFromKey("newMediator");
                    // One SegmentAdded can name several segments under repeated segmentName
                    // entries; each is allocated to the same new mediator.
                    for (String segment : p.getProperties().getAll("segmentName")) {
                        observedTopology.segmentAllocated(segment, mediator);
                    }
                    
                } else if ("cloudsoft.dmn.status.SegmentArrived".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    String segment = p.getProperty("segmentName");
                    NodeId oldM = (NodeId) p.instantiateFromKey("oldMediator");
                    NodeId newM = (NodeId) p.instantiateFromKey("newMediator");
                    // A segment move is recorded with both its old and new mediator.
                    observedTopology.segmentMoved(segment, oldM, newM);
                    
                } else if ("cloudsoft.dmn.status.SegmentDeparted".equals(type)) {
                    // Not currently interested
                    
                } else if ("cloudsoft.dmn.status.RouterChanged".equals(type)) {
                    PropertiesContext p = node.getProperties().instantiateProperties(msg.getPayload());
                    NodeId source = (NodeId) p.instantiateFromKey("node.Address");
                    NodeId oldTarget = (NodeId) p.instantiateFromKey("oldTarget");
                    NodeId newTarget = (NodeId) p.instantiateFromKey("newTarget");
                    // A routing change at source is recorded as a move from oldTarget to
                    // newTarget.
                    observedTopology.outputConnectionChanged(source, oldTarget, newTarget);

                } else if ("cloudsoft.monterey.appmonitor".equals(type)) {
                    // The sender comes from the SourceAddress header, not the payload; only a
                    // key-value payload of type user.online is handled, and anything else is
                    // reported through node.error.
                    Object rawpayload = node.getProperties().instantiate(msg.getPayload());
                    String senderStr = msg.getHeader("SourceAddress");
                    NodeId sender = (NodeId) node.getProperties().instantiate(senderStr);
                    
                    if (rawpayload instanceof StringKeyValuePairList) {
                        PropertiesContext payload = new PropertiesContext((KeyValuePairList) rawpayload);
                        String monitorType = payload.getProperty("MessageType");
                        
                        if ("cloudsoft.monterey.user.online".equals(monitorType)) {
                            String id = payload.getProperty("userId");
                            // Boolean.parseBoolean treats a missing or unexpected value as false.
                            boolean isBot = Boolean.parseBoolean(payload.getProperty("isBot"));
                            observedTopology.userOnline(id, isBot, sender);
                        } else {
                            node.error("Unknown app-monitor-message type "+monitorType+" from "+sender+" ("+payload+")");
                        }
                    } else {
                        node.error("Unknown app-monitor-message payload type from "+sender+" ("+rawpayload+")");
                    }
                    
                } else if ("WORKRATE_REPORT".equals(type)) {
                    // Work-rate and machine-load reports are stamped with this machine's current
                    // time on arrival before reaching the observed topology.
                    WorkrateReport report = (WorkrateReport) node.getProperties().instantiate(msg.getPayload());
                    ((BasicWorkrateReport)report).setReportReceiptTime(System.currentTimeMillis());
                    observedTopology.workrateReported(report);
                    
                } else if ("MACHINE_LOAD".equals(type)) {
                    MachineLoadReport report = (MachineLoadReport) node.getProperties().instantiate(msg.getPayload());
                    ((MachineLoadReport)report).setReportReceiptTime(System.currentTimeMillis());
                    observedTopology.machineLoadReported(report);
                    
                } else if ("DELIVERY_RECEIPT".equals(type)) {
                    // Receipts are matched by the responseReceiptId header; an error receipt also
                    // carries its cause as the payload.
                    String receiptId = msg.getHeader("responseReceiptId");
                    receiptHandler.onDeliveryReceipt(receiptId);
                    
                } else if ("DELIVERY_RECEIPT_ERROR".equals(type)) {
                    String receiptId = msg.getHeader("responseReceiptId");
                    Throwable cause = (Throwable) node.getProperties().instantiate(msg.getPayload());
                    receiptHandler.onDeliveryReceiptError(receiptId, cause);

                } else {
                    // Reached only for a type in ACCEPTED_MESSAGE_TYPES that has no branch above.
                    node.error("Control plane received unknown message type "+type+" ("+msg+")");
                }
            } catch (Exception e) {
                node.error(e);
            }
        }
    }
    
    private class SegmentSupportControlProcessor implements MessageProcessor.ControlMessageProcessor {

        /**
         * Set in an instance initializer; AddSegment and GetSegments are the only types accepted.
         */
        private final List<String> acceptedMessageTypes;
        {
            acceptedMessageTypes = Arrays.asList(
                    "cloudsoft.dmn1.AddSegment",
                    "cloudsoft.dmn1.GetSegments"
            );
        }
        
        public SegmentSupportControlProcessor() {
        }

        @Override
        public boolean acceptsMessage(Message msg) {
            return acceptedMessageTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
        }

        @Override
        public void processMessage(Message msg) {
            try {
                String type = BasicControlMessageFactory.INSTANCE.getType(msg);
                if ("cloudsoft.dmn1.AddSegment".equals(type)) {
                    // The payload is a pair of requester address and segment summary, and the
                    // message uid is kept for the acknowledgement. Without a deployed application
                    // the exception below is caught and passed to node.error, and the requester
                    // gets no reply.
                    final String messageUid = msg.getHeader("message.uid");
                    CollectionsUtils.Pair<NodeId,SegmentSummary> data = (CollectionsUtils.Pair<NodeId,SegmentSummary>) node.getProperties().instantiate(msg.getPayload());
                    final NodeId senderAddress = (NodeId) data.key;
                    final SegmentSummary segmentSummary = (SegmentSummary) data.val;
                    LOG.info("Adding new segment: segment="+segmentSummary.getUid()+"; requester="+senderAddress);
                    if (plumber == null) {
                        throw new IllegalStateException("No application deployed");
                    }
                    // On success the requester gets an ack carrying the original message uid; on
                    // failure a log line is written and no reply is sent.
                    plumber.addSegments(Collections.singleton(segmentSummary), new Callback() {
                        @Override public void onSuccess() {
                            Message ackMessage = Dmn1MessageFactory.INSTANCE.newAddSegmentAckMessage(messageUid);
                            node.getCommunications().sendMessage(ackMessage, senderAddress);

                        }
                        @Override public void onFailure(Throwable e) {
                            LOG.severe("Failed to add new segment: segment="+segmentSummary.getUid()+"; requester="+senderAddress);
                        }
                    });
                    
                } else if ("cloudsoft.dmn1.GetSegments".equals(type)) {
                    // Replies to node.Address from the payload with every segment summary in the
                    // observed topology, echoing the message uid.
                    PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                    String messageUid = msg.getHeader("message.uid");
                    NodeId senderAddress = (NodeId) propertiesContext.instantiateFromKey("node.Address");
                    Message ackMessage = Dmn1MessageFactory.INSTANCE.newGetSegmentAckMessage(
                            observedTopology.getSegmentSummaries().values(), 
                            messageUid);
                    node.getCommunications().sendMessage(ackMessage, senderAddress);
                    
                } else {
                    node.error("Control plane's segment-support received unknown message type "+type+" ("+msg+")");
                }
            } catch (Exception e) {
                node.error(e);
            }
        }
    }
    
    private class NodeQueueEventProcessor extends ControlMessageProcessorForType {
        public NodeQueueEventProcessor() {
            // Stores severity, sender and text from each node.queue.event message as a node-queue
            // event after logging it; checked failures while reading the payload are rethrown
            // unchecked.
            super("node.queue.event");
        }
        
        @Override
        public void processMessage(Message msg) {
            try {
                PropertiesContext props = node.getProperties().instantiateProperties(msg.getPayload());
                String severity = props.getProperty("severity");
                NodeId sender = (NodeId) props.instantiateFromKey("node.Address");
                String description = props.getProperty("text");

                LOG.log(Level.WARNING, "Node queue event received at "+this+": '"+severity+" "+description+"' from "+node);
                errorStorer.addNodeQueueEvent(severity, sender, description);
            } catch (ReflectionUtils.ReflectionNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            } catch (ClassNotFoundException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
    }
    
    private class ErrorMessageProcessor extends ControlMessageProcessorForType {
        
        public ErrorMessageProcessor() {
            super("ERROR");
        }
        
        @Override public void processMessage(Message msg) {
            BasicControlMessageFactory.ErrorReport report;
            try {
                // A report that cannot be unpacked is logged and dropped; nothing is stored and no
                // suspect is reported.
                report = (BasicControlMessageFactory.ErrorReport) node.getProperties().instantiate(msg.getPayload());
                errorStorer.addError(report);
                LOG.log(Level.SEVERE, "Control plane received error from node "+report.nodeAddress+": "+report.summary, report.error);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "Exception unpacking error report message: "+msg, e);
                return;
            }
            
            // The cause is unwrapped first, so a comms exception nested in another exception is
            // still found; when it says the remote node may have failed, that node goes to the
            // node-down detector as a suspect. A report with no cause skips this.
            Throwable unwrapped = (report.error != null) ? ExceptionUtils.unwrapThrowable(report.error) : null;
            if (unwrapped instanceof CommsException && ((CommsException)unwrapped).couldBeNodeRemoteNodeFailure()) {
                nodeDownDetector.reportSuspect(((CommsException)unwrapped).getRemoteNode());
            }
        }
    }
    
    /**
     * Sends a describe request to each given node and waits up to timeout milliseconds for
     * replies; nodes that did not answer in time are absent from the returned map, which is
     * returned either way.
     */
    public Map<NodeId, Dmn1MessageFactory.NodeDescription> collectNodeDescriptions(Collection<NodeId> nodes, int timeout) {
        NodeDescriptionCollector collector = new NodeDescriptionCollector(node.getCommunications(), nodes);
        // The collector is registered before any request is sent, so a fast reply is not missed;
        // the finally removes it even on timeout or failure, and later replies no longer reach it.
        nodeDescriptionCollectors.add(collector);
        try {
            collector.collect();
            collector.waitForAll(timeout);
            return collector.getDescriptions();
        } finally {
            nodeDescriptionCollectors.remove(collector);
        }
    }
    
    /**
     * Gathers describe responses for one request; its mutex pairs onDescription, called from the
     * message processor, with waitForAll, called by the requester.
     */
    private static class NodeDescriptionCollector {
        private final NodeCommunications comms;
        private final Collection<NodeId> nodes;
        private final Map<NodeId, Dmn1MessageFactory.NodeDescription> descriptions = new ConcurrentHashMap<NodeId, Dmn1MessageFactory.NodeDescription>();
        private final Object mutex = new Object();

        NodeDescriptionCollector(NodeCommunications comms, Collection<NodeId> nodes) {
            this.comms = comms;
            this.nodes = nodes;
        }
        
        void collect() {
            for (NodeId destination : nodes) {
                // One describe message per destination node.
                Message msg = Dmn1MessageFactory.INSTANCE.newDescribeMesage();
                comms.sendMessage(msg, destination);
            }
        }
        
        /**
         * Stores the description under its node and wakes the waiter, which then rechecks whether
         * every node has answered.
         */
        void onDescription(Dmn1MessageFactory.NodeDescription description) {
            synchronized (mutex) {
                descriptions.put(description.node, description);
                mutex.notifyAll();
            }
        }
        
        /**
         * Waits until every requested node has a description or the timeout passes, rechecking
         * after each wake-up; a timeout of zero or less returns at once. Example: with timeout 500
         * and a reply after 200 ms, the wait resumes with about 300 ms left.
         */
        boolean waitForAll(int timeout) {
            long startTime = System.currentTimeMillis();
            long timeRemaining = timeout;
            synchronized (mutex) {
                while (!descriptions.keySet().containsAll(nodes) && timeRemaining > 0) {
                    try {
                        // The loop only runs while time remains, so this wait is never given 0,
                        // which in Object.wait means waiting with no time limit until notified.
                        mutex.wait(timeRemaining);
                    } catch (InterruptedException e) {
                        throw ExceptionUtils.throwRuntime(e);
                    }
                    timeRemaining = TimeUtils.timeRemaining(startTime, timeout);
                }
            }
            return descriptions.keySet().containsAll(nodes);
        }
        
        Map<NodeId, Dmn1MessageFactory.NodeDescription> getDescriptions() {
            return descriptions;
        }
    }
    
    @Deprecated public LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
        return legacyNetworkInfo;
    }
    
    /**
     * The observed topology itself serves as the network info.
     */
    public Dmn1NetworkInfo getNetworkInfo() {
        return observedTopology;
    }
    
    /**
     * The plumber and policy getters return the final delegators, which follow deploy and
     * undeploy, whereas getAsyncProvisioner returns whichever provisioner is held at call time.
     */
    public LegacyDmn1Plumber getLegacyPlumber() {
        return plumberRef;
    }
    
    public Dmn1PlumberInternalAsync getAsyncPlumber() {
        return asyncPlumberRef;
    }

    public Dmn1BotPlumberInternalAsync getBotPlumber() {
        return asyncBotPlumberRef;
    }
    
    public Dmn1ProvisionerInternalAsync getAsyncProvisioner() {
        return provisioner;
    }

    public DmnPolicyManager getPolicyManager() {
        return policyManagerRef;
    }

    /**
     * Records a pub-sub broker as a JMS_BROKER node in the observed topology only, identified by
     * its address and a fresh 16-character random creation uid; it is not added to the expected
     * topology or the node-down detector.
     */
    public void injectPubSubBroker(PubSubBroker broker, MontereyActiveLocation location) {
        NodeId nodeId = new BasicNodeId(broker.getAddress());
        Dmn1NodeType nodeType = Dmn1NodeType.JMS_BROKER;
        String creationUid = StringUtils.makeRandomId(16);
        observedTopology.nodeAdded(nodeId, location, nodeType, creationUid);
    }
    
    public void removePubSubBroker(PubSubBroker broker) {
        // Removes by an id rebuilt from the broker address, so the broker must report the same
        // address it had when injected.
        NodeId nodeId = new BasicNodeId(broker.getAddress());
        observedTopology.nodeRemoved(nodeId);
    }
    
    /**
     * Does nothing while the repository is empty or when there is no web server; otherwise sends
     * the node one bundle-update message mapping each bundle symbolic name to a URL under the web
     * server's base URL, with the internal credentials for fetching them.
     */
    private void deployApplicationAtNetworkNode(NodeId nodeId) throws MalformedURLException {
        // If any bundles are deployed then update the bundles in the node
        if (!bundleRepository.isEmpty()) {
            Collection<String> bundleSymbolicNames = bundleRepository.getBundleSymbolicNames();
            LOG.info("Control plane updating bundles of node "+nodeId+" with "+bundleSymbolicNames);
            if (webServer != null) {
                Map<String,URL> bundleUrls = new HashMap<String, URL>();
                for (String bundleSymbolicName : bundleSymbolicNames) {
                    URL bundleUrl = ControlPlaneWebConstants.BUNDLE_MANAGER.appendUrlForBundle(webServer.getBaseUrl(), bundleSymbolicName);
                    bundleUrls.put(bundleSymbolicName, bundleUrl);
                }
                String username = "";
                String password = "";
                if (webInternalUserCredentials != null) {
                    username = webInternalUserCredentials.getName();
                    password = webInternalUserCredentials.getPassword();
                }
                
                node.getCommunications().sendMessage(
                        BasicControlMessageFactory.INSTANCE.newBundleUpdateMessage(bundleUrls, username, password), 
                        nodeId);
            }
        }
    }
    
    /**
     * Sent whether or not the node ever received bundles.
     */
    private void undeployApplicationAtNetworkNode(NodeId nodeId) {
        LOG.info("Control plane uninstalling bundles at node "+nodeId);
        node.getCommunications().sendMessage(
                BasicControlMessageFactory.INSTANCE.newBundleUninstallMessage(), 
                nodeId);
    }
    
    /**
     * Keeps the newest 200 errors, warnings and node-queue events in three lists sharing one id
     * counter that starts at 1, so ids are unique across all three and rise within each, with gaps
     * where another list took an id. Readers fetch entries newer than an id they already hold.
     */
    static class ErrorStorer {
        private static final int MAX_SIZE = 200;
        private final List<Dmn1ErrorInfo.ControlSideErrorReport> errors = Collections.synchronizedList(new LinkedList<Dmn1ErrorInfo.ControlSideErrorReport>());
        private final List<Dmn1ErrorInfo.ControlSideErrorReport> warnings = Collections.synchronizedList(new LinkedList<Dmn1ErrorInfo.ControlSideErrorReport>());
        private final List<Dmn1ErrorInfo.NodeQueueEvent> nodeQueueEvents = Collections.synchronizedList(new LinkedList<Dmn1ErrorInfo.NodeQueueEvent>());
        private final AtomicInteger nextId = new AtomicInteger(1);
        
        public ErrorStorer() {}
        
        /**
         * A since of zero returns a copy of everything held; otherwise only entries with a larger
         * id. For example, holding ids 4, 7 and 9, since 7 returns only 9. Trimmed entries are
         * gone, so a reader more than 200 entries behind misses some.
         */
        public List<Dmn1ErrorInfo.ControlSideErrorReport> getErrors(final int since) {
            synchronized (errors) {
                if (since == 0) {
                    return new ArrayList<Dmn1ErrorInfo.ControlSideErrorReport>(errors);
                } else {
                    return CollectionsUtils.filter(errors, new Condition.ParametrisedCondition<Dmn1ErrorInfo.ControlSideErrorReport>() {
                        @Override
                        public Boolean evaluate(Dmn1ErrorInfo.ControlSideErrorReport item) {
                            return (item.id > since);
                        }});
                }
            }
        }
        
        public List<Dmn1ErrorInfo.ControlSideErrorReport> getWarnings(final int since) {
            synchronized (warnings) {
                if (since == 0) {
                    return new ArrayList<Dmn1ErrorInfo.ControlSideErrorReport>(warnings);
                } else {
                    return CollectionsUtils.filter(warnings, new Condition.ParametrisedCondition<Dmn1ErrorInfo.ControlSideErrorReport>() {
                        @Override
                        public Boolean evaluate(Dmn1ErrorInfo.ControlSideErrorReport item) {
                            return (item.id > since);
                        }});
                }
            }
        }
        
        /**
         * Zero when empty, the same value that asks getErrors for everything.
         */
        public int getLastErrorId() {
            synchronized (errors) {
                return errors.isEmpty() ? 0 : errors.get(errors.size()-1).id;
            }
        }
        
        public int getLastWarningId() {
            synchronized (warnings) {
                return warnings.isEmpty() ? 0 : warnings.get(warnings.size()-1).id;
            }
        }
        
        public int getLastNodeQueueEventId() {
            return nodeQueueEvents.isEmpty() ? 0 : nodeQueueEvents.get(nodeQueueEvents.size()-1).id;
        }
        
        public List<Dmn1ErrorInfo.NodeQueueEvent> getNodeQueueEvents(final int since) {
            synchronized (nodeQueueEvents) {
                if (since == 0) {
                    return new ArrayList<Dmn1ErrorInfo.NodeQueueEvent>(nodeQueueEvents);
                } else {
                    return CollectionsUtils.filter(nodeQueueEvents, new Condition.ParametrisedCondition<Dmn1ErrorInfo.NodeQueueEvent>() {
                        @Override
                        public Boolean evaluate(Dmn1ErrorInfo.NodeQueueEvent item) {
                            return (item.id > since);
                        }});
                }
            }
        }
        
        /**
         * Add and trim happen under the list's lock, so the size never stays above MAX_SIZE: the
         * 201st entry pushes out the oldest, leaving 200.
         */
        public void addNodeQueueEvent(String severity, NodeId sender, String description) {
            synchronized (nodeQueueEvents) {
                nodeQueueEvents.add(new Dmn1ErrorInfo.NodeQueueEvent(nextId.getAndIncrement(), severity, sender, description));
                if (nodeQueueEvents.size() > MAX_SIZE) {
                    nodeQueueEvents.remove(0);
                }
            }
        }
        
        /**
         * Same trim rule and shared counter as node-queue events.
         */
        public void addError(BasicControlMessageFactory.ErrorReport error) {
            synchronized (errors) {
                errors.add(Dmn1ErrorInfo.ControlSideErrorReport.newError(nextId.getAndIncrement(), error));
                if (errors.size() > MAX_SIZE) {
                    errors.remove(0);
                }
            }
        }
        
        public void addWarning(BasicControlMessageFactory.ErrorReport warning) {
            synchronized (warnings) {
                warnings.add(Dmn1ErrorInfo.ControlSideErrorReport.newWarning(nextId.getAndIncrement(), warning));
                if (warnings.size() > MAX_SIZE) {
                    warnings.remove(0);
                }
            }
        }
    }
    
    /**
     * Starts from the newest ids at creation, so each iterator reports only entries added after it
     * was made; each call returns entries past its last seen id and advances that id to the
     * largest returned. Example: created when the last error id is 12, a getNextErrors returning
     * ids 14 and 17 leaves lastErrorId at 17.
     */
    public Dmn1ErrorInfo.Dmn1ErrorInfoIterator newErrorInfoIterator() {
        return new Dmn1ErrorInfo.Dmn1ErrorInfoIterator() {
            private volatile int lastErrorId = errorStorer.getLastErrorId();
            private volatile int lastWarningId = errorStorer.getLastWarningId();
            private volatile int lastNodeQueueEventId = errorStorer.getLastNodeQueueEventId();
            
            public List<Dmn1ErrorInfo.NodeQueueEvent> getNextNodeQueueEvents() {
                // Reads go through getErrorInfo so its FINER retrieval logging applies.
                List<Dmn1ErrorInfo.NodeQueueEvent> result = getErrorInfo().getNodeQueueEvents(lastNodeQueueEventId);
                for (Dmn1ErrorInfo.NodeQueueEvent nodeQueueEvent : result) {
                    lastNodeQueueEventId = Math.max(lastNodeQueueEventId, nodeQueueEvent.id);
                }
                return result;
            }
            
            public List<Dmn1ErrorInfo.ControlSideErrorReport> getNextErrors() {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = getErrorInfo().getErrors(lastErrorId);
                for (Dmn1ErrorInfo.ControlSideErrorReport error : result) {
                    lastErrorId = Math.max(lastErrorId, error.id);
                }
                return result;
            }
            
            public List<Dmn1ErrorInfo.ControlSideErrorReport> getNextWarnings() {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = getErrorInfo().getWarnings(lastWarningId);
                for (Dmn1ErrorInfo.ControlSideErrorReport error : result) {
                    lastWarningId = Math.max(lastWarningId, error.id);
                }
                return result;
            }
        };
    }

    /**
     * Each call returns a new view over the same error store; the only added behaviour is FINER
     * logging of how many entries came back and their id range, such as Retrieving 2 errors since
     * 5, 6 to 9.
     */
    public Dmn1ErrorInfo getErrorInfo() {
        return new Dmn1ErrorInfo() {
            public List<ControlSideErrorReport> getErrors(int since) {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = errorStorer.getErrors(since);
                
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Retrieving "+result.size()+" errors since "+since+(result.isEmpty() ? "" : (", "+result.get(0).id+" to "+result.get(result.size()-1).id)));
                }
                
                return result;
            }
            public List<ControlSideErrorReport> getWarnings(int since) {
                List<Dmn1ErrorInfo.ControlSideErrorReport> result = errorStorer.getWarnings(since);
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Retrieving "+result.size()+" warnings since "+since+(result.isEmpty() ? "" : (", "+result.get(0).id+" to "+result.get(result.size()-1).id)));
                }
                return result;
            }
            @Override
            public List<NodeQueueEvent> getNodeQueueEvents(int since) {
                List<Dmn1ErrorInfo.NodeQueueEvent> result = errorStorer.getNodeQueueEvents(since);
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Retrieving "+result.size()+" node-queue-events since "+since+(result.isEmpty() ? "" : (", "+result.get(0).id+" to "+result.get(result.size()-1).id)));
                }
                return result;
            }
        };
    }
    
    /**
     * For getting access to the configuration used by this control plane.
     */
    public ManagementNodeConfig getConfig() {
        return managmentNodeConfig;
    }
    
    /**
     * The bundle repository for updating nodes added to the cluster after the app/env was deployed
     */
    public BundleRepository getBundleRepository() {
        return bundleRepository;
    }
    
    /**
     * Logs disaster events and records them as errors or warnings.
     */
    private class ReportingDisasterListener implements DisasterListener {
        /**
         * Errors go to the SEVERE log and the error list with their cause; warnings go to the
         * WARNING log and the warning list without one.
         */
        private void onErrorImpl(String msg, Throwable cause) {
            LOG.log(Level.SEVERE, msg, cause);
            errorStorer.addError(new BasicControlMessageFactory.ErrorReport(msg, cause));
        }
        private void onWarningImpl(String msg) {
            LOG.warning(msg);
            errorStorer.addWarning(new BasicControlMessageFactory.ErrorReport(msg, null));
        }

        /**
         * Segment defines a location-constraint that has been violated.
         */
        @Override
        public void onSegmentLocationConstraintViolation(SegmentSummary segment, String description) {
            onWarningImpl("Control plane detected location-constraint violation: segment="+segment.getUid()+"; constraint="+segment.getLocationConstraint()+"; description="+description);
        }

        @Override
        public void onSegmentLocationConstraintUnsatisfiable(SegmentSummary segment, String description) {
            // A location constraint that cannot be met at all is stored as an error, whereas a
            // violation is only a warning.
            onErrorImpl("Control plane detected location-constraint unsatisfiable: segment="+segment.getUid()+"; constraint="+segment.getLocationConstraint()+"; description="+description, null);
        }

        @Override
        public void onInsufficientLppResilience(NodeId master, int replicas, int numDesired) {
            // Replica shortfalls and completed recoveries are stored as warnings; lost state and
            // unrecoverable failures, further down, as errors.
            onWarningImpl("Control plane detected insufficient LPP resilience: master="+master+"; replicas-available="+replicas+"; replicas-desired="+numDesired);
        }

        @Override
        public void onInsufficientMediatorResilience(NodeId master, int replicas, int numDesired) {
            onWarningImpl("Control plane detected insufficient mediator resilience: master="+master+"; replicas-available="+replicas+"; replicas-desired="+numDesired);
        }
        
        @Override
        public void onRecoveredFromNodeFailed(NodeId failedNode, Dmn1NodeType nodeType) {
            onWarningImpl("Control plane recovered from node-failure: failed-node="+failedNode+"; type="+nodeType);
        }

        @Override
        public void onLppRecovered(NodeId failedNode, NodeId replacementNode) {
            onWarningImpl("Control plane recovered LPP: failed-node="+failedNode+"; replacement-node="+replacementNode);
        }

        @Override
        public void onMediatorRecovered(NodeId failedNode, Map<String,NodeId> replacementSegmentAllocation) {
            onWarningImpl("Control plane recovered mediator: failed-node="+failedNode+"; replacement-mediators="+replacementSegmentAllocation);
        }

        @Override
        public void onSegmentsStatePartiallyLost(Collection<String> segments) {
            onErrorImpl("Control plane detected segment-state partially lost: segments="+segments, null);
        }

        @Override
        public void onSegmentsStateLost(Collection<String> segments) {
            onErrorImpl("Control plane detected segment-state entirely lost: segments="+segments, null);
        }
        
        @Override
        public void onLppStateLost(NodeId failedNode) {
            onErrorImpl("Control plane detected LPP state lost: failedNode="+failedNode, null);
        }
        
        @Override
        public void onUnrecoverableNodeDown(NodeId failedNode, Dmn1NodeType nodeType, Throwable e) {
            // Unrecoverable node failures and transitions keep the exception as the cause in the
            // stored error.
            onErrorImpl("Control plane could not recover from node failure: failedNode="+failedNode+"; type="+nodeType, e);
        }
        
        @Override
        public void onUnrecoverableTransition(TransitionDescriptors.TransitionDescriptor transition, Throwable e) {
            onErrorImpl("Control plane could not recover transition failure: "+transition, e);
        }
    }
}
