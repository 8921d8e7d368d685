/*
 * Adapts a control tool to a Monterey management plane and builds the node-provisioning menus it
 * shows. Instances come from one of two factories: one wires web proxies that share a URL,
 * credentials and a Gson serializer built from the session's class loader context, and the other
 * takes every service from an in-process ManagementNode. Each factory also supplies its own
 * deployment client. After construction, callers must call initialise to build the info adapter,
 * helper, activity info and menu contributor; before that those getters return null. release shuts
 * the info adapter down at most once.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.controltool.ControlPlaneClientApi;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.control.provisioning.ProvisioningContext;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationTreeAdapter;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.Dmn1MenuContexts;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.web.BotPlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.PolicyManagerWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.client.CredentialsConfig;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * This acts as the adapter between the CDM, and the Monterey management node/plane.
 * 
 * It talks to the management plane either directly through a ManagementNode instance, or through web proxies.
 */
public abstract class ControlClientDelegate {
    
    private static final Logger LOG = Loggers.getLogger(ControlClientDelegate.class);

    /**
     * The control tool is passed into both the info adapter and the helper, and it supplies the
     * network activity model set that activity info is built from.
     */
    private final CdmControlClientTool cdmControlClientTool;
    private final PropertiesContext otherRuntimeProperties;
    /**
     * This holds the same object as session, seen through its ProvisioningContext type, and is
     * handed to ControlClientHelper.
     */
    private final ProvisioningContext provisioningContext;

    private final AbstractDmnControlClientSession session;
    private final ControlClientConfig config;

    /**
     * These services are fixed by the factory that built this delegate, so the menus and getters
     * always talk to the same plane.
     */
    private final Dmn1NetworkInfo networkInfo;
    private final DmnPolicyManager policyManager;
    private final Dmn1ProvisionerInternalAsync provisioner;
    private final Dmn1ErrorInfo.Dmn1ErrorInfoIterator errorInfo;
    /**
     * This field and the helper stay null until initialise runs; the menu code reads the helper
     * field at call time, not at construction.
     */
    private Dmn1ActivityInfo activityInfo;
    private ControlClientHelper controlClientHelper;
    
    /**
     * The control node id is set once, by the factory, and is the only entry
     * getControlPlaneContactAddresses returns.
     */
    private NodeId controlNodeId;
    
    /**
     * The info adapter and the two legacy views taken from it are all created together in
     * initialise.
     */
    private ControlClientInfoAdapter infoAdapter;
    private LegacyDmn1NetworkInfo legacyNetworkInfo;
    private Dmn1TopologyInfo legacyTopologyInfo;
    
    private Dmn1PlumberInternalAsync asyncPlumber;
    private Dmn1BotPlumberInternalAsync botPlumber;
    
    /**
     * getAndSet on this flag lets exactly one release call reach the shutdown, even if several
     * threads call release at once.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * The menu contributor is null until initialise assigns it.
     */
    private MenuItemContributions.CloudsoftMenuContributor menuContributor;
    
    /**
     * networkInfoPollPeriod goes to the info adapter as its polling period, and isLocal goes to
     * ControlClientHelper.
     */
    static class ControlClientConfig {
        public final int networkInfoPollPeriod;
        public final boolean isLocal;
        
        public ControlClientConfig(int networkInfoPollPeriod, boolean isLocal) {
            this.networkInfoPollPeriod = networkInfoPollPeriod;
            this.isLocal = isLocal;
        }
    }
    
