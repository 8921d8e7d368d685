/*
 * Builds the Transition objects that a management node runs to reshape a pub-sub network: turning
 * nodes into LPPs, mediators or satellite bots, registering and unregistering external LPPs,
 * adding segments, allocating them to mediators, and reverting nodes. Each factory method captures
 * its arguments and returns an anonymous Transition. That transition's doStart records the
 * expected change in the supplied expected topology and then, in most cases, sends control
 * messages with receipts through the shared comms. Receipt callbacks complete the transition's own
 * callback. The nodes and segment uids that transitions start are collected in two lists shared by
 * every transition this instance creates.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.UseHubLpps;
import com.soltator.monterey.network.lpp.DelegatingLppNodeProcessor;
import com.soltator.monterey.network.pubsub.MediationNodeProcessorForPubSub;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Only the observed topology, segment info, resilience manager, descriptor and comms passed at
 * construction are held; the expected topology arrives separately with each doStart call.
 */
class PlumbersAssistantForPubSub implements PlumbersAssistant {

    private static final Logger LOG = Loggers.getLogger(PlumbersAssistantForPubSub.class);

    /**
     * Uids of segments registered by started newSegments transitions, appended in start order;
     * duplicates are not filtered.
     */
    private final Collection<String> newSegments = new ArrayList<String>();
    /**
     * Nodes appended when a newLpp or registerExternalLpp transition starts, not when it is
     * created.
     */
    private final Collection<NodeId> newLpps = new ArrayList<NodeId>();

    private final ManagementNodeSegmentInfo segmentInfo;
    private final ManagementNodeObservedTopology networkInfo;
    private final ResilienceManager resilienceStrategy;
    private final MontereyApplicationDescriptor appDescriptor;
    private final SimpleNodeComms comms;

    /**
     * The expected-topology argument is dropped here; transitions receive the current one through
     * doStart instead.
     */
    public static final PlumbersAssistant.Factory FACTORY = new PlumbersAssistant.Factory() {
        public PlumbersAssistant newInstance(ManagementNodeSegmentInfo segmentInfo, ManagementNodeExpectedTopology canonicalTopology,
                ManagementNodeObservedTopology networkInfo, ResilienceManager resilienceStrategy,
                MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms) {
            return new PlumbersAssistantForPubSub(segmentInfo, networkInfo, resilienceStrategy, appDescriptor, comms);
        }
    };

    PlumbersAssistantForPubSub(ManagementNodeSegmentInfo segmentInfo, ManagementNodeObservedTopology networkInfo,
            ResilienceManager resilienceStrategy, MontereyApplicationDescriptor appDescriptor, SimpleNodeComms comms) {
        this.segmentInfo = segmentInfo;
        this.networkInfo = networkInfo;
        this.resilienceStrategy = resilienceStrategy;
        this.appDescriptor = appDescriptor;
        this.comms = comms;
    }

    /**
     * The caller's affectedNodes set is returned by reference from getAffectedNodes, so later
     * changes to it by the caller are visible.
     */
    public Transition newLpp(final NodeId node, final NodeId mr, final UseHubLpps useSatellites, final Set<NodeId> affectedNodes) {
        final Dmn1NodeType type = Dmn1NodeType.LPP;
        // The LPP's source id is derived from its own node id and travels in whichever init
        // message is chosen below.
        final SourceId lppId = SourceId.fromLpp(node);
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type, mr)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // The expected role is recorded before either message goes out, so the expectation
                // exists by the time any receipt arrives.
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
                newLpps.add(node);

