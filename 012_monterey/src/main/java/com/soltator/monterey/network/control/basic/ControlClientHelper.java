/*
 * Builds menu actions that create nodes through an async provisioner and roll them out into a DMN
 * network, for the control client tool. Each factory method wraps the given provisioner in
 * ProvisionerWithProperties, so node-creation requests carry the provisioning context's slave-node
 * properties. Each then returns an action whose run method drives a CdmProgressMonitor. Cubic and
 * global rollout actions create nodes, split the returned list by position into DMN nodes and
 * satellite bots, and pass them to rolloutNodes (plumber) and rolloutBots (bot plumber).
 * Concurrent and global actions run per-location work on a fixed thread pool, one thread each,
 * combined with makeParallel.
 */
package com.soltator.monterey.network.control.basic;

import static com.soltator.monterey.network.basic.DmnLoggers.MANUAL_CHANGES;
import static com.soltator.monterey.network.control.basic.MenuActionUtils.waitForSuccessOrCancelled;
import static com.soltator.util.StringUtils.makeRealString;
import static com.soltator.util.collections.CollectionsUtils.intersection;
import static com.soltator.util.executors.Tasklets.makeParallel;

import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession.CdmProgressMonitor;
import com.soltator.monterey.control.controltool.MenuItemContributions;
import com.soltator.monterey.control.controltool.MenuItemContributions.BasicMenuAction;
import com.soltator.monterey.control.provisioning.ProvisioningContext;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.bot.BotScriptHelpers;
import com.soltator.monterey.network.bot.BotSetConfiguration;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.Dmn1ProvisionerInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets.Tasklet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * For adding actions similar to those used in {@link LocalhostControlClient} to DMN nodes.
 */
public class ControlClientHelper {

    private static final Logger LOG = Loggers.getLogger(LocalhostControlClient.class);
    
    /**
     * The two plumbers and the network info serve the rollout helpers at the end of the class; the
     * tool supplies the session and receives error and completion reports.
     */
    private final Dmn1PlumberInternalAsync plumber;
    private final Dmn1BotPlumberInternalAsync botPlumber;
    private final Dmn1NetworkInfo networkInfo;
    private final CdmControlClientTool cdmControlClientTool;
    private final ProvisioningContext provisioningContext;
    /**
     * ProvisionerWithProperties passes the negation of this flag to getPropertiesForSlaveNode, so
     * a non-local helper asks for properties with that argument true.
     */
    private final boolean isLocal;
    
    public ControlClientHelper(Dmn1PlumberInternalAsync plumber, Dmn1BotPlumberInternalAsync botPlumber, Dmn1NetworkInfo networkInfo, CdmControlClientTool cdmControlClientTool, ProvisioningContext provisioningContext, boolean isLocal) {
        this.plumber = plumber;
        this.botPlumber = botPlumber;
        this.networkInfo = networkInfo;
        this.cdmControlClientTool = cdmControlClientTool;
        this.provisioningContext = provisioningContext;
        this.isLocal = isLocal;
    }
    
    /**
     * Provisioning is used widely in this class. This wrapper class is to inject the right 
     * properties into the destination node, depending on the provisioning context.
     */
    private class ProvisionerWithProperties implements Dmn1ProvisionerInternalAsync {
        
        /**
         * Receives every call, either unchanged or with its properties replaced.
         */
        private final Dmn1ProvisionerInternalAsync delegate;
        
        public ProvisionerWithProperties(Dmn1ProvisionerInternalAsync delegate) {
            this.delegate = delegate;
        }
        
        /**
         * Routes through the three-argument overload, so it gets the same property replacement.
         */
        public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location) {
            return createNodesAt(numNodes, location, new PropertiesContext());
        }
        