    /**
     * Builds a delegate whose services are all HTTP proxies on webApiUrl. Every proxy gets the
     * same Gson instance and credentials, so they serialise objects the same way.
     */
    public static ControlClientDelegate newWebControlClient(CdmControlClientTool cdmControlClientTool, SocketAddress socketAddress, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession session, ControlClientConfig config, String webApiUrl, CredentialsConfig credentialsConfig) {
        
        // The serializer is built from the session's class loader context, and its Gson is shared
        // by all six proxies below.
        GsonSerializer gsonSerializer = new GsonSerializer(session.getClassLoaderContext());
        Gson gson = gsonSerializer.getGson();
        
        final PlumberWebProxy asyncPlumber = new PlumberWebProxy(webApiUrl, gson, credentialsConfig);
        final BotPlumberWebProxy asyncBotPlumber = new BotPlumberWebProxy(webApiUrl, gson, credentialsConfig);
        
        final ProvisionerWebProxy provisioner = new ProvisionerWebProxy(webApiUrl, gson, credentialsConfig);
        final DeploymentWebProxy deployer = new DeploymentWebProxy(webApiUrl, gson, credentialsConfig);
        final DmnPolicyManager policyManager = new PolicyManagerWebProxy(webApiUrl, gson, credentialsConfig);
        final Dmn1NetworkInfo networkInfo = new Dmn1NetworkInfoWebProxy(webApiUrl, gson, credentialsConfig);
        // The bot plumber proxy gets the session's current demo clock here, and initialise sets it
        // again from the same session.
        asyncBotPlumber.setTime(session.getCurrentDemoClock());
        // The control node id is fetched once, through the plumber proxy, while the factory runs,
        // and it stays fixed for the delegate's lifetime.
        NodeId controlNodeId = asyncPlumber.getControlNodeId();
        // There is no in-process management node in web mode, so no node communications object is
        // available and null is passed.
        NodeCommunications comms = null;
        // The network info proxy is passed twice: once as the network info service and once, cast,
        // as the error info iterator, so one proxy object serves both roles.
        return new ControlClientDelegate(cdmControlClientTool, otherRuntimeProperties, session, asyncPlumber, asyncBotPlumber, networkInfo, (Dmn1NetworkInfoWebProxy) networkInfo, policyManager, provisioner, controlNodeId, config, comms) {
            @Override
            public ControlPlaneClientApi.DeploymentClientApi getDeploymentClient() {
                // Each call returns a new wrapper, and every method forwards directly to the
                // deployment proxy.
                return new ControlPlaneClientApi.DeploymentClientApi() {
                    @Override public MontereyDeploymentDescriptor getDeployedApplication() {
                        return deployer.getApplicationDeploymentDescriptor();
                    }
                    // The one-argument deploy passes BundleSet.EMPTY as the bundle set.
                    public boolean deployApplication(MontereyDeploymentDescriptorMarker cloudSoftComponentDeploymentDescriptor) {
                        return deployer.deployApplication((MontereyDeploymentDescriptor) cloudSoftComponentDeploymentDescriptor, BundleSet.EMPTY);
                    }
                    @Override
                    public boolean deployApplication(MontereyDeploymentDescriptorMarker cloudSoftComponentDeploymentDescriptor, BundleSet bundles) {
                        return deployer.deployApplication((MontereyDeploymentDescriptor) cloudSoftComponentDeploymentDescriptor, bundles);
                    }
                    @Override
                    public void undeploy() {
                        deployer.undeployApplication();
                    }
                    public boolean isDeployable() {
                        return deployer.isApplicationDeployable();
                    }
                    public boolean isUndeployable() {
                        return deployer.isApplicationUndeployable();
                    }
                    @Override public String getReasonCannotUndeployApplication() {
                        return deployer.getReasonCannotUndeployApplication();
                    }
                    @Override public String getReasonCannotDeployApplication() {
                        return deployer.getReasonCannotDeployApplication();
                    }
                };
            }
        };
    }
    
