/*
 * Acts as the management node's entry point for changing the network's topology: it validates each
 * request against the observed and expected topologies, then either hands it to the rollout
 * controller or builds a handover or switchover transition and runs it through the transition
 * manager. The constructor wires the shared observed topology, expected topology, node-down
 * detector, resilience manager and comms into those collaborators, and registers the handover and
 * switchover processors on the host node. Transition listeners write each start, completion,
 * supersession and failure back into the observed topology and then call the caller's callback. A
 * daemon thread started during construction pushes the control-plane clock to bot users until
 * dispose sets the disposed flag and interrupts it.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.PropertiesWorkrateItem;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.api.MetricSupport;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotBehaviourForStopping;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeTransitionInfo;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.NodeGroupInitialisationConfiguration;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.network.dynamic.ClearingException;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.StringUtils;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

class ManagementNodePlumber {

    private static final Logger LOG = Loggers.getLoggerForClass();

    /**
     * Sleep between periodic clock pushes by the background thread: 10000 ms, so the first push
     * comes about ten seconds after construction and the next ones about ten seconds after each
     * push ends.
     */
    public static final long CLOCK_SYNCH_PERIOD_MILLIS = 10000;
    
    // FIXME Externalise config
    // Grace period during which the nodeDownDetector ignores nodes being released.
    private static final long IGNORE_NODE_DOWN_ON_RELEASE_DURATION = 30*1000;
    
    /**
     * Host node on which the handover and switchover processors are added and later removed.
     */
    private final BasicNode node;

    private final ManagementNodeSegmentInfo segmentInfo;
    private final ManagementNodeObservedTopology networkInfo;
    private final ManagementNodeExpectedTopology expectedTopology;
    private final NodeDownDetector nodeDownDetector;
    private final TransitionManager transitionManager;
    private final CdmClock clock;
    private final SimpleNodeComms comms;

    /**
     * Taken once from the deployment descriptor at construction; it decides whether
     * configureAllBots targets bots or LPPs, and every rolloutBots overload throws when it is
     * FALSE.
     */
    private final UseHubLpps useSatellites;
    /**
     * EXCLUSIVE forbids rolling out LPPs or LPP backups and registering satellite LPPs; NONE
     * forbids registering external LPPs.
     */
    private final ExternalLppsMode externalLppsMode;

    private final RouterSwitchoverControlProcessor switchoverControlProcessor;
    private final RolloutController rolloutController;

    /**
     * Not final because injectDeploymentDescriptor replaces it; the handover listeners read this
     * field when they fire, not when they are created.
     */
    private HandoverControlProcessor handoverControlProcessor;
    private final RolloutStrategy rolloutStrategy;
    private final ResilienceManager resilienceManager;
    private final DisasterListener disasterListener;

    /**
     * Started at the end of the constructor and stopped by dispose through the disposed flag plus
     * an interrupt.
     */
    private final Thread botMockClockSynchThread;
    /**
     * Read by the clock thread's loop on each pass, so setting it ends the loop after the current
     * sleep.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    public ManagementNodePlumber(
            BasicNode node, 
            ManagementNodeSegmentInfo segmentInfo,
            ManagementNodeObservedTopology networkInfo, 
            ManagementNodeExpectedTopology expectedTopology,
            NodeDownDetector nodeDownDetector,
            ResilienceManager resilienceManager,
            DisasterListener disasterListener,
            CdmClock clock,
            SimpleNodeComms comms,
            ManagementNodeConfig.TransitionConfig transitionConfig,
            MontereyDeploymentDescriptor deploymentDescriptor) {
        
        this.node = node;
        
        this.segmentInfo = segmentInfo;
        this.networkInfo = networkInfo;
        this.expectedTopology = expectedTopology;
        this.nodeDownDetector = nodeDownDetector;
        this.clock = clock;
        this.resilienceManager = resilienceManager;
        this.disasterListener = disasterListener;
        this.comms = comms;
        
        // Turns the descriptor's boolean into the enum compared against elsewhere in this class.
        this.useSatellites = deploymentDescriptor.getUseHubLpps() ?
        		UseHubLpps.TRUE :
        		UseHubLpps.FALSE;
        this.externalLppsMode = deploymentDescriptor.getExternalLppsMode();
        
        this.switchoverControlProcessor = new RouterSwitchoverControlProcessor(networkInfo, resilienceManager, comms);
        // The recovery object is not kept by this class; only the transition manager holds it.
        NetworkRecovery networkRecovery =
                new NetworkRecoveryImpl(expectedTopology, resilienceManager, disasterListener, comms);
        
        // Built before the rollout controller because the controller receives this same transition
        // manager.
        this.transitionManager = new TransitionManager(expectedTopology, nodeDownDetector, networkRecovery, disasterListener, transitionConfig);
        // Lets the rollout controller start migrations and switchovers through this class's
        // validated paths; each call makes a fresh random 8-character task id, so these operations
        // never reuse an id supplied by a caller.
        RolloutController.BetterMutator mutator = new RolloutController.BetterMutator() {
            @Override
            public void migrateSegment(String segment, NodeId destination, Callback callback) {
                ManagementNodePlumber.this.migrateSegment(segment, destination, StringUtils.makeRandomId(8), callback);
            }
            @Override
            public void routerSwitchover(NodeId input, NodeId newTarget, Callback callback) {
                ManagementNodePlumber.this.routerSwitchover(input, newTarget, StringUtils.makeRandomId(8), callback);
            }
        };
        this.rolloutStrategy = new RolloutStrategyImpl(networkInfo);
		// PUB_SUB gets a processor built from the observed topology alone; any other transport
		// gets one that also uses comms and the resilience manager.
		if (deploymentDescriptor.getNodeTransport() == NodeTransport.PUB_SUB) {
			this.handoverControlProcessor = new HandoverControlProcessorForPubSub(networkInfo);
		} else {
			this.handoverControlProcessor = new HandoverControlProcessorForUniDir(networkInfo, comms, resilienceManager);
		}
        this.rolloutController = new RolloutController(
                segmentInfo, 
                expectedTopology, 
                networkInfo, 
                comms, 
                resilienceManager, 
                transitionManager, 
                mutator, 
                rolloutStrategy, 
                deploymentDescriptor);
        
        // The initial processors are registered with the node here. injectDeploymentDescriptor
        // removes the old handover processor from the node and registers its replacement.
        node.addProcessor(handoverControlProcessor);
        // The switchover processor is registered once and never replaced, unlike the handover one.
        node.addProcessor(switchoverControlProcessor);
        
        // The clock thread is started last, once every field it reads (disposed, clock,
        // networkInfo, comms) has been assigned.
        this.botMockClockSynchThread = newBotMockClockSynchThread();            
    }

    /**
     * Replaces the handover control processor to match the descriptor's node transport,
     * and passes the descriptor on to the rollout controller.
     */
    public void injectDeploymentDescriptor(MontereyDeploymentDescriptor deploymentDescriptor) {
        // The old processor is removed before the field is reassigned, so the node never holds two
        // handover processors at once.
        node.removeProcessor(handoverControlProcessor);
		if (deploymentDescriptor.getNodeTransport() == NodeTransport.PUB_SUB) {
			this.handoverControlProcessor = new HandoverControlProcessorForPubSub(networkInfo);
		} else {
			this.handoverControlProcessor = new HandoverControlProcessorForUniDir(networkInfo, comms, resilienceManager);
		}
        node.addProcessor(handoverControlProcessor);
        // Any handover listener that fires after this point calls onHandoverComplete on the new
        // processor, because it reads the field.
        this.rolloutController.injectDeploymentDescriptor(deploymentDescriptor);
    }

    /**
     * FIXME Should we wait for the transitions to complete?
     */
    public void dispose() {
        // Set before the interrupt so that a loop already past its sleep stops at its next check
        // instead of sleeping again.
        disposed.set(true);
        LOG.info("Disposing plumber, " + this);
        // Processors are removed before the transition manager is released, so the node stops
        // sending handover and switchover traffic to this plumber first.
        if (node != null && handoverControlProcessor != null) {
            node.removeProcessor(handoverControlProcessor);
        }
        if (node != null && switchoverControlProcessor != null) {
            node.removeProcessor(switchoverControlProcessor);
        }
        // An interrupt arriving during sleep throws InterruptedException, which ends the thread's
        // run method.
        botMockClockSynchThread.interrupt(); 
        LOG.info("Disposing plumber " + this + "->transitionManager");
        if (transitionManager != null) {
            LOG.info("Disposing plumber" + this + "->transitionManager, calling");
        	transitionManager.release();
        }
        else {
            LOG.info("Disposing plumber" + this + "->transitionManager skipped, null");
            
        }
    }

    public void dumpDiagnostics() {
        // Writes the transition manager's state to this class's logger at INFO; also called by
        // waitForAllTransitionsComplete on timeout.
        transitionManager.dumpDiagnostics(LOG, Level.INFO);
    }

    public void configureAllBots(BotBehaviour<?, ?> behaviour) {
        // With satellites the targets are the satellite bots; without them the LPPs themselves
        // receive the bot behaviour.
        Collection<NodeId> bots = (useSatellites == UseHubLpps.TRUE) ?
            networkInfo.getAllBots() : networkInfo.getAllLpps();
    	configureBots(bots, behaviour);
    }
    
    public void configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
    	rolloutController.configureBotsBehaviour(bots, behaviour);
    }
    
    /**
     * Package-level access to the transition manager, which holds the mutex used by runWithMutex.
     */
    TransitionManager getTransitionMutexHandler() {
        return transitionManager;
    }
    
    /**
     * Checks the requested counts before any nodes are assigned; this overload then goes straight
     * to the controller, so it skips the private overload's list check and its TOPOLOGY log line.
     */
    public void rolloutNodes(NodesRolloutConfiguration config) {
        if (externalLppsMode == ExternalLppsMode.EXCLUSIVE && (config.lpps > 0 || config.lppBackups > 0)) {
            throw new IllegalArgumentException("Cannot rollout LPPs or LPP-backups when using exclusively external-lpps: "+config);
        }
        
        NodesRolloutProceduralConfiguration nc = rolloutStrategy.assignNodes(config);
        rolloutController.rolloutNodes(nc);
    }
    
    /**
     * Unlike the count-based overload, this one does no check itself and relies on the private
     * overload to inspect the concrete node lists.
     */
    public void rolloutNodes(NodesRolloutDeclarativeConfiguration config) {
        NodesRolloutProceduralConfiguration nc = rolloutStrategy.assignNodes(config);
        rolloutNodes(nc);
    }

    private void rolloutNodes(NodesRolloutProceduralConfiguration config) {
        // Checks the concrete lists the strategy produced, so a declarative request that resolves
        // to any new LPP is rejected here.
        if (externalLppsMode == ExternalLppsMode.EXCLUSIVE && (config.newLpps.size() > 0 || config.newLppBackups.size() > 0)) {
            throw new IllegalArgumentException("Cannot rollout LPPs or LPP-backups when exclusively using external-lpps: "+config);
        }

        DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY rolling out Monterey nodes: " + config);

        rolloutController.rolloutNodes(config);
    }

    /**
     * Lets the rollout strategy pick the bot nodes from a count and an account/location pair.
     */
    public void rolloutBots(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        if (useSatellites == UseHubLpps.FALSE) {
            throw new IllegalStateException("Cannot rollout satellite-bots when not using satellites");
        }

        BotsRolloutProceduralConfiguration config = rolloutStrategy.assignBots(count, accountAndLocationId);
        rolloutBots(config);
    }

    /**
     * TODO Consider handling cases when requested number of nodes cannot be fulfilled.
     */
    public void rolloutBots(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        if (useSatellites == UseHubLpps.FALSE) {
            throw new IllegalStateException("Cannot rollout satellite-bots when not using satellites");
        }
        
        checkAllNodesSpare(nodesToUse, "Rollout bots");
        
        BotsRolloutProceduralConfiguration config = rolloutStrategy.assignBots(nodesToUse, workrateReportingPeriod);
        rolloutBots(config);
    }

    private void rolloutBots(BotsRolloutProceduralConfiguration config) {
        // Repeats the satellite check made by both public overloads before logging and delegating.
        if (useSatellites == UseHubLpps.FALSE) {
            throw new IllegalStateException("Cannot rollout satellite-bots when not using satellites");
        }
        
        DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY rolling out bots: " + config);

        rolloutController.rolloutBots(config);
    }

    /**
     * Finds the location by ISO-3166 code, falling back to the first active location.
     */
    InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        MontereyActiveLocation activeLocation = LocationUtils.findBestLocationByIso3166Code(networkInfo.getActiveLocations(), iso3166Code);
        if (activeLocation == null) activeLocation = CollectionsUtils.getAt(networkInfo.getActiveLocations(), 0);
        MontereyLocation location = activeLocation.getLocation();
        return registerExternalSatelliteLpp(location, creationUid);
    }
    
    /**
     * Picks an lpp-hub-server address for a satellite-lpp, preferring one in the given location.
     * Returns null if none is available.
     */
    InetSocketAddress registerExternalSatelliteLpp(MontereyLocation location, String creationUid) {
        if (externalLppsMode == ExternalLppsMode.EXCLUSIVE) {
            throw new IllegalStateException("Cannot register client-lpp because no contact LPPs available");
        }

        Map<MontereyLocation, List<String>> contenders = new HashMap<>();
        // Only reports whose LPP properties item carries the LPP-HUB-SERVER_ADDRESS key take part;
        // reports lacking it are skipped.
        for (WorkrateReport report : networkInfo.getActivityModel().getAllWorkrateReports().values()) {
            String hubAddress = null;
            if (report == null) continue;
            PropertiesWorkrateItem item = (PropertiesWorkrateItem) report.getWorkrateItem(MetricSupport.PropertiesWorkrateItemNameFactory.forLpp()); 
            if (item == null || !item.getProperties().containsKey("LPP-HUB-SERVER_ADDRESS")) continue; // vm may be in transition
            hubAddress = (String) item.getProperties().get("LPP-HUB-SERVER_ADDRESS");
            if (hubAddress != null) {
                // The contender's location comes from the summary of the node that sent the
                // report.
                MontereyLocation contenderLocation = networkInfo.getNodeSummary(report.getSourceNodeAddress()).getMontereyLocation();
                List<String> contendersInLocation = contenders.get(contenderLocation);
                if (contendersInLocation == null) {
                    contendersInLocation = new ArrayList<>();
                    contenders.put(contenderLocation, contendersInLocation);
                }
                contendersInLocation.add(hubAddress);
            }
        }
        
        String choice = null;
        MontereyLocation locationOfChoice = null;
        // Example: contenders {A:[a1,a2], B:[b1]} with location B picks b1; with location C it
        // picks a1 or b1, depending on HashMap iteration order.
        for (Map.Entry<MontereyLocation, List<String>> entry : contenders.entrySet()) {
            if (location.equals(entry.getKey())) {
                choice = entry.getValue().get(0);
                locationOfChoice = entry.getKey();
                break;
            } else if (choice == null) {
                choice = entry.getValue().get(0);
                locationOfChoice = entry.getKey();
                // but continue looking for exact location-match
            }
        }
        if (choice != null) {
            LOG.info("Chosen lpp-hub-server "+choice+" (in "+locationOfChoice+") for satellite-lpp in "+location+", creationId="+creationUid);
            // Converts the chosen address string into the socket address given to the satellite
            // LPP.
            return NetworkUtil.parseInetSocketAddress(choice);
        } else {
            // TODO Could choose any accessible LPP or create one
            LOG.info("No lpp-hub-server available anywhere for satellite-lpp in "+location+", creationId="+creationUid);
            return null;
        }
    }
    
    /**
     * For externally-started lpps (e.g. satellite-lpp on laptop)
     */
    void registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
        MontereyActiveLocation location = LocationUtils.findBestLocationByIso3166Code(networkInfo.getActiveLocations(), iso3166Code);
        if (location == null) location = CollectionsUtils.getAt(networkInfo.getActiveLocations(), 0);
        registerExternalLpp(node, location, creationUid);
    }
    
    /**
     * For externally-started lpps (e.g. satellite-lpp on laptop)
     */
    void registerExternalLpp(NodeId node, MontereyActiveLocation location, String creationUid) {
        if (externalLppsMode == ExternalLppsMode.NONE) {
            throw new IllegalStateException("Cannot register external LPPs");
        }
        
        // keep track of it, and to start to monitor for it going down
        networkInfo.nodeRegistered(node, location, Dmn1NodeType.CHANGING, new NodeTransitionInfo(Dmn1NodeType.SPARE, Dmn1NodeType.LPP), creationUid);
        expectedTopology.expectNodeRegistered(node, location, Dmn1NodeType.LPP, creationUid);
        
        nodeDownDetector.addNode(node);
        
        NodeId mr;
        try {
            // Empty lists mean no router is excluded or preferred for this choice.
            mr = rolloutStrategy.findAppropriateMrTarget(node, Collections.<NodeId>emptyList(), Collections.<NodeId>emptyList());
        } catch (IllegalStateException e) {
            // Reported to callers as an invalid network state instead of the strategy's
            // IllegalStateException.
            throw new InvalidNetworkStateException("No router available for LPP", e);
        }
        
        rolloutController.registerExternalLpp(new RegisterLppProceduralConfiguration(node, mr, location, creationUid));
    }
    
    /**
     * For externally-started lpps (e.g. satellite-lpp on laptop)
     */
    void unregisterExternalLpp(NodeId node) {
        if (!expectedTopology.contains(node)) {
            throw new IllegalStateException("Cannot unregister unknown lpp: node="+node);
        }
        if (!expectedTopology.getNodeSummary(node).isExternal()) {
            throw new IllegalStateException("Cannot unregister non-external lpp: node="+node);
        }
        
        nodeDownDetector.removeNode(node);
        rolloutController.unregisterExternalLpp(node);
    }

    /**
     * Polls every 100 ms until every given node is a known spare. The do-while runs its body for
     * checkCount 0 through 100, so there are at most 101 sleeps (about 10.1 s) before one final
     * recheck throws IllegalArgumentException. Unknown nodes are never spare, so they also cause
     * the wait; the log and the error list them apart from known-but-busy nodes.
     */
    private void checkAllNodesSpare(Collection<NodeId> nodes, String context) {
        int TIMEOUT = 10000;
        int CHECK_PERIOD = 100;
        int checkCount = 0;
        boolean logged = false;
        Collection<NodeId> unspareNodes; 
        Collection<NodeId> unknownNodes;
        
        do {
            unspareNodes = findUnspareNodes(nodes);
            unknownNodes = findUnknownNodes(nodes);
            // An empty node collection returns at once, because the unspare set is then empty.
            if (unspareNodes.isEmpty()) {
                return;
            } else if (!logged) {
                Collection<NodeId> unspareButKnownNodes = CollectionsUtils.findExtras(unspareNodes, unknownNodes);
                LOG.info("Waiting for nodes to be spare: unknown=" + unknownNodes + "; unspare=" + unspareButKnownNodes);
                logged = true;
            }
            try {
                Thread.sleep(CHECK_PERIOD);
            } catch (InterruptedException e) {
                // Interruption aborts the wait as a runtime exception instead of continuing to
                // poll.
                throw ExceptionUtils.throwRuntime(e);
            }
        } while (checkCount++ < TIMEOUT/CHECK_PERIOD);

        Collection<NodeId> all = networkInfo.getAllNodes();
        Collection<NodeId> spares = networkInfo.getAllSpares();
        unspareNodes = findUnspareNodes(nodes);
        unknownNodes = findUnknownNodes(nodes);
        Collection<NodeId> unspareButKnownNodes = CollectionsUtils.findExtras(unspareNodes, unknownNodes);

        if (!unspareNodes.isEmpty()) {
            throw new IllegalArgumentException(context + " includes invalid nodes: unknown=" + unknownNodes + "; unspare=" + unspareButKnownNodes + "; all=" + all + "; spares=" + spares);

        }
    }

    /**
     * Keeps the caller's order and collapses duplicates, because the given nodes are copied into a
     * LinkedHashSet before the known ones are removed.
     */
    private Collection<NodeId> findUnknownNodes(Collection<NodeId> nodes) {
        Collection<NodeId> all = networkInfo.getAllNodes();
        Set<NodeId> unknownNodes = new LinkedHashSet<NodeId>(nodes);
        unknownNodes.removeAll(all);
        return unknownNodes;
    }

    /**
     * Same approach as findUnknownNodes, but it removes the current spares, so an unknown node
     * also appears here.
     */
    private Collection<NodeId> findUnspareNodes(Collection<NodeId> nodes) {
        Collection<NodeId> spares = networkInfo.getAllSpares();
        Set<NodeId> unspareNodes = new LinkedHashSet<NodeId>(nodes);
        unspareNodes.removeAll(spares);
        return unspareNodes;
    }

    void setWorkrateReporting(long periodMillis) {
        // The variance is derived from the period by NodeGroupInitialisationConfiguration, not
        // given by the caller.
        int variance = NodeGroupInitialisationConfiguration.getWorkrateReportingPeriodVariance(periodMillis);
        setWorkrateReporting(periodMillis, variance);
    }

    private void setWorkrateReporting(long periodMillis, long variance) {
        // Covers LPPs, MRs, Ms, TPs and bots in that order; a node present in more than one list
        // is configured once per list.
        setWorkrateReporting(networkInfo.getAllLpps(), periodMillis, variance);
        setWorkrateReporting(networkInfo.getAllMRs(), periodMillis, variance);
        setWorkrateReporting(networkInfo.getAllMs(), periodMillis, variance);
        setWorkrateReporting(networkInfo.getAllTPs(), periodMillis, variance);
        setWorkrateReporting(networkInfo.getAllBots(), periodMillis, variance);
    }

    private void setWorkrateReporting(Collection<NodeId> nodes, long periodMillis, long variance) {
        // The guard avoids building the string, which includes the whole node collection, unless
        // FINE is enabled.
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY initialize workrate reporting: nodes=" + nodes + "; period=" + periodMillis + "; variance=" + variance);
        }
        
        for (NodeId node : nodes) {
            rolloutController.initializeWorkrateReporting(node, periodMillis, variance);
        }
    }

    /**
     * Allocates the segments to mediators as chosen by the rollout strategy.
     */
    public void addSegments(Collection<SegmentSummary> segments) {
    	// Callback.NOOP means the caller is not told when the allocation finishes.
    	addSegments(segments, Callback.NOOP);
    }
    
    /**
     * Segments that the rollout strategy could not assign are added without a mediator.
     */
    void addSegments(Collection<? extends SegmentSummary> segments, Callback callback) {
        // Segments the strategy leaves out are put into its returned map with a null mediator, so
        // that map must be mutable. Example: segments s1, s2, s3 and a strategy result {s1:M1}
        // become {s1:M1, s2:null, s3:null}.
        Map<SegmentSummary, NodeId> segmentAllocation = rolloutStrategy.assignSegments(segments, networkInfo.getAllMs(), false);
        for (SegmentSummary segment : CollectionsUtils.findExtras(segments, segmentAllocation.keySet())) {
            segmentAllocation.put(segment, null);
        }
        addSegments(segmentAllocation, callback);
    }

    private void addSegments(Map<? extends SegmentSummary, NodeId> segmentAllocation, Callback callback) {
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY new segments: " + segmentAllocation);
        }
        rolloutController.newSegments(segmentAllocation, callback);
    }

    /**
     * Shuts down the known nodes among those given; unknown nodes are logged and skipped.
     */
    void release(Collection<NodeId> nodes) {
        if (!rolloutStrategy.isNetworkRevertableFor(nodes)) {
            throw new ClearingException("Cannot release nodes, as no other available nodes to offload to: release="+nodes+"; nodes="+networkInfo.getAllNodes());
        }
        
        Collection<NodeId> extantNodes = new ArrayList<>();
        for (NodeId node : nodes) {
            if (expectedTopology.contains(node)) {
                // Set policy to ignore the release-nodes from the nodeDownDetector for a short while.
                nodeDownDetector.ignoreNodeFor(node, IGNORE_NODE_DOWN_ON_RELEASE_DURATION, TimeUnit.MILLISECONDS);
                extantNodes.add(node);
            }
        }
        // Any unknown node shows up as a size mismatch; it is logged and left out of the shutdown.
        if (extantNodes.size() != nodes.size()) {
            LOG.warning("Attempt to release unknown nodes: unknown="+CollectionsUtils.findExtras(nodes, extantNodes)+"; releasing="+extantNodes);
        }

        DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY shutdown nodes: " + extantNodes);

        rolloutController.shutdownNodes(extantNodes);
    }

    /**
     * The ignore window is set here even when the node is unknown; the collection overload sets it
     * again for a known node.
     */
    void release(NodeId node) {
        // Set policy to ignore the release-nodes from the nodeDownDetector for a short while.
        nodeDownDetector.ignoreNodeFor(node, IGNORE_NODE_DOWN_ON_RELEASE_DURATION, TimeUnit.MILLISECONDS);
        
        release(Collections.singleton(node));
    }

    /**
     * No validation and no ignore window, unlike release; the nodes go straight to the controller.
     */
    void kill(Collection<NodeId> nodes) {
        DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY killed nodes: " + nodes);

        rolloutController.killNodes(nodes);
    }

    /**
     * FIXME Should all nodes publish their generators first, so that they can migrate?!
     */
    void shutdownAllNodes() {
        // Goes through release, so the revertability check can reject shutting down the whole
        // observed network.
        release(networkInfo.getAllNodes());
    }

    /**
     * Same as shutdownAllNodes apart from the extra topology log line.
     */
    void shutdownAllNodesGracefully() {
        DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY shutdown all nodes gracefully");
        shutdownAllNodes();
    }

    /**
     * Chooses the least-loaded mediator that satisfies both the segment's own location constraint
     * and the requested account/location, then migrates to it; throws IllegalStateException when
     * no mediator qualifies.
     */
    void migrateSegment(String segment, CloudProviderAccountAndLocationId accountAndLocationId, String taskId, Callback callback) {
        NodeId newMediator = rolloutStrategy.findLeastLoadedMediator(rolloutStrategy.getFilteredNodes(
                Dmn1NodeType.M,
                LocationConstraintFactory.all(
                        networkInfo.getSegmentSummary(segment).getLocationConstraint(),
                        LocationConstraintFactory.inLocation(accountAndLocationId)),
                null, null, null)
        );
        if (newMediator != null) {
            migrateSegment(segment, newMediator, taskId, callback);
        } else {
            throw new IllegalStateException(
                    "Cannot migrate segment "+segment+"; no mediator found in location "+
                            accountAndLocationId.getLocationId()+", account "+
                            accountAndLocationId.getAccountId());
        }
    }

    /**
     * Hands the segment over from its current mediator to the given one.
     */
    void migrateSegment(String segment, NodeId newMediator, String taskId, Callback callback) {
    	NodeId currentMediator = networkInfo.getSegmentAllocation(segment);
    	
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine(
                    "TOPOLOGY begin handover of segment '" + segment +
                    "' " + "to new mediator " + newMediator + " " +
                    "from old mediator " + currentMediator + " " +
                    "("+taskId+")");
        }

        // FIXME Is this the correct test? What about third-party mediators?
        
        if (!networkInfo.getAllMs().contains(newMediator)) {
            throw new IllegalArgumentException("segment " + segment +
                " cannot migrate to " + newMediator + "; target is not a recognized mediator");
        }
        if (currentMediator == null) {
            throw new IllegalStateException("Cannot migrate segment as old node not yet set: segment="+segment+"; newMediator="+newMediator);
        }
        // Detect attempt to migrate to a mediator in the wrong location, e.g. during fail-over.
        LocationConstraint locationConstraint = networkInfo.getSegmentSummary(segment).getLocationConstraint();
        MontereyLocation newMediatorLocation = networkInfo.getNodeSummary(newMediator).getMontereyLocation();
        if (!locationConstraint.accepts(newMediatorLocation)) {
            // FIXME Disaster listener not notified here. Either has to throw 
            // exception to caller (is that okay?) or asynchronously notify 
            // listeners.
            throw new IllegalArgumentException("Cannot migrate segment as new mediator violates location constraint: segment="+segment+"; constraint="+locationConstraint+"; newMediator="+newMediator+"; newMediatorLocation="+newMediatorLocation);
        }
        if (newMediator.equals(currentMediator)) {
        	// already there: record an immediately-complete handover
        	networkInfo.onHandoverStart(taskId, segment, currentMediator, newMediator);
        	networkInfo.onHandoverComplete(taskId);
        	callback.onSuccess();
        } else {

            TransitionDescriptors.SegmentHandoverDescriptor transitionDescriptor = new TransitionDescriptors.SegmentHandoverDescriptor(taskId, segment, currentMediator, newMediator);
            // The processor picked for the node transport builds the transition from the
            // descriptor.
            Transition transition = handoverControlProcessor.createHandover(transitionDescriptor);

            // Keeps the observed topology and the transition manager in step with one handover.
            // When a handover is superseded, it attaches a new listener to the recovery
            // transition, so the caller's callback fires only once, from the success or
            // unrecoverable failure at the end of the chain.
            class HandoverTransitionListener implements Transition.TransitionListener {
                private final String transitionId;
                private final String segment;
                private final NodeId oldMediator;
                private final NodeId newMediator;

                public HandoverTransitionListener(String transitionId, String segment, NodeId oldMediator, NodeId newMediator) {
                    // All four values are used in topology records, so a null is rejected when the
                    // listener is built.
                    if (transitionId == null || segment == null || oldMediator == null || newMediator == null) {
                        throw new NullPointerException("Must not be null: id=" + transitionId + "; segment=" + segment + "; oldMediator=" + oldMediator + "; newMediator=" + newMediator);
                    }
                    this.transitionId = transitionId;
                    this.segment = segment;
                    this.oldMediator = oldMediator;
                    this.newMediator = newMediator;
                }

                @Override
                public void onBegin(Transition t) {
                    // Starts the handover in the observed topology and tells the transition
                    // manager that this segment is migrating under this id.
                    networkInfo.onHandoverStart(transitionId, segment, oldMediator, newMediator);
                    transitionManager.noteSegmentMigrationStarting(segment, transitionId);
                    // FIXME check ended up at new node?
                }

                @Override
                public void onSuccess(Transition t) {
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
                        DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY handover of segment '" + segment + "' " + "to new mediator " + newMediator + " " +
                                "("+transitionId+"), complete");
                    }

                    // Completion is recorded in the observed topology and the transition manager,
                    // and the processor releases the handover, all before the caller's callback
                    // runs.
                    networkInfo.onHandoverComplete(transitionId);
                    transitionManager.noteSegmentMigrationComplete(segment, transitionId);
                    handoverControlProcessor.onHandoverComplete(transitionId);
                    callback.onSuccess();
                }

                @Override
                public void onFailure(Transition t, Throwable cause) {
                    // ignore, because a recovery-transition should be set up and called back on.
                }

                @Override
                public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                    DmnLoggers.DMN_TOPOLOGY.info("topology handover of segment '" + segment + "' " + "to new mediator " + newMediator + " " +
                            "(id "+transitionId+" ), " +
                            "superseded by " + recoveryTransition.getDescriptor() + 
                            ": " + description);

                    // The recovery transition of a handover is expected to carry a
                    // SegmentHandoverRecoveryDescriptor; any other descriptor throws
                    // ClassCastException here.
                    TransitionDescriptors.SegmentHandoverRecoveryDescriptor recoveryDescriptor =
                            (TransitionDescriptors.SegmentHandoverRecoveryDescriptor)recoveryTransition.getDescriptor();
                    // The observed topology links the old id to the recovery id, using the
                    // recovery's record of the previous old and new mediators.
                    networkInfo.onHandoverSuperseded(
                            transitionId,
                            recoveryDescriptor.getId().getTransitionIdAsString(),
                            segment,
                            recoveryDescriptor.getPreviousOldMediator(),
                            recoveryDescriptor.getPreviousNewMediator());
                    transitionManager.noteSegmentMigrationSuperseded(segment, transitionId, recoveryTransition.getId().getTransitionIdAsString());

                    // The chained listener is built from the recovery's id, segment and previous
                    // mediators rather than this listener's fields.
                    recoveryTransition.addTransitionListener(new HandoverTransitionListener(
                            recoveryTransition.getId().getTransitionIdAsString(), 
                            recoveryDescriptor.getSegment(), 
                            recoveryDescriptor.getPreviousOldMediator(),
                            recoveryDescriptor.getPreviousNewMediator()));
                }

                @Override
                public void onUnrecoverableFailure(Transition t, Throwable e) {
                    // The failure reason stored is the throwable's string form.
                    networkInfo.onHandoverFailure(transitionId, ""+e);
                    transitionManager.noteSegmentMigrationFailed(segment, transitionId);
                    // The processor releases the handover on failure just as on success.
                    handoverControlProcessor.onHandoverComplete(transitionId);
                    callback.onFailure(e);
                }
            }

            // The listener is added before execution so that onBegin and every later event reach
            // it.
            Transition.TransitionListener tansitionListener = new HandoverTransitionListener(taskId, segment, currentMediator, newMediator);
            transition.addTransitionListener(tansitionListener);
            transitionManager.executeTransition(transition);
        }
    }

    /**
     * Switches the node to use a different target router. The node's type must
     * accept the new target's type.
     * 
     * FIXME The MR to which a node should be switched into, must already be
     * connected to the mediator.
     */
    void routerSwitchover(@NonNull NodeId node, @NonNull NodeId newTarget, String taskId, Callback callback) {
    	// Only the first target returned for the node is treated as its current router; it is read
    	// before the checks below.
    	NodeId currentTarget = networkInfo.getTopology().getTargetsOf(node).iterator().next();
    	
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine(
                    "topology switchover of subject " + node + " " +
                    "to use new router " + newTarget + " " +
                    "(id "+taskId+" )");
        }

        // FIXME some validation of business logic wrt the models
        
        if (!networkInfo.getAllNodes().contains(node)) {
            throw new IllegalArgumentException("node " + node +
                " cannot be re-routed to target " + newTarget + ": node is not recognized");
        }

        if (!networkInfo.getAllNodes().contains(newTarget)) {
            throw new IllegalArgumentException("node " + node +
                " cannot be re-routed to target " + newTarget + ": target is not recognized");
        }

        // Type compatibility is decided by the node's type through isValidTarget, given the
        // target's type.
        if (!networkInfo.getType(node).isValidTarget(networkInfo.getType(newTarget))) {
            throw new IllegalArgumentException("node " + node +
                " of type " + networkInfo.getType(node) +
                " cannot be re-routed to target " + newTarget +
                " of type " + networkInfo.getType(newTarget) +
                ": incompatible types");
        }
        
        // Example: a node already routed through R1 and asked to move to R1 gets a start and a
        // completion recorded under taskId with no transition.
        if (newTarget.equals(currentTarget)) {
        	// already there: record an immediately-complete switchover
        	networkInfo.onSwitchoverStart(taskId, node, currentTarget, newTarget);
        	networkInfo.onSwitchoverComplete(taskId);
        	callback.onSuccess();
        } else {
        	
            TransitionDescriptors.SwitchoverDescriptor transitionDescriptor = new TransitionDescriptors.SwitchoverDescriptor(taskId, node, networkInfo.getType(node), 
            		currentTarget, newTarget);
	        Transition switchover =	switchoverControlProcessor.createSwitchover(transitionDescriptor);
	        
			
	        // Same role as the handover listener: it records switchover events in the observed
	        // topology and passes success or final failure to the caller's callback once.
	        class SwitchoverTransitionListener implements Transition.TransitionListener {
				final private String transitionId;
				final private NodeId node;
				final private NodeId oldTarget, newTarget;
				
				SwitchoverTransitionListener(String transitionId, NodeId node, NodeId oldTarget, NodeId newTarget) {
					// Checks the id, node and old target; the new target is not part of this
					// check.
					if (transitionId == null || node == null || oldTarget == null) {
						throw new NullPointerException("Must not be null: id=" + transitionId + "; node=" + node + "; oldTarget=" + oldTarget);
					}
					this.transitionId = transitionId;
					this.node = node;
					this.oldTarget = oldTarget;
					this.newTarget = newTarget;
				}
				
				@Override
				public void onBegin(Transition t) {
					networkInfo.onSwitchoverStart(transitionId, node, oldTarget, newTarget);
				}

				@Override
				public void onSuccess(Transition t) {
			        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
			            DmnLoggers.DMN_TOPOLOGY.fine(
			                    "topology switchover of subject " + node + " " +
			                    "to use new router " + newTarget + " " +
			                    "(id "+transitionId+" ) completed");
			        }

			        // Unlike the handover path, the transition manager is not told about
			        // switchover completion here.
			        networkInfo.onSwitchoverComplete(transitionId);
			        callback.onSuccess();
				}

				@Override
				public void onFailure(Transition t, Throwable cause) {
					// ignore, depend a recovery to call us back
				}

				@Override
				public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
			        DmnLoggers.DMN_TOPOLOGY.info("topology switchover of subject " + node + " " +
			                "to use new router " + newTarget + " " +
			                "(id "+transitionId+" ), " +
			                "superseded: " + description);

			        TransitionDescriptors.SwitchoverRecoveryDescriptor recoveryDescriptor =
			                (TransitionDescriptors.SwitchoverRecoveryDescriptor)recoveryTransition.getDescriptor();
			        // The router chosen by recovery, not this listener's newTarget, is recorded as
			        // the superseding destination.
			        NodeId supersedingRouter = recoveryDescriptor.getNewTarget();

			        networkInfo.onSwitchoverSuperseded(
			                transitionId,
			                recoveryDescriptor.getId().getTransitionIdAsString(),
			                node,
			                oldTarget,
			                supersedingRouter);
			        
			        // The chained listener takes node, old target and new target from the recovery
			        // descriptor.
			        recoveryTransition.addTransitionListener(new SwitchoverTransitionListener(
			        		recoveryTransition.getId().getTransitionIdAsString(), 
			        		recoveryDescriptor.getNode(), 
			        		recoveryDescriptor.getOldTarget(), 
			        		recoveryDescriptor.getNewTarget()));
				}

				@Override
				public void onUnrecoverableFailure(Transition t, Throwable cause) {
					DmnLoggers.DMN_TOPOLOGY.log(Level.SEVERE, "topology switchover of subject " + node + " " +
			                "to use new router " + newTarget + " " +
			                "(id "+transitionId+" ), " +
			                "failed: " + cause, cause);
					
					// The failure is logged at SEVERE with its stack trace, then recorded with an
					// "error: " prefix before the callback is failed.
					networkInfo.onSwitchoverFailure(transitionId, "error: " + cause.toString());
					callback.onFailure(cause);
				}
	        }
	        
			Transition.TransitionListener transitionListener = new SwitchoverTransitionListener(taskId, node, currentTarget, newTarget);
			switchover.addTransitionListener(transitionListener);
	        transitionManager.executeTransition(switchover);
        }
    }

    /**
     * Moves the work off the given nodes onto other nodes; fails if there are
     * no other nodes to offload to.
     */
    void offload(Collection<NodeId> nodes) {
        if (!rolloutStrategy.isNetworkOffloadableFor(nodes)) {
            throw new ClearingException("Cannot offload nodes, as no other available nodes to offload to: offload="+nodes+"; nodes="+networkInfo.getAllNodes());
        }
        
        rolloutController.offloadNodes(nodes);
    }

    /**
     * Offloads and reverts the known nodes among those given. External nodes
     * cannot be reverted.
     */
    void revert(Collection<NodeId> nodes) {
        if (!rolloutStrategy.isNetworkRevertableFor(nodes)) {
            throw new ClearingException("Cannot revert nodes, as no other available nodes to offload to: revert="+nodes+"; nodes="+networkInfo.getAllNodes());
        }
        
        for (NodeId node : nodes) {
            if (expectedTopology.contains(node) && expectedTopology.getNodeSummary(node).isExternal()) {
                throw new IllegalArgumentException("Cannot revert external node: external="+node+"; nodes="+nodes);
            }
        }
        
        Collection<NodeId> extantNodes = new ArrayList<>();
        for (NodeId node : nodes) {
            if (expectedTopology.contains(node)) {
                extantNodes.add(node);
            }
        }
        if (extantNodes.size() != nodes.size()) {
            LOG.warning("Attempt to revert unknown nodes: unknown="+CollectionsUtils.findExtras(nodes, extantNodes)+"; releasing="+extantNodes);
        }
        
        LOG.info("Reverting nodes: "+extantNodes);
        rolloutController.revertAndOffloadNodes(extantNodes);
    }

    /**
     * Tells each given satellite-bot or LPP node to stop its client activity.
     */
    void stopBotActivity(Collection<NodeId> nodes) {
        for (NodeId node : nodes) {
            Dmn1NodeType type = networkInfo.getType(node);
            if (type == Dmn1NodeType.SATELLITE_BOT || type == Dmn1NodeType.LPP) {
                stopBotActivity(node);
            }
        }
    }
    
    private boolean stopBotActivity(NodeId address) {
        // The stopping behaviour is sent as a management message with a receipt; the return value
        // does not depend on the send.
        sendManagementMessageWithReceipt(address, new BotBehaviourForStopping(), "stopClientActivity");
        return true; // FIXME Better success check
    }

    /**
     * The new constraint is stored in the segment info first and kept even if it is violated; the
     * disaster listener is told only when the segment has a mediator whose location the new
     * constraint rejects, so unallocated segments are never reported.
     */
    void setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        for (Map.Entry<String, LocationConstraint> entry : newConstraints.entrySet()) {
            String segment = entry.getKey();
            LocationConstraint newConstraint = entry.getValue();
            segmentInfo.segmentLocationConstraintChanged(segment, newConstraint);
            
            // If the segment is allocated to a location not allowed by the
            // newConstraint, then notify the disaster listener.
            NodeId mediator = networkInfo.getSegmentAllocation(segment);
            // The location is looked up only when there is a mediator; otherwise it stays null and
            // is not checked.
            MontereyLocation location = (mediator != null) ? networkInfo.getNodeSummary(mediator).getMontereyLocation() : null;
            SegmentSummary segmentSummary = networkInfo.getSegmentSummary(segment);
            if (mediator != null && !newConstraint.accepts(location)) {
                disasterListener.onSegmentLocationConstraintViolation(segmentSummary, "Location-constraint changed to "+newConstraint+", but existing location is "+mediator+" at "+location);
            }
        }
    }
    
    /**
     * Syncs the control-plane clock and sends it to all bots, so that they can
     * synch their mock clocks.
     */
    void syncClock(CdmClock newClock) {
        // Logs the new and previous clock before syncing; the push to bots happens at once, apart
        // from the periodic thread.
        LOG.info("Control plane clock time set to " + newClock+" from "+clock);

        clock.sync(newClock);
        synchClockToBots();
    }

    /**
     * Builds and starts the daemon thread that sleeps first and then pushes the clock, until the
     * disposed flag is set or an interrupt arrives during sleep.
     */
    private Thread newBotMockClockSynchThread() {
        Thread result = CloudsoftThreadFactory.createThread("bot-mock-clock-synch", new Runnable() {
            @Override
            public void run() {
                try {
                    while (!disposed.get()) {
                        Thread.sleep(CLOCK_SYNCH_PERIOD_MILLIS);
                        synchClockToBots();
                    }
                } catch (InterruptedException e) {
                    // interrupted on dispose; exit
                }
            }
        }, false);
        // As a daemon thread it does not keep the JVM alive if dispose is never called.
        result.setDaemon(true);
        result.start();
        return result;
    }

    /**
     * Sends the current clock to every user node with at least one true value in its flag map;
     * CommsException is logged so the periodic thread keeps running. Example:
     * {n1:{a:false,b:true}, n2:{a:false}} sends only to n1.
     */
    private void synchClockToBots() {
        // inform bot clocks only, not non-bot subjects
        Collection<NodeId> botAddresses = new ArrayList<NodeId>();
        for (Map.Entry<NodeId, Map<String, Boolean>> entry: networkInfo.getAllUsers().entrySet()) {
            if (entry.getValue().values().contains(true)) {
                botAddresses.add(entry.getKey());
            }
        }

        if (DmnLoggers.BOT_CLOCK.isLoggable(Level.FINE)) {
            DmnLoggers.BOT_CLOCK.fine("CLOCK sending " + clock + " to " + botAddresses);
        }
        try {
            // Targets are sent to one by one, so an exception from one stops the remaining sends
            // in this round.
            sendManagementMessageWithReceipt(botAddresses, clock, "clock-synch");
        } catch (CommsException e) {
            LOG.log(Level.WARNING, "Got error sending to bots in periodic thread. Likely a bot was killed", e);
        }
    }
    
    @Deprecated
    void sendManagementMessageWithReceipt(NodeId node, Serializable conf, String detail) {
        // The configuration object is wrapped in a mediation management message; the description
        // gets the optional detail plus a random 6-character id, and no callback is passed.
        Message msg = Dmn1MessageFactory.INSTANCE.newMediationManagementMessage(conf);
        sendMessageWithReceipt(msg, node, "managment message" +
                (detail == null ? "" : " " + detail) +
                    " " + StringUtils.makeRandomId(6), null);
    }
    
    @Deprecated
    public void sendManagementMessageWithReceipt(Collection<NodeId> targets, Serializable configObject, String description) {
        for (NodeId node : targets) {
            sendManagementMessageWithReceipt(node, configObject, description);
        }
    }

    private void sendMessageWithReceipt(Message msg, NodeId destination, String description, Callback callback) {
        // Every message in this class leaves through the shared node comms.
        comms.sendMessageWithReceipt(msg, destination, description, callback);
    }

    void runWithMutex(String name, Runnable r) {
        // Defaults to waiting even when the caller already holds the global mutex.
        runWithMutex(name, r, true);
    }

    void runWithMutex(String name, Runnable task, boolean waitEvenIfWeHaveMutex) {
        // The flag picks between the two global-lock scopes, must-wait and doesn't-wait; the name
        // is also used as the description.
        transitionManager.runTransactionWithLockOnScope(name, name,
                (waitEvenIfWeHaveMutex ? 
                    (LegacyDmn1NetworkInfo.MutexScope) LegacyDmn1NetworkInfo.BasicMutexScope.GLOBAL_LOCK_REENTRANCY_MUST_WAIT :
                        LegacyDmn1NetworkInfo.BasicMutexScope.GLOBAL_LOCK_REENTRANCY_DOESNT_WAIT),
                task);
    }

    void runWithMutex(String name, String description, LegacyDmn1NetworkInfo.MutexScope mutexScope, Runnable task) {
        // Lets callers choose any mutex scope and a separate description.
        transitionManager.runTransactionWithLockOnScope(name, description, mutexScope, task);
    }
    
    boolean waitForAllTransitionsComplete(long timeout) {
        // On timeout the transition manager's diagnostics are dumped at INFO before false is
        // returned.
        boolean success = transitionManager.waitForAllTransitionsComplete(timeout);
        if (!success) {
            dumpDiagnostics();
        }
        return success;
    }

    void onNodeDown(NodeId node) {
        // Node-down events go only to the transition manager; this class keeps no state about
        // them.
        transitionManager.onNodeDown(node);
    }
}
