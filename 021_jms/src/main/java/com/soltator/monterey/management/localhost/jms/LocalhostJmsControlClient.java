/*
 * Runs a minimal control plane inside the client process. initialize builds a socket-based control
 * node and a management node with no web API, then takes the node's plumbers, provisioner, policy
 * manager and info adapters from it. A menu contributor offers quick-setup and provisioning
 * actions for each known geography; London, New York and Tokyo are registered at construction. The
 * broker-related actions first create a JMS broker through the injected BrokerFactory and inject
 * it into the management node, then hand node provisioning to ControlClientHelper actions. Each
 * created broker is kept in a list so that release can remove and shut it down after the nodes are
 * released. initialize must run before menus or getters are used, because they read fields it
 * sets.
 */
package com.soltator.monterey.management.localhost.jms;

import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.apiinternal.GeographySupport;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.basic.BasicGeographySupport;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.location.temp.impl.CloudAccountIdImpl;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.GeographyCatalogue;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.basic.AbstractMachineMenuItemContributor;
import com.soltator.monterey.network.control.basic.ControlClientHelper;
import com.soltator.monterey.network.control.basic.ControlClientInfoAdapter;
import com.soltator.monterey.network.control.basic.Dmn1ActivityInfoFromNetworkActivityModelSet;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeBuilder;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.resource.ResourceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For implementing a "Demonstration Mode" so that CDM can support an operating
 * network in the most minimal of all possible configurations.
 * 
 */
public class LocalhostJmsControlClient implements ControlPlaneClientApi, ControlPlaneClientApi.WithLocalNode {
    private static final Logger LOG = Loggers.getLogger(LocalhostJmsControlClient.class);

    public interface BrokerFactory {
        /**
         * Creates a new broker for use in the given geography.
         */
        PubSubBroker createBroker(CdmGeography geography);
    }

    /**
     * Passed to ControlClientInfoAdapter in initialize as its polling period.
     */
    private static final int NETWORK_INFO_POLL_PERIOD = 100;
    
    private final CdmControlClientTool cdmControlClientTool;
    private final PropertiesContext otherRuntimeProperties;
    private final AbstractDmnControlClientSession session;
    private final ClassLoadingContext classLoaderForNodes;
    private final BasicGeographySupport geographySupport;
    private final MenuItemContributions.CloudsoftMenuContributor menuContributor;

    private final BrokerFactory brokerFactory;
    /**
     * Holds each broker created by createBroker, in creation order; release walks this list to
     * remove and shut down every broker.
     */
    private final List<PubSubBroker> brokers = new ArrayList<PubSubBroker>();
    private int brokerCount = 0;
    
    /**
     * This field and the ones below stay null until initialize assigns them, so getters called
     * earlier return null.
     */
    private BasicNode controlNode;
    private ManagementNode managementNode;
    private Dmn1PlumberInternalAsync plumber;
    private Dmn1BotPlumberInternalAsync botPlumber;
    private ControlClientInfoAdapter infoAdapter;
    private LegacyDmn1NetworkInfo legacyNetworkInfo;
    private DmnPolicyManager policyManager;
    private ControlClientHelper controlClientHelper;
    private Dmn1TopologyInfo topologyInfo;
    private Dmn1ProvisionerInternalAsync provisioner;
    /**
     * Never reassigned, and passed to ControlClientHelper in initialize.
     */
    private boolean isLocal = true;
    private Dmn1ActivityInfo activityInfo;