    /**
     * Builds a delegate that calls an in-process ManagementNode directly. Each service and the
     * node communications are taken from that node, and newErrorInfoIterator gives this delegate
     * its own error iterator.
     */
    public static ControlClientDelegate newDirectControlClient(CdmControlClientTool cdmControlClientTool, SocketAddress socketAddress, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession session, ControlClientConfig config, ManagementNode managementNode) {
        final Dmn1PlumberInternalAsync asyncPlumber = managementNode.getAsyncPlumber();
        final Dmn1BotPlumberInternalAsync botPlumber = managementNode.getBotPlumber();
        final Dmn1NetworkInfo networkInfo = managementNode.getNetworkInfo();
        final DmnPolicyManager policyManager = managementNode.getPolicyManager();
        final Dmn1ProvisionerInternalAsync provisioner = managementNode.getAsyncProvisioner();
        final NodeId controlNodeId = managementNode.getControlNodeId();
        final NodeCommunications comms = managementNode.getCommunications();
        return new ControlClientDelegate(cdmControlClientTool, otherRuntimeProperties, session, asyncPlumber, botPlumber, networkInfo, managementNode.newErrorInfoIterator(), policyManager, provisioner, controlNodeId, config, comms) {
            @Override
            public ControlPlaneClientApi.DeploymentClientApi getDeploymentClient() {
                return new ControlPlaneClientApi.DeploymentClientApi() {
                    @Override public MontereyDeploymentDescriptor getDeployedApplication() {
                        return managementNode.getDeploymentDescriptor();
                    }
                    public boolean deployApplication(MontereyDeploymentDescriptorMarker cloudSoftComponentDeploymentDescriptor) {
                        // The one-argument deploy passes a null BundleSet to the management node.
                        return managementNode.deployApplication((MontereyDeploymentDescriptor) cloudSoftComponentDeploymentDescriptor, (BundleSet)null);
                    }
                    @Override
                    public boolean deployApplication(MontereyDeploymentDescriptorMarker cloudSoftComponentDeploymentDescriptor, BundleSet bundles) {
                        return managementNode.deployApplication((MontereyDeploymentDescriptor) cloudSoftComponentDeploymentDescriptor, bundles);
                    }
                    @Override
                    public void undeploy() {
                        managementNode.undeployApplication();
                    }
                    public boolean isDeployable() {
                        // isApplicationDeployable returns a result holding a value and a
                        // description. The value is cast to Boolean and unboxed here, and the
                        // reason getters below make a fresh call and read its description.
                        return (Boolean) managementNode.isApplicationDeployable().getValue();
                    }
                    public boolean isUndeployable() {
                        return (Boolean) managementNode.isApplicationUndeployable().getValue();
                    }
                    @Override public String getReasonCannotUndeployApplication() {
                        return managementNode.isApplicationUndeployable().getDescription();
                    }
                    @Override public String getReasonCannotDeployApplication() {
                        return managementNode.isApplicationDeployable().getDescription();
                    }
                };
            }
        };
    }
    
    /**
     * The constructor is private, so instances come only from the two factories in this class,
     * each as an anonymous subclass that supplies getDeploymentClient.
     */
    private ControlClientDelegate(CdmControlClientTool cdmControlClientTool, PropertiesContext otherRuntimeProperties, AbstractDmnControlClientSession ctx, Dmn1PlumberInternalAsync asyncPlumber, Dmn1BotPlumberInternalAsync botPlumber, Dmn1NetworkInfo networkInfo, Dmn1ErrorInfo.Dmn1ErrorInfoIterator errorInfo, DmnPolicyManager policyManager, Dmn1ProvisionerInternalAsync provisioner, NodeId controlNodeId, ControlClientConfig config, NodeCommunications comms) {
        this.cdmControlClientTool = cdmControlClientTool;
        this.otherRuntimeProperties = otherRuntimeProperties;
        // The session is stored twice, once as a provisioning context and once as a session,
        // because the helper needs the first and the menus and clock need the second.
        this.provisioningContext = ctx;
        this.session = ctx;
        this.asyncPlumber = asyncPlumber;
        this.botPlumber = botPlumber;
        this.networkInfo = networkInfo;
        this.policyManager = policyManager;
        this.provisioner = provisioner;
        this.controlNodeId = controlNodeId;
        this.config = config;
        this.errorInfo = errorInfo;
    }
    
    /**
     * Each factory's subclass implements this over its own backend: the deployment web proxy or
     * the management node.
     */
    public abstract ControlPlaneClientApi.DeploymentClientApi getDeploymentClient();
    
