/*
 * Builds the recovery work that follows a node failure, choosing a recovery transition from the
 * failed node's type as recorded in the canonical topology. The factory method asks the resilience
 * manager for replacements (an alternative router, a promotable LPP or mediator, new backup sets)
 * and fixes those choices in a Transition subclass when it is built. When a transition starts, it
 * records the changes it expects in the canonical topology, builds one message tasklet per target
 * node, and chains the tasklets with makeSequential and makeParallel. The chain's outcome is
 * passed to the transition's own onSuccess or onFailure. Node-down events that arrive while it
 * runs mark the tasklets aimed at dead nodes obsolete, so their receipts are no longer awaited.
 */
package com.soltator.monterey.network.control.plane;

import static com.soltator.monterey.network.control.plane.TaskletHelpers.sendMessageWithReceipt;
import static com.soltator.monterey.network.control.plane.TaskletHelpers.sendMessageWithReceiptIgnoringErrors;
import static com.soltator.util.StringUtils.makeRandomId;
import static com.soltator.util.executors.Tasklets.makeParallel;
import static com.soltator.util.executors.Tasklets.makeSequential;
import static com.soltator.util.executors.Tasklets.synchronousTasklet;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.Dmn1MessageFactory.BackupAddressesRecord;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.plane.TransitionDescriptors.NodeFailureRecoveryDescriptor;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets;
import com.soltator.util.executors.Tasklets.NoopTasklet;
import com.soltator.util.executors.Tasklets.Tasklet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The inner transition classes are non-static, so they share the four collaborators below with
 * this object instead of taking them as arguments.
 */
class NetworkRecoveryImpl implements NetworkRecovery {

    private static final Logger LOG = Loggers.getLogger(NetworkRecoveryImpl.class);

    /**
     * Source of the node types, inputs, segments and backup sets read when a transition is built.
     * RouterFailureRecoveryTransition's constructor reads this field directly, while the other
     * transitions use the topology passed to them.
     */
    private final ManagementNodeExpectedTopology canonicalTopology;
    /**
     * Consulted only while a transition is being built, to pick replacements. Its choices are
     * fixed for the life of that transition.
     */
    private final ResilienceManager resilienceStrategy;
    /**
     * Told whether a failed LPP's state was lost or recovered by a promoted backup.
     */
    private final DisasterListener disasterListener;
    /**
     * Channel through which every tasklet built by the transitions sends its messages.
     */
    private final SimpleNodeComms comms;
    
    NetworkRecoveryImpl(ManagementNodeExpectedTopology canonicalTopology, ResilienceManager resilienceStrategy, DisasterListener disasterListener, SimpleNodeComms comms) {
        this.canonicalTopology = canonicalTopology;
        this.resilienceStrategy = resilienceStrategy;
        this.disasterListener = disasterListener;
        this.comms = comms;
    }
    
    /**
     * Dispatches on the failed node's recorded type. A node that is absent from the canonical
     * topology's summaries gets a no-op transition rather than an error.
     */
    @Override
    public Transition newFailureRecoveryTransition(NodeId node) {
        Map<NodeId, NodeSummary> nodeSummaries = canonicalTopology.getNodeSummaries();
        NodeSummary nodeSummary = nodeSummaries.get(node);
        // The failure may concern a node the topology no longer knows about, so it is logged at
        // info level and nothing is done.
        if (nodeSummary == null) {
            LOG.info("Node-down for unknown node "+node+"; no network-recovery transition");
            return new Transition.NoopTransition();
        }
        Dmn1NodeType type = nodeSummary.getType();

        // MR and TP share the router path. SATELLITE_BOT and SPARE only remove the node's record.
        // LPP, LPP_BACKUP and M also rearrange promotions and backups.
        switch (type) {
            case LPP: 
                return newLppFailureRecoveryTransition(node, canonicalTopology);
            case MR: 
                return newMrFailureRecoveryTransition(node, canonicalTopology);
            case TP: 
                return newTpFailureRecoveryTransition(node, canonicalTopology);
            case M: 
                return newMediatorFailureRecoveryTransition(node, canonicalTopology);
            case SATELLITE_BOT: 
                return newBotFailureRecoveryTransition(node);
            case LPP_BACKUP: 
                return newLppBackupFailureRecoveryTransition(node, canonicalTopology);
            case SPARE: 
                return newSpareFailureRecoveryTransition(node);
            // A failed JMS broker has no recovery transition, so the caller receives an
            // UnsupportedOperationException instead of a transition.
            case JMS_BROKER:
                throw new UnsupportedOperationException("Cannot handle jms-broker down, node "+node);
            // Reached only by a Dmn1NodeType value that none of the cases above handles.
            default:
                throw new IllegalStateException("Unexpected node type for failed node "+node+", type "+type);
        }
    }
    
    /**
     * Picks everything the LPP transition needs up front: a replacement hub for nodes feeding the
     * failed LPP, a backup to promote, and new backup sets for that promoted node.
     */
    private Transition newLppFailureRecoveryTransition(NodeId failedNode, ManagementNodeExpectedTopology canonicalTopology) {
        Collection<NodeId> inputs = canonicalTopology.getInputsTo(failedNode);
        // A replacement router is requested only when at least one node feeds the failed LPP. With
        // no inputs the hub stays null and nothing needs rewiring.
        NodeId replacementHub = inputs.size() > 0 ? resilienceStrategy.pickAlternativeRouter(failedNode, Dmn1NodeType.LPP) : null;

        // A null result means no backup can take over. The listener is then told at once that this
        // LPP's state is lost.
        NodeId promotionNode = resilienceStrategy.pickPromotableLpp(failedNode);
        if (promotionNode == null) {
            disasterListener.onLppStateLost(failedNode);
        }

        Map<NodeId, Set<NodeId>> replacementBackups;
        Collection<NodeId> promotionBackups;
        // Backup choices depend on the promoted node. Without a promotion, both are empty, so the
        // transition later sends no backup updates or discards.
        if (promotionNode != null) {
            replacementBackups = resilienceStrategy.pickAlternativeLppBackups(promotionNode);
            promotionBackups = resilienceStrategy.pickLppBackupsFor(promotionNode);
        } else {
            replacementBackups = Collections.<NodeId, Set<NodeId>>emptyMap();
            promotionBackups = Collections.<NodeId>emptyList();
        }
        
        // The topology is passed in so the constructor can read the LPP id, the TP list and the
        // current backup sets once, when the transition is built.
        return new LppFailureRecoveryTransition(canonicalTopology, failedNode, promotionNode, replacementHub, inputs, replacementBackups, promotionBackups);
    }