    /**
     * Stores the collaborators, registers three geographies and builds the menu contributor.
     * Nothing here touches the management node, which initialize creates later.
     */
    public LocalhostJmsControlClient(CdmControlClientTool cdmControlClientTool, SocketAddress preferredSocketAddress, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession session, BrokerFactory brokerFactory, Class<? extends CommunicationsFactory> commsFactoryClazz, ClassLoadingContext classLoaderForNodes) {
        this.cdmControlClientTool = cdmControlClientTool;
        this.otherRuntimeProperties = otherRuntimeProperties;
        this.session = session;
        this.brokerFactory = brokerFactory;
        this.classLoaderForNodes = classLoaderForNodes;
        this.geographySupport = new BasicGeographySupport();
        geographySupport.addKnownGeographies(new CdmGeography[] {BasicGeographySupport.LONDON, BasicGeographySupport.NEW_YORK, BasicGeographySupport.TOKYO});
        // The contributor reads the known geographies each time a menu is built, so geographies
        // added later still appear. It uses controlClientHelper and provisioner, which are null
        // before initialize.
        this.menuContributor = new AbstractMachineMenuItemContributor() {
            // Builds one Cubic action per geography, then a separator, then rollout-globally and
            // trade-globally actions that cover all the geographies.
            public List<MenuItemContributions.CloudsoftMenuItem> getMachinesQuickMenuItems(Dmn1MenuContexts.NodesMenuContext context) {
                MenuItemContributions.BasicMenuParent parent = new MenuItemContributions.BasicMenuParent("Quick Setup");
                Collection<CdmGeography> geographies = LocalhostJmsControlClient.this.getGeographySupport().getKnownGeographies();
                for (CdmGeography geography : geographies) {
                    parent.add(newCubicAction(geography));
                }
                parent.add(new MenuItemContributions.BasicMenuSeparator());
                parent.add(newRolloutGloballyAction(geographies));
                parent.add(newTradeGloballyAction(geographies));
                return parent.getChildren();
            }

            public List<MenuItemContributions.CloudsoftMenuItem> getMachinesContextMenuItems(Dmn1MenuContexts.NodesMenuContext context) {
                MenuItemContributions.BasicMenuParent parent = new MenuItemContributions.BasicMenuParent("Provision Nodes");
                Collection<CdmGeography> geographies = LocalhostJmsControlClient.this.getGeographySupport().getKnownGeographies();
                // With zero geographies the menu is empty. With one, the entries are flat and
                // labelled with that geography's name. With more, each entry type gets its own
                // submenu.
                switch (geographies.size()) {
                    case 0: break;
                    case 1: {
                        CdmGeography g = geographies.iterator().next();
                        MontereyActiveLocation r = toActiveLocation(g);
                        parent.add(new AddBrokerAction("1 JMS Broker in "+g.getName(), g));
                        parent.add(controlClientHelper.newAddNodesAction(r, 1, provisioner));
                        parent.add(controlClientHelper.newAddNodesAction(r, 10, provisioner));
                        break;
                    }
                    // With three geographies, for example, each of the three submenus gets three
                    // entries, one per geography, in the collection's iteration order.
                    default: {
                        MenuItemContributions.BasicMenuParent submenuJms = new MenuItemContributions.BasicMenuParent("1 JMS Broker in");
                        MenuItemContributions.BasicMenuParent submenu1 = new MenuItemContributions.BasicMenuParent("1 Node in");
                        MenuItemContributions.BasicMenuParent submenu10 = new MenuItemContributions.BasicMenuParent("10 Nodes in");
                        parent.add(submenuJms); 
                        parent.add(new MenuItemContributions.BasicMenuSeparator());
                        parent.add(submenu1);
                        parent.add(submenu10);
                        for (CdmGeography geography : geographies) {
                            MontereyActiveLocation resource = toActiveLocation(geography);
                            submenuJms.add(new AddBrokerAction(geography.getName(), geography));
                            submenu1.add(controlClientHelper.newAddNodesAction(resource, 1, provisioner));
                            submenu10.add(controlClientHelper.newAddNodesAction(resource, 10, provisioner));
                        }
                    }
                }
                return parent.getChildren();
            }
        };
    }