    /**
     * Must be called once after construction and before the menu contributor, info views or helper
     * are used. It builds everything that depends on the services passed to the constructor.
     */
    public void initialise() {
        // The contributor's methods rebuild their menus on every call, reading the helper and the
        // live location tree at that time.
        this.menuContributor = new AbstractMachineMenuItemContributor() {
            // Builds the Quick Setup menu, which offers one-click cubic creation plus global
            // rollout and trade actions sized from current spare capacity.
            @Override public List<MenuItemContributions.CloudsoftMenuItem> getMachinesQuickMenuItems(final Dmn1MenuContexts.NodesMenuContext context) {
                MenuItemContributions.BasicMenuParent parent = null;
                // With no deployed application, the menu holds a single placeholder that is
                // unchecked, disabled and not visible; its run method throws if it is ever
                // invoked.
                if (session.getDeploymentDescriptor() == null) {
                    parent = new MenuItemContributions.BasicMenuParent("Quick Setup");
                    parent.add(new MenuItemContributions.BasicMenuAction("No application deployed", MenuItemContributions.Checked.FALSE, MenuItemContributions.Enabled.FALSE, MenuItemContributions.Visible.FALSE) {
                        @Override public void run(ControlClientSession.CdmProgressMonitor monitor) { throw new UnsupportedOperationException(); }
                    });
                    return parent.getChildren();
                }

                parent = new MenuItemContributions.BasicMenuParent("Quick Setup");
                // The location tree is rebuilt from the network info's active locations on each
                // request, so capacity checks use current values.
                MontereyActiveLocationTreeAdapter locationTree = new MontereyActiveLocationTreeAdapter(networkInfo.getActiveLocations());
                
                final MontereyDeploymentDescriptor deploymentDescriptor = session.getDeploymentDescriptor();
                boolean includeBots = session.getUsesHubLpps();
                // Internal LPPs count only when the deployment's external LPP mode allows them.
                boolean includeLpps = deploymentDescriptor != null && deploymentDescriptor.getExternalLppsMode().allowsInternalLpps();
                
                // A cubic is two units, and each unit starts at three nodes. For example, with
                // both LPPs and bots the unit is 3+1+1=5 nodes, so cubicSize=10. With neither, the
                // unit is 3 and cubicSize=6.
                int unitSize = 3;
                if (includeLpps) unitSize++;
                if (includeBots) unitSize++;
                final int cubicSize = 2 * unitSize;
                
                // For example, with bots the prefix is "New Cubic with Satellites in", and without
                // them it is "New Cubic in".
                String prefix = "New Cubic "+(includeBots ? "with Satellites " : "")+"in";
                
                Collection<MontereyActiveLocation> allLocations = locationTree.getAllLocations();
                
                Collection<MontereyActiveLocation> locations = context.selectedLocations;
                // With no selection, or an empty one, the menu covers every location in the tree.
                if (locations == null || locations.isEmpty()) locations = allLocations;
                
                // With zero locations no cubic item is added. With one, a direct action is enabled
                // only if that location's spare capacity is at least cubicSize. With more, a
                // nested submenu mirrors the location tree.
                switch(locations.size()) {
                    case 0: break;
                    case 1:
                        MontereyActiveLocation location = locations.iterator().next();
                        MenuItemContributions.BasicMenuAction action = controlClientHelper.newCubicAction(location, provisioner, prefix+" "+location.getLocation().getDisplayName());
                        action.setEnabled(LocationCapacityHelper.getSpareCapacityAtLocation(locationTree, location) >= cubicSize);
                        parent.add(action);
                        break;
                    default:
                        MenuItemContributions.BasicMenuParent submenu = new MenuItemContributions.BasicMenuParent(prefix);
                        // Keeping the submenu shown even when every entry is disabled lets the
                        // user see which locations lack capacity.
                        submenu.setHiddenIfNoEnabledChildren(false);
                        addNewCubicItemsForLocations(submenu, cubicSize, locationTree, null, locations);
                        parent.add(submenu);
                        break;
                }
                
                parent.add(new MenuItemContributions.BasicMenuSeparator());
                
                // Both global actions span all locations, whatever the selection. The trade action
                // appears only when internal LPPs are included.
                parent.add(controlClientHelper.newRolloutGloballyAction(allLocations, provisioner));
                if (includeLpps) {
                    parent.add(controlClientHelper.newTradeGloballyAction(allLocations, provisioner));
                }
                
                return parent.getChildren();
            }
            
            // Builds the Provision Nodes context menu. It offers 1, 10 or all available nodes at a
            // location, or in each of several locations, plus a custom option.
            @Override public List<MenuItemContributions.CloudsoftMenuItem> getMachinesContextMenuItems(final Dmn1MenuContexts.NodesMenuContext context) {
                MenuItemContributions.BasicMenuParent parent = null;
                parent = new MenuItemContributions.BasicMenuParent("Provision Nodes");
                parent.setHiddenIfNoEnabledChildren(false);
                MontereyActiveLocationTreeAdapter locationTree = new MontereyActiveLocationTreeAdapter(networkInfo.getActiveLocations());

                Collection<MontereyActiveLocation> locations = context.selectedLocations;
                // As in the quick menu, an empty or null selection falls back to all locations in
                // the tree.
                if (locations == null || locations.isEmpty()) locations = locationTree.getAllLocations();
                
                switch(locations.size()) {
                    case 0: break;
                    case 1:
                        MontereyActiveLocation location = locations.iterator().next();
                        // The capacity is read both as display text, which is shown in the max
                        // label, and as an int parsed from that text, which drives the enabled
                        // flags.
                        String capacityString = LocationCapacityHelper.getSpareCapacityString(locationTree, location);
                        int capacity = LocationCapacityHelper.parseCapacityString(capacityString);
                        
                        ControlClientHelper.AddNodesAction action1 = controlClientHelper.newAddNodesAction(location, 1, provisioner, "1 Node in "+location.getLocation().getDisplayName());
                        // Each fixed-count action is enabled only when the spare capacity covers
                        // it. For example, a capacity of 7 enables "1 Node" but not "10 Nodes".
                        action1.setEnabled(capacity >= 1);
                        parent.add(action1);
                        
                        ControlClientHelper.AddNodesAction action10 = controlClientHelper.newAddNodesAction(location, 10, provisioner, "10 Nodes in "+location.getLocation().getDisplayName());
                        action10.setEnabled(capacity >= 10);
                        parent.add(action10);
                        
                        parent.add(new MenuItemContributions.BasicMenuSeparator());
                        
                        ControlClientHelper.AddNodesAction actionMax = controlClientHelper.newAddNodesAction(location, capacity, provisioner, "All Available Nodes in "+location.getLocation().getDisplayName()+" ("+capacityString+")");
                        // The "all available" action is enabled only for a parsed capacity
                        // strictly between 0 and Integer.MAX_VALUE, and it requests exactly that
                        // many nodes.
                        actionMax.setEnabled(capacity > 0 && capacity < Integer.MAX_VALUE);
                        parent.add(actionMax);
                        break;
                    default:
                        MenuItemContributions.BasicMenuParent submenu1 = new MenuItemContributions.BasicMenuParent("1 Node in");
                        submenu1.setHiddenIfNoEnabledChildren(false);
                        addProvisionItemsForLocations(submenu1, 1, locationTree, null, locations);
                        parent.add(submenu1);
                        
                        MenuItemContributions.BasicMenuParent submenu10 = new MenuItemContributions.BasicMenuParent("10 Nodes in");
                        submenu10.setHiddenIfNoEnabledChildren(false);
                        addProvisionItemsForLocations(submenu10, 10, locationTree, null, locations);
                        parent.add(submenu10);
                        
                        MenuItemContributions.BasicMenuParent submenuMax = new MenuItemContributions.BasicMenuParent("All Available Nodes in");
                        submenuMax.setHiddenIfNoEnabledChildren(false);
                        addProvisionMaxItemsForLocations(submenuMax, locationTree, null, locations);
                        parent.add(submenuMax);
                        break;
                }
                
                // The locations are copied into a new list, so the custom action keeps the
                // menu-time set even if the context's collection changes later.
                final LinkedList<MontereyActiveLocation> defaultLocations = new LinkedList<MontereyActiveLocation>(locations);
                MenuItemContributions.BasicMenuAction customAction = new MenuItemContributions.BasicMenuAction("Custom...") {
                    @Override public void run(ControlClientSession.CdmProgressMonitor monitor) { context.customProvisioningActor.performCustomProvisioning(provisioner, defaultLocations, monitor); }
                };
                // The action is disabled when the context has no custom provisioning actor, since
                // run calls that actor.
                customAction.setEnabled(context.customProvisioningActor != null);
                parent.add(new MenuItemContributions.BasicMenuSeparator());
                parent.add(customAction);
                
                return parent.getChildren();
            }
            
            // Recursively mirrors the location tree. Leaf locations get a cubic action, and a
            // location with children becomes a submenu that starts with a "Here" action for that
            // location itself.
            private void addNewCubicItemsForLocations(MenuItemContributions.BasicMenuParent parentMenu, int numNodesPerCubic, MontereyActiveLocationTreeAdapter tree, MontereyActiveLocation parentLocation, Collection<MontereyActiveLocation> locations) {
                // This map collects only the enabled leaf locations at this level, with their
                // spare capacity, for the "Each of the Above" action.
                Map<MontereyActiveLocation, Integer> compatibleLocations = new HashMap<MontereyActiveLocation, Integer>();
                
                if (parentLocation != null) {
                    MenuItemContributions.BasicMenuAction action = controlClientHelper.newCubicAction(parentLocation, provisioner, "Here");
                    action.setEnabled(LocationCapacityHelper.getSpareCapacityAtLocation(tree, parentLocation) >= numNodesPerCubic);
                    parentMenu.add(action);
                    // The separator after "Here" is added only when more than one child follows
                    // it.
                    if (locations.size() > 1) {
                        parentMenu.add(new MenuItemContributions.BasicMenuSeparator());
                    }
                }
                
                for (MontereyActiveLocation location : locations) {
                    Collection<MontereyActiveLocation> children = tree.getChildrenOf(location);
                    // Only leaf locations are capacity-checked here and can enter the compatible
                    // map; a location with children is handled by the recursive call on its
                    // submenu.
                    if (children.isEmpty()) {
                        int capacity = LocationCapacityHelper.getSpareCapacityAtLocation(tree, location);
                        boolean enabled = capacity >= numNodesPerCubic;
                        MenuItemContributions.BasicMenuAction action = controlClientHelper.newCubicAction(location, provisioner, location.getLocation().getDisplayName());
                        action.setEnabled(enabled);
                        parentMenu.add(action);
                        if (enabled) {
                            compatibleLocations.put(location, capacity);
                        }
                    } else {
                        MenuItemContributions.BasicMenuParent submenu = new MenuItemContributions.BasicMenuParent(location.getLocation().getDisplayName());
                        submenu.setHiddenIfNoEnabledChildren(false);
                        parentMenu.add(submenu);
                        addNewCubicItemsForLocations(submenu, numNodesPerCubic, tree, location, children);
                    }
                }
                
                // "Each of the Above" appears only when this level lists more than one location,
                // and it is enabled only when at least two leaves qualified. For example, leaves
                // with capacities 12, 4 and 8 and a cubicSize of 6 give two matches, so it is
                // enabled.
                if (locations.size() > 1) {
                    parentMenu.add(new MenuItemContributions.BasicMenuSeparator());
                    MenuItemContributions.BasicMenuAction action = controlClientHelper.newCubicInAllAction(compatibleLocations, session.getUsesHubLpps(), provisioner, "Each of the Above");
                    action.setEnabled(compatibleLocations.size() > 1);
                    parentMenu.add(action);
                }
            }
            
            // Same recursive layout as the cubic version, but each action adds a fixed numNodes.
            // The compatible leaves go into a set, because a fixed count needs no per-location
            // capacity.
            private void addProvisionItemsForLocations(MenuItemContributions.BasicMenuParent parentMenu, int numNodes, MontereyActiveLocationTreeAdapter tree, MontereyActiveLocation parentLocation, Collection<MontereyActiveLocation> locations) {
                Collection<MontereyActiveLocation> compatibleLocations = new HashSet<MontereyActiveLocation>();
                
                if (parentLocation != null) {
                    ControlClientHelper.AddNodesAction action = controlClientHelper.newAddNodesAction(parentLocation, numNodes, provisioner, "Here");
                    action.setEnabled(LocationCapacityHelper.getSpareCapacityAtLocation(tree, parentLocation) >= numNodes);
                    parentMenu.add(action);
                    if (locations.size() > 1) {
                        parentMenu.add(new MenuItemContributions.BasicMenuSeparator());
                    }
                }
                
                for (MontereyActiveLocation location : locations) {
                    Collection<MontereyActiveLocation> children = tree.getChildrenOf(location);
                    if (children.isEmpty()) {
                        boolean enabled = LocationCapacityHelper.getSpareCapacityAtLocation(tree, location) >= numNodes;
                        ControlClientHelper.AddNodesAction action = controlClientHelper.newAddNodesAction(location, numNodes, provisioner, location.getLocation().getDisplayName());
                        action.setEnabled(enabled);
                        parentMenu.add(action);
                        if (enabled) {
                            compatibleLocations.add(location);
                        }
                    } else {
                        MenuItemContributions.BasicMenuParent submenu = new MenuItemContributions.BasicMenuParent(location.getLocation().getDisplayName());
                        submenu.setHiddenIfNoEnabledChildren(false);
                        parentMenu.add(submenu);
                        addProvisionItemsForLocations(submenu, numNodes, tree, location, children);
                    }
                }
                
                if (locations.size() > 1) {
                    parentMenu.add(new MenuItemContributions.BasicMenuSeparator());
                    MenuItemContributions.BasicMenuAction action = controlClientHelper.newAddNodesInAllAction(compatibleLocations, numNodes, provisioner, "Each of the Above");
                    action.setEnabled(compatibleLocations.size() > 1);
                    parentMenu.add(action);
                }
            }
            
            // Recursive variant in which each action requests that location's full parsed spare
            // capacity. The per-location capacities are kept in a map for the combined action.
            private void addProvisionMaxItemsForLocations(MenuItemContributions.BasicMenuParent parentMenu, MontereyActiveLocationTreeAdapter tree, MontereyActiveLocation parentLocation, Collection<MontereyActiveLocation> locations) {
                Map<MontereyActiveLocation, Integer> compatibleLocations = new HashMap<MontereyActiveLocation, Integer>();
                
                if (parentLocation != null) {
                    String capacityString = LocationCapacityHelper.getSpareCapacityString(tree, parentLocation);
                    int capacity = LocationCapacityHelper.parseCapacityString(capacityString);
                    // The "Here" action requests the parent location's whole parsed capacity, and
                    // its label shows the raw capacity text.
                    ControlClientHelper.AddNodesAction action = controlClientHelper.newAddNodesAction(parentLocation, capacity, provisioner, "Here ("+capacityString+")");
                    parentMenu.add(action);
                    if (locations.size() > 1) {
                        parentMenu.add(new MenuItemContributions.BasicMenuSeparator());
                    }
                }
                
                for (MontereyActiveLocation location : locations) {
                    // Capacity is parsed for every location, but only leaves use it to build an
                    // action or to enter the compatible map.
                    String capacityString = LocationCapacityHelper.getSpareCapacityString(tree, location);
                    int capacity = LocationCapacityHelper.parseCapacityString(capacityString);
                    Collection<MontereyActiveLocation> children = tree.getChildrenOf(location);
                    if (children.isEmpty()) {
                        // A leaf qualifies only with a capacity strictly between 0 and
                        // Integer.MAX_VALUE, the same bounds as the single-location max action.
                        boolean enabled = capacity > 0 && capacity < Integer.MAX_VALUE;
                        ControlClientHelper.AddNodesAction action = controlClientHelper.newAddNodesAction(location, capacity, provisioner, location.getLocation().getDisplayName()+" ("+capacityString+")");
                        action.setEnabled(enabled);
                        parentMenu.add(action);
                        if (enabled) {
                            compatibleLocations.put(location, capacity);
                        }
                    } else {
                        MenuItemContributions.BasicMenuParent submenu = new MenuItemContributions.BasicMenuParent(location.getLocation().getDisplayName());
                        submenu.setHiddenIfNoEnabledChildren(false);
                        parentMenu.add(submenu);
                        addProvisionMaxItemsForLocations(submenu, tree, location, children);
                    }
                }
                
                // As in the other builders, the combined action needs at least two qualifying
                // leaves at this level to be enabled.
                if (locations.size() > 1) {
                    parentMenu.add(new MenuItemContributions.BasicMenuSeparator());
                    MenuItemContributions.BasicMenuAction action = controlClientHelper.newAddMaxNodesInAllAction(compatibleLocations, provisioner, "Each of the Above");
                    action.setEnabled(compatibleLocations.size() > 1);
                    parentMenu.add(action);
                }
            }
        };
        // The bot plumber's time is set from the session's current demo clock before any helper
        // action can use it.
        this.botPlumber.setTime(session.getCurrentDemoClock());
        // The info adapter wraps network info, policy manager and error info, polling at the
        // configured period; release shuts it down.
        this.infoAdapter = new ControlClientInfoAdapter(networkInfo, policyManager, errorInfo, cdmControlClientTool, config.networkInfoPollPeriod);
        // Both legacy views come from the adapter, so they reflect its polled data rather than
        // calling network info directly.
        this.legacyNetworkInfo = infoAdapter.getLegacyNetworkInfo();
        this.legacyTopologyInfo = infoAdapter.getLegacyNetworkTopologyInfo();
        // The helper is created after the menu contributor, which is fine because the menu methods
        // look up this field only when they run.
        this.controlClientHelper = new ControlClientHelper(asyncPlumber, botPlumber, networkInfo, cdmControlClientTool, provisioningContext, config.isLocal);
        this.activityInfo = new Dmn1ActivityInfoFromNetworkActivityModelSet(cdmControlClientTool.getNetworkActivityModelSet());
    }

