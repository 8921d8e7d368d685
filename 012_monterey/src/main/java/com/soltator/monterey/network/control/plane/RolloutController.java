/*
 * Plans and launches changes to the node network's roles and wiring: it rolls out new nodes and
 * bots, registers or unregisters external LPPs, creates and allocates segments, sets reporting
 * periods, and stops, offloads, reverts or kills nodes. Each public operation follows the same
 * pattern. It marks expected changes in the observed topology, builds Transitions through a
 * PlumbersAssistant, and wraps them in Tasklets. It then composes those Tasklets with
 * makeSequential or makeParallel into one pipeline and hands it to the TransitionManager as a
 * compound transition. Several Tasklets work out their targets only when they run, so they see the
 * state left by the stages before them.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.control.plane.TaskletHelpers.newTransition;
import static com.soltator.monterey.network.control.plane.TaskletHelpers.toCompoundTransition;
import static com.soltator.util.executors.Tasklets.makeParallel;
import static com.soltator.util.executors.Tasklets.makeSequential;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotBehaviourForStopping;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.plane.Transition.TransitionListener;
import com.soltator.monterey.network.control.plane.Transition.TransitionWithNodesAffected;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.ConfigureBotDescriptor;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.ReleaseDescriptor;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.SetMachineLoadReportingDescriptor;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.SetWorkrateReportingDescriptor;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.network.dynamic.ClearingException;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;
import com.soltator.util.executors.Tasklets;
import com.soltator.util.executors.Tasklets.Tasklet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the shared topology views, comms and strategy objects for all operations. The
 * deployment-derived fields can be replaced later through injectDeploymentDescriptor.
 */
class RolloutController {

    private static final Logger LOG = Loggers.getLogger(RolloutController.class);

    private final ManagementNodeSegmentInfo segmentInfo;
    private final ManagementNodeObservedTopology networkInfo;
    private final ManagementNodeExpectedTopology canonicalTopology;
    private final SimpleNodeComms comms;
    private final ResilienceManager resilienceStrategy;
    private final TransitionManager transitionManager;
    private final BetterMutator mutator;
    private final RolloutStrategy rolloutPolicy;

    /**
     * Chooses the PlumbersAssistant implementation. PUB_SUB transport selects the pub-sub
     * assistant; any other transport selects the default one.
     */
    private PlumbersAssistant.Factory assistantFactory;
    private MontereyApplicationDescriptor appDescriptor;
    /**
     * Kept as the UseHubLpps enum rather than a boolean, because that is the form newLpp and
     * newLppBackup take.
     */
    private UseHubLpps useSatellites;
    /**
     * EXCLUSIVE forbids rolling out LPPs in rolloutNodes, and NONE forbids registerExternalLpp.
     * Both rules are checked only by assert.
     */
    private ExternalLppsMode externalLppsMode;
    
    public RolloutController(
            ManagementNodeSegmentInfo segmentInfo,
            ManagementNodeExpectedTopology canonicalTopology,
            ManagementNodeObservedTopology networkInfo,
            SimpleNodeComms comms,
            ResilienceManager resilienceManager,
            TransitionManager transitionMutexHandler,
            BetterMutator mutator,
            RolloutStrategy rolloutPolicy,
            MontereyDeploymentDescriptor deploymentDescriptor)
    {
        this.segmentInfo = segmentInfo;
        this.canonicalTopology = canonicalTopology;
        this.networkInfo = networkInfo;
        this.comms = comms;
        this.resilienceStrategy = resilienceManager;
        this.transitionManager = transitionMutexHandler;
        this.mutator = mutator;
        this.rolloutPolicy = rolloutPolicy;

        // Same derivation as injectDeploymentDescriptor. Both places must stay in step, or a
        // re-injected descriptor would configure the controller differently from construction.
        assistantFactory = (deploymentDescriptor.getNodeTransport() == NodeTransport.PUB_SUB) 
                ? PlumbersAssistantForPubSub.FACTORY
                : PlumbersAssistantImpl.FACTORY;

        appDescriptor = deploymentDescriptor.getApplicationDescriptor();
        
        useSatellites = deploymentDescriptor.getUseHubLpps() ? UseHubLpps.TRUE : UseHubLpps.FALSE;
        externalLppsMode = deploymentDescriptor.getExternalLppsMode();
    }
    
    /**
     * Replaces every deployment-derived field. Operations started afterwards pick up the new
     * values because newAssistant reads the fields on each call. An operation already built keeps
     * the assistant it made.
     */
    public void injectDeploymentDescriptor(MontereyDeploymentDescriptor deploymentDescriptor) {
        assistantFactory = (deploymentDescriptor.getNodeTransport() == NodeTransport.PUB_SUB) 
                ? PlumbersAssistantForPubSub.FACTORY
                : PlumbersAssistantImpl.FACTORY;
        appDescriptor = deploymentDescriptor.getApplicationDescriptor();
        useSatellites = deploymentDescriptor.getUseHubLpps() ? UseHubLpps.TRUE : UseHubLpps.FALSE;
        externalLppsMode = deploymentDescriptor.getExternalLppsMode();
    }

    /**
     * A fresh assistant is built per operation (and per entry in the backup-relocation loops), so
     * it always carries the current appDescriptor and factory.
     */
    private PlumbersAssistant newAssistant() {
        return assistantFactory.newInstance(segmentInfo, canonicalTopology, networkInfo, 
                resilienceStrategy, appDescriptor, comms);
    }

    /**
     * Asynchronous changes used while offloading. Each reports completion through the supplied
     * Callback, which is the Tasklet's own callback, so the enclosing sequential pipeline advances
     * only once that callback fires.
     */
    public interface BetterMutator {
        void migrateSegment(String segmentId, NodeId dest, Callback listener);
        void routerSwitchover(NodeId source, NodeId newTarget, Callback listener);
    }