    /**
     * Order matters here: the control node and management node are built first, the clock is
     * synced, and the node thread is started. Only then are the plumbers, provisioner and info
     * adapters taken from the management node.
     */
    public void initialize() {
        LOG.info("Initialising LocalhostControlPlane");
        PropertiesContext props = new PropertiesContext(classLoaderForNodes);
        
        BasicSocketCommunications comms = new BasicSocketCommunications();
        controlNode = new BasicNode(props, comms, true);
        // This client reaches the management node in-process, so it has no web API (which would
        // need web users).
        managementNode = new ManagementNodeBuilder()
                .useWebApi(false)
                .controlNode(controlNode)
                .build();
        // The demo clock comes from the session and is applied before the control node thread
        // starts.
        managementNode.syncClock(session.getCurrentDemoClock());
        controlNode.startThread();
        
        plumber = managementNode.getAsyncPlumber();
        botPlumber = managementNode.getBotPlumber();
        policyManager = managementNode.getPolicyManager();
        // The adapter wraps the management node's network info, policy manager and error iterator,
        // and supplies the legacy network and topology views read just below.
        infoAdapter = new ControlClientInfoAdapter(managementNode.getNetworkInfo(), managementNode.getPolicyManager(), managementNode.newErrorInfoIterator(), cdmControlClientTool, NETWORK_INFO_POLL_PERIOD);
        legacyNetworkInfo = infoAdapter.getLegacyNetworkInfo();
        topologyInfo = infoAdapter.getLegacyNetworkTopologyInfo();
        provisioner = managementNode.getAsyncProvisioner();
        controlClientHelper = new ControlClientHelper(plumber, botPlumber, managementNode.getNetworkInfo(), cdmControlClientTool, session, isLocal);
        activityInfo = new Dmn1ActivityInfoFromNetworkActivityModelSet(cdmControlClientTool.getNetworkActivityModelSet());
    }