    /**
     * Only the first call does anything. If initialise has not yet run, infoAdapter is null and no
     * shutdown happens.
     */
    public void release() {
        if (!released.getAndSet(true)) {
            if (infoAdapter != null) infoAdapter.shutdown();
        }
    }
    
    public MenuItemContributions.CloudsoftMenuContributor getMenuContributor() {
        return menuContributor;
    }
    
    /**
     * Message processors cannot be added through this delegate, so every call throws
     * UnsupportedOperationException.
     */
    public void addProcessorOnNodes(MessageProcessor processor) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Accepts any object and does nothing with it; registerListener below behaves the same way.
     */
    public void deregisterListener(Object potentialListener) {
    }
    
    /**
     * Returns a one-element array holding the control node id fixed when the delegate was built.
     */
    public NodeId[] getControlPlaneContactAddresses() {
        return new NodeId[] { controlNodeId };
    }
    
    /**
     * Null until initialise has run.
     */
    public Dmn1ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public DmnPolicyManager getPolicyManager() {
        return policyManager;
    }
    
    /**
     * Returns the legacy wrapper from the info adapter, which is null before initialise.
     * getNetworkInfoNeedsRefactored gives the underlying service instead.
     */
    public LegacyDmn1NetworkInfo getNetworkInfo() {
        return legacyNetworkInfo;
    }
    
    public Dmn1TopologyInfo getTopologyInfo() {
        return legacyTopologyInfo;
    }
    
    public Dmn1PlumberInternalAsync getPlumber() {
        return asyncPlumber;
    }
    
    public Dmn1BotPlumberInternalAsync getBotPlumber() {
        return botPlumber;
    }
    
    public void registerListener(Object potentialListener) {
    }
    
    /**
     * Returns the network info service passed to the constructor, a proxy or the management node's
     * own, rather than the legacy wrapper.
     */
    public Dmn1NetworkInfo getNetworkInfoNeedsRefactored() {
        return networkInfo;
    }
}
