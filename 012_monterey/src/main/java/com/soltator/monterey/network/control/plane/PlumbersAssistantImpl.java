/*
 * Builds the Transition objects a management node runs to change the network: rolling out LPP,
 * LPP-backup, TP, MR, M and satellite-bot nodes, registering and unregistering external LPPs,
 * changing backup sets, allocating and announcing segments, and reverting nodes. Each transition's
 * doStart first records what it expects in the canonical topology. It then sends receipted
 * messages through SimpleNodeComms as Tasklets run in sequence or in parallel, and reports the
 * outcome through onSuccess or onFailure. doOnNodeDown decides whether a failure matters, and
 * generateFixingTransition builds the follow-up recovery transition. The assistant also remembers
 * the nodes and segments it has added, so later transitions include them before the observed
 * topology does.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.util.collections.CollectionsUtils.hasOverlap;
import static com.soltator.util.collections.CollectionsUtils.intersection;
import static com.soltator.util.executors.Tasklets.noopTasklet;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.BackupAddressesRecord;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.RouterUpdateEntry;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.RevertDescriptor;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.m.MediationNodeProcessor;
import com.soltator.monterey.network.mr.RoutingNodeProcessor;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.network.tp.ProxyNodeProcessor;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks.CompoundDelegatingLoggingCallback;
import com.soltator.util.executors.Tasklets;
import com.soltator.util.executors.Tasklets.NoopTasklet;
import com.soltator.util.executors.Tasklets.Tasklet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PlumbersAssistantImpl implements PlumbersAssistant {

    private static final Logger LOG = Loggers.getLogger(PlumbersAssistantImpl.class);

    /**
     * Segment uid to mediator for every segment passed to allocateSegments. When a new MR builds
     * its routing table, these entries are laid over the observed allocations, so the latest
     * pending allocation for a uid wins.
     */
    private final Map<String, NodeId> newSegments = new LinkedHashMap<String, NodeId>();
    /**
     * LPP node to its SourceId for LPPs created or registered through this assistant. getLppId in
     * newTp reads this map first and falls back to the canonical topology.
     */
    private final Map<NodeId, SourceId> newLpps = new LinkedHashMap<NodeId, SourceId>();
    /**
     * TPs rolled out through newTp. They are unioned with the observed TPs, so LPP transitions
     * built later also send their routing deltas to these TPs.
     */
    private final Collection<NodeId> newTps = new ArrayList<NodeId>();
    /**
     * MRs rolled out through newMr. They are unioned with the observed MRs when a segment
     * allocation decides which routers to update.
     */
    private final Collection<NodeId> newMrs = new ArrayList<NodeId>();
    /**
     * Mediators rolled out through newMediator, combined with the observed ones by
     * getAllMsIncludingNew.
     */
    private final Collection<NodeId> newMs = new ArrayList<NodeId>();
    private final Collection<NodeId> newLppBackups = new ArrayList<NodeId>();
    private final ManagementNodeSegmentInfo segmentInfo;
    /**
     * Observed topology. It supplies the existing TPs, MRs, LPPs, node types and segment
     * allocations, and is told directly about removals and reverts.
     */
    private final ManagementNodeObservedTopology networkInfo;
    /**
     * Expected topology held by the assistant. Several transition constructors read it directly
     * for backup sets, LPP ids and believed-up state, while doStart receives its own topology
     * argument.
     */
    private final ManagementNodeExpectedTopology canonicalTopology;
    /**
     * Supplies the resilience class and replication mode for init messages, and picks alternative
     * targets during LPP recovery.
     */
    private final ResilienceManager resilienceStrategy;
    private final SimpleNodeComms comms;
    private final MontereyApplicationDescriptor appDescriptor;

    /**
     * Factory that is handed the collaborators. Every call makes a fresh assistant, so each
     * instance has its own pending-addition records.
     */
    public static final PlumbersAssistant.Factory FACTORY = new PlumbersAssistant.Factory() {
            @Override
            public PlumbersAssistant newInstance(
                    ManagementNodeSegmentInfo segmentInfo, 
                    ManagementNodeExpectedTopology canonicalTopology, 
                    ManagementNodeObservedTopology networkInfo, 
                    ResilienceManager resilienceStrategy, 
                    MontereyApplicationDescriptor appDescriptor, 
                    SimpleNodeComms comms) {
                return new PlumbersAssistantImpl(segmentInfo, canonicalTopology, networkInfo, resilienceStrategy, appDescriptor, comms);
            }
        };
        
    /**
     * Package-private. The collaborators are stored without checks, so a null argument only shows
     * up when a transition first uses it.
     */
    PlumbersAssistantImpl(
            ManagementNodeSegmentInfo segmentInfo, 
            ManagementNodeExpectedTopology canonicalTopology,
            ManagementNodeObservedTopology networkInfo,
            ResilienceManager resilienceStrategy,
            MontereyApplicationDescriptor appDescriptor, 
            SimpleNodeComms comms) {
        this.segmentInfo = segmentInfo;
        this.canonicalTopology = canonicalTopology;
        this.networkInfo = networkInfo;
        this.resilienceStrategy = resilienceStrategy;
        this.appDescriptor = appDescriptor;
        this.comms = comms;
    }

    /**
     * Derives the LPP's SourceId from the node and records it in newLpps at once, before the
     * transition starts, so a TP rolled out afterwards by this assistant already maps that id. The
     * mr argument becomes the descriptor's target router.
     */
    @Override
    public Transition newLpp(NodeId node, NodeId mr, final UseHubLpps useSatellites, final Set<NodeId> affectedNodes) {
        Dmn1NodeType type = Dmn1NodeType.LPP;
        SourceId lppId = SourceId.fromLpp(node);
        newLpps.put(node, lppId);
        TransitionDescriptors.RolloutDescriptor descriptor = new TransitionDescriptors.RolloutDescriptor(node, type, mr);
        return new NewLppTransition(descriptor, useSatellites, lppId, affectedNodes);
    }

    /**
     * Rolls out a hosted LPP in three steps. It installs the LPP processor on the node,
     * initialises the LPP against the target router, and then tells every known TP to add the LPP
     * to its downstream set.
     */
    private class NewLppTransition extends Transition {

        private final NodeId node;
        private final SourceId lppId;
        private final NodeId target;
        private final UseHubLpps useSatellites;
        private final Collection<NodeId> tps;
        private final Set<NodeId> affectedNodes;

        /**
         * Every node reported down while this transition runs. The same set object is passed to
         * the recovery transition, which keeps adding to it.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        /**
         * One receipt tasklet per TP, keyed by TP, so a TP failure can mark just that TP's part
         * obsolete. Entries keep the order of the TP collection.
         */
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();
        /**
         * Declared volatile so that doAbort, if called on another thread, sees the tasklet
         * assigned in doStart. It stays null until doStart runs.
         */
        private volatile Tasklets.Tasklet transitionWork;

        public NewLppTransition(TransitionDescriptors.RolloutDescriptor descriptor, UseHubLpps useSatellites, SourceId lppId, Set<NodeId> affectedNodes) {
            super(descriptor);
            // Only LPP descriptors are accepted. With assertions disabled, a mismatched type
            // passes without error.
            assert Dmn1NodeType.LPP == descriptor.getType() : "descriptor.getType="+descriptor.getType()+": descriptor="+descriptor;
            this.node = descriptor.getNode();
            this.lppId = lppId;
            this.target = descriptor.getTarget();
            this.useSatellites = useSatellites;
            // TPs are gathered here at construction. They include TPs added through newTp that the
            // observed topology may not show yet.
            this.tps = getAllTPsIncludingNew();
            this.affectedNodes = affectedNodes;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Expectations are recorded before any message is sent: node type LPP, a new output
            // connection from no previous router to the target, and the lppId-to-node mapping.
            canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
            canonicalTopology.expectOutputConnectionChanging(node, null, target);
            canonicalTopology.expectLpp(lppId, node);
            
            // First step of the sequence: ask the node to add DelegatingLppNodeProcessor, and wait
            // for the receipt.
            Tasklet sendingInitProcessor = TaskletHelpers.sendMessageWithReceipt(comms, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(getId(), DelegatingLppNodeProcessor.class), node, "AddLppProcessor");

            final Message initLppMsg; 
            // The hub variant is chosen only when useSatellites is exactly UseHubLpps.TRUE. Any
            // other value, including null, takes the plain LPP init.
            if (useSatellites == UseHubLpps.TRUE) {
                initLppMsg = Dmn1MessageFactory.INSTANCE.newHubLppInitMessage(
                        getId(), appDescriptor, target, 
                        resilienceStrategy.getLppResilienceClass(), resilienceStrategy.getReplicationMode(),
                        lppId);
                } else {
                    initLppMsg = Dmn1MessageFactory.INSTANCE.newLppInitMessage(
                        getId(), appDescriptor, target, 
                        resilienceStrategy.getLppResilienceClass(), resilienceStrategy.getReplicationMode(),
                        lppId);
                }
            Tasklet sendingInitLpp = TaskletHelpers.sendMessageWithReceipt(comms, initLppMsg, node, "InitLpp");
            
            // Each TP gets its own add-delta for this lppId and node, so each routing table learns
            // of the new LPP independently.
            for (NodeId tp: tps) {
                updateRoutingTableParts.put(tp, TaskletHelpers.sendMessageWithReceipt(comms, Dmn1MessageFactory.INSTANCE.newDownstreamSetAddDeltaMessage(getId(), lppId, node), tp, "UpdatingRouter"));
            }
            
            // Processor install and init run one after the other. The TP updates come after init
            // and run in parallel with each other.
            transitionWork = Tasklets.makeSequential(
                    sendingInitProcessor,
                    sendingInitLpp,
                    Tasklets.makeParallel(updateRoutingTableParts.values())); 

            // The Tasklet outcome is forwarded to the transition's own onSuccess or onFailure. The
            // qualified this selects the outer transition's methods rather than this Callback's
            // own methods of the same name.
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    NewLppTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    NewLppTransition.this.onFailure(error);
                }
            });
        }

        /**
         * Records every reported node first, then classifies the failure. If the LPP node or its
         * target router is down, the whole rollout may be broken. If only TPs are down, their
         * pending receipts are dropped and the result is OK. Example: with nodes {t2} and tps
         * {t1,t2}, t2 is logged and its part is made obsolete.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            // The LPP node is checked before the target. Either match returns before any TP part
            // is touched.
            if (nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else if (nodes.contains(target)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" target "+target+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (hasOverlap(nodes, tps)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" TP(s) "+intersection(nodes, tps)+" are down; no longer expecting their receipts");
            }
            // The loop variable shadows the node field. Every reported node that has a TP part
            // gets that part marked obsolete; nodes without a part are ignored.
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            return EventHandleResult.OK;
        }

        /**
         * The recovery case is derived from the topology at fixing time. The LPP counts as down if
         * it is no longer believed up, and the old router counts as down if the topology no longer
         * contains it. A new target is picked only for a live LPP; for a dead one it stays null.
         * Example: LPP up and router gone gives isLppDown false, isOldRouterDown true, and a
         * freshly picked target.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            boolean isLppDown = !canonicalTopology.isBelievedUp(node);
            boolean isOldRouterDown = !canonicalTopology.contains(target);
            NodeId newTarget = isLppDown ? null : resilienceStrategy.pickAlternativeTarget(node, Dmn1NodeType.LPP);
            TransitionDescriptors.RolloutRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.RolloutRecoveryDescriptor(node, Dmn1NodeType.LPP, newTarget, isLppDown, isOldRouterDown);
            return new NewLppRecoveryTransition(recoveryDescriptor, this, canonicalTopology, useSatellites, failedNodes);
        }

        /**
         * Calling abort before doStart does nothing, because no tasklet exists yet.
         */
        @Override
        protected void doAbort() {
            if (transitionWork != null) {
                transitionWork.abort();
            }
        }
    }

    /**
     * Repairs a failed LPP rollout. A live LPP is switched to a new router if the old one died.
     * The TP deltas are sent again: the LPP is added when it is alive and removed when it is down.
     */
    private class NewLppRecoveryTransition extends Transition {

        private final boolean isLppDown;
        private final boolean isOldRouterDown;
        private final NodeId node;
        private final SourceId lppId;
        private final NodeId oldRouter;
        private final NodeId target;
        /**
         * This is the same set object as the failed transition's failedNodes, so failures recorded
         * here are also visible there.
         */
        private final Set<NodeId> failedNodes;
        private final Collection<NodeId> tps;
        private final Set<NodeId> affectedNodes;
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();
        private volatile Tasklets.Tasklet transitionWork;

        public NewLppRecoveryTransition(TransitionDescriptors.RolloutRecoveryDescriptor descriptor, NewLppTransition failedTransition, ExpectedNetworkTopology canonicalTopology, UseHubLpps useSatellites, Set<NodeId> failedNodes) {
            super(descriptor, failedTransition.getId());
            this.node = descriptor.getNode();
            // The lppId and the old router come from the failed transition, not from the recovery
            // descriptor.
            this.lppId = failedTransition.lppId;
            this.oldRouter = failedTransition.target;
            this.isLppDown = descriptor.isNodeDown();
            this.isOldRouterDown = descriptor.isOldTargetDown();
            this.target = descriptor.getTarget();
            this.failedNodes = failedNodes;
            this.tps = getAllTPsIncludingNew();
            // Computed once here. Nodes that fail later are added to failedNodes but do not shrink
            // this set.
            this.affectedNodes = deduceAffectedNodes();
        }

        /**
         * The TPs plus the LPP node, plus the new target when one was picked, minus every node
         * already known to have failed. Example: tps {t1,t2}, node n, target r and failed {t2}
         * give {t1,n,r}. When the target is null, only the TPs and the node are taken before the
         * removal.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>(tps);
            result.add(node);
            if (target != null) {
                result.add(target);
            }
            result.removeAll(failedNodes);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            final Tasklet sendingInitLpp;
            // Three cases. A dead LPP is sent nothing. A live LPP whose old router is gone gets a
            // switchover message, and the topology expects that connection change. In every other
            // case nothing is re-sent to the LPP.
            if (isLppDown) {
                sendingInitLpp = new NoopTasklet();
            } else if (isOldRouterDown) {
                // The switchover message carries the transition id, its string form, the old
                // router and the new target.
                sendingInitLpp = TaskletHelpers.sendMessageWithReceipt(comms, 
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverOnOldRouterFailureMessage(getId(), getId().getTransitionIdAsString(), oldRouter, target), 
                    node, "re-init lpp("+node+")");
                canonicalTopology.expectOutputConnectionChanging(node, oldRouter, target);
            } else {
                sendingInitLpp = new NoopTasklet();
            }

            for (NodeId tp: tps) {
                Message msg;
                // A dead LPP is removed from every TP's downstream set. A live one gets the same
                // add-delta that the original rollout sent.
                if (isLppDown) {
                    msg = Dmn1MessageFactory.INSTANCE.newDownstreamSetRemoveDeltaMessage(getId(), lppId, node);
                } else {
                    msg = Dmn1MessageFactory.INSTANCE.newDownstreamSetAddDeltaMessage(getId(), lppId, node);
                }
                updateRoutingTableParts.put(tp, TaskletHelpers.sendMessageWithReceipt(comms, msg, tp, "UpdatingTp"));
            }
            // The switchover (or no-op) runs first, then all TP updates run in parallel.
            transitionWork = Tasklets.makeSequential(
                    sendingInitLpp,
                    Tasklets.makeParallel(updateRoutingTableParts.values())
                    );
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    NewLppRecoveryTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    NewLppRecoveryTransition.this.onFailure(error);
                }
            });
        }

        /**
         * If the LPP was already down when this recovery was built, a later report of it being
         * down is not treated as new. Otherwise the LPP or the new target going down returns
         * POSSIBLY_AFFECTED.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (!isLppDown && nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else if (nodes.contains(target)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" target "+target+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }

            // Every other reported node is logged as a TP. If it has a part, that part is marked
            // obsolete, and the result is OK.
            for (NodeId node : nodes) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" TP "+node+" down; no longer expecting their receipts");
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            return EventHandleResult.OK;
        }

        /**
         * No further recovery is built for a failed LPP recovery; asking for one throws
         * WorkInProgressException.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }
    }

    /**
     * Records the node in newLppBackups and builds a rollout of type LPP_BACKUP that targets mr.
     * Unlike newLpp, no SourceId is created.
     */
    @Override
    public Transition newLppBackup(NodeId node, NodeId mr, final UseHubLpps useSatellites, final Set<NodeId> affectedNodes) {
        Dmn1NodeType type = Dmn1NodeType.LPP_BACKUP;
        newLppBackups.add(node);
        TransitionDescriptors.RolloutDescriptor descriptor = new TransitionDescriptors.RolloutDescriptor(node, type, mr);
        return new NewLppBackupTransition(descriptor, useSatellites, affectedNodes);
    }

    /**
     * Rolls out an LPP backup. It installs the LPP processor and sends a backup init that names
     * the target router. No TP is told about the backup.
     */
    private class NewLppBackupTransition extends Transition {

        private final NodeId node;
        private final NodeId target;
        private final UseHubLpps useSatellites;
        private final Set<NodeId> affectedNodes;

        /**
         * Every node reported down. It is handed to the recovery transition as the same set
         * object.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private volatile Tasklets.Tasklet transitionWork;

        public NewLppBackupTransition(TransitionDescriptors.RolloutDescriptor descriptor, UseHubLpps useSatellites, Set<NodeId> affectedNodes) {
            super(descriptor);
            assert Dmn1NodeType.LPP_BACKUP == descriptor.getType() : "descriptor.getType="+descriptor.getType()+": descriptor="+descriptor;
            this.node = descriptor.getNode();
            this.target = descriptor.getTarget();
            this.useSatellites = useSatellites;
            this.affectedNodes = affectedNodes;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Records the type change to LPP_BACKUP and a connection from no previous router to
            // the target. No LPP id is registered for a backup.
            canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP_BACKUP);
            canonicalTopology.expectOutputConnectionChanging(node, null, target);
            
            Tasklet sendingInitProcessor = TaskletHelpers.sendMessageWithReceipt(comms, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(getId(), DelegatingLppNodeProcessor.class), node, "Add LPP processor");

            final Message initLppMsg; 
            // The hub or plain backup init is chosen by the same test as in NewLppTransition, but
            // this message carries no SourceId.
            if (useSatellites == UseHubLpps.TRUE) {
                initLppMsg = Dmn1MessageFactory.INSTANCE.newHubLppBackupInitMessage(
                        getId(), appDescriptor, target, 
                        resilienceStrategy.getLppResilienceClass(), resilienceStrategy.getReplicationMode());
            } else {
                initLppMsg = Dmn1MessageFactory.INSTANCE.newLppBackupInitMessage(
                        getId(), appDescriptor, target, 
                        resilienceStrategy.getLppResilienceClass(), resilienceStrategy.getReplicationMode());
            }
            Tasklet sendingInitLpp = TaskletHelpers.sendMessageWithReceipt(comms, initLppMsg, node, "Init LPP");
            
            // Only two sequential steps. The transition completes once the receipt for the backup
            // init arrives.
            transitionWork = Tasklets.makeSequential(
                    sendingInitProcessor,
                    sendingInitLpp); 

            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    NewLppBackupTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    NewLppBackupTransition.this.onFailure(error);
                }
            });
        }

        /**
         * Only the backup node and its target matter. Any other node going down is recorded, and
         * the result is OK.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else if (nodes.contains(target)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" target "+target+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            return EventHandleResult.OK;
        }

        /**
         * Same case analysis as the LPP rollout: the down flags come from the topology at fixing
         * time, and a target is picked only for a live node.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            boolean isLppDown = !canonicalTopology.isBelievedUp(node);
            boolean isOldRouterDown = !canonicalTopology.contains(target);
            NodeId newTarget = isLppDown ? null : resilienceStrategy.pickAlternativeTarget(node, Dmn1NodeType.LPP);
            TransitionDescriptors.RolloutRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.RolloutRecoveryDescriptor(node, Dmn1NodeType.LPP, newTarget, isLppDown, isOldRouterDown);
            return new NewLppBackupRecoveryTransition(recoveryDescriptor, this, canonicalTopology, useSatellites, failedNodes);
        }

        @Override
        protected void doAbort() {
            if (transitionWork != null) {
                transitionWork.abort();
            }
        }
    }

    /**
     * Repairs a failed backup rollout. Only a live backup whose old router has gone is told to
     * switch routers; in every other case nothing is sent.
     */
    private class NewLppBackupRecoveryTransition extends Transition {

        private final boolean isLppDown;
        private final boolean isOldRouterDown;
        private final NodeId node;
        private final NodeId oldRouter;
        private final NodeId target;
        private final Set<NodeId> failedNodes;
        private final Collection<NodeId> tps;
        private final Set<NodeId> affectedNodes;
        private volatile Tasklets.Tasklet transitionWork;

        public NewLppBackupRecoveryTransition(TransitionDescriptors.RolloutRecoveryDescriptor descriptor, NewLppBackupTransition failedTransition, ExpectedNetworkTopology canonicalTopology, UseHubLpps useSatellites, Set<NodeId> failedNodes) {
            super(descriptor, failedTransition.getId());
            this.node = descriptor.getNode();
            this.oldRouter = failedTransition.target;
            this.isLppDown = descriptor.isNodeDown();
            this.isOldRouterDown = descriptor.isOldTargetDown();
            this.target = descriptor.getTarget();
            this.failedNodes = failedNodes;
            this.tps = getAllTPsIncludingNew();
            this.affectedNodes = deduceAffectedNodes();
        }

        /**
         * Same rule as the LPP recovery: the TPs, the node and any non-null target, minus nodes
         * already known to have failed.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>(tps);
            result.add(node);
            if (target != null) {
                result.add(target);
            }
            result.removeAll(failedNodes);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            final Tasklet sendingInitLpp;
            // A live backup whose old router is gone gets the switchover message to the new
            // target, and the topology expects that connection change.
            if (isLppDown) {
                sendingInitLpp = new NoopTasklet();
            } else if (isOldRouterDown) {
                canonicalTopology.expectOutputConnectionChanging(node, oldRouter, target);
                sendingInitLpp = TaskletHelpers.sendMessageWithReceipt(comms, 
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverOnOldRouterFailureMessage(getId(), getId().getTransitionIdAsString(), oldRouter, target), 
                    node, "Re-init LPP");
            } else {
                // If the old router is alive, a different suggested target is only logged. The
                // backup stays on the old router and nothing is sent.
                if (!target.equals(oldRouter)) {
                    LOG.warning("Init-lpp recovery requested different target router, but using old: lpp="+node+"; oldTarget="+oldRouter+"; suggested="+target);
                }
                sendingInitLpp = new NoopTasklet();
            }
            // A single-step sequence. In the no-op cases the transition completes without any
            // message being sent from this class.
            transitionWork = Tasklets.makeSequential(
                    sendingInitLpp);
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    NewLppBackupRecoveryTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    NewLppBackupRecoveryTransition.this.onFailure(error);
                }
            });
        }

        /**
         * As in the LPP recovery, a backup that was already down at construction does not count as
         * a new failure; the target going down does.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (!isLppDown && nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else if (nodes.contains(target)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" target "+target+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }

            return EventHandleResult.OK;
        }

        /**
         * Recovering a failed backup recovery is not supported and throws WorkInProgressException.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }
    }

    
    /**
     * Same bookkeeping as newLpp: the SourceId is derived from the node and recorded in newLpps at
     * once. The transition, however, sends no add-processor message to the node.
     */
    @Override
    public Transition registerExternalLpp(NodeId node, NodeId mr, Set<NodeId> affectedNodes) {
        SourceId lppId = SourceId.fromLpp(node);
        newLpps.put(node, lppId);
        TransitionDescriptors.RegisterExternalLppDescriptor descriptor = new TransitionDescriptors.RegisterExternalLppDescriptor(node, mr);
        return new RegisterExternalLppTransition(descriptor, lppId, affectedNodes);
    }

    /**
     * Registers an LPP by sending it an external init message, then adding it to every TP's
     * downstream set.
     */
    private class RegisterExternalLppTransition extends Transition {

        private final NodeId node;
        private final SourceId lppId;
        private final NodeId target;
        private final Collection<NodeId> tps;
        private final Set<NodeId> affectedNodes;

        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();
        private volatile Tasklets.Tasklet transitionWork;

        public RegisterExternalLppTransition(TransitionDescriptors.RegisterExternalLppDescriptor descriptor, SourceId lppId, Set<NodeId> affectedNodes) {
            super(descriptor);
            this.node = descriptor.getNode();
            this.lppId = lppId;
            this.target = descriptor.getTarget();
            this.tps = getAllTPsIncludingNew();
            this.affectedNodes = affectedNodes;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // The same three expectations as a hosted LPP rollout: type LPP, a connection from
            // none to the target, and the lppId mapping.
            canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
            canonicalTopology.expectOutputConnectionChanging(node, null, target);
            canonicalTopology.expectLpp(lppId, node);
            
            final Message initLppMsg; 
            
            // Unlike the hosted init, no application descriptor is sent. Instead the message
            // carries the target, the resilience settings, the lppId, and the manager and monitor
            // addresses read from the topology passed to doStart.
            initLppMsg = Dmn1MessageFactory.INSTANCE.newExternalLppInitMessage(
                    getId(), target, 
                    resilienceStrategy.getLppResilienceClass(), resilienceStrategy.getReplicationMode(),
                    canonicalTopology.getManagerAddress(), canonicalTopology.getMonitorAddress(),
                    lppId);
            Tasklet sendingInitLpp = TaskletHelpers.sendMessageWithReceipt(comms, initLppMsg, node, "InitLpp");
            
            for (NodeId tp: tps) {
                updateRoutingTableParts.put(tp, TaskletHelpers.sendMessageWithReceipt(comms, Dmn1MessageFactory.INSTANCE.newDownstreamSetAddDeltaMessage(getId(), lppId, node), tp, "UpdatingRouter"));
            }
            
            // Init runs first. The TP add-deltas go out in parallel only after it.
            transitionWork = Tasklets.makeSequential(
                    sendingInitLpp,
                    Tasklets.makeParallel(updateRoutingTableParts.values())); 

            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    RegisterExternalLppTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    RegisterExternalLppTransition.this.onFailure(error);
                }
            });
        }

        /**
         * Same classification as NewLppTransition: the node or its target being down may affect
         * the transition, while TP failures only make their parts obsolete.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else if (nodes.contains(target)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" target "+target+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (hasOverlap(nodes, tps)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" TP(s) "+intersection(nodes, tps)+" are down; no longer expecting their receipts");
            }
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            return EventHandleResult.OK;
        }

        /**
         * Recovering a failed registration is not supported and throws WorkInProgressException.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }

        @Override
        protected void doAbort() {
            if (transitionWork != null) {
                transitionWork.abort();
            }
        }
    }

    /**
     * Removes an LPP from both topologies and from every TP's downstream set. The class is public,
     * but its constructor is private, so instances come from unregisterExternalLpp.
     */
    public class UnregisterExternalLppTransition extends Transition {

        private final NodeId node;
        private final SourceId lppId;
        private final Collection<NodeId> tps;
        private final Set<NodeId> affectedNodes;
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();

        private UnregisterExternalLppTransition(TransitionDescriptors.UnregisterExternalLppDescriptor descriptor) {
            super(descriptor);
            this.node = descriptor.getNode();
            // The LPP id is looked up at construction, before doStart records the node's removal
            // in the canonical topology.
            this.lppId = canonicalTopology.getLppId(node);
            this.tps = getAllTPsIncludingNew();
            this.affectedNodes = deduceAffectedNodes();
        }

        /**
         * Every TP plus the LPP node itself.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>(tps);
            result.add(node);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Both topologies learn of the removal before any TP message is sent, so the observed
            // topology drops the node whether or not any TP answers.
            canonicalTopology.expectNodeRemoving(node);
            networkInfo.nodeRemoved(node);
            
            // Each TP gets a remove-delta for this lppId. Parts are kept per TP so that
            // doOnNodeDown can make a failed TP's part obsolete.
            for (NodeId tp: tps) {
                updateRoutingTableParts.put(tp, TaskletHelpers.sendMessageWithReceipt(comms, 
                    Dmn1MessageFactory.INSTANCE.newDownstreamSetRemoveDeltaMessage(getId(), lppId, node), 
                    tp, "tp-table(remove "+node+")"));
            }
            
            // The outer sequence wraps a single inner sequence, so the TP removals run one at a
            // time, in TP order, not in parallel.
            Tasklet transitionWork = Tasklets.makeSequential(
                    Tasklets.makeSequential(updateRoutingTableParts.values()));
            transitionWork.run(createCallback());
        }

        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // TP parts are made obsolete before the LPP check, so a TP that fails in the same
            // batch as the LPP is still handled.
            if (hasOverlap(nodes, tps)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" TP(s) "+intersection(nodes, tps)+" are down; no longer expecting their receipts");
            }
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            if (nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+this.node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else {
                return EventHandleResult.OK;
            }
        }

        /**
         * No repair is needed after a failed unregister; a no-op transition is returned.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new Transition.NoopTransition();
        }
    }

    /**
     * Backup change for a node of type M, the type that newMediator rolls out.
     */
    @Override
    public Transition changeSegmentBackups(NodeId node, Set<NodeId> newBackups) {
        TransitionDescriptors.ChangeBackupDescriptor descriptor = new TransitionDescriptors.ChangeBackupDescriptor(Dmn1NodeType.M, node, newBackups);
        return new ChangeBackupsTransition(descriptor);
    }

    /**
     * The same transition for an LPP's backup set; only the node type recorded in the descriptor
     * differs.
     */
    @Override
    public Transition changeLppBackups(NodeId node, Set<NodeId> newBackups) {
        TransitionDescriptors.ChangeBackupDescriptor descriptor = new TransitionDescriptors.ChangeBackupDescriptor(Dmn1NodeType.LPP, node, newBackups);
        return new ChangeBackupsTransition(descriptor);
    }
    
    /**
     * Replaces a master's backup set. The master is sent the new list, and the transition waits
     * for the matching response. It then records the guaranteed backups and sends each dropped
     * backup a discard-backups-from-master message.
     */
    private class ChangeBackupsTransition extends Transition {
        private final Collection<NodeId> failedNodes = new HashSet<NodeId>();
        private volatile Tasklets.Tasklet transitionWork;
        private final Dmn1NodeType nodeType;
        private final NodeId node;
        private final Set<NodeId> newBackups;
        /**
         * The backups the canonical topology holds for the node when the transition is
         * constructed.
         */
        private final Set<NodeId> oldBackups;
        private final Set<NodeId> affectedNodes;
        /**
         * Old backups that CollectionsUtils.findExtras reports as extra relative to the new set.
         */
        private final Collection<NodeId> discardedBackups;
        /**
         * Discard tasklets, keyed by the dropped backup each one targets.
         */
        private final Map<NodeId, Tasklet> discardBackupParts = new HashMap<NodeId, Tasklet>();
        
        public ChangeBackupsTransition(TransitionDescriptors.ChangeBackupDescriptor descriptor) {
            super(descriptor);
            this.nodeType = descriptor.getNodeType();
            this.node = descriptor.getNode();
            this.newBackups = descriptor.getNewBackups();
            this.oldBackups = canonicalTopology.getBackupNodesFor(node);
            this.discardedBackups = CollectionsUtils.findExtras(oldBackups, newBackups);
            this.affectedNodes = deduceAffectedNodes();
            // A master cannot be its own backup. The check runs after the fields are set and
            // throws IllegalStateException from the constructor.
            if (newBackups.contains(node)) {
                throw new IllegalStateException("Notified of segment backups, where backup set contains master: node="+node+"; backups="+newBackups);
            }
        }
        
        /**
         * The master plus the old and new backups. Example: master m, old {a,b} and new {b,c} give
         * {m,a,b,c}.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>();
            result.add(node);
            result.addAll(oldBackups);
            result.addAll(newBackups);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        @Override
        public void doStart(final ManagementNodeExpectedTopology canonicalTopology) {
            // The new set is recorded as expected before the master is contacted.
            canonicalTopology.expectNewSegmentBackupSet(node, newBackups);
            
            // A fresh random id ties the master's response to this request, so a response carrying
            // a different correlationId does not complete this step.
            final String correlationId = StringUtils.makeRandomId(8);
            Tasklet sendNewBackupList = TaskletHelpers.sendMessageWithReceiptAndResponse(comms, 
                Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(
                        getId(), 
                        BackupAddressesRecord.newSnapshot(newBackups), 
                        correlationId), 
                node, 
                new Filter<Message>() {@Override public boolean accept(Message val) {
                    // Accepts only a resilience.master.addressListResponse whose correlationId
                    // header equals this request's id.
                    boolean result = Dmn1MessageFactory.INSTANCE.isType("resilience.master.addressListResponse", val) && 
                            correlationId.equals(val.getHeader("correlationId"));
                    return result;
                }
                @Override public String toString() {
                    return "ChangeBackupSet-response("+correlationId+")";
                }}, 
                new TaskletHelpers.ResponseHandler() {@Override public void onMessage(Message response, Callback callback) {
                    // Any accepted response counts as success; its content is not inspected.
                    callback.onSuccess();
                }}, 
                "ChangeBackupSet("+newBackups+")", 
                Integer.MAX_VALUE);

            // Runs only after the master has responded. It adds the new backups as guaranteed,
            // removes the discarded ones, and succeeds immediately.
            Tasklet guaranteeNewBackups = new Tasklets.Tasklet() {
                @Override public void doRun(Callback callback) {
                    canonicalTopology.addGuaranteedBackups(node, newBackups);
                    canonicalTopology.removeGuaranteedBackups(node, discardedBackups);
                    callback.onSuccess();
                }
                @Override public String toString() {
                    return "updating canonical topology of guaranteed backups";
                }
            };
            
            // One discard message per dropped backup, each sent with the error-ignoring receipt
            // helper.
            for (NodeId discardedBackup : discardedBackups) {
                discardBackupParts.put(discardedBackup, TaskletHelpers.sendMessageWithReceiptIgnoringErrors(comms, 
                        Dmn1MessageFactory.INSTANCE.newDiscardBackupsFromMasterMessage(getId(), node), 
                        discardedBackup, 
                        "discard backup for "+node));
            }
            
            // The new list goes to the master first, then the guaranteed-backup update runs, then
            // all discards run in parallel.
            transitionWork = Tasklets.makeSequential(
                    sendNewBackupList,
                    guaranteeNewBackups,
                    Tasklets.makeParallel(discardBackupParts.values()));
            
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    ChangeBackupsTransition.this.onSuccess();
                }
                
                @Override
                public void onFailure(Throwable error) {
                    ChangeBackupsTransition.this.onFailure(error);
                }
            });
        }

        /**
         * The master, any new backup or any old backup going down may affect the change. Otherwise
         * the discard parts of every node failed so far are made obsolete, and the result is OK.
         */
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (nodes.contains(node)) {
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (hasOverlap(nodes, newBackups)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" failed becaue new backup(s) "+intersection(nodes, newBackups)+" are down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            if (hasOverlap(nodes, oldBackups)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" failed becaues old backup(s) "+intersection(nodes, oldBackups)+" are down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            for (NodeId failedNode : failedNodes) {
                if (discardBackupParts.containsKey(failedNode))
                    discardBackupParts.get(failedNode).obsolete();
            }

            return EventHandleResult.OK;
        }
        
        /**
         * The fix targets whatever survives: old and new backups together, minus every failed
         * node, in insertion order. Example: old {a,b}, new {b,c} and failed {c} give {a,b}.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            Set<NodeId> allPossibleBackups = new LinkedHashSet<NodeId>();
            allPossibleBackups.addAll(oldBackups);
            allPossibleBackups.addAll(newBackups);
            allPossibleBackups.removeAll(failedNodes);
            
            TransitionDescriptors.ChangeBackupFixingDescriptor descriptor = new TransitionDescriptors.ChangeBackupFixingDescriptor(nodeType, node, allPossibleBackups);
            return new ChangeBackupsFixingTransition(descriptor, this);
        }
    }
    
    /**
     * Re-applies the backup set the canonical topology currently holds for the master, forcing a
     * re-publish, and discards the other candidates left over from the failed attempt.
     */
    private class ChangeBackupsFixingTransition extends Transition {
        private final Collection<NodeId> failedNodes = new HashSet<NodeId>();
        private final Collection<NodeId> desiredBackups;
        private final Collection<NodeId> discardedBackups;
        private final Dmn1NodeType nodeType;
        private final NodeId node;
        private final boolean isNodeDown;
        private final Set<NodeId> allPossibleBackups;
        private final Set<NodeId> affectedNodes;
        private final Map<NodeId, Tasklet> discardBackupParts = new HashMap<NodeId, Tasklet>();
        private volatile Tasklets.Tasklet transitionWork;

        public ChangeBackupsFixingTransition(TransitionDescriptors.ChangeBackupFixingDescriptor descriptor, Transition failedTransition) {
            super(descriptor, failedTransition.getId());
            this.nodeType = descriptor.getNodeType();
            this.node = descriptor.getNode();
            // Decided once, at construction, from the assistant's canonical topology.
            this.isNodeDown = !canonicalTopology.isBelievedUp(node);
            this.allPossibleBackups = descriptor.getAllPossibleBackups();
            // A dead master gets an empty desired set. Otherwise the topology's current backups
            // for the master are used.
            this.desiredBackups = isNodeDown ? Collections.<NodeId>emptySet() : canonicalTopology.getBackupNodesFor(node);
            // Candidates that findExtras reports beyond the desired set become discards.
            this.discardedBackups = CollectionsUtils.findExtras(allPossibleBackups, desiredBackups);
            this.affectedNodes = deduceAffectedNodes();
        }
        
        /**
         * The master plus every candidate backup from the descriptor.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>();
            result.add(node);
            result.addAll(allPossibleBackups);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(final ManagementNodeExpectedTopology canonicalTopology) {
            final Tasklet sendNewBackupList;
            // Nothing is sent to a dead master. A live one gets the forcing re-publish variant,
            // and only its receipt is awaited, not a correlated response.
            if (isNodeDown) {
                sendNewBackupList = new NoopTasklet();
            } else {
                final String correlationId = StringUtils.makeRandomId(8);
                sendNewBackupList = TaskletHelpers.sendMessageWithReceipt(comms, 
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListForcingRePublishMessage(
                        getId(), 
                        BackupAddressesRecord.newSnapshot(desiredBackups), 
                        correlationId), 
                    node, 
                    "ChangeBackups(forced,"+desiredBackups+")");
            }

            // The guaranteed backups are updated even when the master is down.
            Tasklet guaranteeNewBackups = new Tasklets.Tasklet() {
                @Override public void doRun(Callback callback) {
                    canonicalTopology.addGuaranteedBackups(node, desiredBackups);
                    canonicalTopology.removeGuaranteedBackups(node, discardedBackups);
                    callback.onSuccess();
                }
                @Override public String toString() {
                    return "updating canonical topology of guaranteed backups";
                }
            };
            
            for (NodeId discardedBackup : discardedBackups) {
                discardBackupParts.put(discardedBackup, TaskletHelpers.sendMessageWithReceiptIgnoringErrors(comms, 
                        Dmn1MessageFactory.INSTANCE.newDiscardBackupsFromMasterMessage(getId(), node), 
                        discardedBackup, 
                        "discard backup for "+node));
            }
            
            // Same three-stage order as the original change.
            transitionWork = Tasklets.makeSequential(
                    sendNewBackupList,
                    guaranteeNewBackups,
                    Tasklets.makeParallel(discardBackupParts.values()));
            
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    ChangeBackupsFixingTransition.this.onSuccess();
                }
                
                @Override
                public void onFailure(Throwable error) {
                    ChangeBackupsFixingTransition.this.onFailure(error);
                }
            });
        }

        /**
         * The desired and discarded backups take the place of the new and old backups in the
         * failure check.
         */
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);

            if (nodes.contains(node)) {
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (hasOverlap(nodes, desiredBackups)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" new backup(s) "+intersection(nodes, desiredBackups)+" are down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            if (hasOverlap(nodes, discardedBackups)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" failed because old backup(s) "+intersection(nodes, discardedBackups)+" are down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            for (NodeId failedNode : failedNodes) {
                if (discardBackupParts.containsKey(failedNode))
                    discardBackupParts.get(failedNode).obsolete();
            }

            return EventHandleResult.OK;
        }

        /**
         * A failing fix chains another fix over the desired plus discarded backups, minus failed
         * nodes, so each round drops the nodes seen failing.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            Set<NodeId> allNewPossibleBackups = new LinkedHashSet<NodeId>();
            allNewPossibleBackups.addAll(desiredBackups);
            allNewPossibleBackups.addAll(discardedBackups);
            allNewPossibleBackups.removeAll(failedNodes);
            
            TransitionDescriptors.ChangeBackupFixingDescriptor descriptor = new TransitionDescriptors.ChangeBackupFixingDescriptor(nodeType, node, allNewPossibleBackups);
            return new ChangeBackupsFixingTransition(descriptor, this);
        }
    }
    

    /**
     * Records the TP in newTps at once, so LPP transitions created later by this assistant also
     * update it. Returns an anonymous transition whose only affected node is the TP.
     */
    @Override
    public Transition newTp(NodeId node) {
        Dmn1NodeType type = Dmn1NodeType.TP;
        newTps.add(node);
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return Collections.singleton(node);
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.TP);
                
                // The compound callback is sized for the two parts created below: the processor
                // install and the downstream table. They are sent without waiting for each other.
                CompoundDelegatingLoggingCallback compoundCallback = new CompoundDelegatingLoggingCallback(2, createCallback(), "new-tp", LOG);
                initNodeProcessorAndNotifyWhenComplete(node, getId(), ProxyNodeProcessor.class, Dmn1NodeTypes.T_PROXY, compoundCallback.newPart("init tp"));
                
                // Maps the SourceId of every known LPP, including LPPs added through this
                // assistant, to its node, so the new TP starts with the full downstream table.
                // Example: observed LPP x and new LPP y give {id(x)→x, id(y)→y}.
                Map<SourceId, NodeId> lppIdMapping = new LinkedHashMap<SourceId, NodeId>();
                for (NodeId lpp: getAllLppsIncludingNew()) {
                    SourceId lppId = getLppId(lpp);
                    // A missing id is only logged, together with the ids the topology knows.
                    if (lppId == null) {
                        LOG.warning("No LPP id found: node="+lpp+"; known-ids="+canonicalTopology.getLppIds());
                    }
                    lppIdMapping.put(lppId, lpp);
                }
                Message msg = Dmn1MessageFactory.INSTANCE.newProxySetDownstreamRecipientsMessage(getId(), lppIdMapping);
                comms.sendMessageWithReceipt(msg, node, "TP update table", compoundCallback.newPart("TP "+node+" update table"));
            }

            // Ids in newLpps take priority over the canonical topology, which may not yet hold an
            // LPP this assistant has just added.
            private SourceId getLppId(NodeId lpp) {
                return newLpps.containsKey(lpp) ? newLpps.get(lpp) : canonicalTopology.getLppId(lpp);
            }
            
            // Only the TP itself matters; failures of other nodes leave the result OK, and the
            // fixing transition does nothing.
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                }
                
                return EventHandleResult.OK;
            }

            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new Transition.NoopTransition();
            }
        };
        return t;
    }

    /**
     * Records the mediator in newMs and gives it the TP as its target.
     */
    @Override
    public Transition newMediator(NodeId node, NodeId tp) {
        Dmn1NodeType type = Dmn1NodeType.M;
        newMs.add(node);
        TransitionDescriptors.RolloutDescriptor descriptor = new TransitionDescriptors.RolloutDescriptor(node, type, tp);
        return new NewMediatorTransition(descriptor);
    }

    /**
     * Rolls out a mediator. It installs MediationNodeProcessor, then sends a mediator init that
     * names its TP and the mediation resilience class.
     */
    private class NewMediatorTransition extends Transition {
        private final NodeId node;
        private final NodeId tp;
        private final Set<NodeId> affectedNodes;

        public NewMediatorTransition(TransitionDescriptors.RolloutDescriptor descriptor) {
            super(descriptor);
            this.node = descriptor.getNode();
            this.tp = descriptor.getTarget();
            this.affectedNodes = deduceAffectedNodes();
        }
        
        /**
         * The mediator and its TP.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>();
            result.add(node);
            result.add(tp);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Expects type M and an output connection from none to the TP.
            canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.M);
            canonicalTopology.expectOutputConnectionChanging(node, null, tp);
            
            Tasklet addProcessor = TaskletHelpers.sendMessageWithReceipt(comms, BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(getId(), MediationNodeProcessor.class) , node, "AddMediatorProcessor");
            Tasklet initMediator = TaskletHelpers.sendMessageWithReceipt(comms, Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(getId(), appDescriptor, tp, 
                                            resilienceStrategy.getMediationResilienceClass(), resilienceStrategy.getReplicationMode()), node, "InitMediator");
            
            // The processor install finishes before the init is sent; the composed tasklet is not
            // kept in a field.
            Tasklets.makeSequential(addProcessor, initMediator).run(createCallback());
        }

        /**
         * Only the mediator's own failure counts; the result is OK for any other node.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (nodes.contains(node)) {
                return EventHandleResult.POSSIBLY_AFFECTED;
            }

            return EventHandleResult.OK;
        }

        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new Transition.NoopTransition();
        }
    }

    /**
     * Records the MR in newMrs, so segment allocations created afterwards also update it. Returns
     * a rollout whose only affected node is the MR.
     */
    @Override
    public Transition newMr(NodeId node) {
        Dmn1NodeType type = Dmn1NodeType.MR;
        newMrs.add(node);
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return Collections.singleton(node);
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.MR);
                
                CompoundDelegatingLoggingCallback compoundCallback = new CompoundDelegatingLoggingCallback(2, createCallback(), "new-MR", LOG);

                // The full routing table comes from the observed allocations overlaid with this
                // assistant's pending ones; see getSegmentAllocationsIncludingNew.
                List<RouterUpdateEntry> routes = toRoutingTable(getSegmentAllocationsIncludingNew());
                LOG.info("Rolling out and initialising new MR: MR="+node+"; routes="+routes);
                // The processor install and the full routing table are sent together; the compound
                // callback expects both receipts.
                initNodeProcessorAndNotifyWhenComplete(node, getId(), RoutingNodeProcessor.class, Dmn1NodeTypes.M_ROUTER, compoundCallback.newPart("Init MR"));
                // The list is turned into an array for the message; an empty allocation map gives
                // an empty array.
                Message msg = Dmn1MessageFactory.INSTANCE.newRouterUpdateMessage(getId(), routes.toArray(new RouterUpdateEntry[0]));
                comms.sendMessageWithReceipt(msg, node, "MR update table", compoundCallback.newPart("Update MR routing table"));
            }
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                if (nodes.contains(node)) {
                    return EventHandleResult.POSSIBLY_AFFECTED;
                }
                
                return EventHandleResult.OK;
            }

            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                return new Transition.NoopTransition();
            }
        };
        return t;
    }

    /**
     * Builds a SATELLITE_BOT rollout that targets hub. Nothing is recorded in the assistant's
     * pending sets.
     */
    @Override
    public Transition newBot(NodeId node, NodeId hub, final Set<NodeId> affectedNodes) {
        Dmn1NodeType type = Dmn1NodeType.SATELLITE_BOT;
        TransitionDescriptors.RolloutDescriptor descriptor = new TransitionDescriptors.RolloutDescriptor(node, type, hub);
        return new NewBotTransition(descriptor, affectedNodes);
    }

    /**
     * Rolls out a satellite bot as an LPP source attached to a hub. It installs the LPP processor
     * and sends a satellite init that names the hub and the lppId.
     */
    private class NewBotTransition extends Transition {
        private final NodeId node;
        private final SourceId lppId;
        private final Dmn1NodeType type;
        private final NodeId hub;
        private final Set<NodeId> affectedNodes;

        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        
        public NewBotTransition(TransitionDescriptors.RolloutDescriptor descriptor, final Set<NodeId> affectedNodes) {
            super(descriptor);
            this.node = descriptor.getNode();
            // A bot gets an LPP SourceId derived from its node, and doStart registers it through
            // expectLpp.
            this.lppId = SourceId.fromLpp(node);
            this.type = descriptor.getType();
            this.hub = descriptor.getTarget();
            this.affectedNodes = affectedNodes;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            canonicalTopology.expectNodeTypeChanging(node, type);
            canonicalTopology.expectOutputConnectionChanging(node, null, hub);
            canonicalTopology.expectLpp(lppId, node);

            // The processor install and the satellite init are sent without ordering between them;
            // the compound callback is sized for both.
            CompoundDelegatingLoggingCallback compoundCallback = new CompoundDelegatingLoggingCallback(2, createCallback(), "new-bot", LOG);
            
            initNodeProcessor(node, getId(), DelegatingLppNodeProcessor.class, compoundCallback.newPart("add satellite-processor"));
            initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newSatelliteLppInitMessage(getId(), appDescriptor, hub, lppId), Dmn1NodeTypes.SATELLITE_BOT, compoundCallback.newPart("init satellite"));
        }

        /**
         * Only the satellite or its hub count. In both cases the satellite node itself is put into
         * failedNodes.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (nodes.contains(node)) {
                failedNodes.add(node);
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else if (nodes.contains(hub)) {
                failedNodes.add(node);
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" target "+hub+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }

            return EventHandleResult.OK;
        }

        /**
         * The recovery descriptor's down flag is whether failedNodes contains the satellite.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            TransitionDescriptors.RolloutRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.RolloutRecoveryDescriptor(node, Dmn1NodeType.SATELLITE_BOT, failedNodes.contains(node));
            return new NewBotRecoveryTransition(recoveryDescriptor, this, canonicalTopology, hub, failedNodes);
        }
    }

    /**
     * Recovers a satellite rollout. A live satellite is re-initialised against the hub the
     * canonical topology now gives it. When the hub has changed, a still-live old hub is told to
     * abort the unfinished registration.
     */
    private class NewBotRecoveryTransition extends Transition {
        private final NodeId satellite;
        private final SourceId lppId;
        private final Dmn1NodeType type;
        private final NodeId hub;
        private final Set<NodeId> affectedNodes;
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private final NodeId oldHub;
        private final boolean isSatelliteUp;
        private final boolean isOldHubUp;
        
        public NewBotRecoveryTransition(TransitionDescriptors.RolloutRecoveryDescriptor descriptor, NewBotTransition failedTransition, ManagementNodeExpectedTopology canonicalTopology, NodeId hub, Set<NodeId> failedNodes) {
            super(descriptor, failedTransition.getId());
            this.satellite = descriptor.getNode();
            this.lppId = failedTransition.lppId;
            this.type = descriptor.getType();
            // The old hub is the target in the failed transition's rollout descriptor.
            this.oldHub = ((TransitionDescriptors.RolloutDescriptor) failedTransition.getDescriptor()).getTarget();
            // Both liveness checks and the hub choice are made at construction, from the topology
            // passed in.
            this.isOldHubUp = canonicalTopology.isBelievedUp(oldHub);
            this.isSatelliteUp = canonicalTopology.isBelievedUp(satellite);
            // A dead satellite gets no hub. A live one gets the first target the topology lists
            // for it.
            this.hub = !isSatelliteUp ? null : pickTarget(canonicalTopology);
            this.affectedNodes = deduceAffectedNodes();
        }
        
        /**
         * Example: satellite s up, new hub h2, and old hub h1 up give {s,h2,h1}. Satellite down
         * and h1 down give an empty set.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>();
            if (isSatelliteUp) {
                result.add(satellite);
            }
            if (hub != null) {
                result.add(hub);
            }
            if (isOldHubUp) {
                result.add(oldHub);
            }
            return result;
        }
        
        /**
         * Takes the first element of the satellite's targets. An empty target set is logged as
         * severe and throws WorkInProgressException, so construction itself fails for a live
         * satellite.
         */
        private NodeId pickTarget(ExpectedNetworkTopology canonicalTopology) {
            NodeId result = null;
            
            if (canonicalTopology.getTargetsOf(satellite).isEmpty()) {
                LOG.severe("Canonical topology did not indicate target of satellite "+satellite+" when recovering "+getDescriptor());
                throw new WorkInProgressException();
            }
            
            result = canonicalTopology.getTargetsOf(satellite).iterator().next();
            
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // A live satellite is re-initialised exactly as in the rollout, and the topology
            // expects a connection from none to the hub. A dead satellite completes the recovery
            // at once.
            if (isSatelliteUp) {
                if (hub == null) {
                    LOG.severe("Recovery transition failed- satellite "+satellite+" has no hub when recovering "+getDescriptor());
                }
                CompoundDelegatingLoggingCallback compoundCallback = new CompoundDelegatingLoggingCallback(2, createCallback(), "new-bot", LOG);
                initNodeProcessor(satellite, getId(), DelegatingLppNodeProcessor.class, compoundCallback.newPart("add satellite-processor"));
                initNodeAndNotifyWhenComplete(satellite, Dmn1MessageFactory.INSTANCE.newSatelliteLppInitMessage(getId(), appDescriptor, hub, lppId), Dmn1NodeTypes.SATELLITE_BOT, compoundCallback.newPart("init satellite"));
                canonicalTopology.expectOutputConnectionChanging(satellite, null, hub);
            } else { 
                // no need to re-init as satellite is still down
                onSuccess();
            }
            // Runs when the old hub is live and differs from the chosen hub, including when no hub
            // was chosen, since equals(null) is false. The message is sent without a receipt, so
            // it plays no part in success or failure.
            if (isOldHubUp && !oldHub.equals(hub)) {
                // Abort previous registration that had not yet been completed
                Message msg = Dmn1MessageFactory.INSTANCE.newSatelliteHelloAbortMessage(getId(), satellite);
                comms.sendMessage(msg, oldHub);
            }
        }

        /**
         * The satellite or the chosen hub going down may affect the recovery. Every reported node
         * is recorded in failedNodes first.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (nodes.contains(satellite)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+satellite+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (nodes.contains(hub)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" hub "+hub+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            return EventHandleResult.OK;
        }

        /**
         * Recovering a failed bot recovery is not supported and throws WorkInProgressException.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }
    }

    /**
     * Each segment uid is recorded against the mediator at creation time, overwriting any earlier
     * pending allocation for the same uid, so MRs rolled out later route it there.
     */
    @Override
    public Transition allocateSegments(final NodeId mediator, final Set<SegmentSummary> segmentSummaries, final Set<NodeId> affectedNodes) {
        for (SegmentSummary summary : segmentSummaries) {
            newSegments.put(summary.getUid(), mediator);
        }
        TransitionDescriptors.AllocateSegmentsDescriptor descriptor = new TransitionDescriptors.AllocateSegmentsDescriptor(mediator, segmentSummaries);
        return new AllocateSegmentsTransition(descriptor);
    }

    /**
     * Builds a transition that announces segments; no node is contacted.
     */
    @Override
    public Transition newSegments(Collection<? extends SegmentSummary> segments) {
        TransitionDescriptors.NewSegmentsDescriptor descriptor = new TransitionDescriptors.NewSegmentsDescriptor(segments);
        return new NewSegmentsTransition(descriptor);
    }

    /**
     * Registers each segment with segmentInfo and succeeds synchronously inside doStart. It has no
     * affected nodes, and node failures never affect it.
     */
    private final class NewSegmentsTransition extends Transition {

        private final Collection<SegmentSummary> segments;

        private NewSegmentsTransition(TransitionDescriptors.NewSegmentsDescriptor descriptor) {
            super(descriptor);
            this.segments = descriptor.getSegments();
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return Collections.emptySet();
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            LOG.fine("Starting "+segments.size()+" segments.");
            for (SegmentSummary segment : segments) {
                segmentInfo.segmentAdded(segment);
            }
            // Completion is reported inside doStart, so no asynchronous work is left.
            onSuccess();
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            return EventHandleResult.OK;
        }

        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }
    }
    
    /**
     * Allocates segments to a mediator. The mediator is sent the segment summaries, then every
     * known MR is sent the segment-to-mediator delta.
     */
    private final class AllocateSegmentsTransition extends Transition {

        private final Set<NodeId> affectedNodes;
        private final NodeId mediator;
        private final Set<String> segments;
        private final Collection<NodeId> mrs;
        
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();
        private final Collection<SegmentSummary> segmentSummaries;
        private volatile Tasklets.Tasklet transitionWork;

        private AllocateSegmentsTransition(TransitionDescriptors.AllocateSegmentsDescriptor descriptor) {
            super(descriptor);
            this.mediator = descriptor.getNode();
            this.segments = descriptor.getSegments();
            this.segmentSummaries = descriptor.getSegmentSummaries();
            // The MRs include those rolled out through newMr and are gathered at construction.
            this.mrs = getAllMRsIncludingNew();
            this.affectedNodes = deduceAffectedNodes();
        }

        /**
         * Every MR plus the mediator.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>(mrs);
            result.add(mediator);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Each segment is expected on the mediator before any message is sent.
            for (String segment : segments) {
                canonicalTopology.expectSegmentAllocation(segment, mediator);
            }
            
            Tasklet sendingAddSegment = TaskletHelpers.sendMessageWithReceipt(
                    comms, 
                    Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(getId(),segmentSummaries), 
                    mediator, 
                    "SendingToMediator");
            // One router delta per MR, keyed by MR so a failed MR's part can be made obsolete.
            for (NodeId mr: mrs) {
                updateRoutingTableParts.put(mr, TaskletHelpers.sendMessageWithReceipt(comms, Dmn1MessageFactory.INSTANCE.newRouterUpdateMessageDelta(getId(), mediator, segments), mr, "UpdatingRouter("));
            }
            
            // The mediator must acknowledge before any router is updated; the router updates then
            // go out in parallel.
            transitionWork = Tasklets.makeSequential(
                    sendingAddSegment,
                    Tasklets.makeParallel(updateRoutingTableParts.values())); 
            
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    AllocateSegmentsTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    AllocateSegmentsTransition.this.onFailure(error);
                }
            });
        }

        /**
         * The mediator going down may affect the allocation. An MR going down only drops its
         * pending receipt, and the result stays OK.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (nodes.contains(mediator)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" mediator "+mediator+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (hasOverlap(nodes, mrs)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" MR(s) "+intersection(nodes, mrs)+" are down; no longer expecting their receipts");
            }
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            return EventHandleResult.OK;
        }

        /**
         * Recovery is built from the allocations the canonical topology now holds, limited to this
         * transition's segments. Example: topology {s1→m2, s9→m3} and segments {s1,s2} give
         * {s1→m2}, plus a warning that s2 is missing.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            Map<String, NodeId> newSegmentAllocations = new LinkedHashMap<String, NodeId>(canonicalTopology.getSegmentAllocations());
            newSegmentAllocations.keySet().retainAll(segments);
            
            if (!newSegmentAllocations.keySet().containsAll(segments)) {
                LOG.warning("Canonical topology does not contain all new segments: missing="+CollectionsUtils.getMissing(segments, newSegmentAllocations.keySet())+"; expected="+segments);
            }
            // The fix assumes the mediator has failed; if it is still in the topology, this is
            // only logged.
            if (canonicalTopology.getAllNodes().contains(mediator)) {
                LOG.warning("Canonical topology still contains mediator "+mediator+"; assumed it would have failed when generating fixing transition for "+getDescriptor());
            }
            
            TransitionDescriptors.AllocateSegmentsRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.AllocateSegmentsRecoveryDescriptor(mediator, newSegmentAllocations);
            // The same failedNodes set is passed on, so the recovery's affected set leaves out MRs
            // already known to be down.
            return new NewSegmentsRecoveryTransition(recoveryDescriptor, this, failedNodes);
        }

        @Override
        protected void doAbort() {
            if (transitionWork != null) {
                transitionWork.abort();
            }
        }
    }

    /**
     * Pushes a recovery routing update, carrying the given segment allocations, to every known MR.
     */
    private final class NewSegmentsRecoveryTransition extends Transition {

        private final Map<String, NodeId> newSegmentAllocations;
        private final Set<NodeId> failedNodes;
        private final Collection<NodeId> mrs;
        private final Set<NodeId> affectedNodes;
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();
        private final TransitionDescriptors.AllocateSegmentsRecoveryDescriptor descriptor;
        private volatile Tasklets.Tasklet transitionWork;

        private NewSegmentsRecoveryTransition(TransitionDescriptors.AllocateSegmentsRecoveryDescriptor descriptor, Transition failedTransition, Set<NodeId> failedNodes) {
            super(descriptor, failedTransition.getId());
            this.descriptor = descriptor;
            this.newSegmentAllocations = descriptor.getNewSegmentAllocations();
            this.failedNodes = failedNodes;
            this.mrs = getAllMRsIncludingNew();
            this.affectedNodes = deduceAffectedNodes();
        }
        
        /**
         * Example: MRs {r1,r2} and failed {r2} give {r1}.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>(mrs);
            result.removeAll(failedNodes);
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Parts are kept per MR in the field, so doOnNodeDown can mark a downed MR's part
            // obsolete.
            for (final NodeId mr: mrs) {
                updateRoutingTableParts.put(mr, new Tasklets.Tasklet() {
                    @Override public void doRun(Callback callback) {
                        // The message is built when the part runs, using the recovery's own id and
                        // the full allocation map.
                        Message mrMsg = Dmn1MessageFactory.INSTANCE.newRouterUpdateRecoveryMessage(NewSegmentsRecoveryTransition.this.getId(), newSegmentAllocations);
                        comms.sendMessageWithReceipt(mrMsg, mr, "MR update table", callback);
                    }
                    @Override public String toString() {
                        return "RecoveringRouter("+mr+")";
                    }
                });
            }
            
            // A single parallel stage; no mediator step comes before the router updates.
            transitionWork = Tasklets.makeParallel(updateRoutingTableParts.values()); 
            
            transitionWork.run(new Callback() {
                @Override
                public void onSuccess() {
                    NewSegmentsRecoveryTransition.this.onSuccess();
                }
                @Override
                public void onFailure(Throwable error) {
                    NewSegmentsRecoveryTransition.this.onFailure(error);
                }
            });
        }

        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // MR failures only make their parts obsolete; the recovery is never reported as
            // affected.
            if (hasOverlap(nodes, mrs)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" MR(s) "+intersection(nodes, mrs)+" are down; no longer expecting their receipts");
            }
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            return EventHandleResult.OK;
        }

        /**
         * Same narrowing as in AllocateSegmentsTransition, using this recovery's segments and old
         * mediator, and chaining another recovery when asked.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            Map<String, NodeId> newSegmentAllocations = new LinkedHashMap<String, NodeId>(canonicalTopology.getSegmentAllocations());
            Set<String> segments = descriptor.getNewSegmentAllocations().keySet();
            NodeId mediator = descriptor.getOldMediator();
            
            newSegmentAllocations.keySet().retainAll(segments);
            
            if (!newSegmentAllocations.keySet().containsAll(segments)) {
                LOG.warning("Canonical topology does not contain all new segments: missing="+CollectionsUtils.getMissing(segments, newSegmentAllocations.keySet())+"; expected="+segments);
            }
            if (canonicalTopology.getAllNodes().contains(mediator)) {
                LOG.warning("Canonical topology still contains mediator "+mediator+"; assumed it would have failed when generating fixing transition for "+getDescriptor());
            }
            
            TransitionDescriptors.AllocateSegmentsRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.AllocateSegmentsRecoveryDescriptor(mediator, newSegmentAllocations);
            return new NewSegmentsRecoveryTransition(recoveryDescriptor, this, failedNodes);
        }

        @Override
        protected void doAbort() {
            if (transitionWork != null) {
                transitionWork.abort();
            }
        }
    }

    /**
     * Returns the observed map itself when nothing is pending. Otherwise it returns a
     * LinkedHashMap copy with the pending allocations put over it. Example: observed {s1→m1} and
     * pending {s1→m2, s2→m2} give {s1→m2, s2→m2}, with s1 keeping its first position.
     */
    private Map<String, NodeId> getSegmentAllocationsIncludingNew() {
        Map<String, NodeId> segmentAllocations = networkInfo.getSegmentAllocations();
        if (newSegments.isEmpty()) {
            return segmentAllocations;
        } else {
            Map<String, NodeId> all = new LinkedHashMap<String, NodeId>(segmentAllocations);
            all.putAll(newSegments);
            return all;
        }
    }
    
    /**
     * One RouterUpdateEntry per map entry, in the map's iteration order; an empty map gives an
     * empty list.
     */
    private List<RouterUpdateEntry> toRoutingTable(Map<String, NodeId> mediationRoutingTable) {
        List<RouterUpdateEntry> routes = new ArrayList<RouterUpdateEntry>();
        for (Map.Entry<String,NodeId> entry: mediationRoutingTable.entrySet()) {
            routes.add(RouterUpdateEntry.create(entry.getKey(), entry.getValue()));
        }
        return routes;
    }

    /**
     * Wraps an add-processor message for clazz and sends it through initNodeAndNotifyWhenComplete;
     * type only labels the send.
     */
    private void initNodeProcessorAndNotifyWhenComplete(NodeId node, BasicControlMessageFactory.TransitionId transitionId, Class<? extends MessageProcessor> clazz, final NodeType type, final Callback callback) {
        initNodeAndNotifyWhenComplete(
                node, 
                BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, clazz), 
                type, 
                callback);
    }

    /**
     * Sends with receipt and passes success or failure unchanged to callback; the description is
     * built as setup-type-node.
     */
    private void initNodeAndNotifyWhenComplete(NodeId node, Message msg, final NodeType type, final Callback callback) {
        comms.sendMessageWithReceipt(msg, node, "setup-"+type+"-"+node, new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }
    
    /**
     * Observed TPs combined with those added through newTp; the methods below follow the same
     * pattern for MRs, LPPs and mediators.
     */
    private Collection<NodeId> getAllTPsIncludingNew() {
        return CollectionsUtils.union(networkInfo.getAllTPs(), newTps);
    }
    
    private Collection<NodeId> getAllMRsIncludingNew() {
        return CollectionsUtils.union(networkInfo.getAllMRs(), newMrs);
    }
    
    private Collection<NodeId> getAllLppsIncludingNew() {
        return CollectionsUtils.union(networkInfo.getAllLpps(), newLpps.keySet());
    }
    
    private Collection<NodeId> getAllMsIncludingNew() {
        return CollectionsUtils.union(networkInfo.getAllMs(), newMs);
    }
    
    /**
     * Like initNodeProcessorAndNotifyWhenComplete, but with a fixed description.
     */
    private void initNodeProcessor(NodeId node, BasicControlMessageFactory.TransitionId transition, Class<? extends MessageProcessor> clazz, Callback callback) {
        comms.sendMessageWithReceipt(
                BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transition, clazz), 
                node, "Add node processor", 
                callback);
    }

    
    /**
     * The type comes from the observed topology, or is null for an unknown node. Only an LPP gets
     * LppRevertTransition; every other type, and null, gets NodeRevertTransition.
     */
    @Override
    public Transition revert(NodeId node) {
        Dmn1NodeType type = networkInfo.contains(node) ? networkInfo.getType(node) : null;
        if (type == Dmn1NodeType.LPP) {
            return new LppRevertTransition(new RevertDescriptor(node, type));
        } else {
            return new NodeRevertTransition(new RevertDescriptor(node, type));
        }
    }

    /**
     * Wraps node in an unregister descriptor; no pending set is changed.
     */
    @Override
    public Transition unregisterExternalLpp(NodeId node) {
        return new UnregisterExternalLppTransition(new TransitionDescriptors.UnregisterExternalLppDescriptor(node));
    }

    /**
     * Reverts a node to spare. It removes the node from the backup lists of the masters it backs
     * up, clears its own backup list and sends the revert, with hooks before and after for
     * subclasses.
     */
    private class NodeRevertTransition extends Transition.TransitionWithNodesAffected {

        final NodeId node;
        /**
         * Per-master tasklets that remove this node from that master's backups, keyed by master so
         * a failed master's part can be made obsolete.
         */
        final Map<NodeId, Tasklet> noLongerBackupTasklets = new LinkedHashMap<NodeId, Tasklet>();
        
        NodeRevertTransition(RevertDescriptor descriptor, Set<NodeId> affectedNodes) {
            super(descriptor, affectedNodes);
            this.node = descriptor.getNode();
        }
        
        /**
         * The default affected set is just the node itself.
         */
        NodeRevertTransition(RevertDescriptor descriptor) {
            this(descriptor, Collections.singleton(descriptor.getNode()));
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Backup relations are read before expectNodeReverting, so they reflect the node's
            // role before the revert is recorded.
            final Set<NodeId> nodesBackedUpAt = canonicalTopology.getNodesBackedUpAt(node);
            Set<NodeId> ownBackups = canonicalTopology.getBackupNodesFor(node);
            canonicalTopology.expectNodeReverting(node);

            // The observed topology marks the node SPARE right away, before any message is sent.
            networkInfo.nodeTypeChanging(node, Dmn1NodeType.SPARE);
            
            for (NodeId master : nodesBackedUpAt) {
                // Each master receives a removal record naming only this node, not a full
                // snapshot, sent with the error-ignoring receipt helper.
                BackupAddressesRecord record = BackupAddressesRecord.newRemoval(Collections.singleton(node));
                noLongerBackupTasklets.put(master, TaskletHelpers.sendMessageWithReceiptIgnoringErrors(comms, 
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(getId(), record, "no correlation"), 
                    master, 
                    "remove-backup("+node+")"));
            }
            
            final Tasklet clearOwnBackups;
            // The node's own backup list is cleared with an empty snapshot only if it has any
            // backups; otherwise this step is a no-op.
            if (ownBackups.size() > 0) {
                clearOwnBackups =TaskletHelpers.sendMessageWithReceipt(comms, 
                    Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(getId(), BackupAddressesRecord.newSnapshot(Collections.<NodeId>emptySet()), "no correlation"), 
                    node, 
                    "remove-backup("+node+")");
            } else {
                clearOwnBackups = noopTasklet();
            }
            
            Tasklet revertWork = TaskletHelpers.sendMessageWithReceipt(comms, BasicControlMessageFactory.INSTANCE.newRevertMessage(getId()), node, "revert-node");
            
            // Order: preRevert hook, all master updates in parallel, own-backup clearing, revert
            // message, postRevert hook. The hooks are called here while the sequence is built, so
            // subclass work is set up at doStart time.
            Tasklet transitionWork = Tasklets.makeSequential(
                    preRevert(), 
                    Tasklets.makeParallel(noLongerBackupTasklets.values()),
                    clearOwnBackups,
                    revertWork,
                    postRevert());
            transitionWork.run(createCallback());
        }

        protected Tasklet preRevert() {
            return noopTasklet();
        }

        protected Tasklet postRevert() {
            return noopTasklet();
        }

        /**
         * Master parts are made obsolete first; only the reverting node going down may affect the
         * transition.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            for (NodeId node : nodes) {
                if (noLongerBackupTasklets.containsKey(node)) {
                    noLongerBackupTasklets.get(node).obsolete();
                }
            }

            if (nodes.contains(node)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+this.node+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            } else {
                return EventHandleResult.OK;
            }
        }

        /**
         * No repair is needed after a failed revert; a no-op transition is returned.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            return new Transition.NoopTransition();
        }
        
    }
    
    /**
     * Reverts an LPP, then removes it from every TP's downstream set.
     */
    public class LppRevertTransition extends NodeRevertTransition {

        private final SourceId lppId;
        private final Collection<NodeId> tps;
        private final Set<NodeId> affectedNodes;
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();

        private LppRevertTransition(RevertDescriptor descriptor) {
            super(descriptor);
            // node is already set by the super constructor, so the LPP id can be looked up here.
            this.lppId = canonicalTopology.getLppId(node);
            this.tps = getAllTPsIncludingNew();
            this.affectedNodes = deduceAffectedNodes();
        }

        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new HashSet<NodeId>(tps);
            result.add(node);
            return result;
        }
        
        /**
         * Overrides the singleton affected set given to the super constructor with the TPs plus
         * the LPP node.
         */
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Called from doStart. It fills the per-TP map and returns the removals as a sequence, so
         * they run one at a time after the revert message.
         */
        @Override
        protected Tasklet postRevert() {
            for (NodeId tp: tps) {
                updateRoutingTableParts.put(tp, TaskletHelpers.sendMessageWithReceipt(comms, 
                        Dmn1MessageFactory.INSTANCE.newDownstreamSetRemoveDeltaMessage(getId(), lppId, node), 
                        tp, "tp-table(remove "+node+")"));
            }
            return Tasklets.makeSequential(updateRoutingTableParts.values());
        }
        
        /**
         * TP parts are made obsolete here; the superclass then handles the master parts and the
         * node check, and its result is returned.
         */
        @Override
        protected Transition.EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (hasOverlap(nodes, tps)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" TP(s) "+intersection(nodes, tps)+" are down; no longer expecting their receipts");
            }
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node))
                    updateRoutingTableParts.get(node).obsolete();
            }

            return super.doOnNodeDown(nodes);
        }
    }

}