    /**
     * Only the backup sets of masters that relied on the failed backup change. No routing or
     * promotion is involved.
     */
    private Transition newLppBackupFailureRecoveryTransition(NodeId failedNode, ManagementNodeExpectedTopology canonicalTopology) {
        Map<NodeId, Set<NodeId>> replacementBackups = resilienceStrategy.pickAlternativeLppBackups(failedNode);
        return new LppBackupFailureRecoveryTransition(canonicalTopology, failedNode, replacementBackups);
    }
    
    /**
     * MR and TP failures are handled the same way, differing only in the type passed on for router
     * selection and notification.
     */
    private Transition newMrFailureRecoveryTransition(NodeId failedNode, ExpectedNetworkTopology canonicalTopology) {
        return newRouterFailureRecoveryTransition(failedNode, Dmn1NodeType.MR, canonicalTopology);
    }
    
    private Transition newTpFailureRecoveryTransition(NodeId failedNode, ExpectedNetworkTopology canonicalTopology) {
        return newRouterFailureRecoveryTransition(failedNode, Dmn1NodeType.TP, canonicalTopology);
    }

    /**
     * Shared router recovery: rewires every node that fed the failed router to one alternative
     * router of the same type.
     */
    private Transition newRouterFailureRecoveryTransition(NodeId failedNode, Dmn1NodeType type, ExpectedNetworkTopology canonicalTopology) {
        Collection<NodeId> inputs = canonicalTopology.getInputsTo(failedNode);
        // As for LPPs, an alternative router is requested only when the failed node had inputs.
        // Otherwise it stays null and the transition affects no nodes.
        NodeId replacementRouter = inputs.size() > 0 ? resilienceStrategy.pickAlternativeRouter(failedNode, type) : null;

        return new RouterFailureRecoveryTransition(failedNode, replacementRouter, inputs, type);
    }

    /**
     * Chooses a mediator to promote and new backup sets, then works out which of the failed
     * mediator's segments can be promoted.
     */
    private Transition newMediatorFailureRecoveryTransition(NodeId failedNode, ManagementNodeExpectedTopology canonicalTopology) {
        NodeId replacementMediator = resilienceStrategy.pickPromotableMediator(failedNode);
        Map<NodeId, Set<NodeId>> replacementBackups = resilienceStrategy.pickAlternativeMediatorBackups(failedNode);

        // Segments that were in flight are not promoted
        Collection<String> segmentsAtNode = canonicalTopology.getSegmentsAtNode(failedNode);
        Collection<String> segmentsInFlight = canonicalTopology.getSegmentsInFlight();
        // For example, segments {a, b, c} at the node with b in flight leave {a, c} to promote.
        // Segment b is passed on separately and is only logged when the transition starts.
        Collection<String> segmentsToPromote = CollectionsUtils.findExtras(segmentsAtNode, segmentsInFlight);
        
        // Passing the topology lets the constructor snapshot the segment summaries of the segments
        // to promote and the current backup sets.
        return new MediatorFailureRecoveryTransition(canonicalTopology, failedNode, replacementMediator, segmentsToPromote, segmentsInFlight, replacementBackups);
    }
    
    /**
     * A spare carries no routing or state, so its transition only removes the node's record.
     */
    private Transition newSpareFailureRecoveryTransition(NodeId failedNode) {
        return new SpareFailureRecoveryTransition(failedNode);
    }
    
    /**
     * Like a spare, a satellite bot failure only removes the node's record.
     */
    private Transition newBotFailureRecoveryTransition(NodeId failedNode) {
        return new BotFailureRecoveryTransition(failedNode);
    }

    /**
     * Represents the handling recovery actions following a LPP failure, e.g. switch alternative lpp to
     * replace the failed one, and notify proxying routers to do so also.
     */
    private class LppFailureRecoveryTransition extends Transition {

        /**
         * The LPP that went down. Its id is handed over to the promoted node.
         */
        private final NodeId failedNode;
        /**
         * Identity of the failed LPP's stream, looked up once at construction. It is sent to every
         * TP and to the promoted node.
         */
        private final SourceId lppId;
        
        /**
         * Backup chosen to take over the failed LPP, or null when none is available. A null value
         * switches every later step to its "state lost" branch.
         */
        private final NodeId promotionNode;
        /**
         * Snapshot of all TPs at construction. Each one receives a downstream-set delta for lppId.
         */
        private final Collection<NodeId> allTps;

        // Connectivity: who has connection to the failed node, and might need rewired to the replacement hub
        private final Collection<NodeId> inputs;
        
        // Who should replace the failed router
        private final NodeId replacementHub;
        
        /**
         * Backups chosen for the promoted node itself. Empty when nothing is promoted.
         */
        private final Collection<NodeId> promotionBackups;
        /**
         * Maps each master to the backup set it should use from now on.
         */
        private final Map<NodeId, Set<NodeId>> replacementBackups;
        /**
         * For each master in replacementBackups, the old backups that are not in its new set. For
         * example, old {B1, B2} and new {B2, B3} give {B1}.
         */
        private final Map<NodeId, Collection<NodeId>> discardedBackups;

        /**
         * Every mediator and LPP except the failed node. Each is told of the node-down without its
         * failure stopping the chain.
         */
        private final Collection<NodeId> nodesToBeNotifiedOfNodeDown;
        /**
         * Computed once in the constructor and returned unchanged by getAffectedNodes.
         */
        private final Set<NodeId> affectedNodes;
        
        /**
         * Keyed by TP so that doOnNodeDown can obsolete the receipt wait for a TP that goes down
         * mid-transition.
         */
        private final Map<NodeId, Tasklet> updateProxiesParts = new LinkedHashMap<NodeId, Tasklet>();
        
        /**
         * Keyed by input node, for the same per-node obsoleting in doOnNodeDown.
         */
        private final Map<NodeId, Tasklet> updateInputParts = new LinkedHashMap<NodeId, Tasklet>();
        
        // nodes to be notified of node down
        private final Map<NodeId, Tasklet> notifyOfNodeDownParts = new LinkedHashMap<NodeId, Tasklet>();
        
        /**
         * Accumulates every node reported down while this transition runs.
         */
        private final Collection<NodeId> failedNodes = new LinkedHashSet<NodeId>();
        
        /**
         * The composed chain built by doStart. It is assigned just before it is run.
         */
        private volatile Tasklet transitionWork;
        