        @Override
        public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext nodeProperties) {
            // The caller's nodeProperties argument is not used: every location-based request is
            // sent with the provisioning context's slave-node properties instead, which is why the
            // actions below can pass an empty PropertiesContext.
            PropertiesContext props = provisioningContext.getPropertiesForSlaveNode(!isLocal);
            return delegate.createNodesAt(numNodes, location, props);
        }
        
        @Override
        public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext nodeProperties) {
            // Same replacement for account-and-location requests that supply properties.
            PropertiesContext props = provisioningContext.getPropertiesForSlaveNode(!isLocal);
            return delegate.createNodesAt(numNodes, accountAndLocationId, props);
        }
        
        @Override
        public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId) {
            // Unlike the location overload, this one forwards the call unchanged, with no
            // properties added.
            return delegate.createNodesAt(numNodes, accountAndLocationId);
        }

        @Override
        public DmnFuture<?> findFuture(TaskId id) {
            // Task lookups pass straight through to the wrapped provisioner.
            return delegate.findFuture(id);
        }
    }

    /**
     * Adds the given number of nodes to the named location.
     */
    public AddNodesAction newAddNodesAction(MontereyActiveLocation location, int numNodes, Dmn1ProvisionerInternalAsync provisioner) {
        // Pluralises only when numNodes exceeds 1, e.g. 3 gives "3 nodes in " plus the location's
        // display name, while 1 gives "1 node in ...".
        String label = numNodes + " node" + (numNodes > 1 ? "s" : "") + " in " + location.getLocation().getDisplayName();
        return newAddNodesAction(location, numNodes, provisioner, label);
    }

    /**
     * Adds the given number of nodes to the named location.
     */
    public AddNodesAction newAddNodesAction(MontereyActiveLocation location, int numNodes, Dmn1ProvisionerInternalAsync provisioner, String label) {
        // Wrapping here means a caller may pass a bare provisioner; the action never sees the
        // unwrapped one.
        return new AddNodesAction(label, numNodes, location, new ProvisionerWithProperties(provisioner));
    }

    /**
     * Adds the given number of nodes to each of the given locations, concurrently.
     */
    public MenuItemContributions.BasicMenuAction newAddNodesInAllAction(Collection<MontereyActiveLocation> locations, int numNodes, 
            Dmn1ProvisionerInternalAsync provisioner, String label) {

        // Each location gets its own AddNodesAction sharing the same label, each with a separate
        // wrapper around the same provisioner; the list is then run concurrently, one thread per
        // location.
        List<MenuItemContributions.CloudsoftMenuAction> actions = new ArrayList<>(locations.size());
        for (MontereyActiveLocation location : locations) {
            actions.add(new AddNodesAction(label, numNodes, location, new ProvisionerWithProperties(provisioner)));
        }
        return newConcurrentAction(label, actions);
    }
    
    /**
     * Adds the mapped number of nodes to each location, concurrently.
     */
    public MenuItemContributions.BasicMenuAction newAddMaxNodesInAllAction(Map<MontereyActiveLocation,Integer> locations, 
            Dmn1ProvisionerInternalAsync provisioner, String label) {

        List<MenuItemContributions.CloudsoftMenuAction> actions = new ArrayList<>(locations.size());
        for (Map.Entry<MontereyActiveLocation,Integer> entry : locations.entrySet()) {
            MontereyActiveLocation location = entry.getKey();
            // Unboxes the mapped count, so each location can receive a different number of nodes,
            // e.g. {A=2, B=5} creates two actions adding 2 and 5.
            int numNodes = entry.getValue();
            actions.add(new AddNodesAction(label, numNodes, location, new ProvisionerWithProperties(provisioner)));
        }
        return newConcurrentAction(label, actions);
    }
    
    /**
     * Combines the actions into one that runs them all at once and blocks the caller until the
     * combined callback reports success or failure.
     */
    private MenuItemContributions.BasicMenuAction newConcurrentAction(String label, final Collection<MenuItemContributions.CloudsoftMenuAction> actions) {
        return new MenuItemContributions.BasicMenuAction(label) {
            @Override
            public void run(final CdmProgressMonitor monitor) {
                List<Tasklet> tasks = new LinkedList<Tasklet>();
                // Total work equals the number of actions; each successful action adds one unit.
                monitor.beginTask(label, actions.size());
                // One thread per action, so none waits for a free thread; an empty collection
                // makes newFixedThreadPool throw IllegalArgumentException, since it needs at least
                // one thread.
                final ExecutorService executor = Executors.newFixedThreadPool(actions.size());
                
                for (final MenuItemContributions.CloudsoftMenuAction action : actions) {
                    tasks.add(new Tasklet() {
                            // Each tasklet only submits its action to the pool; the callback
                            // carries the outcome back to makeParallel.
                            @Override public void doRun(final Callback callback) {
                                executor.execute(new Runnable() {
                                        @Override public void run() {
                                            try {
                                                // All actions share this one monitor, so their own
                                                // beginTask, subTask and done calls land on it too.
                                                action.run(monitor);
                                                monitor.worked(1);
                                                callback.onSuccess();
                                            } catch (Exception e) {
                                                // The failure goes to the tasklet's callback before
                                                // it is rethrown on the pool thread, so the combined
                                                // callback still learns of it.
                                                callback.onFailure(e);
                                                throw ExceptionUtils.throwRuntime(e);
                                            }
                                        }
                                    });
                            }
                        });
                }
                
                // Turns makeParallel's callback-based completion into a blocking run: the latch is
                // counted down on either outcome.
                final CountDownLatch latch = new CountDownLatch(1);
                makeParallel(tasks).doRun(new Callback() {
                        @Override public void onSuccess() {
                            monitor.done();
                            // shutdown stops new submissions but lets threads already running
                            // finish.
                            executor.shutdown();
                            latch.countDown();
                        }
                        @Override public void onFailure(Throwable error) {
                            // Failure is signalled by marking the monitor cancelled rather than by
                            // throwing from run.
                            monitor.setCanceled(true);
                            executor.shutdown();
                            latch.countDown();
                        }
                    });
                try {
                    // Blocks the calling thread until the combined callback fires; an interrupt is
                    // rethrown as a runtime exception.
                    latch.await();
                } catch (InterruptedException e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        };
    }
    
    /**
     * Provisions and rolls out a new cubic in the named location.
     * 
     * Includes satellite bots if the session uses hub LPPs.
     */
    public ProvisionAndRolloutCubicAction newCubicAction(MontereyActiveLocation location, Dmn1ProvisionerInternalAsync provisioner) {
        // The label uses the session's hub-LPP flag, while the overload below takes the bot shape
        // from the deployment descriptor's flag.
        boolean usesHubLpps = getSession().getUsesHubLpps();
        // E.g. with hub LPPs the label reads "New Cubic with Satellites in " followed by the
        // location's toString.
        String label = "New Cubic " + (usesHubLpps ? "with Satellites " : "") + "in " + location;
        return newCubicAction(location, provisioner, label);
    }

    /**
     * Provisions and rolls out a new cubic in the named location, with the given label.
     * 
     * Includes satellite bots if the deployment descriptor uses hub LPPs.
     */
    public ProvisionAndRolloutCubicAction newCubicAction(MontereyActiveLocation location, Dmn1ProvisionerInternalAsync provisioner, String label) {
        boolean usesHubLpps = getSession().getDeploymentDescriptor().getUseHubLpps();
        ExternalLppsMode externalLppsMode = getSession().getDeploymentDescriptor().getExternalLppsMode();
        // The shape comes from the descriptor: with hub LPPs and internal LPPs allowed it is
        // 2+2+2+2 plus 2 bots.
        NumNodesConfig numNodes = NumNodesConfig.cubic(usesHubLpps, externalLppsMode);
        return new ProvisionAndRolloutCubicAction(label, location, numNodes, new ProvisionerWithProperties(provisioner));
    }

    /**
     * Provisions and rolls out a new cubic in each of the given locations, one location after another.
     * Satellite bots are included if {@code includeBots} is true.
     */
    public MenuItemContributions.BasicMenuAction newCubicInAllAction(Map<MontereyActiveLocation,Integer> locations, boolean includeBots, 
            Dmn1ProvisionerInternalAsync provisioner, String label) {

        // One cubic action per map key; the caller's includeBots flag, not the session, decides
        // whether bots are in the shape.
        List<MenuItemContributions.CloudsoftMenuAction> actions = new ArrayList<>(locations.size());
        for (Map.Entry<MontereyActiveLocation,Integer> entry : locations.entrySet()) {
            MontereyActiveLocation location = entry.getKey();
            // The LPP mode is re-read from the session for every entry.
            ExternalLppsMode externalLppsMode = getSession().getDeploymentDescriptor().getExternalLppsMode();
            // Every location gets a new wrapper around the same provisioner.
            actions.add(new ProvisionAndRolloutCubicAction(label, location, NumNodesConfig.cubic(includeBots, externalLppsMode), new ProvisionerWithProperties(provisioner)));
        }
        
        return new MenuItemContributions.BasicMenuAction(label) {
            @Override
            public void run(CdmProgressMonitor monitor) {
                // Unlike the add-nodes variants, these run one after another on the calling
                // thread, all against the same monitor.
                for (MenuItemContributions.CloudsoftMenuAction action : actions) {
                    action.run(monitor);
                }
            }
        };
    }

    /**
     * Brings each of the given locations up to a full cubic.
     */
    public MenuItemContributions.CloudsoftMenuAction newRolloutGloballyAction(Collection<MontereyActiveLocation> locations, Dmn1ProvisionerInternalAsync provisioner) {
        boolean usesHubLpps = getSession().getUsesHubLpps();
        ExternalLppsMode externalLppsMode = getSession().getDeploymentDescriptor().getExternalLppsMode();
        // No spares here, so each location is topped up only to the plain cubic shape.
        NumNodesConfig numPerGeog = NumNodesConfig.cubic(usesHubLpps, externalLppsMode);
        return newRolloutGloballyAction(locations, numPerGeog, new ProvisionerWithProperties(provisioner));
    }

    /**
     * Brings each of the given locations up to a full cubic with 4 spares, then activates
     * the bots for trading globally.
     */
    public MenuItemContributions.CloudsoftMenuAction newTradeGloballyAction(Collection<MontereyActiveLocation> locations, Dmn1ProvisionerInternalAsync provisioner) {
        boolean usesHubLpps = getSession().getUsesHubLpps();
        ExternalLppsMode externalLppsMode = getSession().getDeploymentDescriptor().getExternalLppsMode();
        // Same shape as the plain rollout plus 4 spares per location, e.g. with hub LPPs and
        // internal LPPs allowed: 2+2+2+2, 2 bots and 4 spares.
        NumNodesConfig numPerGeog = NumNodesConfig.cubicWithSpares(usesHubLpps, externalLppsMode, 4);
        MenuItemContributions.CloudsoftMenuAction rolloutGloballyAction = newRolloutGloballyAction(locations, numPerGeog, new ProvisionerWithProperties(provisioner));
        // The rollout action is wrapped so bots are configured only after the rollout signals
        // done.
        return newTradeGloballyAction(rolloutGloballyAction);
    }

    /**
     * Lets the caller supply any shape instead of the standard cubic one.
     */
    public MenuItemContributions.CloudsoftMenuAction newCustomTopologyAction(String label, MontereyActiveLocation location, NumNodesConfig numNodes, Dmn1ProvisionerInternalAsync provisioner) {
        return new ProvisionAndRolloutCubicAction(label, location, numNodes, new ProvisionerWithProperties(provisioner));
    }
    
    public MenuItemContributions.CloudsoftMenuAction newRolloutGloballyAction(Collection<MontereyActiveLocation> locations, NumNodesConfig numPerGeog, Dmn1ProvisionerInternalAsync provisioner) {
        String label = "Roll-out Globally";
        return new RolloutGloballyAction(label, locations, numPerGeog, new ProvisionerWithProperties(provisioner));
    }
    
    public MenuItemContributions.CloudsoftMenuAction newTradeGloballyAction(MenuItemContributions.CloudsoftMenuAction rolloutGloballyAction) {
        String label = "Roll-out Globally and Activate Bots";
        return new TradeGloballyAction(label, rolloutGloballyAction);
    }

    /**
     * Stores the information required for creating new nodes in a location.
     */
    public static class AddNodesAction extends BasicMenuAction {

        private final MontereyActiveLocation location;
        private final int numNodes;
        /**
         * The factory methods supply an already-wrapped provisioner here.
         */
        private Dmn1ProvisionerInternalAsync provisioner;

        public AddNodesAction(String label, int numNodes, MontereyActiveLocation location, Dmn1ProvisionerInternalAsync provisioner) {
            super(label);
            this.location = location;
            this.numNodes = numNodes;
            this.provisioner = provisioner;
        }

        @Override
        public void run(CdmProgressMonitor monitor) {
            if (MANUAL_CHANGES.isLoggable(Level.INFO)) {
                // Logs to the manual-changes logger; the guard skips building the message when
                // INFO is off.
                MANUAL_CHANGES.log(Level.INFO, "MANUAL Provision " + numNodes + " in " + location.getLocation().getId());
            }
            try {
                // When the provisioner came from this helper's factory methods,
                // ProvisionerWithProperties replaces these empty properties.
                DmnFuture<?> future = provisioner.createNodesAt(numNodes, location, new PropertiesContext());
                // Only the creation future is waited on via waitForSuccessOrCancelled; this action
                // does no rollout.
                waitForSuccessOrCancelled(future, monitor);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Error provisioning "+numNodes+" nodes in location "+location, e);
                // Errors are logged with count and location and then rethrown, so monitor.done()
                // below runs only when no exception occurs.
                throw ExceptionUtils.throwRuntime(e);
            }
            monitor.done();
        }
    }

    /**
     * The number of nodes of each type to provision per location.
     */
    public static class NumNodesConfig {
        /**
         * Makes a config of two each of LPP, MR, M and TP, plus two satellite bots if {@code usesHubLpps}
         * is true. If the LPPs mode does not allow internal LPPs then no LPPs or bots are included.
         */
        public static NumNodesConfig cubic(boolean usesHubLpps, ExternalLppsMode lppsMode) {
            // When the mode forbids internal LPPs, both LPPs and bots drop to 0 even if
            // usesHubLpps is true, giving 0+2+2+2 with no bots.
            if (!lppsMode.allowsInternalLpps()) {
                return new NumNodesConfig(0, 2, 2, 2, 0, 0, usesHubLpps);
            } else {
                // Bots are added only with hub LPPs: cubic(true, mode) gives 2+2+2+2 with 2 bots,
                // cubic(false, mode) the same with none.
                return new NumNodesConfig(2, 2, 2, 2, (usesHubLpps ? 2 : 0), 0, usesHubLpps);
            }
        }

        /**
         * As {@link #cubic(boolean, ExternalLppsMode)}, but includes {@code numSpares} spare nodes.
         */
        public static NumNodesConfig cubicWithSpares(boolean usesHubLpps, ExternalLppsMode lppsMode, int numSpares) {
            if (!lppsMode.allowsInternalLpps()) {
                // Spares are kept in this branch too, so cubicWithSpares(true, mode, 4) here gives
                // 0+2+2+2, no bots, 4 spares.
                return new NumNodesConfig(0, 2, 2, 2, 0, numSpares, usesHubLpps);
            } else {
                return new NumNodesConfig(2, 2, 2, 2, (usesHubLpps ? 2 : 0), numSpares, usesHubLpps);
            }
        }
        
        /**
         * Package-visible; the rollout actions in this class read these fields directly.
         */
        final int lpps;
        final int mrs;
        final int ms;
        final int tps;
        final int bots;
        final int spares;
        /**
         * Carried through even when bots is 0; it controls whether rollouts treat LPPs as hubs and
         * whether the bot step runs.
         */
        final boolean useHubLpps;
        
        public NumNodesConfig(int lpps, int mrs, int ms, int tps, int bots, int spares, boolean useHubLpps) {
            this.lpps = lpps;
            this.mrs = mrs;
            this.ms = ms;
            this.tps = tps;
            this.bots = bots;
            this.spares = spares;
            this.useHubLpps = useHubLpps;
        }
        
        @Override
        public String toString() {
            // E.g. a hub cubic with 4 spares prints "2+2+2+2(2 bots,4 spares,hubs)".
            return lpps+"+"+mrs+"+"+ms+"+"+tps+"("+bots+" bots,"+spares+" spares,"+(useHubLpps?"hubs":"non-hubs")+")";
        }
        
        /**
         * Excluding bots or spares.
         */
        public int getSizeExcludingBots() {
            // The nodes the plumber rolls out, e.g. 8 for a full cubic.
            return (lpps + mrs + ms + tps);
        }

        /**
         * Including those bots, but excluding spares.
         */
        public int getSizeIncludingBots() {
            return getSizeExcludingBots() + bots;
        }
        
        /**
         * Including bots and spares.
         */
        public int getSizeTotal() {
            // The number of nodes requested when provisioning from scratch, e.g. 8 + 2 bots + 4
            // spares = 14.
            return getSizeIncludingBots() + spares;
        }
    }
    
    /**
     * To add a new "cubic" in a given location.
     */
    public class ProvisionAndRolloutCubicAction extends BasicMenuAction {
        private final MontereyActiveLocation location;
        private final NumNodesConfig numNodes;
        private final Dmn1ProvisionerInternalAsync provisioner;

        public ProvisionAndRolloutCubicAction(String label, MontereyActiveLocation location, NumNodesConfig numNodes, Dmn1ProvisionerInternalAsync action) {
            super(label);
            this.location = location;
            this.numNodes = numNodes;
            this.provisioner = action;
        }

        @Override
        public void run(CdmProgressMonitor monitor) {
            if (MANUAL_CHANGES.isLoggable(Level.INFO)) {
                MANUAL_CHANGES.log(Level.INFO, "MANUAL Provisioning and rolling out "+getLabel());
            }

            // The created list is split by position: the first sizeNoBots nodes take DMN roles,
            // the next bots become satellites, and any rest (the spares) is left unassigned.
            int sizeNoBots = numNodes.getSizeExcludingBots();
            int sizeTotal = numNodes.getSizeTotal();
            @SuppressWarnings("resource")
            DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(sizeTotal, location, new PropertiesContext());
            try {
                @SuppressWarnings("resource")
                Collection<NodeId> rawNodesToUse = waitForSuccessOrCancelled(future, monitor);
                // If the monitor is cancelled by now, rollout is skipped entirely but monitor.done
                // below is still reached.
                if (!monitor.isCanceled()) {
                    // Copied into an ArrayList so subList views can be taken by index.
                    List<NodeId> nodesToUse = new ArrayList<NodeId>(rawNodesToUse);
                    if (nodesToUse.size() < sizeTotal) {
                        // A short result is reported but not fatal; the split below works with
                        // whatever arrived.
                        cdmControlClientTool.onNodeError("Insufficient nodes to rollout full new cubic to "+location.getLocation().getDisplayName()+" (required "+sizeTotal+", but have "+nodesToUse.size()+"); attempting partial rollout", null);
                    }
                    
                    // Indices are clamped to the list length so subList stays in range. E.g. with
                    // 2+2+2+2 plus 2 bots and 9 nodes back, DMN gets indices 0..8 and bots 8..9
                    // (one node); with 6 back, DMN gets all 6 and bots none.
                    int dmnNodesUpperIndex = Math.min(nodesToUse.size(), sizeNoBots);
                    int botsUpperIndex = Math.min(nodesToUse.size(), dmnNodesUpperIndex + numNodes.bots);
                    List<NodeId> nodesToUseForDmn = nodesToUse.subList(0, dmnNodesUpperIndex);
                    List<NodeId> nodesToUseForBots = nodesToUse.subList(dmnNodesUpperIndex, botsUpperIndex);
                    
                    // The shape passed is the configured one, not the number of nodes actually
                    // received.
                    rolloutNodes(nodesToUseForDmn, numNodes.lpps, numNodes.mrs, numNodes.ms, numNodes.tps, numNodes.useHubLpps, monitor);
                    
                    // Bots are rolled out only with hub LPPs and at least one node left for them.
                    if (numNodes.useHubLpps && !nodesToUseForBots.isEmpty()) {
                        rolloutBots(nodesToUseForBots, monitor);
                    }
                }
            } catch (Exception e) {
                // Failures from waiting or rollout propagate as runtime exceptions, skipping
                // monitor.done.
                throw ExceptionUtils.throwRuntime(e);
            }
            monitor.done();
        }
    }

    /**
     * Calls {@link RolloutGloballyAction}, on completion of which activates bots for trading globally.
     */
    public class TradeGloballyAction extends BasicMenuAction {
        
        /** The action from {@link RolloutGloballyAction} */
        private final MenuItemContributions.CloudsoftMenuAction rolloutGloballyAction;

        public TradeGloballyAction(String label, MenuItemContributions.CloudsoftMenuAction rolloutGloballyAction) {
            super(label);
            this.rolloutGloballyAction = rolloutGloballyAction;
        }

        @Override
        public void run(final CdmProgressMonitor monitor) {
            // With a count of 1, the first done or setCanceled from the wrapped rollout releases
            // the wait; this is needed because RolloutGloballyAction.run does not itself wait for
            // its parallel callback.
            final CountDownLatch latch = new CountDownLatch(1);
            // The wrapper forwards progress to the real monitor but keeps done to itself, so only
            // this action finishes the outer monitor.
            rolloutGloballyAction.run(new CdmProgressMonitor() {
                    @Override public void done() {
                        latch.countDown();
                    }
                    @Override public void worked(int work) {
                        monitor.worked(work);
                    }
                    @Override public void subTask(String name) {
                        monitor.subTask(name);
                    }
                    @Override public void setCanceled(boolean canceled) {
                        // Cancellation is both forwarded and used to release the latch, so a
                        // failed rollout does not leave this thread waiting forever.
                        monitor.setCanceled(canceled);
                        latch.countDown();
                    }
                    @Override public boolean isCanceled() {
                        return monitor.isCanceled();
                    }
                    @Override public void beginTask(String name, int totalWork) {
                        monitor.beginTask(name, totalWork);
                    }
                });
            LOG.info("Waiting for rollout to complete, before configuring bots...");
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
            // A cancelled or failed rollout ends here without touching bots and without calling
            // done.
            if (monitor.isCanceled()) return;
            
            LOG.info("Configuring bots for trading globally");
            BotSetConfiguration<Object, Object> bots = getSession().getBotSetConfiguration();
            // The notional maximum bot rate, computed from the session and the current bot set, is
            // formatted by makeRealString and embedded in the trading-day script.
            String m = makeRealString(BotScriptHelpers.computeNotionalMaxBotRate(getSession(), bots), 5, 2, 0);
            try {
                // The script is first set as the candidate and then applied through the session.
                bots.setScriptCandidate(BotScriptHelpers.getTradingDayScript(m), null);
                BotScriptHelpers.applyScriptCandidate(getSession(), bots);
            } catch (RuntimeException e) {
                // Runtime failures while configuring bots are only logged, so monitor.done below
                // still runs.
                LOG.log(Level.SEVERE, "Failed to configure bots for trading globally: " + e, e);
            }

            monitor.done();
        }
    }

    /**
     * Brings each of the given locations, in parallel, up to the configured number of nodes of each type,
     * reusing the spare nodes already there and creating new nodes for the rest.
     */
    public class RolloutGloballyAction extends BasicMenuAction {
        /**
         * The desired per-location shape; counts already present in a location are subtracted from
         * it.
         */
        private NumNodesConfig numPerGeog;
        private final Collection<MontereyActiveLocation> locations;
        private final Dmn1ProvisionerInternalAsync provisioner;
        private final boolean useHubLpps;

        public RolloutGloballyAction(String label, Collection<MontereyActiveLocation> locations, NumNodesConfig numPerGeog, Dmn1ProvisionerInternalAsync action) {
            super(label);
            this.locations = locations;
            this.numPerGeog = numPerGeog;
            // The hub-LPP mode is taken from the shape so that rolloutNodes and the bot step agree
            // with it.
            this.useHubLpps = numPerGeog.useHubLpps;
            this.provisioner = action;
        }

        @Override
        public void run(final CdmProgressMonitor monitor) {
            if (MANUAL_CHANGES.isLoggable(Level.INFO)) {
                MANUAL_CHANGES.log(Level.INFO, "MANUAL Rolling out globally");
            }

            List<Tasklet> tasks = new LinkedList<Tasklet>();
            // One unit of work per location.
            monitor.beginTask("Rollout Globally", locations.size());
            // One thread per location; as in newConcurrentAction, an empty collection makes the
            // pool constructor throw.
            final ExecutorService executor = Executors.newFixedThreadPool(locations.size());
            
            for (final MontereyActiveLocation location : locations) {
                tasks.add(new Tasklet() {
                        @Override public void doRun(final Callback callback) {
                            executor.execute(new Runnable() {
                                    @Override public void run() {
                                        // If this throws, the failure is reported through the
                                        // callback before rethrowing, so setCanceled still reaches
                                        // the monitor.
                                        try {
                                            upgradeLocationTo(monitor, location);
                                            monitor.worked(1);
                                            callback.onSuccess();
                                        } catch (Exception e) {
                                            callback.onFailure(e);
                                            throw ExceptionUtils.throwRuntime(e);
                                        }
                                    }
                                });
                        }
                    });
            }
            // run does not wait here: completion is signalled only through monitor.done on success
            // or setCanceled(true) on failure, which is what TradeGloballyAction waits on.
            makeParallel(tasks).doRun(new Callback() {
                @Override public void onSuccess() {
                    monitor.done();
                    executor.shutdown();
                }
                @Override public void onFailure(Throwable error) {
                    monitor.setCanceled(true);
                    executor.shutdown();
                }
            });
        }
        
        private void upgradeLocationTo(CdmProgressMonitor monitor, MontereyActiveLocation location) {
            // Snapshot of the node ids in the location, taken before any new nodes are created;
            // all needed counts below come from it.
            Collection<NodeId> nodesInLocationBefore = getNodesInLocation(location);
            
            // Each need is target minus present, floored at 0, so surplus nodes of one type never
            // reduce another type's need.
            int numLppsNeeded = Math.max(0, numPerGeog.lpps - countOfType(nodesInLocationBefore, Dmn1NodeType.LPP));
            int numMrsNeeded = Math.max(0, numPerGeog.mrs - countOfType(nodesInLocationBefore, Dmn1NodeType.MR));
            int numMsNeeded = Math.max(0, numPerGeog.ms - countOfType(nodesInLocationBefore, Dmn1NodeType.M));
            int numTpsNeeded = Math.max(0, numPerGeog.tps - countOfType(nodesInLocationBefore, Dmn1NodeType.TP));
            int numBotsNeeded = Math.max(0, numPerGeog.bots - countOfType(nodesInLocationBefore, Dmn1NodeType.SATELLITE_BOT));
            int numSparesNeeded = Math.max(0, numPerGeog.spares - countOfType(nodesInLocationBefore, Dmn1NodeType.SPARE));
            // Example: target 2+2+2+2, 2 bots, 4 spares; the location holds 1 LPP, 2 MRs and 1
            // spare. The needs are 1 LPP, 0 MRs, 2 Ms, 2 TPs, 2 bots and 3 spares, so 10 new nodes
            // are created.
            int numNewSparesRequired = numLppsNeeded + numMrsNeeded + numMsNeeded + numTpsNeeded + numBotsNeeded + numSparesNeeded;
            
            LOG.info("Rolling out to "+location+", "+numPerGeog+", "+(numNewSparesRequired > 0 ? "requiring "+numNewSparesRequired+" new nodes to be created, " : "")+"new LPPs="+numLppsNeeded+", MRs="+numMrsNeeded+", Ms="+numMsNeeded+", TPs="+numTpsNeeded+", bots="+numBotsNeeded+", spares="+numSparesNeeded+"; useHubLpps="+useHubLpps);
            
            // Existing spares come first in the list, so they are the first to be given roles.
            List<NodeId> nodesToUse = getOfType(nodesInLocationBefore, Dmn1NodeType.SPARE);
            // When nothing is missing, no nodes are created and nothing is rolled out for this
            // location.
            if (numNewSparesRequired > 0) {
                monitor.subTask("Creating "+numNewSparesRequired+" node"+(numNewSparesRequired!=1?"s":"")+" in "+location.getLocation().getDisplayName());
                @SuppressWarnings("resource")
                DmnFuture<Collection<NodeId>> future = provisioner.createNodesAt(numNewSparesRequired, location, new PropertiesContext());
                try {
                    @SuppressWarnings("resource")
                    Collection<NodeId> createdNodesToUse = waitForSuccessOrCancelled(future, monitor);
                    // On cancellation the location keeps whatever was created and nothing is
                    // rolled out.
                    if (monitor.isCanceled()) return;
                    
                    nodesToUse.addAll(createdNodesToUse);
                    // The expected size counts all target spares, since existing ones are already
                    // in the list; in the example, 1 existing + 10 created = 11, matching
                    // 1+0+2+2+2+4.
                    int numSparesNeededNow = numLppsNeeded + numMrsNeeded + numMsNeeded + numTpsNeeded + numBotsNeeded + numPerGeog.spares;
                    if (nodesToUse.size() < numSparesNeededNow) {
                        cdmControlClientTool.onNodeError("Insufficient nodes to rollout cubic to "+location.getLocation().getDisplayName()+" (required "+numSparesNeededNow+", but have "+nodesToUse.size()+"); attempting partial rollout", null);
                    }
                    
                    // In the same example DMN roles get indices 0..5, bots 5..7, and the last 4
                    // nodes stay spares; clamping to the list size keeps subList in range when
                    // fewer arrive.
                    int dmnNodesUpperIndex = Math.min(nodesToUse.size(), numLppsNeeded+numMrsNeeded+numMsNeeded+numTpsNeeded);
                    int botsNodesUpperIndex = Math.min(nodesToUse.size(), dmnNodesUpperIndex + numBotsNeeded);
                    List<NodeId> nodesToUseForDmn = nodesToUse.subList(0, dmnNodesUpperIndex);
                    List<NodeId> nodesToUseForBots = nodesToUse.subList(dmnNodesUpperIndex, botsNodesUpperIndex);
                    
                    // Only the missing counts are rolled out, so existing LPPs, MRs, Ms and TPs
                    // stay as they are.
                    rolloutNodes(nodesToUseForDmn, numLppsNeeded, numMrsNeeded, numMsNeeded, numTpsNeeded, useHubLpps, monitor);
                    // Runs whenever useHubLpps is set, whatever the size of the bot list.
                    if (useHubLpps) {
                        rolloutBots(nodesToUseForBots, monitor);
                    }
                    
                } catch (Exception e) {
                    // Rethrown so the pool task reports failure through its callback and the
                    // global run ends cancelled.
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
        }
        
        private List<NodeId> getOfType(Collection<NodeId> contenders, Dmn1NodeType type) {
            // Keeps only the candidates that the network info lists under the given type, looked
            // up across the whole network.
            Collection<NodeId> result = intersection(contenders, networkInfo.getAllOfType(type));
            return new ArrayList<NodeId>(result);
        }
        private int countOfType(Collection<NodeId> contenders, Dmn1NodeType type) {
            return getOfType(contenders, type).size();
        }
    }
    

    /**
     * Shared by the cubic and global rollouts; the four counts form the shape the plumber applies
     * to the given nodes.
     */
    private void rolloutNodes(List<NodeId> nodesToUse, int lppCount, int mrCount, int mCount, int tpCount, boolean useHubLpps, CdmProgressMonitor monitor) {
        // Checked only when assertions are enabled: the list length must equal the shape's total.
        assert nodesToUse.size() == lppCount+mrCount+mCount+tpCount : "Insufficient nodes for rollout: nodesToUse="+nodesToUse+"; lppCount"+lppCount+"; mrCount="+mrCount+"; mCount="+mCount+"; tpCount="+tpCount;
        try {
            // Restarts the task on the given monitor, which may be shared with the calling action.
            monitor.beginTask("Rolling-out Monterey nodes", 2);
            monitor.subTask("Initializing nodes");
            DmnFuture<Collection<NodeId>> future = plumber.rolloutNodes(
                    new NodesRolloutConfiguration.Builder()
                        .nodesToUse(nodesToUse)
                        .shape(lppCount, mrCount, mCount, tpCount)
                        .workrateReporting(getSession().getWorkrateReportPeriod())
                        .build());
            // Waits on the plumber's future via waitForSuccessOrCancelled; future.isCancelled then
            // decides whether to continue.
            waitForSuccessOrCancelled(future, monitor);
            // A cancelled future returns early, so onRolloutCompleted is not called in that case.
            if (future.isCancelled()) return;
            monitor.worked(1);
        } catch (Exception e) {
            // Errors go to the tool rather than being thrown, so callers continue and
            // onRolloutCompleted below still runs.
            onNodeError("Error rolling out Monterey nodes", e);
        }

        cdmControlClientTool.onRolloutCompleted();
    }

    
    private AbstractDmnControlClientSession getSession() {
        // The cast requires the tool's session to be an AbstractDmnControlClientSession; any other
        // type throws ClassCastException.
        return (AbstractDmnControlClientSession) cdmControlClientTool.getSession();
    }
    
    private void rolloutBots(List<NodeId> nodesToUse, CdmProgressMonitor monitor) {
        try {
            monitor.beginTask("Rolling-out bots", 1);
            monitor.subTask("Initializing satellite nodes");
            @SuppressWarnings("resource")
            DmnFuture<Object> future = botPlumber.newBot(nodesToUse, getSession().getWorkrateReportPeriod());
            waitForSuccessOrCancelled(future, monitor);
            // As in rolloutNodes, cancellation returns silently.
            if (future.isCancelled()) return;
            monitor.worked(1);
        } catch (Exception e) {
            // Failures go to the tool and are not rethrown, so the calling action carries on to
            // monitor.done.
            onNodeError("Error rolling out bots to nodes "+nodesToUse, e);
        }
    }
    
    private void onNodeError(String summary, Throwable cause) {
        cdmControlClientTool.onNodeError(summary, cause);
    }

    private Collection<NodeId> getNodesInLocation(MontereyActiveLocation location) {
        List<NodeId> result = new ArrayList<NodeId>();
        // Scans every node summary in the network; LocationUtils.containsLocation, given the
        // requested location first, decides membership.
        for (NodeSummary node : networkInfo.getNodeSummaries().values()) {
            if (LocationUtils.containsLocation(location, node.getMontereyLocation())) {
                result.add(node.getNodeId());
            }
        }
        // Ordered as the summaries map iterates; empty when no node matches.
        return result;
    }
}