    /**
     * Builds one pipeline that runs in this order: MRs, TPs, mediators, segment backups, initial
     * segment allocation, LPP backups, LPPs, then LPP backups again. Nodes within each role stage
     * are grouped with makeParallel. Each node's transition is followed by its workrate setup.
     */
    public void rolloutNodes(NodesRolloutProceduralConfiguration config) {
        boolean extLppsOnly = externalLppsMode == ExternalLppsMode.EXCLUSIVE;
        // Checked only when assertions are enabled. Otherwise an EXCLUSIVE-mode config with LPPs
        // still rolls them out.
        assert !extLppsOnly || (config.newLpps.isEmpty() && config.newLppBackups.isEmpty()) : "Cannot rollout LPPs or LPP-backups when exclusively using external-lpps: "+config;

        LOG.info("Initialising nodes: "+config);

        PlumbersAssistant assistant = newAssistant();
        Collection<Tasklet> mrTransitions = new ArrayList<>();
        for (NodeId node : config.newMrs) {
            Dmn1NodeType type = Dmn1NodeType.MR;
            // nodeTypeChanging is called while the pipeline is being built, before any transition
            // runs. Every new node is therefore marked as changing as soon as rolloutNodes returns
            // from this loop.
            networkInfo.nodeTypeChanging(node, type);
            Transition newMr = assistant.newMr(node);
            mrTransitions.add(
                    Tasklets.makeSequential(new Tasklet[] {
                            newTransition(transitionManager, newMr),
                            newUpdateWorkrateTasklet(node, config)}));
        }
        Collection<Tasklet> tpTransitions = new ArrayList<>();
        for (NodeId node : config.newTps) {
            Dmn1NodeType type = Dmn1NodeType.TP;
            networkInfo.nodeTypeChanging(node, type);
            Transition newTp = assistant.newTp(node);
            tpTransitions.add(
                    Tasklets.makeSequential(new Tasklet[] {
                            newTransition(transitionManager, newTp),
                            newUpdateWorkrateTasklet(node, config)}));
        }
        Collection<Tasklet> mTransitions = new ArrayList<>();
        for (NodeId node : config.newMs) {
            Dmn1NodeType type = Dmn1NodeType.M;
            // The mediator's output target comes from config.targets. A node missing from that map
            // gets null here, which is passed on both to outputConnectionChanging and to
            // newMediator.
            NodeId tp = config.targets.get(node);
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, tp);
            Transition newMediator = assistant.newMediator(node, tp);
            mTransitions.add(
                    Tasklets.makeSequential(new Tasklet[] {
                            newTransition(transitionManager, newMediator),
                            newUpdateWorkrateTasklet(node, config)}));
        }
        // The changes are picked inside doRun rather than up front, so pickMediatorBackupChanges
        // sees the MRs, TPs and mediators added by the earlier stages. An empty change map yields
        // a makeParallel of nothing.
        Tasklet resilienceMediatorTask = new Tasklet("change-segment-backups") {
            @Override
            public void doRun(final Callback callback) {
                Collection<Tasklet> transitions = new ArrayList<>();
                Map<NodeId, Set<NodeId>> changes = resilienceStrategy.pickMediatorBackupChanges();
                for (Entry<NodeId, Set<NodeId>> entry : changes.entrySet()) {
                    NodeId master = entry.getKey();
                    Set<NodeId> newBackups = entry.getValue();
                    Transition transition = assistant.changeSegmentBackups(master, newBackups);
                    transitions.add(newTransition(transitionManager, transition));
                }
                Tasklets.makeParallel(transitions).doRun(callback);
            }
            @Override
            public String toString() {
                return "Change segment backups";
            }
        };
        Collection<Tasklet> lppBackupTransitions = new ArrayList<>();
        for (NodeId node : config.newLppBackups) {
            Dmn1NodeType type = Dmn1NodeType.LPP_BACKUP;
            // For LPP backups, config.targets names the MR the backup feeds.
            NodeId mr = config.targets.get(node);
            Set<NodeId> affectedNodes = new HashSet<>();
            affectedNodes.add(node);
            affectedNodes.add(mr);
            // The affected set is the node, its MR, and every TP known now. The TP loop ran
            // earlier in this method, so TPs marked in that loop are already registered by the
            // time this set is computed.
            affectedNodes.addAll(networkInfo.getAllTPs());
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, mr);
            Transition newLppBackup = assistant.newLppBackup(node, mr, useSatellites, affectedNodes);
            lppBackupTransitions.add(
                    Tasklets.makeSequential(new Tasklet[] {
                            newTransition(transitionManager, newLppBackup),
                            newUpdateWorkrateTasklet(node, config)}));
        }
        Collection<Tasklet> lppTransitions = new ArrayList<>();
        for (NodeId node : config.newLpps) {
            Dmn1NodeType type = Dmn1NodeType.LPP;
            NodeId mr = config.targets.get(node);
            Set<NodeId> affectedNodes = new HashSet<>();
            affectedNodes.add(node);
            affectedNodes.add(mr);
            affectedNodes.addAll(networkInfo.getAllTPs());
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, mr);
            Transition newLpp = assistant.newLpp(node, mr, useSatellites, affectedNodes);
            lppTransitions.add(
                    Tasklets.makeSequential(new Tasklet[] {
                            newTransition(transitionManager, newLpp),
                            newUpdateWorkrateTasklet(node, config)}));
        }
        // Same run-time picking as the mediator-backup task, but placed after the LPP stages so
        // that newly added LPPs and LPP backups are considered.
        Tasklet resilienceLppTask = new Tasklet("change-lpp-backups") {
            @Override
            public void doRun(final Callback callback) {
                Collection<Tasklet> transitions = new ArrayList<>();
                Map<NodeId, Set<NodeId>> changes = resilienceStrategy.pickLppBackupChanges();
                for (Entry<NodeId, Set<NodeId>> entry : changes.entrySet()) {
                    NodeId master = entry.getKey();
                    Set<NodeId> newBackups = entry.getValue();
                    Transition transition = assistant.changeLppBackups(master, newBackups);
                    transitions.add(newTransition(transitionManager, transition));
                }
                Tasklets.makeParallel(transitions).doRun(callback);
            }
            @Override
            public String toString() {
                return "Change lpp backups";
            }
        };

        Tasklet initialSegmentsTask;
        // Segments are allocated only when this rollout adds mediators. Otherwise a no-op keeps
        // the pipeline shape fixed.
        if (config.newMs.size() > 0) {
            initialSegmentsTask = new Tasklet("allocate-segments") {
                @Override
                public void doRun(Callback callback) {
                    // Both the unallocated segments and the mediator list are read when the task
                    // runs, after the mediator stage, so the new mediators can receive segments.
                    Collection<? extends SegmentSummary> initialSegments = canonicalTopology.getUnallocatedSegmentSummaries();
                    Map<? extends SegmentSummary, NodeId> segmentAllocation = rolloutPolicy.assignSegments(initialSegments, networkInfo.getAllMs(), false);
                    // allocateSegments is skipped on an empty allocation, and the callback is
                    // completed directly. The pipeline then advances without building a latch for
                    // zero mediators.
                    if (!segmentAllocation.isEmpty()) {
                        // The pipeline's callback is handed to the allocation latch, so this stage
                        // finishes only when every mediator's allocation has succeeded or one has
                        // failed unrecoverably.
                        allocateSegments(segmentAllocation, callback);
                    } else {
                        callback.onSuccess();
                    }
                }
            };
        } else {
            initialSegmentsTask = Tasklets.noopTasklet();
        }
        
        Tasklet pipeline = Tasklets.makeSequential(new Tasklet[] {
                Tasklets.makeParallel(mrTransitions),
                Tasklets.makeParallel(tpTransitions),
                Tasklets.makeParallel(mTransitions),
                resilienceMediatorTask,
                initialSegmentsTask,
                Tasklets.makeParallel(lppBackupTransitions),
                Tasklets.makeParallel(lppTransitions),
                resilienceLppTask});

        // The whole rollout runs as a single compound transition under the TransitionManager.
        transitionManager.executeCompoundTransition(TaskletHelpers.toCompoundTransition(pipeline));
    }
    
    /**
     * Each bot is wired to the hub named in config.targets. Bots have no ordering between them, so
     * all bot transitions, each followed by its workrate setup, run in one parallel group.
     */
    public void rolloutBots(BotsRolloutProceduralConfiguration config) {
        PlumbersAssistant assistant = newAssistant();
        Collection<Tasklet> botTransitions = new ArrayList<>();
        for (NodeId node : config.bots) {
            Dmn1NodeType type = Dmn1NodeType.SATELLITE_BOT;
            NodeId hub = config.targets.get(node);
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, hub);
            // Only the bot and its hub are declared as affected. This is narrower than for LPPs,
            // which also list every TP.
            Transition newBot = assistant.newBot(node, hub, CollectionsUtils.makeHashSet(new NodeId[] {node, hub}));
            botTransitions.add(makeSequential(new Tasklet[] {
                    newTransition(transitionManager, newBot),
                    newUpdateWorkrateTasklet(node, config)}));
        }

        Tasklet pipeline = Tasklets.makeParallel(botTransitions);

        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    public void registerExternalLpp(RegisterLppProceduralConfiguration config) {
        // Registration needs external LPPs to be allowed (mode not NONE). This is checked only by
        // assert.
        assert externalLppsMode != ExternalLppsMode.NONE : "Cannot register external lpp";
        
        LOG.info("Registering external LPP: "+config);
        
        Dmn1NodeType type = Dmn1NodeType.LPP;
        Set<NodeId> affectedNodes = new HashSet<>();
        affectedNodes.add(config.lpp);
        affectedNodes.add(config.mr);
        affectedNodes.addAll(networkInfo.getAllTPs());
        // The external LPP is marked as changing to LPP. Unlike the rolled-out LPPs, no output
        // connection change is recorded here.
        networkInfo.nodeTypeChanging(config.lpp, type);
        
        // The transition and its workrate step run in sequence inside one compound transition.
        Transition newLpp = newAssistant().registerExternalLpp(config.lpp, config.mr, affectedNodes);
        
        Tasklet pipeline = makeSequential(new Tasklet[] {
                newTransition(transitionManager, newLpp),
                newUpdateWorkrateTasklet(config.lpp, config)});
        
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    /**
     * The asserts require the node to be external and to have no backups and no inputs. With
     * assertions off, unregistering goes ahead regardless.
     */
    public void unregisterExternalLpp(NodeId node) {
        assert canonicalTopology.getNodeSummary(node).isExternal() : "unregistered node must be external: node="+node;
        assert canonicalTopology.getBackupNodesFor(node).isEmpty() : "external node being unregistered should not have backups: node="+node+"; backups="+canonicalTopology.getBackupNodesFor(node);
        assert networkInfo.getTopology().getInputsTo(node).isEmpty() : "external node being unregistered should not have inputs: node="+node+"; inputs="+networkInfo.getTopology().getInputsTo(node);
        
        LOG.info("Unregistering external LPP: "+node);

        // The node is marked as removing before the transition is built. It runs as a plain
        // transition, not a compound one.
        networkInfo.nodeRemoving(node);
        Transition unregiseterLpp = newAssistant().unregisterExternalLpp(node);
        transitionManager.executeTransition(unregiseterLpp);
    }

    /**
     * Every key of the allocation is created as a segment. Only segments with a non-null mediator
     * are then allocated.
     */
    public void newSegments(Map<? extends SegmentSummary, NodeId> segmentAllocation, Callback callback) {
        LOG.info("Create new segments: "+segmentAllocation);
        // The segment list is copied before nulls are stripped. Segments mapped to null are
        // therefore still created, just left unallocated.
        Collection<SegmentSummary> segments = new ArrayList<>(segmentAllocation.keySet());
        // Removing through the values view drops every entry whose mediator is null. This changes
        // the caller's map. For example, {s1→A, s2→null} becomes {s1→A}.
        segmentAllocation.values().removeAll(Collections.singleton(null));

        PlumbersAssistant assistant = newAssistant();
        Tasklet newSegments = newTransition(transitionManager, assistant.newSegments(segments));
        Tasklet allocateSegments = allocateSegmentsTasklet(segmentAllocation, callback);

        // Creation must finish before allocation, so allocation never targets segments that do not
        // exist yet. Each makeParallel wraps only a single tasklet.
        Tasklet pipeline = Tasklets.makeSequential(new Tasklet[] {
                makeParallel(new Tasklet[] {newSegments}),
                makeParallel(new Tasklet[] {allocateSegments})});
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    /**
     * Runs the allocation directly rather than as a compound transition. Completion is reported
     * through the given callback via the latch, not through the tasklet run's own callback.
     */
    public void allocateSegments(Map<? extends SegmentSummary, NodeId> segmentAllocation, Callback callback) {
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.INFO)) {
            DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY allocating segments: "+segmentAllocation);
        }

        Tasklet tasklet = allocateSegmentsTasklet(segmentAllocation, callback);
        // The tasklet's own result is discarded with NOOP. The counting listeners attached to each
        // transition are what complete the caller's callback.
        tasklet.run(Callback.NOOP);
    }
    
    /**
     * Groups segments by mediator and builds one allocation transition per mediator. The latch is
     * sized to the number of mediators, so the caller's callback completes after that many
     * successes or an unrecoverable failure.
     */
    private Tasklet allocateSegmentsTasklet(Map<? extends SegmentSummary, NodeId> segmentAllocation, final Callback callback) {
        Map<NodeId, Set<SegmentSummary>> segmentsPerNode = segmentAllocationToSegmentsPerNode(segmentAllocation);
        Callbacks.CallbackWithLatchAndDelegate countingCallback = new Callbacks.CallbackWithLatchAndDelegate(segmentsPerNode.size(), callback);
        
        PlumbersAssistant assistant = newAssistant();
        Collection<Tasklet> tasklets = new ArrayList<>();
        for (Entry<NodeId, Set<SegmentSummary>> addrAndSegments : segmentsPerNode.entrySet()) {
            NodeId mediator = addrAndSegments.getKey();
            Set<SegmentSummary> segmentSummaries = addrAndSegments.getValue();
            
            Set<NodeId> affectedNodes = new HashSet<>();
            affectedNodes.add(mediator);
            // Every MR is listed as affected alongside the mediator, because the MRs must learn
            // the new placement.
            affectedNodes.addAll(networkInfo.getAllMRs());
            Transition transition = assistant.allocateSegments(mediator, segmentSummaries, affectedNodes);
            
            // Counts a mediator as done only on success or unrecoverable failure. A plain
            // onFailure is ignored, and when the transition is superseded the listener moves
            // itself onto the recovery transition, so the latch still hears the final outcome.
            class AllocateSegmentTransitionListener implements TransitionListener {
                @Override
                public void onBegin(Transition t) {
                }
                @Override
                public void onSuccess(Transition t) {
                    countingCallback.onSuccess();
                }
                @Override
                public void onFailure(Transition t, Throwable cause) {
                }
                @Override
                public void onSuperseded(Transition t, Transition recoveryTransition, String reason) {
                    recoveryTransition.addTransitionListener(this);
                }
                @Override
                public void onUnrecoverableFailure(Transition t, Throwable cause) {
                    countingCallback.onFailure(cause);
                }
            }
            transition.addTransitionListener(new AllocateSegmentTransitionListener());
            
            tasklets.add(newTransition(transitionManager, transition));
        }
        Tasklet combined = Tasklets.makeParallel(tasklets);
        
        return combined;
    }

    /**
     * (re)configures the given node's workrate reporting.
     * 
     * Generally configuration of workrate supplied when performing 'rolloutNodes' etc.
     * This handles changing the workrate of an existing node.
     */
    public void initializeWorkrateReporting(NodeId node, long periodMillis, long variance) {
        // A negative period makes newUpdateWorkrateTasklet return a no-op, so nothing is sent.
        Tasklet tasklet = newUpdateWorkrateTasklet(node, periodMillis, variance);
        transitionManager.executeCompoundTransition(toCompoundTransition(tasklet));
    }
    
    /**
     * The three config overloads differ only in which configuration type supplies the period and
     * variance fields.
     */
    private Tasklet newUpdateWorkrateTasklet(NodeId node, NodesRolloutProceduralConfiguration config) {
        return newUpdateWorkrateTasklet(node, config.workrateReportingPeriod, config.workrateReportingPeriodVariance);
    }
    
    private Tasklet newUpdateWorkrateTasklet(NodeId node, BotsRolloutProceduralConfiguration config) {
        return newUpdateWorkrateTasklet(node, config.workrateReportingPeriod, config.workrateReportingPeriodVariance);
    }
    
    private Tasklet newUpdateWorkrateTasklet(NodeId node, RegisterLppProceduralConfiguration config) {
        return newUpdateWorkrateTasklet(node, config.workrateReportingPeriod, config.workrateReportingPeriodVariance);
    }
    
    /**
     * A negative period disables reporting setup. Otherwise two transitions run in sequence:
     * workrate first, then machine load.
     */
    private Tasklet newUpdateWorkrateTasklet(NodeId node, long periodMillis, long variance) {
        if (periodMillis < 0) {
            return Tasklets.noopTasklet();
        } else {
            // Each period is drawn separately and uniformly from period−variance up to just under
            // period+variance, then truncated to int. For example, period 1000 and variance 100
            // gives values from 900 to 1099 inclusive, so the two reports and different nodes are
            // spread out rather than aligned.
            return makeSequential(new Tasklet[] {
                    newTransition(transitionManager, newInitializeWorkrateReportingTransition(node, (int)(periodMillis - variance + ((2*variance)*Math.random())))),
                    newTransition(transitionManager, newInitializeMachineLoadReportingTransition(node, (int)(periodMillis - variance + ((2*variance)*Math.random()))))});
        }
    }

    /**
     * A one-node transition that sends the workrate config with a receipt. The receipt callback
     * from createCallback settles the transition.
     */
    private Transition newInitializeWorkrateReportingTransition(final NodeId node, final int reportingPeriod) {
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY initialising workrate report for "+node+" as "+reportingPeriod);
        }
        return new TransitionWithNodesAffected(
                new SetWorkrateReportingDescriptor(node, reportingPeriod), 
                Collections.singleton(node)) {

            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                super.doStart(canonicalTopology);
                Callback callback = createCallback();
                Message msg = BasicControlMessageFactory.INSTANCE.newNodeWorkrateReportingConfigMessage(getId(), reportingPeriod);
                comms.sendMessageWithReceipt(msg, node, "set workrate reporting", callback);
            }
            
            // Only the target node going down can affect this transition. Other node failures are
            // reported as OK.
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else {
                    return EventHandleResult.OK;
                }
            }
            
            // No fixing transition is generated, so a failed reporting setup is not retried by
            // recovery.
            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new NoopTransition();
            }
        };
    }
    
    /**
     * Same structure as the workrate transition, but it sends the machine-load reporting config
     * message.
     */
    private Transition newInitializeMachineLoadReportingTransition(final NodeId node, final int reportingPeriod) {
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY initialising machine load report for "+node+" as "+reportingPeriod);
        }
        return new TransitionWithNodesAffected(
                new SetMachineLoadReportingDescriptor(node, reportingPeriod), 
                Collections.singleton(node)) {

            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                super.doStart(canonicalTopology);
                Callback callback = createCallback();
                Message msg = BasicControlMessageFactory.INSTANCE.newMachineLoadReportingConfigMessage(getId(), reportingPeriod);
                comms.sendMessageWithReceipt(msg, node, "set machine load reporting", callback);
            }
            
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else {
                    return EventHandleResult.OK;
                }
            }
            
            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new NoopTransition();
            }
        };
    }

    /**
     * Runs all bot configurations as one compound transition.
     */
    public void configureBotsBehaviour(Collection<NodeId> nodes, BotBehaviour<?, ?> behaviour) {
        LOG.info("Configuring "+nodes.size()+" bots");

        Tasklet pipeline = newConfigureBotsBehaviourTasklet(nodes, behaviour);

        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    /**
     * Public so that shutdownNodes can embed the same parallel configuration inside a larger
     * pipeline without starting it.
     */
    public Tasklet newConfigureBotsBehaviourTasklet(Collection<NodeId> nodes, BotBehaviour<?, ?> behaviour) {
        Collection<Tasklet> botTransitions = new ArrayList<>();
        for (NodeId node : nodes) {
            Transition botTransition = newConfigureBotBehaviourTransition(node, behaviour);
            botTransitions.add(newTransition(transitionManager, botTransition));
        }

        Tasklet pipeline = Tasklets.makeParallel(botTransitions);
        return pipeline;
    }
    
    /**
     * Sends the behaviour to the bot as a mediation management message and waits for the receipt.
     * A failure of that node marks it POSSIBLY_AFFECTED, and no fixing transition is made.
     */
    private Transition newConfigureBotBehaviourTransition(final NodeId node, final BotBehaviour<?, ?> behaviour) {
        return new TransitionWithNodesAffected(
                new ConfigureBotDescriptor(node, behaviour), 
                Collections.singleton(node)) {

            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
                    DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY configured bot "+node);
                }
                Callback callback = createCallback();
                Message msg = Dmn1MessageFactory.INSTANCE.newMediationManagementMessage(behaviour);
                comms.sendMessageWithReceipt(msg, node, "configure bot", callback);
            }
            
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                } else {
                    return EventHandleResult.OK;
                }
            }
            
            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new NoopTransition();
            }
        };
    }
    
    /**
     * Stops bots, reverts and offloads the given nodes, then asks them to terminate
     * (contrast to {@link #killNodes}).
     */
    public void shutdownNodes(Collection<NodeId> nodes) {
        // Satellite bots and LPPs are first given stopping behaviour, before any revert. The
        // revert checks fail LPPs that still have inputs.
        Tasklet configSatelliteBots = newConfigureBotsBehaviourTasklet(subsetOfType(nodes, Dmn1NodeType.SATELLITE_BOT), new BotBehaviourForStopping());
        Tasklet configLppBots = newConfigureBotsBehaviourTasklet(subsetOfType(nodes, Dmn1NodeType.LPP), new BotBehaviourForStopping());

        // The revert tasklet classifies nodes by type only when it runs. That is after the bot
        // configuration stages.
        Tasklet reverts = newRevertAndOffloadNodesTasklet(nodes);
        
        Collection<Tasklet> releases = new ArrayList<>();
        for (NodeId node : nodes) {
            // Only nodes known to be JMS brokers are skipped. A node the observed topology does
            // not contain is still sent a release.
            if (networkInfo.contains(node) && networkInfo.getType(node) == Dmn1NodeType.JMS_BROKER) {
                continue; // JMS brokers are not released here
            } else {
                Transition t = new ReleaseTransition(new ReleaseDescriptor(node));
                releases.add(newTransition(transitionManager, t));
            }
        }

        // The order is: stop satellite bots, stop LPPs, revert and offload, then release every
        // node in parallel.
        Tasklet pipeline = makeSequential(new Tasklet[] {
                configSatelliteBots,
                configLppBots,
                reverts,
                makeParallel(releases)});

        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    /**
     * Removes one node from the expected and observed topologies and tells it to shut down. It
     * reports success right after sending, without waiting for the node to go down.
     */
    private class ReleaseTransition extends Transition {

        private final Set<NodeId> affectedNodes;
        private final NodeId node;

        public ReleaseTransition(ReleaseDescriptor descriptor) {
            super(descriptor);
            this.node = descriptor.getNode();
            this.affectedNodes = Collections.singleton(node);
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Both topology views are updated before the shutdown message goes out, so neither
            // view still counts the node while it is stopping.
            canonicalTopology.expectNodeRemoving(node);
            networkInfo.nodeRemoving(node);
            
            comms.sendMessage(Dmn1MessageFactory.INSTANCE.newShutdownMessage(getId()), node);
            onSuccess();
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (nodes.contains(node)) {
                onSuccess();
            }
            return EventHandleResult.OK;
        }
        
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new NoopTransition();
        }
    }
    
    /**
     * Moves inputs, segments and backups off the given nodes.
     */
    public void offloadNodes(Collection<NodeId> nodes) {
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.INFO)) {
            DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY attempting to offload nodes: "+nodes);
        }
        
        Collection<Tasklet> tasklets = new ArrayList<>();
        for (NodeId node : nodes) {
            // Each node's type is read when this pipeline is built. A SPARE type trips the assert
            // in newOffloadNodeTasklet, and a null type throws NullPointerException there.
            tasklets.add(newOffloadNodeTasklet(node, networkInfo.getType(node)));
        }
        // Nodes are offloaded one after another, so each node's rewiring and migrations see the
        // topology left by the previous node.
        Tasklet pipeline = makeSequential(tasklets);
        
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    /**
     * Reverts the given nodes into spare nodes, offloading them first where the network allows.
     */
    public void revertAndOffloadNodes(Collection<NodeId> nodes) {
        Tasklet pipeline = newRevertAndOffloadNodesTasklet(nodes);
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    private Tasklet newRevertAndOffloadNodesTasklet(final Collection<NodeId> nodes) {
        // Sorting by type happens inside doRun, against the topology at run time. SPARE nodes are
        // collected but never reverted, and unknown nodes and other types are only logged.
        Tasklet result = new Tasklet("revert-nodes("+nodes+")") {
            @Override
            public void doRun(Callback callback) {
                Collection<NodeId> bots = subsetOfType(nodes, Dmn1NodeType.SATELLITE_BOT);
                Collection<NodeId> lpps = subsetOfType(nodes, Dmn1NodeType.LPP);
                Collection<NodeId> lppBackups = subsetOfType(nodes, Dmn1NodeType.LPP_BACKUP);
                Collection<NodeId> ms = subsetOfType(nodes, Dmn1NodeType.M);
                Collection<NodeId> mrs = subsetOfType(nodes, Dmn1NodeType.MR);
                Collection<NodeId> tps = subsetOfType(nodes, Dmn1NodeType.TP);
                Collection<NodeId> spares = subsetOfType(nodes, Dmn1NodeType.SPARE);
                // findExtras here gives the requested nodes that the observed topology does not
                // list at all.
                Collection<NodeId> unknowns = CollectionsUtils.findExtras(nodes, networkInfo.getAllNodes());
                Collection<NodeId> others = CollectionsUtils.findExtras(nodes, CollectionsUtils.union(bots, lpps, new Collection[] {lppBackups, ms, mrs, tps, spares, unknowns}));
                if (unknowns.size() > 0 || others.size() > 0) {
                    LOG.warning("Attempt to revert invalid nodes: unknown="+unknowns+"; ignored-types="+others+"; reverting="+nodes+"; all-known-nodes="+networkInfo.getAllNodes());
                }
                
                Tasklet revertBots = newRevertAndOffloadSubsetTasklet(bots, "of type BOT");
                if (bots.size() > 0) {
                }
                Tasklet revertLpps = newRevertAndOffloadSubsetTasklet(lpps, "of type LPP");
                Tasklet revertLppBackups = newRevertAndOffloadSubsetTasklet(lppBackups, "of type LPP backup");
                Tasklet revertMs = newRevertAndOffloadSubsetTasklet(ms, "of type M");
                Tasklet revertMrs = newRevertAndOffloadSubsetTasklet(mrs, "of type MR");
                Tasklet revertTps = newRevertAndOffloadSubsetTasklet(tps, "of type TP");
                
                // The revert runs in three stages. Bots go first, so LPPs no longer have bot
                // inputs when they are checked. LPPs, LPP backups and mediators come next in
                // parallel, and MRs and TPs come last in parallel.
                Tasklet subPipeline = makeSequential(new Tasklet[] {
                        revertBots,
                        makeParallel(new Tasklet[] {
                                revertLpps,
                                revertLppBackups,
                                revertMs}),
                        makeParallel(new Tasklet[] {
                                revertMrs,
                                revertTps})});
                subPipeline.run(callback);
            }
        };
        return result;
    }
    
    /**
     * Moves every current input of the node to a replacement MR or TP. All replacements are chosen
     * before any switchover runs, and the switchovers then run one at a time.
     */
    private Tasklet newRewireInputs(final NodeId node, final Dmn1NodeType currentType) {
        Tasklet result = new Tasklet("rewire-inputs("+node+")") {
            @Override
            public void doRun(Callback callback) {
                // Inputs are read at run time, so inputs added after the pipeline was built are
                // included.
                Collection<NodeId> inputs = networkInfo.getTopology().getInputsTo(node);
                List<Tasklet> subTasklets = new ArrayList<>();
                
                for (final NodeId input : inputs) {
                    final NodeId newTarget;
                    if (currentType.equals(Dmn1NodeType.MR)) {
                        // The node being vacated is passed as the last argument of the target
                        // search.
                        newTarget = rolloutPolicy.findAppropriateMrTarget(input, Collections.<NodeId>emptyList(), Collections.singleton(node));
                    } else if (currentType.equals(Dmn1NodeType.TP)) {
                        newTarget = rolloutPolicy.findAppropriateTpTarget(input, Collections.<NodeId>emptyList(), Collections.singleton(node));
                    } else {
                        // Any type other than MR or TP that still has inputs when this runs ends
                        // here. An LPP hits the assert, or, with assertions off, throws
                        // ClearingException out of doRun.
                        assert currentType == Dmn1NodeType.LPP : "node="+node+"; currentType="+currentType+"; inputs="+inputs;
                        throw new ClearingException("Can't revert LPP "+node+" with active bot "+inputs);
                    }
                    if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.INFO)) {
                        DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY rewiring "+input+" -> "+node+", changing to "+input+" -> "+newTarget);
                    }
                    subTasklets.add(new Tasklet("router-switchover") {
                        @Override
                        public void doRun(Callback callback) {
                            mutator.routerSwitchover(input, newTarget, callback);
                        }
                    });
                }
                
                Tasklet subPipeline = makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
        return result;
    }

    /**
     * Builds a three-step sequence: a run-time check, an offload, then the revert transition.
     */
    private Tasklet newRevertNodeTasklet(final NodeId node, final Dmn1NodeType currentType) {
        Tasklet preChecks = new Tasklet("revert-node-check("+node+")") {
            @Override
            public void doRun(Callback callback) {
                // A failure here stops the sequence before offload or revert. The offload tasklet
                // skips rewiring for such an LPP, so this check is what keeps a bot-fed LPP from
                // being reverted.
                if (currentType == Dmn1NodeType.LPP && networkInfo.getTopology().getInputsTo(node).size() > 0) {
                    callback.onFailure(new ClearingException("Can't revert LPP with an active bot: node="+node+"; inputs="+networkInfo.getTopology().getInputsTo(node)));
                } else {
                    callback.onSuccess();
                }
            }
        };

        Tasklet offload = newOffloadNodeTasklet(node, currentType);
        Tasklet revert = newRevertNodeNowForcefullyTasklet(node);
        
        return makeSequential(new Tasklet[] {preChecks, offload, revert});
    }

    /**
     * Vacates a node in this order: inputs, then segments, then segment backups, then LPP backups.
     */
    private Tasklet newOffloadNodeTasklet(NodeId node, Dmn1NodeType currentType) {
        assert currentType != Dmn1NodeType.SPARE : "node="+node+"; currentType="+currentType;

        if (currentType == null) throw new NullPointerException("Node type must not be null: node="+node+"; currentType="+currentType);
        Collection<Tasklet> parts = new ArrayList<>();
        // Rewiring is left out for an LPP that has inputs when this is built, because
        // newRewireInputs would throw for it. The LPP case is then rejected by the revert
        // pre-check instead.
        if (!(currentType == Dmn1NodeType.LPP && networkInfo.getTopology().getInputsTo(node).size() > 0)) {
            parts.add(newRewireInputs(node, currentType));
        }
        parts.add(newRelocateSegmentsFrom(node));
        parts.add(newRelocateSegmentBackupsFrom(node));
        parts.add(newRelocateLppBackupsFrom(node));

        return makeSequential(parts);
    }
        
    /**
     * Reverts without any offloading. It is used directly only when the network cannot be
     * offloaded and the node has no inputs.
     */
    private Tasklet newRevertNodeNowForcefullyTasklet(NodeId node) {
        if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
            DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY forcefully reverting node "+node);
        }

        Transition t = newAssistant().revert(node);
        return newTransition(transitionManager, t);
    }

    /**
     * Migrates every segment hosted on the node to other mediators. It succeeds at once when there
     * are none.
     */
    private Tasklet newRelocateSegmentsFrom(final NodeId node) {
        return new Tasklet("relocate-segments-from("+node+")") {
            @Override
            public void doRun(final Callback callback) {
                MontereyActiveLocation preferredLocation = networkInfo.getNodeSummary(node).getMontereyActiveLocation();

                Collection<String> segmentsHere = networkInfo.getSegmentsAtNode(node);
                // Only mediators are expected to host segments.
                assert segmentsHere.isEmpty() || networkInfo.getType(node) == Dmn1NodeType.M : "node="+node+"; type="+networkInfo.getType(node)+"; segmentsHere="+segmentsHere;
                
                if (segmentsHere.isEmpty()) {
                    callback.onSuccess();
                    return;
                }

                // Candidate mediators are narrowed once to those near the node's location, with
                // the node itself excluded.
                final Collection<NodeId> mediatorsToUse = rolloutPolicy.getFilteredNodes(
                        Dmn1NodeType.M,
                        null,
                        preferredLocation,
                        null, 
                        Collections.singleton(node));
                
                final Map<String, NodeId> segmentAllocationForLogging = new LinkedHashMap<>();
                List<Tasklet> subTasklets = new ArrayList<>();

                for (final String segment : segmentsHere) {
                    subTasklets.add(new Tasklet("migrate-segment("+segment+")") {
                        @Override
                        public void doRun(Callback callback) {
                            // The target is chosen when each migration step runs, from the
                            // candidates that satisfy this segment's location constraint, taking
                            // the least loaded one. Later steps run after earlier migrations have
                            // completed.
                            LocationConstraint constraint = networkInfo.getSegmentSummary(segment).getLocationConstraint();
                            NodeId nearbyMediator = rolloutPolicy.findLeastLoadedMediator(
                                    rolloutPolicy.getFilteredNodes(
                                            Dmn1NodeType.M, 
                                            constraint, 
                                            null, 
                                            mediatorsToUse, 
                                            null));
                            if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.FINE)) {
                                DmnLoggers.DMN_TOPOLOGY.fine("TOPOLOGY node "+node+", migrating segment "+segment+" from node "+node+" to "+nearbyMediator);
                            }
    
                            mutator.migrateSegment(segment, nearbyMediator, callback);
                            // Records the choice only for the summary log line. The migration
                            // outcome goes through the callback.
                            segmentAllocationForLogging.put(segment, nearbyMediator);
                        }
                    });
                }
                
                // The log step is added only if INFO is loggable when the pipeline is built.
                if (DmnLoggers.DMN_TOPOLOGY.isLoggable(Level.INFO)) {
                    subTasklets.add(new Tasklet("log-relocated-segments") {
                        @Override public void doRun(Callback callback2) {
                            DmnLoggers.DMN_TOPOLOGY.info("TOPOLOGY relocated segments from node "+node+"; migrated "+segmentAllocationForLogging);
                            callback2.onSuccess();
                        }
                    });
                }
                
                Tasklet subPipeline = Tasklets.makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }

    /**
     * Relocates segment backups from the given node.
     */
    public Tasklet newRelocateSegmentBackupsFrom(final NodeId node) {
        return new Tasklet("relocate-segment-backups("+node+")") {
            @Override
            public void doRun(Callback callback) {
                // The strategy maps each master that used this node as a backup to that master's
                // new backup set. Each entry becomes one backup-change transition, and they run in
                // sequence.
                Map<NodeId, Set<NodeId>> backupForNodes = resilienceStrategy.pickAlternativeMediatorBackups(node);
                List<Tasklet> subTasklets = new ArrayList<>();
                for (Entry<NodeId, Set<NodeId>> backupsForNode : backupForNodes.entrySet()) {
                    PlumbersAssistant assistant = newAssistant();
                    Transition transition = assistant.changeSegmentBackups(backupsForNode.getKey(), backupsForNode.getValue());
                    subTasklets.add(newTransition(transitionManager, transition));
                }
                
                Tasklet subPipeline = Tasklets.makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }

    /**
     * Relocates LPP backups from the given node.
     */
    public Tasklet newRelocateLppBackupsFrom(final NodeId node) {
        return new Tasklet("relocate-lpp-backups("+node+")") {
            @Override
            public void doRun(Callback callback) {
                // Same as segment backups, but it asks for alternative LPP backups and changes LPP
                // backup sets.
                Map<NodeId, Set<NodeId>> backupForNodes = resilienceStrategy.pickAlternativeLppBackups(node);
                List<Tasklet> subTasklets = new ArrayList<>();
                for (Entry<NodeId, Set<NodeId>> backupsForNode : backupForNodes.entrySet()) {
                    PlumbersAssistant assistant = newAssistant();
                    Transition transition = assistant.changeLppBackups(backupsForNode.getKey(), backupsForNode.getValue());
                    subTasklets.add(newTransition(transitionManager, transition));
                }
                
                Tasklet subPipeline = Tasklets.makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }
    
    /**
     * Returns a no-op for an empty subset, so empty types add no work and log nothing.
     */
    private Tasklet newRevertAndOffloadSubsetTasklet(final Collection<NodeId> nodes, final String logMsg) {
        if (nodes.isEmpty()) {
            return Tasklets.noopTasklet();
        } else {
            return new Tasklet("revert("+nodes+")") {
                @Override
                public void doRun(Callback callback) {
                    LOG.info("reverting "+nodes.size()+" node"+((nodes.size() == 1) ? "" : "s")+" ("+logMsg+")");
                    Collection<Tasklet> subTasklets = new ArrayList<>();
                    // Offloadability is decided once for the whole subset, not per node.
                    boolean offloadable = rolloutPolicy.isNetworkOffloadableFor(nodes);
                    for (final NodeId node : nodes) {
                        if (offloadable) {
                            subTasklets.add(newRevertNodeTasklet(node, networkInfo.getType(node)));
                        } else {
                            // When the network cannot absorb the node's work, a node with inputs
                            // fails the whole subset. A node without inputs is reverted
                            // forcefully, without relocating segments or backups.
                            subTasklets.add(new Tasklet("check-no-inputs("+node+")") {
                                @Override
                                public void doRun(Callback callback) {
                                    Collection<NodeId> inputs = networkInfo.getTopology().getInputsTo(node);
                                    if (!inputs.isEmpty()) {
                                        callback.onFailure(new ClearingException("Node "+node+" of type "+networkInfo.getType(node)+" has inputs which cannot be offloaded; cannot revert: inputs="+inputs));
                                    } else {
                                        callback.onSuccess();
                                    }
                                }
                            });
                            subTasklets.add(newRevertNodeNowForcefullyTasklet(node));
                        }
                    }
                    
                    Tasklet subPipeline = Tasklets.makeSequential(subTasklets);
                    subPipeline.run(callback);
                }
            };
        }
    }

    /**
     * Returns the nodes of the given type, in input order and without duplicates. Nodes the
     * observed topology lacks, and nodes whose type lookup throws IllegalArgumentException, are
     * left out.
     */
    private Collection<NodeId> subsetOfType(Collection<NodeId> nodes, Dmn1NodeType type) {
        Set<NodeId> result = new LinkedHashSet<>();
        for (NodeId node : nodes) {
            try {
                if (networkInfo.contains(node) && type.equals(networkInfo.getType(node))) {
                    result.add(node);
                }
            } catch (IllegalArgumentException e) {
                // Ignore nodes whose type cannot be determined
            }
        }
        return result;
    }
    
    /**
     * Inverts a segment→mediator map into mediator→segments, keeping first-seen order. For
     * example, {s1→A, s2→B, s3→A} becomes {A:[s1,s3], B:[s2]}.
     */
    private Map<NodeId, Set<SegmentSummary>> segmentAllocationToSegmentsPerNode(Map<? extends SegmentSummary, NodeId> segmentAllocation) {
        Map<NodeId, Set<SegmentSummary>> result = new LinkedHashMap<>();
        
        for (Entry<? extends SegmentSummary, NodeId> entry : segmentAllocation.entrySet()) {
            SegmentSummary summary = entry.getKey();
            NodeId mediatorAddr = entry.getValue();
            Set<SegmentSummary> set = result.get(mediatorAddr);
            if (set == null) {
                set = new LinkedHashSet<>();
                result.put(mediatorAddr, set);
            }
            set.add(summary);
        }
        
        return result;
    }
    
    /** 
     * Sends a kill message to each of the given nodes.
     */
    public void killNodes(Collection<NodeId> nodes) {
        // Each node gets a fresh kill message, sent without a receipt or transition. Unlike
        // shutdownNodes, there is no offloading and no topology update.
        for (NodeId node : nodes) {
            Message msg = BasicControlMessageFactory.INSTANCE.newKillMessage();
            comms.sendMessage(msg, node);
        }
    }

}