        /**
         * The order of assignments matters: deduceAffectedNodes reads allTps, inputs,
         * replacementHub, promotionNode, promotionBackups and replacementBackups, so all of them
         * must be set before it is called.
         */
        public LppFailureRecoveryTransition(ManagementNodeExpectedTopology canonicalTopology, NodeId failedNode, NodeId promotionNode, NodeId replacementHub, Collection<NodeId> inputs, Map<NodeId, Set<NodeId>> replacementBackups, Collection<NodeId> promotionBackups) {
            // The descriptor names both the failed node and the promoted node, which may be null.
            super(new NodeFailureRecoveryDescriptor(failedNode, promotionNode, Dmn1NodeType.LPP));
            this.failedNode = failedNode;
            this.lppId = canonicalTopology.getLppId(failedNode);
            this.promotionNode = promotionNode;
            this.allTps = canonicalTopology.getAllTPs();
            this.inputs = inputs;
            this.replacementHub = replacementHub;
            this.replacementBackups = replacementBackups;
            this.promotionBackups = promotionBackups;
            // remove is called on the union right after, so the union must return a modifiable
            // collection. The failed node may itself be an LPP in it.
            nodesToBeNotifiedOfNodeDown = CollectionsUtils.union(canonicalTopology.getAllMs(), canonicalTopology.getAllLpps());
            nodesToBeNotifiedOfNodeDown.remove(failedNode);
            // Called after every field it reads has been set. discardedBackups is filled
            // afterwards because the affected-node set does not use it.
            affectedNodes = deduceAffectedNodes();
            
            this.discardedBackups = new LinkedHashMap<NodeId, Collection<NodeId>>();
            // Reads the backup sets as the topology holds them now, before this transition changes
            // anything. That is what makes the difference a set of backups to discard.
            for (NodeId master : replacementBackups.keySet()) {
                Set<NodeId> oldBackups = canonicalTopology.getBackupNodesFor(master);
                Collection<NodeId> discardedBackupsForMaster = CollectionsUtils.findExtras(oldBackups, replacementBackups.get(master));
                discardedBackups.put(master, discardedBackupsForMaster);
            }
        }

        /**
         * The union of every node that receives a message or whose backups change. Discarded
         * backups and node-down recipients are not included unless they also appear in one of
         * these groups.
         */
        private Set<NodeId> deduceAffectedNodes() {
            // Every TP is affected because each receives a downstream-set delta, whether or not a
            // promotion happens.
            Set<NodeId> result = new HashSet<NodeId>(allTps); // all the TPs
            // The replacement hub is added only together with the inputs, because it is null when
            // there are none.
            if (inputs.size() > 0) {
                result.addAll(inputs);
                result.add(replacementHub);
            }
            if (promotionNode != null) result.add(promotionNode);
            // promotionBackups is never null from the factory method, but the check keeps a null
            // argument from causing a NullPointerException here.
            if (promotionBackups != null) result.addAll(promotionBackups);
            // Both the masters and their new backups are affected: masters are sent new address
            // lists, and backups begin holding their state.
            result.addAll(replacementBackups.keySet());
            for (Collection<NodeId> newBackups : replacementBackups.values()) {
                result.addAll(newBackups);
            }
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }
        
        /**
         * Records the expected topology changes first, then builds every tasklet, and only then
         * runs the composed chain. No message is sent until transitionWork.run is called.
         */
        @Override
        protected void doStart(final ManagementNodeExpectedTopology canonicalTopology) {
            LOG.info("Handling LPP failure: removing record of node " + failedNode);
            
            // Tells the topology that each input's output connection moves from the failed LPP to
            // the replacement hub. If replacementHub is null the inputs list is empty, so this
            // loop does nothing.
            for (NodeId input : inputs) {
                canonicalTopology.expectOutputConnectionChanging(input, failedNode, replacementHub);
            }

            // Marks the failed node as expected down so the topology does not treat its absence as
            // unexpected.
            canonicalTopology.expectNodeDown(failedNode);

            // Each input is told to switch from the failed node to the replacement hub. The
            // transition id is passed both as an id and as a string.
            for (NodeId input : inputs) {
                Message msg = Dmn1MessageFactory.INSTANCE.newRouterSwitchoverOnOldRouterFailureMessage(getId(), getId().getTransitionIdAsString(), failedNode, replacementHub);
                updateInputParts.put(input, sendMessageWithReceipt(comms, msg, input, "UpdatingTarget("+input+")"));
            }
            // Every TP gets exactly one message for lppId: an add delta naming the promoted node,
            // or a remove delta naming the failed node.
            for (NodeId mr : allTps) {
                Message mrMsg;
                if (promotionNode != null) {
                    // we note how the promotion node is now the new router to handle this lppId
                    mrMsg = Dmn1MessageFactory.INSTANCE.newDownstreamSetAddDeltaMessage(getId(), lppId, promotionNode);
                } else {
                    // we don't know who to promote to handle this, so can only remove the failed node for this lppId
                    mrMsg = Dmn1MessageFactory.INSTANCE.newDownstreamSetRemoveDeltaMessage(getId(), lppId, failedNode);
                }
                // Each TP's tasklet is stored by node so that a TP going down can be obsoleted.
                updateProxiesParts.put(mr, sendMessageWithReceipt(comms, mrMsg, mr, "TP update"));
            }
            
            // These two run in sequence: the promoted node is told its new backups, and only after
            // that step does the topology record them as guaranteed.
            final Tasklet updatePromotionBackups;
            final Tasklet guaranteePromotionBackups;
            if (promotionNode != null) {
                // update promoted lpp about what its new backup addresses are
                String correlationId = makeRandomId(8);
                Message msg = Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(getId(), BackupAddressesRecord.newSnapshot(promotionBackups), correlationId);
                updatePromotionBackups = sendMessageWithReceipt(comms, msg, promotionNode, "UpdateBackups("+promotionBackups+")");
                
                // Runs synchronously inside the chain, changing only the canonical topology, and
                // always reports success.
                guaranteePromotionBackups = new Tasklet() {
                    @Override public void doRun(Callback callback) {
                        canonicalTopology.addGuaranteedBackups(promotionNode, promotionBackups);
                        callback.onSuccess();
                    }
                    @Override public String toString() {
                        return "updating canonical topology of promotion's guaranteed backups";
                    }
                };
            } else {
                // no backups to update
                updatePromotionBackups = new NoopTasklet();
                guaranteePromotionBackups = new NoopTasklet();
            }
            
            // Promotion is sent after the inputs and TPs have been updated, because the parallel
            // group is the first step of the sequence.
            final Tasklet sendingPromote;
            if (promotionNode == null) {
                sendingPromote = new NoopTasklet();
            } else {
                // Promoting lpp-backup; will take over its id and related configuration from the failed node
                Message promoteMsg = Dmn1MessageFactory.INSTANCE.newPromoteLppBackupMessage(getId(), failedNode, lppId);
                // The promoted node is told which failed node and which lppId it takes over.
                sendingPromote = sendMessageWithReceipt(comms, promoteMsg, promotionNode, "PromoteLpp");
            }
            
            // Not kept in a field, so doOnNodeDown cannot obsolete these sends.
            Collection<Tasklet> updateBackupAddresses = new ArrayList<Tasklet>();
            for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                NodeId master = entry.getKey();
                Set<NodeId> newBackups = entry.getValue();
                
                // A master not believed up gets no message. Its replacement backups are still
                // recorded as guaranteed by guaranteeNewBackups below.
                if (canonicalTopology.isBelievedUp(master)) {
                    // Update the master for the new backups it has
                    String correlationId = makeRandomId(8);
                    Message changeBackupsMsg = Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(getId(), BackupAddressesRecord.newSnapshot(newBackups), correlationId);
                    Tasklet updateBackupAddress = sendMessageWithReceipt(comms, changeBackupsMsg, master, "UpdateBackups("+newBackups+")");
    
                    updateBackupAddresses.add(updateBackupAddress);
                }
            }
            