                // completes once both the processor and the init message are acknowledged
                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(2, this.createCallback(), "new-lpp", LOG);
                initNodeProcessor(node, this.getId(), DelegatingLppNodeProcessor.class, compoundCallback.newPart("add lpp-processor"));
                // TPs are read when the transition starts, not when it was created, so routers
                // observed in between are included as upstream routers.
                Collection<NodeId> upstreamRouters = networkInfo.getAllTPs();
                // Only UseHubLpps.TRUE selects the hub init message; any other value, including
                // null, falls through to the plain LPP init message.
                if (useSatellites == UseHubLpps.TRUE) {
                    initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newHubLppInitMessage(this.getId(), appDescriptor, mr, upstreamRouters, lppId), 
                            Dmn1NodeTypes.LPP, compoundCallback.newPart("init lpp"));
                } else {
                    initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newLppInitMessage(this.getId(), appDescriptor, mr, upstreamRouters, lppId), 
                            Dmn1NodeTypes.LPP, compoundCallback.newPart("init lpp"));
                }
            }
        };
        return t;
    }

    @Override
    public Transition newLppBackup(NodeId node, NodeId mr, UseHubLpps useSatellites, Set<NodeId> affectedNodes) {
        throw new WorkInProgressException();
    }

    public Transition newMediator(final NodeId node, final NodeId tp) {
        final Dmn1NodeType type = Dmn1NodeType.M;
        // The affected set holds the new mediator and its TP; if both ids are equal it has one
        // element.
        final Set<NodeId> affectedNodes = CollectionsUtils.makeHashSet(node, tp);

        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type, tp)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.M);

                // Two parts, processor add and init, so the transition's callback fires only after
                // both receipts have been reported.
                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(2, this.createCallback(), "new-lpp", LOG);
                initNodeProcessor(node, this.getId(), MediationNodeProcessorForPubSub.class, compoundCallback.newPart("add m-processor"));
                // The init message carries the resilience class and replication mode from the
                // resilience manager and every MR in the observed topology at start time.
                initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newMediatorInitMessage(this.getId(), appDescriptor, tp,
                        resilienceStrategy.getMediationResilienceClass(), resilienceStrategy.getReplicationMode(), networkInfo.getAllMRs()), 
                        Dmn1NodeTypes.MEDIATOR, compoundCallback.newPart("init m"));
            }
        };
        return t;
    }

    @Override
    public Transition newBot(final NodeId node, final NodeId hub, Set<NodeId> affectedNodes) {
        final Dmn1NodeType type = Dmn1NodeType.SATELLITE_BOT;
        final SourceId lppId = SourceId.fromLpp(node);
        // The hub is recorded in the rollout descriptor in the same position that newLpp uses for
        // its MR and newMediator for its TP.
        Transition t = new Transition(new TransitionDescriptors.RolloutDescriptor(node, type, hub)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.SATELLITE_BOT);

                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(2, this.createCallback(), "new-lpp", LOG);
                // Satellite bots get the same processor class as LPPs; their role comes from the
                // satellite init message that follows.
                initNodeProcessor(node, this.getId(), DelegatingLppNodeProcessor.class, compoundCallback.newPart("add satellite-processor"));
                initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newSatelliteLppInitMessage(this.getId(), appDescriptor, hub, lppId), 
                        Dmn1NodeTypes.SATELLITE_BOT, compoundCallback.newPart("init satellite"));
            }
        };
        return t;
    }

    /**
     * Unlike newLpp, no processor is added. The compound callback is sized for the single part
     * created here.
     */
    public Transition registerExternalLpp(final NodeId node, final NodeId mr, Set<NodeId> affectedNodes) {
        final SourceId lppId = SourceId.fromLpp(node);
        Transition t = new Transition(new TransitionDescriptors.RegisterExternalLppDescriptor(node, mr)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // The node is expected to become an LPP and is tracked in newLpps exactly as
                // newLpp does, though no processor message is sent.
                canonicalTopology.expectNodeTypeChanging(node, Dmn1NodeType.LPP);
                newLpps.add(node);

                Callbacks.CompoundDelegatingLoggingCallback compoundCallback = new Callbacks.CompoundDelegatingLoggingCallback(1, this.createCallback(), "register-lpp", LOG);
                // The plain LPP init message is always used for external LPPs; there is no hub
                // variant here.
                Collection<NodeId> upstreamRouters = networkInfo.getAllTPs();
                initNodeAndNotifyWhenComplete(node, Dmn1MessageFactory.INSTANCE.newLppInitMessage(this.getId(), appDescriptor, mr, upstreamRouters, lppId), 
                        Dmn1NodeTypes.LPP, compoundCallback.newPart("init lpp"));
            }
        };
        return t;
    }

    public Transition unregisterExternalLpp(final NodeId node) {
        // Affected nodes are computed at creation time: every TP observed then plus the node
        // itself, with the LinkedHashSet dropping a duplicate if the node is also a TP.
        Collection<NodeId> upstreamRouters = networkInfo.getAllTPs();
        Set<NodeId> affectedNodes = new LinkedHashSet<NodeId>(upstreamRouters);
        affectedNodes.add(node);
        
        Transition t = new Transition(new TransitionDescriptors.UnregisterExternalLppDescriptor(node)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // No message is sent; both topologies are updated locally and the transition
                // completes at once through onSuccess.
                canonicalTopology.expectNodeRemoving(node);
                
                networkInfo.nodeRemoved(node);
                
                onSuccess();
            }
        };
        return t;
    }

    public Transition newSegments(Collection<? extends SegmentSummary> segments) {
        final Collection<? extends SegmentSummary> finalSegments = segments;
        // No nodes are affected because segments are only registered with the segment info here,
        // not placed on any mediator.
        Transition t = new Transition(new TransitionDescriptors.NewSegmentsDescriptor(segments)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return Collections.emptySet();
            }

            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                LOG.fine("Starting "+segments.size()+" segments.");
                // Each summary is added to segment info and its uid recorded, in iteration order
                // of the supplied collection.
                for (SegmentSummary it: finalSegments) {
                    segmentInfo.segmentAdded(it);
                    newSegments.add(it.getUid());
                }
            }
        };
        return t;
    }

    /** moves registered segments to a mediator */
    public Transition allocateSegments(final NodeId mediator, final Set<SegmentSummary> summaries, Set<NodeId> affectedNodes) {
        Transition t = new Transition(new TransitionDescriptors.AllocateSegmentsDescriptor(mediator, summaries)) {
            @Override
            public Set<NodeId> getAffectedNodes() {
                return affectedNodes;
            }

            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // Every segment's allocation is recorded as expected before the single message
                // that carries all the summaries is sent.
                for (SegmentSummary summary: summaries) {
                    canonicalTopology.expectSegmentAllocation(summary.getUid(), mediator);
                }
                
                Message msg = Dmn1MessageFactory.INSTANCE.newMediatorAddSegmentMessage(this.getId(), summaries);
                // The mediator's receipt for this one message is what completes the transition.
                comms.sendMessageWithReceipt(msg, mediator, "M add segment entry", this.createCallback());
            }
        };
        return t;
    }

    public Transition revert(final NodeId node) {
        // The type is captured when the transition is created; it is null when the observed
        // topology does not hold the node, and the descriptor then carries null.
        final Dmn1NodeType type = networkInfo.contains(node) ? networkInfo.getType(node) : null;
        
        return new Transition.TransitionWithNodesAffected(new TransitionDescriptors.RevertDescriptor(node, type), Collections.singleton(node)) {
            @Override
            public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
                // The base start behaviour runs before the revert-specific steps.
                super.doStart(canonicalTopology);
                
                canonicalTopology.expectNodeReverting(node);
                Callback callback = createCallback();
                // The observed topology is marked SPARE before the revert message is sent, so it
                // already reflects the revert while the receipt is pending.
                networkInfo.nodeTypeChanging(node, Dmn1NodeType.SPARE);
                Message msg = BasicControlMessageFactory.INSTANCE.newRevertMessage(this.getId());
                comms.sendMessageWithReceipt(msg, node, "revert-node-"+node, callback);
            }
            @Override
            protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
                // Only the loss of the node being reverted is reported as POSSIBLY_AFFECTED;
                // losses of other nodes leave this transition OK.
                if (nodes.contains(node)) return EventHandleResult.POSSIBLY_AFFECTED;
                return EventHandleResult.OK;
            }
            @Override
            public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
                // A failed revert is followed by a transition that does nothing rather than a
                // retry.
                return new Transition.NoopTransition();
            }
        };
    }

    public Transition newTp(final NodeId node) {
        // Fails as soon as a TP transition is requested, before any Transition object exists.
        throw new IllegalStateException("Cannot create TP node in pub-sub mode");
    }

    public Transition newMr(final NodeId node) {
        throw new IllegalStateException("Cannot create MR node in pub-sub mode");
    }

    /**
     * The type is used only in the receipt label, which combines it with the node id, for example
     * "setup-" plus type plus "-" plus node.
     */
    private void initNodeAndNotifyWhenComplete(NodeId node, Message msg, final NodeType type, final Callback callback) {
        comms.sendMessageWithReceipt(msg, node, "setup-"+type+"-"+node, callback);
    }

    /**
     * The transition id goes into the add-processor message so its receipt belongs to the
     * transition that asked for it.
     */
    public void initNodeProcessor(NodeId node, BasicControlMessageFactory.TransitionId transitionId, Class<? extends MessageProcessor> clazz, Callback callback) {
        Message msg = BasicControlMessageFactory.INSTANCE.newAddProcessorMessage(transitionId, clazz);
        comms.sendMessageWithReceipt(msg, node, "add node processor", callback);
    }

    public Transition changeSegmentBackups(NodeId node, Set<NodeId> newBackups) {
        // An empty set gives a transition that does nothing; any non-empty set throws, and a null
        // set fails on size().
        if (newBackups.size() > 0) throw new UnsupportedOperationException();
        return new Transition.NoopTransition();
    }
    
    public Transition changeLppBackups(NodeId master, Set<NodeId> newBackups) {
        // Mirrors changeSegmentBackups: an empty set gives a transition that does nothing, a
        // non-empty set throws.
        if (newBackups.size() > 0) throw new UnsupportedOperationException();
        return new Transition.NoopTransition();
    }
}