    /**
     * Disposes policies, runs preShutdown and releases all nodes. The finally block always tears
     * down the brokers, adapter and nodes, even when the release throws or initialize never ran.
     */
    public void release() {
        try {
            if (managementNode != null) {
                managementNode.getPolicyManager().disposeAll();
                managementNode.preShutdown();
                
                DmnFuture<?> future = managementNode.getAsyncPlumber().releaseAllNodesGracefully();
                try {
                    // Waits at most 5000 ms. On timeout it only logs and carries on, so nodes may
                    // still be releasing while the brokers are shut down.
                    future.get(5000, TimeUnit.MILLISECONDS);
                } catch (RuntimeInterruptedException e) {
                    // Both interruption types restore the thread's interrupt flag instead of
                    // propagating, and shutdown goes on.
                    Thread.currentThread().interrupt();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt(); // preserve interrupted state, so caller can detect it
                } catch (TimeoutException e) {
                    // Timed out: continue with shutting down process
                    LOG.info("Timeout shutting down nodes; continuing with shutdown");
                } catch (ExecutionException e) {
                    // Rethrown unchecked, but the finally block still runs first, so brokers and
                    // nodes are shut down before the exception leaves.
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        } finally {
            // Each broker is removed from the management node before its own shutdown. A failure
            // on one broker is logged and the loop moves on to the next.
            for (PubSubBroker broker : brokers) {
                try {
                    if (managementNode != null) {
                        managementNode.removePubSubBroker(broker);
                    }
                    broker.shutdown();
                } catch (RuntimeInterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error shutting down broker "+broker.getAddress()+"; continuing...", e);
                }
            }
            
            // Shutdown order is info adapter, then management node, then control node. The null
            // checks cover a release without a prior initialize.
            if (infoAdapter != null) infoAdapter.shutdown();
            if (managementNode != null) managementNode.shutdown();
            if (controlNode != null) controlNode.shutdown();
        }
    }

    /**
     * True only when a management node exists and its network info reports at least one node.
     */
    public boolean isReleaseDestructive() {
        if ((managementNode != null) && (managementNode.getNetworkInfo().getAllNodes().size() > 0)) {
            return true;
        }
        return false;
    }

    public BasicNode getNode() {
        return controlNode;
    }

    public DeploymentClientApi getDeploymentClient() {
        throw new WorkInProgressException();
    }

    public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
        return menuContributor;
    }
    
    public void addProcessorOnNodes(MessageProcessor processor) {
        throw new UnsupportedOperationException();
    }

    public void deregisterListener(Object potentialListener) {
    }

    /**
     * Returns the control node's address as the single contact point, so initialize must already
     * have run.
     */
    public NodeId[] getControlPlaneContactAddresses() {
        return new NodeId[] { controlNode.getAddress() };
    }

    @Override
    public Dmn1PlumberInternalAsync getPlumber() {
        throw new WorkInProgressException();
    }

    @Override
    public Dmn1BotPlumberInternalAsync getBotPlumber() {
        throw new WorkInProgressException();
    }

    @Override
    public Dmn1TopologyInfo getTopologyInfo() {
        return topologyInfo;
    }

    @Override
    public Dmn1ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    @Override
    public DmnPolicyManager getPolicyManager() {
        return policyManager;
    }

    public GeographySupport getGeographySupport() {
        return geographySupport;
    }

    public LegacyCdmNetworkInfo getNetworkInfo() {
        return legacyNetworkInfo;
    }
    
    public void registerListener(Object potentialListener) {
    }

    /**
     * Menu action that creates one broker in its fixed geography and then marks the progress
     * monitor done.
     */
    private class AddBrokerAction extends MenuItemContributions.BasicMenuAction {
        private final CdmGeography geography;
        public AddBrokerAction(String label, CdmGeography geography) {
            super(label);
            this.geography = geography;
        }
        @Override
        public void run(ControlClientSession.CdmProgressMonitor monitor) {
            createBroker(geography);
            monitor.done();
        }
    }
    
    private MenuItemContributions.CloudsoftMenuAction newCubicAction(CdmGeography geography) {
        boolean usesHubLpps = session.getUsesHubLpps();
        // The "with Satellites " part appears only when the session uses hub LPPs. The geography
        // is appended through its string form, not getName.
        String label = "New Cubic "+(usesHubLpps ? "with Satellites " : "")+"in "+geography;
        ControlClientHelper.NumNodesConfig numNodes = newCubicNumNodesConfig();
        // The helper's custom-topology action does the node provisioning, and the wrapper below
        // adds broker creation ahead of it.
        final MenuItemContributions.CloudsoftMenuAction delegate = controlClientHelper.newCustomTopologyAction(label, toActiveLocation(geography), numNodes, provisioner);

        return new MenuItemContributions.BasicMenuAction(delegate.getLabel()) {
            @Override public void run(ControlClientSession.CdmProgressMonitor monitor) {
                // A new broker is created on every run, even if the geography already has one; the
                // rollout action checks first.
                createBroker(geography);                
                delegate.run(monitor);
            }
        };
    }
    
    /**
     * Uses the cubic layout plus 4 spares per geography for the rollout, then wraps that rollout
     * in the helper's trade-globally action.
     */
    private MenuItemContributions.CloudsoftMenuAction newTradeGloballyAction(Collection<CdmGeography> geographies) {
        int numSpares = 4;
        ControlClientHelper.NumNodesConfig numPerGeog = newCubicWithSparesNumNodesConfig(numSpares);
        MenuItemContributions.CloudsoftMenuAction rolloutGloballyAction = newRolloutGloballyAction(geographies, numPerGeog);
        return controlClientHelper.newTradeGloballyAction(rolloutGloballyAction);
    }
    
    private MenuItemContributions.CloudsoftMenuAction newRolloutGloballyAction(Collection<CdmGeography> geographies) {
        ControlClientHelper.NumNodesConfig numPerGeog = newCubicNumNodesConfig();
        
        return newRolloutGloballyAction(geographies, numPerGeog);
    }
    
    /**
     * Wraps the helper's rollout action. Before delegating, it makes sure each geography has at
     * least one JMS broker, judged from the session's cached node info.
     */
    private MenuItemContributions.CloudsoftMenuAction newRolloutGloballyAction(Collection<CdmGeography> geographies, ControlClientHelper.NumNodesConfig numPerGeog) {
        final MenuItemContributions.CloudsoftMenuAction delegate = controlClientHelper.newRolloutGloballyAction(toActiveLocations(geographies), numPerGeog, provisioner);

        return new MenuItemContributions.BasicMenuAction(delegate.getLabel()) {
            @Override public void run(ControlClientSession.CdmProgressMonitor monitor) {
                for (CdmGeography geography : geographies) {
                    List<NodeRecord> nodesInGeographyBefore = getNodesInGeography(geography);
                    // Example: a geography with no broker records gives max(0, 1 - 0) = 1 broker
                    // to create. One or more existing brokers give 0, since the max stops negative
                    // values.
                    int numBrokersNeeded = Math.max(0, 1 - countOfType(nodesInGeographyBefore, Dmn1NodeTypes.JMS_BROKER));
                    for (int i=0; i < numBrokersNeeded; i++) {
                        createBroker(geography);
                    }
                }
                
                delegate.run(monitor);
            }
            // Counts the records that Dmn1NodeTypes.isOfType matches for the given type.
            private int countOfType(Iterable<NodeRecord> nodes, NodeType type) {
                int count = 0;
                for (NodeRecord nr : nodes) {
                    if (Dmn1NodeTypes.isOfType(nr, type)) {
                        count++;
                    }
                }
                return count;
            }
            private List<NodeRecord> getNodesInGeography(CdmGeography geography) {
                List<NodeRecord> result = new ArrayList<NodeRecord>();
                // Reads the session's cached node map rather than asking the management node. It
                // compares each record's location with a freshly built location for the geography.
                for (NodeRecord nr : session.getCachedNodeInfo().values()) {
                    // Node records with no location are skipped.
                    if (toActiveLocation(geography).equals(nr.getMontereyActiveLocation())) {
                        result.add(nr);
                    }
                }
                return result;
            }
        };
    }
    
    private ControlClientHelper.NumNodesConfig newCubicNumNodesConfig() {
        return newCubicWithSparesNumNodesConfig(0);
    }
    private ControlClientHelper.NumNodesConfig newCubicWithSparesNumNodesConfig(int numSpares) {
        boolean usesHubLpps = session.getUsesHubLpps();
        // The fifth count is 2 when the session uses hub LPPs and 0 otherwise. The spare count is
        // passed through unchanged: 0 for a plain cubic, 4 for trading.
        return new ControlClientHelper.NumNodesConfig(2, 0, 2, 0, usesHubLpps ? 2 : 0, numSpares, usesHubLpps);
    }
    
    /**
     * Creates a broker through the factory and records it, then injects it into the management
     * node at the geography's location. Returns a node id built from the broker's address.
     */
    private NodeId createBroker(CdmGeography geography) {
        try {
            PubSubBroker broker = brokerFactory.createBroker(geography);
            // The broker is added to the list before injection, so if injection throws, release
            // still shuts this broker down.
            brokers.add(broker);
            
            String sessionUid = StringUtils.makeRandomId(16);
            BasicNodeId nodeId = new BasicNodeId(broker.getAddress());
            // The record gets a random 16-character session id and a name built from brokerCount.
            NodeRecord nodeRecord = new NodeRecord(sessionUid, new StringBuilder().append("jms-broker-").append(brokerCount).toString(), nodeId, toActiveLocation(geography));
            nodeRecord.setNodeType(Dmn1NodeTypes.JMS_BROKER);
            managementNode.injectPubSubBroker(broker, toActiveLocation(geography));
            return nodeId;

        } catch (Exception e) {
            // Any failure, checked or not, reaches the menu action as an unchecked exception.
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Maps each geography to its location through the GeographyCatalogue singleton, keeping the
     * input order.
     */
    public Collection<ResourceLocation> toResourceLocation(Collection<CdmGeography> geographies) {
        ArrayList<ResourceLocation> resourceLocations = new ArrayList<ResourceLocation>();
        for (CdmGeography geo : geographies) {
            resourceLocations.add(GeographyCatalogue.getInstance().getLocationOfGeography(geo));
        }
        return resourceLocations;
    }

    /**
     * The location standing for a geography: its name is the location's id and display name.
     */
    private static MontereyActiveLocation toActiveLocation(CdmGeography geography) {
        // Each call builds a new location carrying the geography's abbreviation and the null cloud
        // account.
        return new MontereyActiveLocationImpl(new MontereyLocationBuilder(geography.getName()).withDisplayName(geography.getName()).withAbbr(geography.getAbbr()).build(), CloudAccountIdImpl.NULL_ACCOUNT);
    }

    /**
     * Converts every geography with toActiveLocation, keeping the input order.
     */
    private static Collection<MontereyActiveLocation> toActiveLocations(Collection<CdmGeography> geographies) {
        List<MontereyActiveLocation> result = new ArrayList<MontereyActiveLocation>();
        for (CdmGeography geography : geographies) {
            result.add(toActiveLocation(geography));
        }
        return result;
    }
}