            // Update canonical topology about our guarantees of now backed-up failed master
            Tasklet guaranteeNewBackups = new Tasklet() {
                // Adds every new backup set and removes every discarded backup from the topology's
                // guaranteed backups. It runs only after the backup-address updates in the
                // sequence.
                @Override public void doRun(Callback callback) {
                    for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                        NodeId master = entry.getKey();
                        Set<NodeId> newBackups = entry.getValue();
                        canonicalTopology.addGuaranteedBackups(master, newBackups);
                    }
                    // Removal uses the differences worked out in the constructor, not a fresh
                    // reading of the topology.
                    for (Map.Entry<NodeId, Collection<NodeId>> entry : discardedBackups.entrySet()) {
                        NodeId master = entry.getKey();
                        Collection<NodeId> discardedBackupsForMaster = entry.getValue();
                        canonicalTopology.removeGuaranteedBackups(master, discardedBackupsForMaster);
                    }
                    callback.onSuccess();
                }
                @Override public String toString() {
                    return "updating canonical topology of guaranteed backups";
                }
            };
            
            // Tell the discarded backups to now discard their backups of the master
            Map<NodeId,Tasklet> discardBackupParts = new LinkedHashMap<NodeId, Tasklet>();
            // One discard message goes to each discarded backup for each master. The map is keyed
            // by backup node, so a backup listed under two masters keeps only the last tasklet
            // put.
            for (Map.Entry<NodeId, Collection<NodeId>> entry : discardedBackups.entrySet()) {
                NodeId master = entry.getKey();
                Collection<NodeId> discardedBackupsForMaster = entry.getValue();
                for (NodeId discardedBackup : discardedBackupsForMaster) {
                    // Discards use the ignoring-errors variant of the send helper, unlike the
                    // backup-address updates above.
                    Tasklet t = sendMessageWithReceiptIgnoringErrors(comms, Dmn1MessageFactory.INSTANCE.newDiscardBackupsFromMasterMessage(getId(), master), discardedBackup, "DiscardBackup("+master+")");
                    discardBackupParts.put(discardedBackup, t);
                }
            }
            
            // Every mediator and LPP except the failed one is told that an LPP went down.
            for (NodeId n : nodesToBeNotifiedOfNodeDown) {
                Message msg = Dmn1MessageFactory.INSTANCE.newNodeDownNotificationMessage(getId(), failedNode, Dmn1NodeType.LPP);
                notifyOfNodeDownParts.put(n, sendMessageWithReceiptIgnoringErrors(comms, msg, n, "nodeDown("+failedNode+")"));
            }
            
            // The last step, so the listener hears about the outcome only after every earlier step
            // has completed.
            final Tasklet notifyDisasterListener = new Tasklet() {
                @Override public void doRun(Callback callback) {
                    // The same promotionNode choice that selected the promotion messages decides
                    // between the recovered and lost reports.
                    if (promotionNode != null) {
                        // the state is recovered
                        disasterListener.onLppRecovered(failedNode, promotionNode);
                    } else {
                        // the state is lost
                        disasterListener.onLppStateLost(failedNode);
                    }
                    callback.onSuccess();
                }
            };
            
