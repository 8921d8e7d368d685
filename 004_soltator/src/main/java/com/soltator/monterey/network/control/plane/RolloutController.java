/*
 * Drives changes to the shape of a managed node network. It rolls out nodes, bots and external
 * LPPs, creates and allocates segments, configures reporting and bot behaviour, and offloads,
 * reverts, releases or kills nodes. Most public operations build a tree of Tasklets that mixes
 * sequential and parallel steps, wrap it with toCompoundTransition and hand it to the
 * TransitionManager. The individual steps are Transitions, built either by a PlumbersAssistant or
 * by the anonymous and inner classes defined here. Before a step is queued, the observed topology
 * is told which node types and output connections are changing. Many steps look up inputs, types
 * and backup choices only when they run, so they see the effects of earlier steps.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.basic.DmnLoggers.DMN_TOPOLOGY;
import static com.soltator.monterey.network.control.plane.TaskletHelpers.newTransition;
import static com.soltator.monterey.network.control.plane.TaskletHelpers.toCompoundTransition;
import static com.soltator.util.collections.CollectionsUtils.makeHashSet;
import static com.soltator.util.executors.Tasklets.makeParallel;
import static com.soltator.util.executors.Tasklets.makeSequential;
import static com.soltator.util.executors.Tasklets.noopTasklet;
import static java.util.Collections.singleton;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.bot.BotBehaviourForStopping;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.plane.Transition.EventHandleResult;
import com.soltator.monterey.network.control.plane.Transition.NoopTransition;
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
import com.soltator.util.executors.Callbacks.CallbackWithLatchAndDelegate;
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
 * Holds the collaborators that every operation shares. Only the deployment-derived fields can
 * change after construction, and only through injectDeploymentDescriptor.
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
     * These four non-final fields come from the deployment descriptor, and every call to
     * newAssistant reads their current values.
     */
    private PlumbersAssistant.Factory assistantFactory;
    private MontereyApplicationDescriptor appDescriptor;
    private UseHubLpps useSatellites;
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
            MontereyDeploymentDescriptor deploymentDescriptor) {
        this.segmentInfo = segmentInfo;
        this.canonicalTopology = canonicalTopology;
        this.networkInfo = networkInfo;
        this.comms = comms;
        this.resilienceStrategy = resilienceManager;
        this.transitionManager = transitionMutexHandler;
        this.mutator = mutator;
        this.rolloutPolicy = rolloutPolicy;

        // The PUB_SUB transport selects the pub-sub assistant factory; any other transport value
        // selects PlumbersAssistantImpl.
        this.assistantFactory = deploymentDescriptor.getNodeTransport() == NodeTransport.PUB_SUB ? PlumbersAssistantForPubSub.FACTORY : PlumbersAssistantImpl.FACTORY;
        appDescriptor = deploymentDescriptor.getApplicationDescriptor();
        // The boolean hub-LPP flag becomes the UseHubLpps enum that newLpp and newLppBackup take
        // as an argument.
        useSatellites = deploymentDescriptor.getUseHubLpps() ? UseHubLpps.TRUE : UseHubLpps.FALSE;
        externalLppsMode = deploymentDescriptor.getExternalLppsMode();
    }
    
    /**
     * Replaces the four deployment-derived fields using the same rules as the constructor.
     * Tasklets that already captured an assistant keep the old one. Steps that call newAssistant
     * only when they run, such as the backup relocations, pick up the new settings.
     */
    public void injectDeploymentDescriptor(MontereyDeploymentDescriptor deploymentDescriptor) {
        assistantFactory = deploymentDescriptor.getNodeTransport() == NodeTransport.PUB_SUB ? PlumbersAssistantForPubSub.FACTORY : PlumbersAssistantImpl.FACTORY;
        appDescriptor = deploymentDescriptor.getApplicationDescriptor();
        useSatellites = deploymentDescriptor.getUseHubLpps() ? UseHubLpps.TRUE : UseHubLpps.FALSE;
        externalLppsMode = deploymentDescriptor.getExternalLppsMode();
    }

    /**
     * Builds a fresh assistant on every call from the current deployment fields; none is cached.
     */
    private PlumbersAssistant newAssistant() {
        return assistantFactory.newInstance(segmentInfo, canonicalTopology, networkInfo, resilienceStrategy, appDescriptor, comms);
    }

    /**
     * Rolls out new MRs, TPs, mediators, LPP backups and LPPs as one compound transition. Each
     * node is first marked in the observed topology as changing type, and the node's own
     * transition is followed by its reporting set-up.
     */
    public void rolloutNodes(NodesRolloutProceduralConfiguration config) {
        // Checked only when assertions are enabled: in EXCLUSIVE external-LPP mode, the config
        // must ask for no new LPPs and no new LPP backups.
        assert externalLppsMode != ExternalLppsMode.EXCLUSIVE || config.newLpps.isEmpty() && config.newLppBackups.isEmpty() :
            "Cannot rollout LPPs or LPP-backups when exclusively using external-lpps: "+config;

        LOG.info("Initialising nodes: " + config);

        // One assistant is captured here. It serves both the transitions built now and the
        // backup-change tasklets that run later in the pipeline.
        PlumbersAssistant assistant = newAssistant();

        Collection<Tasklet> mrTransitions = new ArrayList<Tasklet>();
        // Each MR gets its own two-step sequence: the node transition first, then workrate and
        // machine-load reporting, which is skipped when the configured period is negative.
        for (NodeId node : config.newMrs) {
            Dmn1NodeType type = Dmn1NodeType.MR;
            networkInfo.nodeTypeChanging(node, type);
            Transition newMr = assistant.newMr(node);
            mrTransitions.add(makeSequential(
                    newTransition(transitionManager, newMr),
                    newUpdateWorkrateTasklet(node, config)
            ));
        }

        Collection<Tasklet> tpTransitions = new ArrayList<Tasklet>();
        for (NodeId node : config.newTps) {
            Dmn1NodeType type = Dmn1NodeType.TP;
            networkInfo.nodeTypeChanging(node, type);
            Transition newTp = assistant.newTp(node);
            tpTransitions.add(makeSequential(
                    newTransition(transitionManager, newTp),
                    newUpdateWorkrateTasklet(node, config)
            ));
        }

        Collection<Tasklet> mTransitions = new ArrayList<Tasklet>();
        for (NodeId node : config.newMs) {
            Dmn1NodeType type = Dmn1NodeType.M;
            // A mediator's output target comes from config.targets, and the connection is recorded
            // as changing before the mediator transition is built.
            NodeId tp = config.targets.get(node);
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, tp);
            Transition newMediator = assistant.newMediator(node, tp);
            mTransitions.add(makeSequential(
                    newTransition(transitionManager, newMediator),
                    newUpdateWorkrateTasklet(node, config)
            ));
        }

        // Backup choices are requested from the ResilienceManager inside doRun, not at build time.
        // They therefore reflect the MRs, TPs and Ms that earlier pipeline stages have already
        // rolled out. Each master whose backups change gets its own transition, and all of them
        // run in parallel.
        Tasklet resilienceMediatorTask = new Tasklet("change-segment-backups") {
            @Override public void doRun(Callback callback) {
                Collection<Tasklet> transitions = new ArrayList<Tasklet>();
                for (Entry<NodeId, Set<NodeId>> entry : resilienceStrategy.pickMediatorBackupChanges().entrySet()) {
                    NodeId master = entry.getKey();
                    Set<NodeId> newBackups = entry.getValue();
                    Transition transition = assistant.changeSegmentBackups(master, newBackups);
                    transitions.add(newTransition(transitionManager, transition));
                }
                makeParallel(transitions).doRun(callback);
            }
            @Override public String toString() {
                return "Change segment backups";
            }
        };

        Collection<Tasklet> lppBackupTransitions = new ArrayList<Tasklet>();
        for (NodeId node : config.newLppBackups) {
            Dmn1NodeType type = Dmn1NodeType.LPP_BACKUP;
            NodeId mr = config.targets.get(node);
            // The affected set is the LPP backup, its MR, and every TP the observed topology lists
            // when this loop runs.
            Set<NodeId> affectedNodes = new HashSet<NodeId>();
                affectedNodes.add(node);
                affectedNodes.add(mr);
                affectedNodes.addAll(networkInfo.getAllTPs());
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, mr);
            Transition newLppBackup = assistant.newLppBackup(node, mr, useSatellites, affectedNodes);
            lppBackupTransitions.add(makeSequential(
                    newTransition(transitionManager, newLppBackup),
                    newUpdateWorkrateTasklet(node, config)
            ));
        }

        Collection<Tasklet> lppTransitions = new ArrayList<Tasklet>();
        for (NodeId node : config.newLpps) {
            Dmn1NodeType type = Dmn1NodeType.LPP;
            NodeId mr = config.targets.get(node);
            Set<NodeId> affectedNodes = new HashSet<NodeId>();
                affectedNodes.add(node);
                affectedNodes.add(mr);
                affectedNodes.addAll(networkInfo.getAllTPs());
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, mr);
            Transition newLpp = assistant.newLpp(node, mr, useSatellites, affectedNodes);
            lppTransitions.add(makeSequential(
                    newTransition(transitionManager, newLpp),
                    newUpdateWorkrateTasklet(node, config)
            ));
        }

        // This works like the mediator backup step, but for LPP masters. It runs last, so it sees
        // the LPPs and LPP backups created earlier in the same pipeline.
        Tasklet resilienceLppTask = new Tasklet("change-lpp-backups") {
            @Override public void doRun(Callback callback) {
                Collection<Tasklet> transitions = new ArrayList<Tasklet>();
                for (Entry<NodeId, Set<NodeId>> entry : resilienceStrategy.pickLppBackupChanges().entrySet()) {
                    NodeId master = entry.getKey();
                    Set<NodeId> newBackups = entry.getValue();
                    Transition transition = assistant.changeLppBackups(master, newBackups);
                    transitions.add(newTransition(transitionManager, transition));
                }
                makeParallel(transitions).doRun(callback);
            }
            @Override public String toString() {
                return "Change lpp backups";
            }
        };

        Tasklet initialSegmentsTask;
        // Segment allocation is attempted only when this rollout adds mediators; otherwise the
        // stage is a no-op.
        if (config.newMs.size() > 0) {
            initialSegmentsTask = new Tasklet("allocate-segments") {
                @Override public void doRun(Callback callback) {
                    // Unallocated segments are looked up when the step runs, after the new Ms
                    // exist. They are spread over every M in the observed topology, not only the
                    // new ones.
                    Collection<? extends SegmentSummary> initialSegments = canonicalTopology.getUnallocatedSegmentSummaries();
                    Map<? extends SegmentSummary, NodeId> segmentAllocation = rolloutPolicy.assignSegments(initialSegments, networkInfo.getAllMs(), false);
                    if (!segmentAllocation.isEmpty()) {
                        // allocateSegments reports to this pipeline callback through its counting
                        // callback. It succeeds once every mediator's allocation succeeds, or
                        // fails on any unrecoverable failure. An empty allocation succeeds at
                        // once.
                        allocateSegments(segmentAllocation, callback);
                    } else {
                        callback.onSuccess();
                    }
                }
            };
        } else {
            initialSegmentsTask = noopTasklet();
        }
        
        // The order of stages matters. MRs and TPs come first; then mediators, which connect to
        // TPs; then mediator backups and segment allocation; then LPP backups and LPPs, which
        // connect to MRs; and finally LPP backup changes. Within each stage, nodes of one kind
        // proceed in parallel.
        Tasklet pipeline = makeSequential(
                makeParallel(mrTransitions),
                makeParallel(tpTransitions),
                makeParallel(mTransitions),
                resilienceMediatorTask,
                initialSegmentsTask,
                makeParallel(lppBackupTransitions),
                makeParallel(lppTransitions),
                resilienceLppTask
               );

        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    /**
     * Each bot's hub comes from config.targets, and its affected set is just the bot and that hub.
     * All bots roll out in parallel, each followed by its own reporting set-up.
     */
    public void rolloutBots(BotsRolloutProceduralConfiguration config) {
        PlumbersAssistant assistant = newAssistant();
        
        Collection<Tasklet> botTransitions = new ArrayList<Tasklet>();
        for (NodeId node : config.bots) {
            Dmn1NodeType type = Dmn1NodeType.SATELLITE_BOT;
            NodeId hub = config.targets.get(node);
            networkInfo.nodeTypeChanging(node, type);
            networkInfo.outputConnectionChanging(node, hub);
            Transition newBot = assistant.newBot(node, hub, makeHashSet(node, hub));
            botTransitions.add(makeSequential(
                    newTransition(transitionManager, newBot),
                    newUpdateWorkrateTasklet(node, config)
            ));
        }
        
        Tasklet pipeline = makeParallel(botTransitions);
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    /**
     * Requires an external-LPP mode other than NONE, checked only by assertion. Marks the node as
     * an LPP and registers it against config.mr through the assistant. The LPP, its MR and all
     * known TPs form the affected set, and reporting set-up follows.
     */
    public void registerExternalLpp(RegisterLppProceduralConfiguration config) {
        assert externalLppsMode != ExternalLppsMode.NONE : "Cannot register external lpp";
        
        LOG.info("Registering external LPP: " + config);
        
        Dmn1NodeType type = Dmn1NodeType.LPP;
        Set<NodeId> affectedNodes = new HashSet<NodeId>();
        affectedNodes.add(config.lpp);
        affectedNodes.add(config.mr);
        affectedNodes.addAll(networkInfo.getAllTPs());
        networkInfo.nodeTypeChanging(config.lpp, type);
        Transition newLpp = newAssistant().registerExternalLpp(config.lpp, config.mr, affectedNodes);
        
        Tasklet pipeline = makeSequential(
                newTransition(transitionManager, newLpp),
                newUpdateWorkrateTasklet(config.lpp, config)
                );
        
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    /**
     * Three preconditions are checked only by assertions: the node is external, has no backups and
     * has no inputs. The node is marked as being removed, and then the single transition runs
     * through executeTransition instead of as a compound pipeline.
     */
    public void unregisterExternalLpp(NodeId node) {
        assert canonicalTopology.getNodeSummary(node).isExternal() : "unregistered node must be external: node="+node;
        assert canonicalTopology.getBackupNodesFor(node).isEmpty() : "external node being unregistered should not have backups: node="+node+"; backups="+canonicalTopology.getBackupNodesFor(node);
        assert networkInfo.getTopology().getInputsTo(node).isEmpty() : "external node being unregistered should not have inputs: node="+node+"; inputs="+networkInfo.getTopology().getInputsTo(node);
        
        LOG.info("Unregistering external LPP: " + node);
        
        networkInfo.nodeRemoving(node);
        Transition unregiseterLpp = newAssistant().unregisterExternalLpp(node);

        transitionManager.executeTransition(unregiseterLpp);
    }
    
    /**
     * Creates the given segments and then allocates those that have a mediator, with creation
     * finishing before allocation starts.
     */
    public void newSegments(Map<? extends SegmentSummary, NodeId> segmentAllocation, Callback callback) {
        LOG.info("Create new segments: "+ segmentAllocation);
        
        Collection<SegmentSummary> segments = new ArrayList<SegmentSummary>(segmentAllocation.keySet());
        // Entries whose mediator is null are removed from the caller's own map, so those segments
        // are created but left unallocated. The segments list was copied first, so it still
        // includes them. Example: {s1->m1, s2->null} creates s1 and s2 but allocates only s1, to
        // m1.
        segmentAllocation.values().removeAll(Collections.<NodeId>singleton(null));
        
        PlumbersAssistant assistant = newAssistant();
        
        Tasklet newSegments = newTransition(transitionManager, assistant.newSegments(segments));
        Tasklet allocateSegments = allocateSegmentsTasklet(segmentAllocation, callback);
        
        // Each stage holds a single tasklet. The caller's callback is reached through the
        // allocation stage's counting callback, not through this pipeline.
        Tasklet pipeline = makeSequential(
                makeParallel(newSegments),
                makeParallel(allocateSegments)
                );
        
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    /**
     * The caller's callback is reached only through the counting callback built in
     * allocateSegmentsTasklet. The tasklet itself therefore runs with Callback.NOOP, and its own
     * completion is ignored.
     */
    public void allocateSegments(final Map<? extends SegmentSummary, NodeId> segmentAllocation, Callback callback) {
        if (DMN_TOPOLOGY.isLoggable(Level.INFO)) DMN_TOPOLOGY.info("TOPOLOGY allocating segments: "+ segmentAllocation);
        Tasklet tasklet = allocateSegmentsTasklet(segmentAllocation, callback);
        tasklet.run(Callback.NOOP);
    }

    /**
     * Groups the segments by mediator and builds one allocation transition per mediator, all run
     * in parallel. The latch counts mediators, not segments: for {s1->m1, s2->m2, s3->m1} it waits
     * for two successes before telling the delegate callback.
     */
    private Tasklet allocateSegmentsTasklet(final Map<? extends SegmentSummary, NodeId> segmentAllocation, Callback callback) {
        final Map<NodeId, Set<SegmentSummary>> segmentsPerNode = segmentAllocationToSegmentsPerNode(segmentAllocation);
        final Callback countingCallback = new CallbackWithLatchAndDelegate(segmentsPerNode.size(), callback);
        final PlumbersAssistant assistant = newAssistant();

        Collection<Tasklet> tasklets = new ArrayList<Tasklet>();
        for (Entry<NodeId, Set<SegmentSummary>> entry : segmentsPerNode.entrySet()) {
            NodeId mediator = entry.getKey();
            Set<SegmentSummary> segmentSummaries = entry.getValue();
            Set<NodeId> affectedNodes = new HashSet<NodeId>();
            affectedNodes.add(mediator);
            // The affected set is the mediator plus every MR the observed topology lists when this
            // tasklet is built.
            affectedNodes.addAll(networkInfo.getAllMRs());
            
            Transition transition = assistant.allocateSegments(mediator, segmentSummaries, affectedNodes);
            
            class AllocateSegmentTransitionListener implements TransitionListener {
                @Override
                public void onBegin(Transition t) {}
                @Override
                public void onSuccess(Transition t) {
                    countingCallback.onSuccess();
                }

                @Override
                public void onFailure(Transition t, Throwable e) {
                    // trust that we'll be notified again
                }

                /**
                 * When a transition is superseded, this listener moves to the recovery transition.
                 * The latch is therefore counted down by whichever transition finally succeeds or
                 * fails unrecoverably.
                 */
                @Override
                public void onSuperseded(Transition t, Transition recoveryTransition, String description) {
                    recoveryTransition.addTransitionListener(this);
                }

                /**
                 * An unrecoverable failure in any one mediator's allocation fails the counting
                 * callback, and with it the caller's callback.
                 */
                @Override
                public void onUnrecoverableFailure(Transition t, Throwable cause) {
                    countingCallback.onFailure(cause);
                }
            }
            transition.addTransitionListener(new AllocateSegmentTransitionListener());
            
            tasklets.add(newTransition(transitionManager, transition));
        }

        return makeParallel(tasklets);
    }
    
    /**
     * Sets up reporting on a single node outside any rollout. A negative period yields a no-op
     * compound transition.
     */
    public void initializeWorkrateReporting(NodeId node, long periodMillis, long variance) {
        Tasklet tasklet = newUpdateWorkrateTasklet(node, periodMillis, variance);
        transitionManager.executeCompoundTransition(toCompoundTransition(tasklet));
    }
    
    /**
     * The three config overloads differ only in the config type from which they read the period
     * and the variance.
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
     * Each period is drawn uniformly from periodMillis minus variance up to just below
     * periodMillis plus variance, then truncated to int. Example: a period of 1000 with a variance
     * of 100 gives a value from 900 to 1099.
     */
    private Tasklet newUpdateWorkrateTasklet(NodeId node, long periodMillis, long variance) {
        // A negative period means reporting is not configured at all; a period of zero is passed
        // through.
        if (periodMillis < 0) {
            return noopTasklet();
        } else {
            // Workrate reporting is configured before machine-load reporting, and each has its own
            // random draw, so the two periods usually differ.
            return makeSequential(
                    newTransition(transitionManager, newInitializeWorkrateReportingTransition(node, (int) (periodMillis - variance + 2*variance*Math.random()))),
                    newTransition(transitionManager, newInitializeMachineLoadReportingTransition(node, (int) (periodMillis - variance + 2*variance*Math.random()))));
        }
    }
    
    /**
     * Sends the workrate-reporting config message to the node, and hands it the callback from
     * createCallback for the receipt.
     */
    private Transition newInitializeWorkrateReportingTransition(final NodeId node, final int reportingPeriod) {
        if (DMN_TOPOLOGY.isLoggable(Level.FINE)) DMN_TOPOLOGY.fine("TOPOLOGY initialising workrate report for "+node+" as "+reportingPeriod);
        return new TransitionWithNodesAffected(
                new SetWorkrateReportingDescriptor(node, reportingPeriod),
                Collections.singleton(node)) {
            @Override public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                super.doStart(canonicalTopology);

                Callback callback = createCallback();
                Message msg = BasicControlMessageFactory.INSTANCE.newNodeWorkrateReportingConfigMessage(getId(), reportingPeriod);
                comms.sendMessageWithReceipt(msg, node, "set workrate reporting", callback);
            }

            // Only the loss of this particular node matters, and it is reported as possibly
            // affected. The fixing transition is a NoopTransition.
            @Override protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                }
                return EventHandleResult.OK;
            }
            
            @Override public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new NoopTransition();
            }
        };
    }
    
    /**
     * Mirrors the workrate transition, but sends the machine-load reporting config message with
     * its own period.
     */
    private Transition newInitializeMachineLoadReportingTransition(final NodeId node, final int reportingPeriod) {
        if (DMN_TOPOLOGY.isLoggable(Level.FINE)) DMN_TOPOLOGY.fine("TOPOLOGY initialising machine load report for "+node+" as "+reportingPeriod);
        return new TransitionWithNodesAffected(
                new SetMachineLoadReportingDescriptor(node, reportingPeriod),
                Collections.singleton(node)) {
            @Override public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                super.doStart(canonicalTopology);

                Callback callback = createCallback();
                Message msg = BasicControlMessageFactory.INSTANCE.newMachineLoadReportingConfigMessage(getId(), reportingPeriod);
                comms.sendMessageWithReceipt(msg, node, "set machine load reporting", callback);
            }

            @Override protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                }
                return EventHandleResult.OK;
            }
            
            @Override public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new NoopTransition();
            }
        };
    }
    
    /**
     * Applies one behaviour to all the given bots as a single compound transition.
     */
    public void configureBotsBehaviour(Collection<NodeId> nodes, BotBehaviour<?,?> behaviour) {
        LOG.info("Configuring "+nodes.size()+" bots");
        
        Tasklet pipeline = newConfigureBotsBehaviourTasklet(nodes, behaviour);
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    /**
     * Public so that callers can embed bot configuration in a larger pipeline. All given nodes are
     * configured in parallel, and their types are not checked here.
     */
    public Tasklet newConfigureBotsBehaviourTasklet(Collection<NodeId> nodes, BotBehaviour<?,?> behaviour) {
        Collection<Tasklet> botTransitions = new ArrayList<Tasklet>();
        for (NodeId node : nodes) {
            Transition botTransition = newConfigureBotBehaviourTransition(node, behaviour);
            botTransitions.add(newTransition(transitionManager, botTransition));
        }
        
        Tasklet pipeline = makeParallel(botTransitions);
        return pipeline;
    }
    
    /**
     * Sends the behaviour to the bot inside a mediation management message and passes the callback
     * from createCallback with it. Loss of this node is reported as possibly affected, and the
     * fixing transition is a NoopTransition.
     */
    private Transition newConfigureBotBehaviourTransition(final NodeId node, final BotBehaviour<?,?> behaviour) {
        return new TransitionWithNodesAffected(
                new ConfigureBotDescriptor(node, behaviour),
                Collections.singleton(node)) {
            @Override public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                if (DMN_TOPOLOGY.isLoggable(Level.FINE)) DMN_TOPOLOGY.fine("TOPOLOGY configured bot "+node);

                Callback callback = createCallback();
                Message msg = Dmn1MessageFactory.INSTANCE.newMediationManagementMessage(behaviour);
                comms.sendMessageWithReceipt(msg, node, "configure bot", callback);
            }

            @Override protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                }
                return EventHandleResult.OK;
            }
            
            @Override public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new NoopTransition();
            }
        };
    }
    
    /**
     * Stops, reverts and then releases the given nodes as one compound transition.
     */
    public void shutdownNodes(Collection<NodeId> nodes) {
        // Satellite bots and LPPs are given the stopping behaviour before anything is reverted.
        // Both subsets are taken from the observed types at the time of this call.
        Tasklet configSatelliteBots = newConfigureBotsBehaviourTasklet(subsetOfType(nodes, Dmn1NodeType.SATELLITE_BOT), new BotBehaviourForStopping());
        Tasklet configLppBots = newConfigureBotsBehaviourTasklet(subsetOfType(nodes, Dmn1NodeType.LPP), new BotBehaviourForStopping());
        // The revert-and-offload step classifies the nodes again when it runs, after the bots have
        // been configured to stop.
        Tasklet reverts = newRevertAndOffloadNodesTasklet(nodes);
        
        Collection<Tasklet> releases = new ArrayList<Tasklet>();
        for (NodeId node : nodes) {
            // Nodes known to be JMS brokers are never released, while nodes absent from the
            // observed topology are still released.
            if (!networkInfo.contains(node) || networkInfo.getType(node) != Dmn1NodeType.JMS_BROKER) {
                Transition t = new ReleaseTransition(new ReleaseDescriptor(node));
                releases.add(newTransition(transitionManager, t));
            }
        }
        
        // Release is last, so every node has already been offloaded and reverted before it is shut
        // down.
        Tasklet pipeline = makeSequential(
                configSatelliteBots,
                configLppBots,
                reverts,
                makeParallel(releases)
                );
        
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }
    
    /**
     * Removes one node: it updates both topology views, sends a shutdown message, and completes
     * without waiting for the node to go down.
     */
    private class ReleaseTransition extends Transition {
        private final NodeId node;
        private final Set<NodeId> affectedNodes;
        
        public ReleaseTransition(ReleaseDescriptor descriptor) {
            super(descriptor);
            this.node = descriptor.getNode();
            this.affectedNodes = Collections.singleton(node);
        }
        
        @Override public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Marks the node as being removed in both the expected and the observed topology. It then
         * sends the shutdown message without a receipt and reports success at once.
         */
        @Override public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            canonicalTopology.expectNodeRemoving(node);
            networkInfo.nodeRemoving(node);
            comms.sendMessage(Dmn1MessageFactory.INSTANCE.newShutdownMessage(getId()), node);
            onSuccess();
        }

        /**
         * A node-down event for this node also reports success, and the loss of other nodes never
         * affects the transition.
         */
        @Override protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (nodes.contains(node)) {
                onSuccess();
            }
            return EventHandleResult.OK;
        }
        
        @Override public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new NoopTransition();
        }
    }

    /**
     * interface used by a node to perform the actual rollout and revert transitions
     */
    public static interface BetterMutator {
        /**
         * Moves one segment to a new mediator and reports the outcome through the callback.
         */
        public void migrateSegment(String segment, NodeId newMediatorId, Callback callback);
        /**
         * Switches the input over to newOutput, reporting through the callback; the rewiring step
         * uses this for each input of a node being emptied.
         */
        public void routerSwitchover(NodeId input, NodeId newOutput, Callback callback);
    }

    /**
     * Offloads work from each node without reverting it, handling one node at a time. Each node's
     * type is read when this method is called, not when its step runs.
     */
    public void offloadNodes(Collection<NodeId> nodes) {
        if (DMN_TOPOLOGY.isLoggable(Level.INFO)) DMN_TOPOLOGY.info("TOPOLOGY attempting to offload nodes: "+nodes);
        Collection<Tasklet> tasklets = new ArrayList<Tasklet>();
        for (NodeId node : nodes) {
            tasklets.add(newOffloadNodeTasklet(node, networkInfo.getType(node)));
        }
        
        Tasklet pipeline = makeSequential(tasklets);
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    public void revertAndOffloadNodes(Collection<NodeId> nodes) {
        Tasklet pipeline = newRevertAndOffloadNodesTasklet(nodes);
        transitionManager.executeCompoundTransition(toCompoundTransition(pipeline));
    }

    /**
     * Classification happens inside doRun, so it reflects the topology at the moment the step
     * runs.
     */
    private Tasklet newRevertAndOffloadNodesTasklet(Collection<NodeId> nodes) {
        return new Tasklet("revert-nodes("+nodes+")") {
            @Override public void doRun(Callback callback) {
                Collection<NodeId> bots = subsetOfType(nodes, Dmn1NodeType.SATELLITE_BOT);
                Collection<NodeId> lpps = subsetOfType(nodes, Dmn1NodeType.LPP);
                Collection<NodeId> lppBackups = subsetOfType(nodes, Dmn1NodeType.LPP_BACKUP);
                Collection<NodeId> ms = subsetOfType(nodes, Dmn1NodeType.M);
                Collection<NodeId> mrs = subsetOfType(nodes, Dmn1NodeType.MR);
                Collection<NodeId> tps = subsetOfType(nodes, Dmn1NodeType.TP);
                // SPARE nodes are classified so that they are not reported under others, but no
                // revert step is built for them.
                Collection<NodeId> spares = subsetOfType(nodes, Dmn1NodeType.SPARE);
                // unknowns are the given nodes that the observed topology does not list. others
                // are listed nodes whose type is none of the seven classified here. Both groups
                // are only logged, never reverted.
                Collection<NodeId> unknowns = CollectionsUtils.findExtras(nodes, networkInfo.getAllNodes());
                Collection<NodeId> others = CollectionsUtils.findExtras(nodes, CollectionsUtils.union(bots, lpps, lppBackups, ms, mrs, tps, spares, unknowns));
                
                if (unknowns.size() > 0 || others.size() > 0) {
                    LOG.warning("Attempt to revert invalid nodes: unknown="+unknowns+"; ignored-types="+others+"; reverting="+nodes+"; all-known-nodes="+networkInfo.getAllNodes());
                }
                
                // We need to do these in the correct order so that the dependencies between the
                // node types can be resolved. At the same time we want to maximise the
                // parallelisation (i.e. revert all the bots in parallel etc).
                
                Tasklet revertBots = newRevertAndOffloadSubsetTasklet(bots, "of type BOT");
                if (bots.size() > 0) {
                    // TODO Need to wait for satellite bots to disconnect from their hubs
                }
                Tasklet revertLpps = newRevertAndOffloadSubsetTasklet(lpps, "of type LPP");
                Tasklet revertLppBackups = newRevertAndOffloadSubsetTasklet(lppBackups, "of type LPP backup");
                Tasklet revertMs = newRevertAndOffloadSubsetTasklet(ms, "of type M");
                Tasklet revertMrs = newRevertAndOffloadSubsetTasklet(mrs, "of type MR");
                Tasklet revertTps = newRevertAndOffloadSubsetTasklet(tps, "of type TP");

                // Bots revert first; then LPPs, LPP backups and Ms together; then MRs and TPs
                // together. Each group waits for the previous one to finish.
                Tasklet subPipeline = makeSequential(
                        revertBots,
                        makeParallel(revertLpps, revertLppBackups, revertMs),
                        makeParallel(revertMrs, revertTps)
                    );
                subPipeline.run(callback);
            }
        };
    }

    /**
     * Switches each input of the given node over to a newly chosen target
     */
    private Tasklet newRewireInputs(final NodeId node, final Dmn1NodeType currentType) {
        // Inputs are read when the step runs. Each input gets a replacement target chosen
        // according to the node's current type, and the switchovers happen one after another.
        return new Tasklet("rewire-inputs("+node+")") {
            @Override public void doRun(Callback callback) {
                Collection<NodeId> inputs = networkInfo.getTopology().getInputsTo(node);
                List<Tasklet> subTasklets = new ArrayList<Tasklet>();

                for (final NodeId input : inputs) {
                    final NodeId newTarget;
                    
                    if (currentType.equals(Dmn1NodeType.MR)) {
                        // MR inputs get a new MR target and TP inputs a new TP target. In both
                        // cases the node being emptied is passed as a singleton set.
                        newTarget = rolloutPolicy.findAppropriateMrTarget(input, Collections.emptyList(), singleton(node));
                    } else if (currentType.equals(Dmn1NodeType.TP)) {
                        newTarget = rolloutPolicy.findAppropriateTpTarget(input, Collections.emptyList(), singleton(node));
                    } else {
                        // Doesn't make sense, since when a node is reverted there will not be
                        // an appropriate nearby bot which can find an appropriate NLPP
                        assert currentType == Dmn1NodeType.LPP : "node="+node+"; currentType="+currentType+"; inputs="+inputs;
                        // This exception is thrown from doRun, not passed to the callback.
                        // newOffloadNodeTasklet adds this step for an LPP only when the LPP had no
                        // inputs at build time, in which case the loop has nothing to rewire.
                        throw new ClearingException("Can't revert LPP "+node+" with active bot "+inputs);
                    }
                    if (DMN_TOPOLOGY.isLoggable(Level.INFO)) DMN_TOPOLOGY.info("TOPOLOGY rewiring "+input+" -> "+node+", changing to "+input+" -> "+newTarget);
                    
                    subTasklets.add(new Tasklet("router-switchover") {
                            @Override public void doRun(Callback callback) {
                                mutator.routerSwitchover(input, newTarget, callback);
                            }
                        }
                        );
                }
                
                Tasklet subPipeline = makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }
        
    /**
     * Checks, offloads and then reverts one node. The check runs at execution time and reports
     * failure through its callback if an LPP has gained inputs.
     */
    private Tasklet newRevertNodeTasklet(final NodeId node, final Dmn1NodeType currentType) {
        Tasklet preChecks = new Tasklet("revert-node-check("+node+")") {
            @Override public void doRun(Callback callback) {
                if (currentType == Dmn1NodeType.LPP && networkInfo.getTopology().getInputsTo(node).size() > 0) {
                    // What about inputs to an LPP-backup? These inputs should (eventually)
                    // fail over to the primary, so don't worry about them at the moment.
                    callback.onFailure(new ClearingException(
                            "Can't revert LPP with an active bot: node="+node+"; inputs="+networkInfo.getTopology().getInputsTo(node)));
                } else {
                    callback.onSuccess();
                }
            }
        };
        Tasklet offload = newOffloadNodeTasklet(node, currentType);
        // The revert transition is built now, when the tasklet is assembled, not when it runs.
        Tasklet revert = newRevertNodeNowForcefullyTasklet(node);

        return makeSequential(
                preChecks,
                offload,
                revert
                );
    }

    /**
     * The steps run one after another: rewire the inputs, then move segments, segment backups and
     * LPP backups off the node.
     */
    private Tasklet newOffloadNodeTasklet(NodeId node, Dmn1NodeType currentType) {
        // SPARE nodes are rejected by an assertion and a null type by an explicit
        // NullPointerException, because the type drives both the LPP check and the choice of
        // rewiring target.
        assert currentType != Dmn1NodeType.SPARE : "node="+node+"; currentType="+currentType;
        if (currentType == null) throw new NullPointerException("Node type must not be null: node="+node+"; currentType="+currentType);

        Collection<Tasklet> parts = new ArrayList<Tasklet>();
        
        if (currentType != Dmn1NodeType.LPP || networkInfo.getTopology().getInputsTo(node).size() <= 0) {
            // What about inputs to an LPP-backup? These inputs should (eventually)
            // fail over to the primary, so don't worry about them at the moment.
            parts.add(newRewireInputs(node, currentType));
        }
        
        // Segments move before segment backups, and segment backups before LPP backups. Each of
        // these steps decides its moves only when it runs.
        parts.add(newRelocateSegmentsFrom(node)); 
        parts.add(newRelocateSegmentBackupsFrom(node)); 
        parts.add(newRelocateLppBackupsFrom(node)); 
        
        Tasklet tasklet = makeSequential(parts);
        
        return tasklet;
    }

    /**
     * Builds the assistant's revert transition for the node immediately. It does no input check of
     * its own, so callers place a check or an offload before it.
     */
    private Tasklet newRevertNodeNowForcefullyTasklet(NodeId node) {
        if (DMN_TOPOLOGY.isLoggable(Level.FINE)) DMN_TOPOLOGY.fine("TOPOLOGY forcefully reverting node "+node);

        PlumbersAssistant assistant = newAssistant();

        Transition t = assistant.revert(node);
        return newTransition(transitionManager, t);
    }

    /**
     * Migrates every segment off the node to nearby mediators, one segment at a time.
     */
    private Tasklet newRelocateSegmentsFrom(final NodeId node) {
        return new Tasklet("relocate-segments-from("+node+")") {
            @Override public void doRun(Callback callback) {
                // The node's location is read once and used to pick candidate mediators near it,
                // with the node itself excluded.
                final MontereyActiveLocation preferredLocation = networkInfo.getNodeSummary(node).getMontereyActiveLocation();
                Collection<String> segmentsHere = networkInfo.getSegmentsAtNode(node);
                // Only M nodes should hold segments; this is checked only when assertions are
                // enabled.
                assert segmentsHere.isEmpty() || networkInfo.getType(node) == Dmn1NodeType.M : "node="+node+"; type="+networkInfo.getType(node)+"; segmentsHere="+segmentsHere;
                // When the node holds no segments there is nothing to migrate, so success is
                // reported at once.
                if (segmentsHere.isEmpty()) {
                    callback.onSuccess();
                    return;
                }
                
                final Collection<NodeId> mediatorsToUse = rolloutPolicy.getFilteredNodes(
                        Dmn1NodeType.M, null, preferredLocation, null, singleton(node));
                final Map<String, NodeId> segmentAllocationForLogging = new LinkedHashMap<String, NodeId>();

                List<Tasklet> subTasklets = new ArrayList<Tasklet>();
                for (final String segment : segmentsHere) {
                    subTasklets.add(new Tasklet("migrate-segment("+segment+")") {
                            @Override public void doRun(Callback callback) {
                                // Each segment's own location constraint narrows the candidate
                                // list again, and the least-loaded mediator left in that list
                                // receives the segment.
                                LocationConstraint constraint = networkInfo.getSegmentSummary(segment).getLocationConstraint();

                                NodeId nearbyMediator = rolloutPolicy.findLeastLoadedMediator(
                                    rolloutPolicy.getFilteredNodes(Dmn1NodeType.M, constraint, null, mediatorsToUse, null));
                                if (DMN_TOPOLOGY.isLoggable(Level.FINE)) DMN_TOPOLOGY.fine("TOPOLOGY node "+node+", migrating segment "+segment+" from node "+node+" to "+nearbyMediator);
                                
                                mutator.migrateSegment(segment, nearbyMediator, callback);

                                // The choice is recorded right after migrateSegment is called, so
                                // the log shows the chosen targets whether or not the migration
                                // has finished.
                                segmentAllocationForLogging.put(segment, nearbyMediator);
                            }
                        }
                    );
                }
                // The summary log step is added only if INFO is enabled when this step runs. It
                // runs last, so it sees every recorded choice.
                if (DMN_TOPOLOGY.isLoggable(Level.INFO)) {
                    subTasklets.add(new Tasklet("log-relocated-segments") {
                            @Override public void doRun(Callback callback) {
                                DMN_TOPOLOGY.info("TOPOLOGY relocated segments from node "+node+"; migrated "+segmentAllocationForLogging);
                                callback.onSuccess();
                            }
                        }
                        );
                }

                Tasklet subPipeline = makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }

    /**
     * Asks the ResilienceManager for alternative mediator backups with respect to this node. It
     * applies each change as its own transition, one after another, building a fresh assistant for
     * each.
     */
    public Tasklet newRelocateSegmentBackupsFrom(final NodeId node) {
        return new Tasklet("relocate-segment-backups("+node+")") {
            @Override public void doRun(Callback callback) {
                Map<NodeId, Set<NodeId>> backupForNodes = resilienceStrategy.pickAlternativeMediatorBackups(node);
                List<Tasklet> subTasklets = new ArrayList<Tasklet>();
                for (Entry<NodeId, Set<NodeId>> backupsForNode : backupForNodes.entrySet()) {
                    PlumbersAssistant assistant = newAssistant();
                    Transition transition = assistant.changeSegmentBackups(backupsForNode.getKey(), backupsForNode.getValue());
                    subTasklets.add(newTransition(transitionManager, transition));
                }
                Tasklet subPipeline = makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }

    /**
     * Works like the segment backup relocation, but uses the alternative LPP backups and
     * changeLppBackups.
     */
    public Tasklet newRelocateLppBackupsFrom(final NodeId node) {
        return new Tasklet("relocate-lpp-backups("+node+")") {
            @Override public void doRun(Callback callback) {
                Map<NodeId, Set<NodeId>> backupForNodes = resilienceStrategy.pickAlternativeLppBackups(node);
                List<Tasklet> subTasklets = new ArrayList<Tasklet>();
                for (Entry<NodeId, Set<NodeId>> backupsForNode : backupForNodes.entrySet()) {
                    PlumbersAssistant assistant = newAssistant();
                    Transition transition = assistant.changeLppBackups(backupsForNode.getKey(), backupsForNode.getValue());
                    subTasklets.add(newTransition(transitionManager, transition));
                }
                Tasklet subPipeline = makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }
    
    /**
     * Reverts all nodes of one type one after another, and returns a no-op when the set is empty.
     */
    private Tasklet newRevertAndOffloadSubsetTasklet(final Collection<NodeId> nodes, final String logMsg) {
        if (nodes.isEmpty()) return noopTasklet();
        
        return new Tasklet("revert("+nodes+")") {
            @Override
            public void doRun(Callback callback) {
                LOG.info("reverting "+nodes.size()+" node"+(nodes.size() == 1 ? "" : "s")+" ("+logMsg+")");
                Collection<Tasklet> subTasklets = new ArrayList<Tasklet>();
                // Offloadability is decided once for the whole subset when the step runs, not node
                // by node.
                final boolean offloadable = rolloutPolicy.isNetworkOffloadableFor(nodes);

                for (final NodeId node : nodes) {
                    if (offloadable) {
                        subTasklets.add(newRevertNodeTasklet(node, networkInfo.getType(node)));
                    } else {
                        // cannot offload, so can only revert if no inputs (and there are no ghosts!)
                        // This tasklet checks that this constraint holds on each revert execution.
                        subTasklets.add(new Tasklet("check-no-inputs("+node+")") {
                            @Override 
                            public void doRun(Callback callback) {
                                Collection<NodeId> inputs = networkInfo.getTopology().getInputsTo(node);
                                if (!inputs.isEmpty()) {
                                    callback.onFailure(new ClearingException("Node "+node+" of type "+networkInfo.getType(node)+
                                            " has inputs which cannot be offloaded; cannot revert: inputs="+inputs));
                                } else {
                                    callback.onSuccess();
                                }
                            }
                        });
                        // In the sequence, the forced revert comes right after the input check for
                        // the same node.
                        subTasklets.add(newRevertNodeNowForcefullyTasklet(node));
                    }
                }
                Tasklet subPipeline = makeSequential(subTasklets);
                subPipeline.run(callback);
            }
        };
    }
    
    /** Return the collection of nodes in the given nodes that are of the given {@link Dmn1NodeType} */
    private Collection<NodeId> subsetOfType(Collection<NodeId> nodes, Dmn1NodeType type) {
        // The LinkedHashSet keeps the caller's order and drops duplicates. Nodes missing from the
        // topology, or whose type lookup throws IllegalArgumentException, are left out.
        Set<NodeId> result = new LinkedHashSet<NodeId>();
        for (NodeId node : nodes) {
            try {
                if (networkInfo.contains(node) && type.equals(networkInfo.getType(node))) {
                    result.add(node);
                }
            } catch (IllegalArgumentException e) {
                // OK - the node disappeared under our feet so we can't work out its type
            }
        }
        return result;
    }

    /** Invert the specified map, converting from the mediator per segment to the set of segments per mediator */
    private Map<NodeId, Set<SegmentSummary>> segmentAllocationToSegmentsPerNode(Map<? extends SegmentSummary, NodeId> segmentAllocation) {
        // Mediators keep the order in which they first appear. For example, {s1->m1, s2->m2,
        // s3->m1} becomes {m1:[s1,s3], m2:[s2]}.
        Map<NodeId, Set<SegmentSummary>> result = new LinkedHashMap<NodeId, Set<SegmentSummary>>();
        for (Entry<? extends SegmentSummary, NodeId> entry : segmentAllocation.entrySet()) {
            SegmentSummary summary = entry.getKey();
            NodeId mediatorAddr = entry.getValue();
            Set<SegmentSummary> set = result.get(mediatorAddr);
            if (set == null){
                set = new LinkedHashSet<SegmentSummary>();
                result.put(mediatorAddr, set);
            }
            set.add(summary);
        }
        return result;
    }
    
    /**
     * Sends a kill message to each node directly, with no transition, no receipt and no topology
     * update.
     */
    public void killNodes(Collection<NodeId> nodes) {
        for (NodeId node : nodes) {
            Message msg = BasicControlMessageFactory.INSTANCE.newKillMessage();
            comms.sendMessage(msg, node);
        }
    }
}