            // Fixed order: rewire inputs and TPs in parallel, promote, give the promoted node its
            // backups and record them, update the other masters, record backup changes, discard
            // old backups, notify of the node-down, and finally report to the listener.
            transitionWork = makeSequential(
                            makeParallel(updateInputParts.values(),updateProxiesParts.values()), 
                            sendingPromote,
                            updatePromotionBackups, 
                            guaranteePromotionBackups,
                            makeParallel(updateBackupAddresses),
                            guaranteeNewBackups,
                            makeParallel(discardBackupParts.values()),
                            makeParallel(notifyOfNodeDownParts.values()),
                            notifyDisasterListener);
            // The chain's outcome becomes this transition's outcome. The inner class qualifier is
            // needed to reach the transition's onSuccess and onFailure rather than the callback's
            // own methods.
            transitionWork.run(new Callback() {
                @Override public void onSuccess() {
                    LppFailureRecoveryTransition.this.onSuccess();
                }

                @Override public void onFailure(Throwable error) {
                    LppFailureRecoveryTransition.this.onFailure(error);
                }
            });
        }

        /**
         * Called when more nodes fail during the transition. It only marks their pending sends
         * obsolete and always returns OK, even if the promoted node or the replacement hub failed.
         */
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            // Failed nodes are recorded before any check, so each reported node is kept whatever
            // the outcome.
            failedNodes .addAll(nodes);
            
            // TP and input overlaps are only logged. The actual handling is the obsoleting loop
            // below.
            if (CollectionsUtils.hasOverlap(nodes, allTps)) {
                Set<NodeId> opt = CollectionsUtils.intersection(nodes, allTps);
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" TP(s) "+opt+" are down; no longer expecting their receipts");
            }
            
            if (CollectionsUtils.hasOverlap(nodes, inputs)) {
                Set<NodeId> opt = CollectionsUtils.intersection(nodes, inputs);
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" input(s) "+opt+" are down; no longer expecting their receipts");
            }

            // A node can be both a TP and an input or notification target, so all three maps are
            // checked independently.
            for (NodeId node: nodes) {
                if (updateProxiesParts.containsKey(node)) updateProxiesParts.get(node).obsolete();
                if (updateInputParts.containsKey(node)) updateInputParts.get(node).obsolete();
                if (notifyOfNodeDownParts.containsKey(node)) notifyOfNodeDownParts.get(node).obsolete();
            }
            
            return EventHandleResult.OK;
        }
    }
    
    /**
     * Handles a failed MR or TP: rewires every node that fed it to one alternative router of the
     * same type, then tells mediators and LPPs that it is down.
     */
    private class RouterFailureRecoveryTransition extends Transition {
        private final NodeId failedNode;
        private final Dmn1NodeType type;

        private final Collection<NodeId> inputs;
        private final NodeId replacementRouter;

        /**
         * Built in the constructor from the enclosing object's canonicalTopology field, because
         * this constructor takes no topology argument.
         */
        private final Collection<NodeId> nodesToBeNotifiedOfNodeDown;
        /**
         * Fixed at construction. It is empty when the failed router had no inputs.
         */
        private final Set<NodeId> affectedNodes;
        
        /**
         * Nodes reported down while this transition runs.
         */
        private final Collection<NodeId> failedNodes = new LinkedHashSet<NodeId>();
        
        /**
         * Keyed by input so that doOnNodeDown can obsolete the switchover wait for a dead input.
         */
        private final Map<NodeId, Tasklet> updateInputParts = new LinkedHashMap<NodeId, Tasklet>();
        
        // nodes to be notified of node down
        private final Map<NodeId, Tasklet> notifyOfNodeDownParts = new LinkedHashMap<NodeId, Tasklet>();
        
        /**
         * Chain composed in doStart and run straight away.
         */
        private volatile Tasklet transitionWork;
        
        /**
         * The descriptor carries only the failed node and its type. The replacement router is not
         * part of it.
         */
        public RouterFailureRecoveryTransition(NodeId failedNode, NodeId replacementRouter, Collection<NodeId> inputs, Dmn1NodeType type) {
            super(new NodeFailureRecoveryDescriptor(failedNode, type));
            this.failedNode = failedNode;
            this.replacementRouter = replacementRouter;
            this.inputs = inputs;
            this.type = type;
            nodesToBeNotifiedOfNodeDown = CollectionsUtils.union(canonicalTopology.getAllMs(), canonicalTopology.getAllLpps());
            nodesToBeNotifiedOfNodeDown.remove(failedNode);
            affectedNodes = deduceAffectedNodes();
        }

        /**
         * With inputs, the affected nodes are the inputs plus the replacement router. For example,
         * inputs {L1, L2} and replacement T2 give {L1, L2, T2}.
         */
        private Set<NodeId> deduceAffectedNodes() {
            if (inputs.size() > 0) {
                Set<NodeId> result = new HashSet<NodeId>(inputs);
                result.add(replacementRouter);
                return result;
            } else {
                // No inputs means replacementRouter is null, so returning an empty set also avoids
                // adding null.
                return Collections.emptySet();
            }
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Builds the tasklets first and records the topology expectations second. Both happen
         * before the chain runs, so no message is sent ahead of the expectations.
         */
        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            // Each input is told to switch from the failed router to the replacement router.
            for (NodeId input : inputs) {
                Message msg = Dmn1MessageFactory.INSTANCE.newRouterSwitchoverOnOldRouterFailureMessage(getId(), getId().getTransitionIdAsString(), failedNode, replacementRouter);
                updateInputParts.put(input, sendMessageWithReceipt(comms, msg, input, "UpdatingTarget("+replacementRouter+")"));
            }
            // The notification carries the router's actual type, MR or TP.
            for (NodeId n : nodesToBeNotifiedOfNodeDown) {
                Message msg = Dmn1MessageFactory.INSTANCE.newNodeDownNotificationMessage(getId(), failedNode, type);
                notifyOfNodeDownParts.put(n, sendMessageWithReceiptIgnoringErrors(comms, msg, n, "nodeDown("+failedNode+")"));
            }
            
            // Inputs are all rewired in parallel before any node-down notification is sent.
            transitionWork = makeSequential(makeParallel(updateInputParts.values()), makeParallel(notifyOfNodeDownParts.values()));
            
            for (NodeId input : inputs) {
                // Tells the topology that each input's output connection moves to the replacement
                // router.
                canonicalTopology.expectOutputConnectionChanging(input, failedNode, replacementRouter);
            }

            canonicalTopology.expectNodeDown(failedNode);
            
            LOG.info("Handling "+type+" failure: rerouting "+inputs+" from "+failedNode+" to "+replacementRouter);
            
            transitionWork.run(new Callback() {
                @Override public void onSuccess() {
                    RouterFailureRecoveryTransition.this.onSuccess();
                }

                @Override public void onFailure(Throwable error) {
                    RouterFailureRecoveryTransition.this.onFailure(error);
                }
            });
        }

        /**
         * A failed replacement router makes this transition POSSIBLY_AFFECTED at once. Otherwise
         * dead inputs and notification targets are obsoleted, and OK is returned.
         */
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            // This early return skips the obsoleting loop, so no pending tasklet is obsoleted when
            // the new target is among the failed nodes.
            if (nodes.contains(replacementRouter)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" new target "+replacementRouter+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (CollectionsUtils.hasOverlap(nodes, inputs)) {
                Set<NodeId> opt = CollectionsUtils.intersection(nodes, inputs);
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" input(s) "+opt+" are down; no longer expecting their receipts");
            }
            
            // Each failed node's switchover and notification tasklets are obsoleted so the chain
            // stops waiting for their receipts.
            for (NodeId node : nodes) {
                if (updateInputParts.containsKey(node)) updateInputParts.get(node).obsolete();
                if (notifyOfNodeDownParts.containsKey(node)) notifyOfNodeDownParts.get(node).obsolete();
            }
            
            return EventHandleResult.OK;
        }
    }

    /**
     * Represents the handling recovery actions following a mediator failure.
     * 
     * This includes updating the mrs of segment-to-mediator mappings to show segments now located
     * on the replacement mediator node.
     * 
     * It also includes updating the segment-backups: each master with replacement backups is told
     * its new backup set, the canonical topology records the guaranteed backups, and discarded
     * backups are told to drop their backups of the master.
     */
    private class MediatorFailureRecoveryTransition extends Transition {
        /**
         * Mediator that failed. Its segments either move to newMediator or are recorded as lost.
         */
        private final NodeId failedNode;
        /**
         * Replacement mediator, or null when none could be picked. When null, segments are
         * recorded lost and MRs get removal updates.
         */
        private final NodeId newMediator;
        /**
         * Segments held by the failed mediator that were not in flight.
         */
        private final Collection<String> segmentsToPromote;
        /**
         * Kept only to be logged. Nothing is promoted or moved for these segments.
         */
        private final Collection<String> segmentsInFlight;
        private final Map<NodeId, Set<NodeId>> replacementBackups;
        /**
         * For each master, its old backups that are not in the new set, worked out at
         * construction.
         */
        private final Map<NodeId, Collection<NodeId>> discardedBackups;
        /**
         * Snapshot of all MRs. Each receives a routing-table update.
         */
        private final Collection<NodeId> allMrs;

        /**
         * Every mediator and LPP other than the failed node.
         */
        private final Collection<NodeId> nodesToBeNotifiedOfNodeDown;

        /**
         * The new mediator if any, all MRs, and every master and new backup in replacementBackups.
         */
        private final Set<NodeId> affectedNodes;
        
        private final Collection<NodeId> failedNodes = new LinkedHashSet<NodeId>();
        /**
         * Keyed by MR so a failed MR's routing update can be obsoleted.
         */
        private final Map<NodeId, Tasklet> updateRoutingTableParts = new LinkedHashMap<NodeId, Tasklet>();
        private final Map<NodeId, Tasklet> notifyOfNodeDownParts = new LinkedHashMap<NodeId, Tasklet>();
        private volatile Tasklet transitionWork;
        /**
         * Segment summaries captured at construction, sent in the promote message.
         */
        private Collection<SegmentSummary> segmentDataToPromote;
        
        public MediatorFailureRecoveryTransition(final ManagementNodeExpectedTopology canonicalTopology, final NodeId failedMediator, NodeId replacementMediator, Collection<String> segmentsToPromote, Collection<String> segmentsInFlight, Map<NodeId, Set<NodeId>> replacementBackups) {
            // The descriptor names the failed and replacement mediators, and the replacement may
            // be null.
            super(new NodeFailureRecoveryDescriptor(failedMediator, replacementMediator, Dmn1NodeType.M));
            this.failedNode = failedMediator;
            this.newMediator = replacementMediator;
            this.replacementBackups = replacementBackups;
            this.segmentsToPromote = segmentsToPromote;
            // Reads the summaries before this transition changes the topology, so the promote
            // message describes each segment as it stood at failure.
            this.segmentDataToPromote = getSegmentData(canonicalTopology, segmentsToPromote);;
            this.segmentsInFlight = segmentsInFlight;
            allMrs = canonicalTopology.getAllMRs();
            // The returned union is changed on the next line, so it must be modifiable.
            nodesToBeNotifiedOfNodeDown = CollectionsUtils.union(canonicalTopology.getAllMs(), canonicalTopology.getAllLpps());
            nodesToBeNotifiedOfNodeDown.remove(failedNode);
            affectedNodes = deduceAffectedNodes();
            
            discardedBackups = new LinkedHashMap<NodeId, Collection<NodeId>>();
            // Compares each master's current backup set with its replacement to find the backups
            // it no longer needs.
            for (NodeId master : replacementBackups.keySet()) {
                Set<NodeId> oldBackups = canonicalTopology.getBackupNodesFor(master);
                Collection<NodeId> discardedBackupsForMaster = CollectionsUtils.findExtras(oldBackups, replacementBackups.get(master));
                discardedBackups.put(master, discardedBackupsForMaster);
            }
        }

        /**
         * A LinkedHashSet keeps insertion order: the new mediator first, then MRs, then masters
         * and their backups.
         */
        private Set<NodeId> deduceAffectedNodes() {
            LinkedHashSet<NodeId> result = new LinkedHashSet<NodeId>();
            // Skipped when no mediator was picked, so null never enters the set.
            if (newMediator != null) {
                result.add(newMediator);
            }
            result.addAll(allMrs);
            result.addAll(replacementBackups.keySet());
            for (Set<NodeId> newBackups : replacementBackups.values()) { 
                result.addAll(newBackups);
            }
            return result;
        }

        /**
         * Looks up each segment's summary in order. A segment missing from the summaries map adds
         * a null entry, so the result always has as many entries as the input.
         */
        private Collection<SegmentSummary> getSegmentData(final ManagementNodeExpectedTopology canonicalTopology, Collection<String> segments) {
            Map<String, SegmentSummary> segmentSummaries = canonicalTopology.getSegmentSummaries();
            Collection<SegmentSummary> result = new ArrayList<SegmentSummary>();
            for (String segment : segments) {
                SegmentSummary summary = segmentSummaries.get(segment);
                result.add(summary);
            }
            return result;
        }
        
        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Records every expected segment move or loss, backup-set change and node-down before
         * building and running the chain.
         */
        @Override
        protected void doStart(final ManagementNodeExpectedTopology canonicalTopology) {
            LOG.info("Executing mediator-recovery transition: id="+getId()+"; failedNode="+failedNode+"; replacementMediator="+newMediator
                    +"; replacementBackups="+replacementBackups+"; segmentsToPromote="+segmentsToPromote+"; segmentsInFlight(ignoring)="+segmentsInFlight);
            
            // Each promotable segment is recorded either as moving to the new mediator or as lost
            // on the failed node.
            for (String segment : segmentsToPromote) {
                if (newMediator != null) {
                    canonicalTopology.expectSegmentMoving(segment, failedNode, newMediator);
                } else {
                    canonicalTopology.expectSegmentLost(segment, failedNode);
                }
            }
            // Each master's new backup set is recorded as expected before any message goes out.
            for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                canonicalTopology.expectNewSegmentBackupSet(entry.getKey(), entry.getValue());
            }
            canonicalTopology.expectNodeDown(failedNode);
            
            // Update masters with the addresses of their new backups
            Collection<Tasklet> updateBackupAddresses = new ArrayList<Tasklet>();
            // Unlike the LPP transition, every master with replacement backups is messaged,
            // without a believed-up check.
            for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                NodeId master = entry.getKey();
                Set<NodeId> newBackups = entry.getValue();
                String correlationId = makeRandomId(8);
                Message msg = Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(getId(), BackupAddressesRecord.newSnapshot(newBackups), correlationId);
                updateBackupAddresses.add(sendMessageWithReceipt(comms, msg, master, "UpdateBackups("+newBackups+")"));
            }
            
            // Runs after the masters acknowledge their new addresses. It records the new backups
            // as guaranteed and removes the discarded ones.
            Tasklet guaranteeNewBackups = new Tasklet() {
                @Override public void doRun(Callback callback) {
                    for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                        NodeId master = entry.getKey();
                        Set<NodeId> newBackups = entry.getValue();
                        canonicalTopology.addGuaranteedBackups(master, newBackups);
                    }
                    for (Map.Entry<NodeId, Collection<NodeId>> entry : discardedBackups.entrySet()) {
                        NodeId master = entry.getKey();
                        Collection<NodeId> discardedBackupsForMaster = entry.getValue();
                        canonicalTopology.removeGuaranteedBackups(master, discardedBackupsForMaster);
                    }
                    callback.onSuccess();
                }
                @Override public String toString() {
                    return "updating canonical topology of guaranteed segment-backups";
                }
            };
            
            // Tell the discarded backups to now discard their backups of the master
            Map<NodeId,Tasklet> discardBackupParts = new LinkedHashMap<NodeId, Tasklet>();
            // One discard per discarded backup and master. A backup shared by two masters keeps
            // only the last tasklet in the map.
            for (Map.Entry<NodeId, Collection<NodeId>> entry : discardedBackups.entrySet()) {
                NodeId master = entry.getKey();
                Collection<NodeId> discardedBackupsForMaster = entry.getValue();
                for (NodeId discardedBackup : discardedBackupsForMaster) {
                    Tasklet t = sendMessageWithReceiptIgnoringErrors(comms, Dmn1MessageFactory.INSTANCE.newDiscardBackupsFromMasterMessage(getId(), master), discardedBackup, "DiscardBackup("+master+")");
                    discardBackupParts.put(discardedBackup, t);
                }
            }
            
            // Update mrs about the per-segment location of each segment
            for (NodeId mr : allMrs) {
                final Message msg;
                if (newMediator != null) {
                    msg = Dmn1MessageFactory.INSTANCE.newRouterUpdateMessageDelta(getId(), newMediator, segmentsToPromote);
                } else {
                    msg = Dmn1MessageFactory.INSTANCE.newRouterUpdateMessageRemoval(getId(), segmentsToPromote);
                }
                updateRoutingTableParts.put(mr, sendMessageWithReceipt(comms, msg, mr, "UpdatingRouter("+mr+")"));
            }

            // Tell the new mediator to promote the backup of the segments
            final Tasklet sendingPromoteSegments;
            // With nothing to promote, the step does nothing, even when a mediator exists.
            if (segmentsToPromote.isEmpty()) {
                sendingPromoteSegments = new NoopTasklet();
            } else if (newMediator == null) {
                LOG.severe("Cannot promote segments because no alternative mediator: segments="+segmentsToPromote);
                sendingPromoteSegments = Tasklets.noopTasklet();
            } else {
                Message msg = Dmn1MessageFactory.INSTANCE.newPromoteSegmentBackupMessage(getId(), segmentDataToPromote);
                sendingPromoteSegments = sendMessageWithReceipt(comms, msg, newMediator, "PromoteSegments");
            }
            
            // Marks each promoted segment as moved in the topology once the promote step has
            // finished. Nothing is marked when there is no new mediator.
            Tasklet updateCanonicalTopologyNotInFlight = synchronousTasklet(new Runnable() {
                public void run() {
                    for (String segment : segmentsToPromote) {
                        if (newMediator != null) {
                            canonicalTopology.finishedSegmentMoved(segment, newMediator);
                        }
                    }    
                }
            });
            
            // Tell all mediators and LPPs about the node removal
            for (NodeId n : nodesToBeNotifiedOfNodeDown) {
                Message msg = Dmn1MessageFactory.INSTANCE.newNodeDownNotificationMessage(getId(), failedNode, Dmn1NodeType.M);
                notifyOfNodeDownParts.put(n, sendMessageWithReceiptIgnoringErrors(comms, msg, n, "nodeDown("+failedNode+")"));
            }
            
            // The backup sequence runs first, wrapped alone in makeParallel. After it come the MR
            // routing updates, segment promotion, marking segments as moved, and finally the
            // node-down notifications.
            transitionWork = makeSequential(
                    makeParallel(
                            makeSequential(
                                    makeParallel(updateBackupAddresses),
                                    guaranteeNewBackups,
                                    makeParallel(discardBackupParts.values()))),
                    makeParallel(updateRoutingTableParts.values()),
                    sendingPromoteSegments,
                    updateCanonicalTopologyNotInFlight,
                    makeParallel(notifyOfNodeDownParts.values()));
            
            transitionWork.run(new Callback() {
                @Override public void onSuccess() {
                    MediatorFailureRecoveryTransition.this.onSuccess();
                }

                @Override public void onFailure(Throwable error) {
                    MediatorFailureRecoveryTransition.this.onFailure(error);
                }
            });
        }

        /**
         * A failed replacement mediator makes this transition POSSIBLY_AFFECTED straight away.
         * Otherwise dead MRs and notification targets are obsoleted, and OK is returned.
         */
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            // When newMediator is null this check never matches an actual node, and processing
            // falls through to the MR handling.
            if (nodes.contains(newMediator)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" mediator "+newMediator+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (CollectionsUtils.hasOverlap(nodes, allMrs)) {
                Set<NodeId> opt = CollectionsUtils.intersection(nodes, allMrs);
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" MR(s) "+opt+" are down; no longer expecting their receipts");
            }
            
            // Only routing-table and notification tasklets can be obsoleted. Backup updates and
            // the promote message are local to doStart.
            for (NodeId node : nodes) {
                if (updateRoutingTableParts.containsKey(node)) updateRoutingTableParts.get(node).obsolete();
                if (notifyOfNodeDownParts.containsKey(node)) notifyOfNodeDownParts.get(node).obsolete();
            }
            
            return EventHandleResult.OK;
        }
        
        /**
         * No fixing transition exists for a mediator recovery, so asking for one throws
         * WorkInProgressException.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }
    }
    
    /**
     * Handles a failed LPP backup by giving each master that used it a new backup set, recording
     * the guarantees, and telling discarded backups to drop their copies.
     */
    private class LppBackupFailureRecoveryTransition extends Transition {
        private final NodeId failedNode;
        
        /**
         * Each master's backup set from now on, as chosen by the resilience manager.
         */
        private final Map<NodeId, Set<NodeId>> replacementBackups;
        /**
         * For each master, its old backups that are not in the new set, worked out at
         * construction.
         */
        private final Map<NodeId, Collection<NodeId>> discardedBackups;
        /**
         * Masters and their new backups. The failed node is not included unless it appears among
         * them.
         */
        private final Set<NodeId> affectedNodes;
        
        private final Collection<NodeId> failedNodes = new LinkedHashSet<NodeId>();
        
        private volatile Tasklet transitionWork;
        
        /**
         * The topology is used only here, to read each master's current backups for the discard
         * difference.
         */
        public LppBackupFailureRecoveryTransition(ManagementNodeExpectedTopology canonicalTopology, NodeId failedNode, Map<NodeId, Set<NodeId>> replacementBackups) {
            super(new NodeFailureRecoveryDescriptor(failedNode, Dmn1NodeType.LPP_BACKUP));
            this.failedNode = failedNode;
            this.replacementBackups = replacementBackups;
            affectedNodes = deduceAffectedNodes();
            
            this.discardedBackups = new LinkedHashMap<NodeId, Collection<NodeId>>();
            for (NodeId master : replacementBackups.keySet()) {
                Set<NodeId> oldBackups = canonicalTopology.getBackupNodesFor(master);
                Collection<NodeId> discardedBackupsForMaster = CollectionsUtils.findExtras(oldBackups, replacementBackups.get(master));
                discardedBackups.put(master, discardedBackupsForMaster);
            }
        }

        /**
         * For example, {M1: {B2, B3}} gives the affected set {M1, B2, B3}.
         */
        private Set<NodeId> deduceAffectedNodes() {
            LinkedHashSet<NodeId> result = new LinkedHashSet<NodeId>();
            result.addAll(replacementBackups.keySet());
            for (Set<NodeId> newBackups : replacementBackups.values()) { 
                result.addAll(newBackups);
            }
            return result;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        /**
         * Records the expected backup sets and the node-down, then runs the chain: address
         * updates, guarantee recording, then discards.
         */
        @Override
        protected void doStart(final ManagementNodeExpectedTopology canonicalTopology) {
            LOG.info("Executing lpp-backup-recovery transition: id="+getId()+"; failedNode="+failedNode
                    +"; replacementBackups="+replacementBackups);
            
            // Recorded through the segment-backup expectation, the same call the mediator
            // transition uses.
            for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                canonicalTopology.expectNewSegmentBackupSet(entry.getKey(), entry.getValue());
            }
            canonicalTopology.expectNodeDown(failedNode);
            
            // Update masters with the addresses of their new backups
            Collection<Tasklet> updateBackupAddresses = new ArrayList<Tasklet>();
            // Every master with a replacement set is messaged, with no believed-up check.
            for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                NodeId master = entry.getKey();
                Set<NodeId> newBackups = entry.getValue();
                String correlationId = makeRandomId(8);
                Message msg = Dmn1MessageFactory.INSTANCE.newChangeBackupAddressListMessage(getId(), BackupAddressesRecord.newSnapshot(newBackups), correlationId);
                updateBackupAddresses.add(sendMessageWithReceipt(comms, msg, master, "UpdateBackups("+newBackups+")"));
            }
            
            // Runs only after every master's address update has finished in the sequence. It then
            // adjusts the guaranteed backups in both directions.
            Tasklet guaranteeNewBackups = new Tasklet() {
                @Override public void doRun(Callback callback) {
                    for (Map.Entry<NodeId, Set<NodeId>> entry : replacementBackups.entrySet()) {
                        NodeId master = entry.getKey();
                        Set<NodeId> newBackups = entry.getValue();
                        canonicalTopology.addGuaranteedBackups(master, newBackups);
                    }
                    for (Map.Entry<NodeId, Collection<NodeId>> entry : discardedBackups.entrySet()) {
                        NodeId master = entry.getKey();
                        Collection<NodeId> discardedBackupsForMaster = entry.getValue();
                        canonicalTopology.removeGuaranteedBackups(master, discardedBackupsForMaster);
                    }
                    callback.onSuccess();
                }
                @Override public String toString() {
                    return "updating canonical topology of guaranteed segment-backups";
                }
            };
            
            // Tell the discarded backups to now discard their backups of the master
            Map<NodeId,Tasklet> discardBackupParts = new LinkedHashMap<NodeId, Tasklet>();
            // Each discarded backup gets one discard message per master. A backup shared by two
            // masters keeps only the last tasklet in the map.
            for (Map.Entry<NodeId, Collection<NodeId>> entry : discardedBackups.entrySet()) {
                NodeId master = entry.getKey();
                Collection<NodeId> discardedBackupsForMaster = entry.getValue();
                for (NodeId discardedBackup : discardedBackupsForMaster) {
                    Tasklet t = sendMessageWithReceiptIgnoringErrors(comms, Dmn1MessageFactory.INSTANCE.newDiscardBackupsFromMasterMessage(getId(), master), discardedBackup, "DiscardBackup("+master+")");
                    discardBackupParts.put(discardedBackup, t);
                }
            }

            // No node-down notifications are sent for a failed LPP backup. The chain covers
            // backups only.
            transitionWork = makeSequential(
                    makeParallel(updateBackupAddresses),
                    guaranteeNewBackups,
                    makeParallel(discardBackupParts.values()));
            
            LOG.info("Handling lpp-backup failure "+failedNode+", changing backups "+replacementBackups);
            
            transitionWork.run(new Callback() {
                @Override public void onSuccess() {
                    LppBackupFailureRecoveryTransition.this.onSuccess();
                }

                @Override public void onFailure(Throwable error) {
                    LppBackupFailureRecoveryTransition.this.onFailure(error);
                }
            });
        }

        /**
         * Nodes that fail during this transition are only recorded. No tasklet is obsoleted and
         * the result is always OK.
         */
        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            return EventHandleResult.OK;
        }

        /**
         * No fixing transition exists for this recovery, so asking for one throws
         * WorkInProgressException.
         */
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            throw new WorkInProgressException();
        }
    }
    
    
    /**
     * A spare failure only changes the topology record, so the transition completes inside
     * doStart.
     */
    private class SpareFailureRecoveryTransition extends Transition {
        private final NodeId failedNode;

        public SpareFailureRecoveryTransition(NodeId failedNode) {
            super(new NodeFailureRecoveryDescriptor(failedNode, Dmn1NodeType.SPARE));
            this.failedNode = failedNode;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            // The failed spare is the only affected node.
            return Collections.singleton(failedNode);
        }

        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            LOG.info("Handling spare failure: removing record of node "+failedNode);
            canonicalTopology.expectNodeDown(failedNode);
            // Success is reported synchronously, because no message needs to be acknowledged.
            onSuccess();
        }
    }

    /**
     * Like the spare case: a satellite bot failure only removes the node's record and completes
     * inside doStart.
     */
    private class BotFailureRecoveryTransition extends Transition {
        private final NodeId failedNode;

        public BotFailureRecoveryTransition(NodeId failedNode) {
            super(new NodeFailureRecoveryDescriptor(failedNode, Dmn1NodeType.SATELLITE_BOT));
            this.failedNode = failedNode;
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            // Only the failed bot itself is reported as affected.
            return Collections.singleton(failedNode);
        }

        @Override
        protected void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            LOG.info("Handling BOT failure: removing record of node "+failedNode);
            canonicalTopology.expectNodeDown(failedNode);
            // Success is reported right after the topology update, because nothing is sent.
            onSuccess();
        }
    }
}
