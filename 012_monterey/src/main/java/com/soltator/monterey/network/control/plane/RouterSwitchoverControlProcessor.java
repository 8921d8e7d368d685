/*
 * Tracks router switchovers at the control plane and reacts to the progress reports nodes send
 * back about them. createSwitchover registers an ActiveSwitchover under its transition id.
 * processMessage parses RouterDownstreamUnstable and RouterDownstreamStable payloads and routes
 * each to the switchover whose id equals the message's routeId. An ActiveSwitchover sends an
 * initiate message to the subject node, then succeeds once the receipt has arrived, a downstream
 * set has been reported, and every reported downstream node is stable or down. If the subject or
 * either router goes down, generateFixingTransition builds an ActiveSwitchoverRecovery, which
 * re-points the subject (unless it is down) and then sends abort messages downstream; preAttach
 * must run before processMessage or toString, since both use node.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeAttachable;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Tasklets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class RouterSwitchoverControlProcessor implements NodeAttachable, MessageProcessor.ControlMessageProcessor {

    private static final Logger LOG = Loggers.getLogger(RouterSwitchoverControlProcessor.class);

    /**
     * Exact type strings this processor claims; processMessage compares against the same literals,
     * so a new type must be added in both places.
     */
    private static final List<String> acceptedMessageTypes  = Arrays.asList(
            "cloudsoft.dmn1.RouterDownstreamUnstable",
            "cloudsoft.dmn1.RouterDownstreamStable");

    private final ManagementNodeObservedTopology networkInfo;
    private final ResilienceManager resilienceStrategy;
    private final SimpleNodeComms comms;
    /**
     * Insertion-ordered registry of switchovers keyed by transition id, written by
     * createSwitchover and read by getSwitchover, each under a lock on the map itself because
     * messages may arrive on other threads.
     */
    private final Map<BasicControlMessageFactory.TransitionId, ActiveSwitchover> activeSwitchoverMap = new LinkedHashMap<BasicControlMessageFactory.TransitionId, ActiveSwitchover>();
    /**
     * Set by preAttach and null until then; processMessage and toString dereference it.
     */
    private Node node;

    public RouterSwitchoverControlProcessor(ManagementNodeObservedTopology networkInfo, ResilienceManager resilienceStrategy, SimpleNodeComms comms) {
        this.networkInfo = networkInfo;
        this.resilienceStrategy = resilienceStrategy;
        this.comms = comms;
    }
    
    /**
     * Registers the switchover before returning it, so progress messages for its id can be routed
     * as soon as it starts; an equal id already in the map is replaced.
     */
    public ActiveSwitchover createSwitchover(TransitionDescriptors.SwitchoverDescriptor transitionDescriptor) {
        ActiveSwitchover activeSwitchover = new ActiveSwitchover(transitionDescriptor);
        synchronized (activeSwitchoverMap) {
            activeSwitchoverMap.put(activeSwitchover.uid, activeSwitchover);
        }
        return activeSwitchover;
    }
    
    public boolean acceptsMessage(Message msg) {
        return acceptedMessageTypes.contains(Dmn1MessageFactory.INSTANCE.getType(msg));
    }
    
    /**
     * Any failure, including an unknown routeId from getSwitchover or a malformed payload, is
     * reported through node.error instead of propagating; only RuntimeInterruptedException is
     * rethrown so interruption still reaches the caller.
     */
    public void processMessage(Message msg) {
        try {
            Dmn1MessageFactory msgFactory = new Dmn1MessageFactory();
            String type = msgFactory.getType(msg);
            
            if ("cloudsoft.dmn1.RouterDownstreamUnstable".equals(type)) {
                PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                String routeId = propertiesContext.getProperty("routeId");
                // Collects every downstreamAddress value in payload order; an empty list is still
                // passed on and still marks the downstream set as received.
                List<NodeId> downstreamAddresses = new LinkedList<NodeId>();
                for (String addressString : propertiesContext.getProperties().getAll("downstreamAddress")) {
                    NodeId address = (NodeId)propertiesContext.instantiate(addressString);
                    downstreamAddresses.add(address);
                }
                // The routeId must equal the id the switchover was created with, otherwise
                // getSwitchover throws and the message is only logged.
                getSwitchover(new BasicControlMessageFactory.TransitionId(routeId)).onRouterDownstreamUnstableReceived(downstreamAddresses.toArray(new NodeId[0]));
                
            } else if ("cloudsoft.dmn1.RouterDownstreamStable".equals(type)) {
                PropertiesContext propertiesContext = node.getProperties().instantiateProperties(msg.getPayload());
                String routeId = propertiesContext.getProperty("routeId");
                // A stable report names a single downstream node, unlike the unstable report,
                // which may list several.
                NodeId downstreamAddress = (NodeId)propertiesContext.instantiateFromKey("downstreamAddress");
                getSwitchover(new BasicControlMessageFactory.TransitionId(routeId)).onRouterDownstreamStableReceived(downstreamAddress);

            } else {
                node.error("Control plane's switchover-controller received unknown message type "+type+" ("+msg+")");
            }

        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (Exception e) {
            node.error(e);
        }
    }

    public void preAttach(Node node) {
        this.node = node;
    }
    
    public void postDetach(Node node) {
    }

    /**
     * Only the lookup is done under the map lock; the exception for a missing id is thrown outside
     * it and caught by processMessage.
     */
    private ActiveSwitchover getSwitchover(BasicControlMessageFactory.TransitionId id) {
        ActiveSwitchover activeSwitchover;
        synchronized (activeSwitchoverMap) {
            activeSwitchover = activeSwitchoverMap.get(id);
        }
        if (activeSwitchover == null) {
            throw new IllegalArgumentException("Unknown switchover ID: "+id);
        }
        return activeSwitchover;
    }

    /**
     * One in-flight move of subject's output from oldRouter (possibly null) to newRouter,
     * completed by pairing unstable and stable reports from downstream nodes.
     */
    private class ActiveSwitchover extends Transition {
        private final BasicControlMessageFactory.TransitionId uid;
        private final NodeId subject;
        private final Dmn1NodeType subjectType;
        private final NodeId oldRouter;
        private final NodeId newRouter;
        /**
         * Computed once in the constructor from the topology known at that time and exposed
         * read-only.
         */
        private volatile Set<NodeId> affectedNodes;

        /**
         * Nodes reported unstable whose stable report is still awaited; completion waits for this
         * to empty.
         */
        private final Set<NodeId> bufferingDownstreamNodes = new HashSet<NodeId>();
        /**
         * Nodes whose stable report arrived before their unstable report; each waits here to be
         * paired off.
         */
        private final Set<NodeId> alreadyCompleteNodes = new HashSet<NodeId>();
        /**
         * Every node reported down during this switchover; later reports for them are ignored and
         * the set is handed to the recovery.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private volatile boolean hasReceivedDownstreamSet = false;
        private volatile boolean receivedInitiateMessageReceipt = false;

        public ActiveSwitchover(TransitionDescriptors.SwitchoverDescriptor transitionDescriptor) {
            super(transitionDescriptor);
            this.uid = transitionDescriptor.getId();
            this.subject = transitionDescriptor.getNode();
            this.subjectType = transitionDescriptor.getNodeType();
            this.oldRouter = transitionDescriptor.getOldTarget();
            this.newRouter = transitionDescriptor.getNewTarget();
            this.affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
        }
        
        /**
         * Worked example: subject S, new router R2 with targets {A,B}, old router R1 with targets
         * {B,C} yields [S, R2, A, B, R1, C]; the LinkedHashSet drops the repeated B.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            
            result.add(subject);
            result.add(newRouter);
            result.addAll(getTargetsOf(newRouter));
            if (oldRouter != null) {
                result.add(oldRouter);
                result.addAll(getTargetsOf(oldRouter));
            }
            
            return result;
        }

        /**
         * When the topology has no recorded targets, an MR router is assumed to feed all Ms and a
         * TP router all Lpps; any other type gives an empty result.
         */
        private Collection<NodeId> getTargetsOf(NodeId node) {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            
            Collection<NodeId> targetsOfDoer = networkInfo.getTopology().getTargetsOf(node);
            if (targetsOfDoer.isEmpty()) {
                // No known targets; fall back to all nodes of the type this router feeds
                if (networkInfo.getType(node) == Dmn1NodeType.MR) {
                    result.addAll(networkInfo.getAllMs());
                } else if (networkInfo.getType(node) == Dmn1NodeType.TP) {
                    result.addAll(networkInfo.getAllLpps());
                }
            } else {
                result.addAll(targetsOfDoer);
            }
            return result;
        }
        
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting, "+this);
            }
            
            // Records the expected output change in the canonical topology before the initiate
            // message is sent.
            canonicalTopology.expectOutputConnectionChanging(subject, oldRouter, newRouter);
            
            // The receipt only sets one of the completion conditions; on failure the error is
            // logged and the whole transition is failed through the outer onFailure.
            comms.sendMessageWithReceipt(
                    Dmn1MessageFactory.INSTANCE.newRouterSwitchoverInitiateMessage(getId(), uid.getTransitionIdAsString(), oldRouter, newRouter), 
                    subject,
                    "router-switchover("+newRouter+")", new Callback() {
                        public void onSuccess() {
                            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION "+uid+" received receipt from subject "+subject);
                            }
                            receivedInitiateMessageReceipt = true;
                            checkCompletion();
                        }
                        public void onFailure(Throwable error) {
                            LOG.log(Level.WARNING, "Error in switchover-initiate: uid="+getId()+"; subject="+subject+
                                    "; oldRouter="+oldRouter+"; newRouter="+newRouter, error);
                            ActiveSwitchover.this.onFailure(error);
                        }
                });
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        protected synchronized EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            failedNodes.addAll(nodes);
            
            if (nodes.contains(subject)) {
                // Being re-wired node is down; trigger failure handler.
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" node "+subject+" being re-wired is down: "+nodes);
                return EventHandleResult.POSSIBLY_AFFECTED;

            } else if (nodes.contains(oldRouter)) {
                // Old-router is down; trigger failure handler.
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" old router "+oldRouter+" is down: "+nodes);
                return EventHandleResult.POSSIBLY_AFFECTED;

            } else if (nodes.contains(newRouter)) {
                // New-router is down; trigger failure handler.
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+uid+" new router "+newRouter+" is down: "+nodes);
                return EventHandleResult.POSSIBLY_AFFECTED;

            } else {
                // Some other downstream node is down; stop waiting for it.
                
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                    // Diagnostics only; the removals below happen whatever the log level.
                    if (CollectionsUtils.hasOverlap(alreadyCompleteNodes, nodes)) {
                        DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" on node-down removing 'already complete' downstream-node(s) "+CollectionsUtils.intersection(alreadyCompleteNodes, nodes));
                    }
                    if (CollectionsUtils.hasOverlap(bufferingDownstreamNodes, nodes)) {
                        DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" on node-down removing 'buffering' downstream-node(s) "+CollectionsUtils.intersection(bufferingDownstreamNodes, nodes));
                    }
                }
                // Dropping a down node from both pending sets stops it from blocking completion,
                // so the re-check may finish the switchover.
                alreadyCompleteNodes.removeAll(nodes);
                bufferingDownstreamNodes.removeAll(nodes);
                checkCompletion();
                
                return EventHandleResult.OK;
            }
        }
        
        @Override
        public Transition generateFixingTransition(ManagementNodeExpectedTopology canonicalTopology) {
            // When the subject is not believed up, newTarget is null and the recovery only aborts
            // downstream; otherwise the resilience strategy picks an alternative router for the
            // subject's type.
            boolean isNodeDown = !canonicalTopology.isBelievedUp(subject);
            NodeId newTarget = (isNodeDown) ? null : resilienceStrategy.pickAlternativeTarget(subject, subjectType);
            TransitionDescriptors.SwitchoverRecoveryDescriptor recoveryDescriptor = new TransitionDescriptors.SwitchoverRecoveryDescriptor(subject, subjectType, oldRouter, newTarget, isNodeDown);
            return new ActiveSwitchoverRecovery(recoveryDescriptor, this, failedNodes);
        }
        
        /**
         * Records the given downstream nodes as buffering, skipping those already reported stable or failed.
         */
        synchronized void onRouterDownstreamUnstableReceived(NodeId... downstreamNodesArray) {
            List<NodeId> downstreamNodes = Arrays.asList(downstreamNodesArray);
            hasReceivedDownstreamSet = true;
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" downstream unstable for "+downstreamNodes+((failedNodes.size() > 0) ? "; failed="+failedNodes : ""));
            }
            for (NodeId downstreamNode : downstreamNodes) {
                // remove returns true when a stable report came first, pairing the two off.
                // Example: stable A gives alreadyComplete {A}; unstable [A,B] removes A and
                // buffers B; a later stable B empties both sets.
                if (alreadyCompleteNodes.remove(downstreamNode) || failedNodes.contains(downstreamNode)) {
                    // Handles quick stable received before unstable.
                } else {
                    bufferingDownstreamNodes.add(downstreamNode);
                }
            }
            checkCompletion();
        }
        
        /**
         * A node still buffering is removed and completion re-checked; otherwise the stable report
         * is kept until its unstable report arrives. Reports for failed nodes are ignored.
         */
        synchronized void onRouterDownstreamStableReceived(NodeId downstreamNode) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINER)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.finer("TRANSITION "+uid+" downstream stable for "+downstreamNode);
            }
            if (!failedNodes.contains(downstreamNode)) {
                if (!bufferingDownstreamNodes.remove(downstreamNode)) {
                    alreadyCompleteNodes.add(downstreamNode);
                } else {
                    checkCompletion();
                }
            }
        }
        
        private void checkCompletion() {
            // Requiring alreadyCompleteNodes to be empty means an unpaired stable report holds
            // completion open until its unstable report arrives or the node goes down.
            if (hasReceivedDownstreamSet && bufferingDownstreamNodes.isEmpty() && alreadyCompleteNodes.isEmpty() && receivedInitiateMessageReceipt) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION END "+uid+" completed" +
                    		" (node "+RouterSwitchoverControlProcessor.this.node.getAddress()+")");
                }
                onSuccess();
            }
        }
    }

    /**
     * Undoes a failed switchover: points the subject at a fresh router (or skips that when the
     * subject is down) and tells every downstream node the original switchover was aborted.
     */
    private class ActiveSwitchoverRecovery extends Transition {
        private final TransitionDescriptors.SwitchoverDescriptor failedTransition;
        private final BasicControlMessageFactory.TransitionId uid;
        private final NodeId subject;
        private final Dmn1NodeType subjectType;
        private final NodeId oldRouter;
        private final NodeId newRouter;
        private final boolean isNodeDown;
        /**
         * Copied from the failed switchover, so later changes to that transition's set are not
         * seen here.
         */
        private final Set<NodeId> failedNodes = new HashSet<NodeId>();
        private volatile Set<NodeId> affectedNodes;

        /**
         * Abort tasklets keyed by downstream node, so doOnNodeDown can mark a down node's tasklet
         * obsolete.
         */
        private final Map<NodeId, Tasklets.Tasklet> downstreamAbortParts = new LinkedHashMap<NodeId, Tasklets.Tasklet>();
        private final Collection<NodeId> downstreamNodes;
        private Tasklets.Tasklet nodeRecovery;
        private Tasklets.Tasklet transitionWork;
    
        public ActiveSwitchoverRecovery(TransitionDescriptors.SwitchoverRecoveryDescriptor transitionDescriptor, ActiveSwitchover failedTransition, Set<NodeId> failedNodes) {
            super(transitionDescriptor, failedTransition.getId());
            this.failedTransition = (TransitionDescriptors.SwitchoverDescriptor) failedTransition.getDescriptor();
            this.uid = transitionDescriptor.getId();
            this.subject = transitionDescriptor.getNode();
            this.subjectType = transitionDescriptor.getNodeType();
            // The router being moved away from is the failed switchover's new router, where the
            // subject may already have moved.
            this.oldRouter = failedTransition.newRouter;
            this.newRouter = transitionDescriptor.getNewTarget();
            this.isNodeDown = transitionDescriptor.isNodeDown();
            this.failedNodes.addAll(failedNodes);
            
            // Chosen by subject type rather than topology; an unsupported type throws from the
            // constructor, so no recovery object is created.
            this.downstreamNodes = getAllDownstream();
            
            this.affectedNodes = Collections.unmodifiableSet(deduceAffectedNodes());
            
            assert (subject.equals(failedTransition.subject)) : "recovery="+transitionDescriptor+"; failed="+failedTransition.getDescriptor();
        }

        private Collection<NodeId> getAllDownstream() {
            // LPP and LPP_BACKUP subjects map to all Ms, and M subjects to all Lpps.
            if (subjectType.equals(Dmn1NodeType.LPP)) {
                return networkInfo.getAllMs();
                
            } else if (subjectType.equals(Dmn1NodeType.LPP_BACKUP)) {
                return networkInfo.getAllMs();

            } else if (subjectType.equals(Dmn1NodeType.M)) {
                return networkInfo.getAllLpps();
                
            } else {
                throw new UnsupportedOperationException("Cannot rewire node "+subject+" of type "+subjectType);
            }
        }
        
        /**
         * Collects the subject, all downstream nodes, the new target and both routers of the
         * failed switchover, then removes nodes known to have failed. Example: failed {R2} leaves
         * R2 out even though it was the failed transition's new target.
         */
        private Set<NodeId> deduceAffectedNodes() {
            Set<NodeId> result = new LinkedHashSet<NodeId>();
            
            result.add(subject);
            result.addAll(downstreamNodes);
            if (newRouter != null) { result.add(newRouter); }
            
            if (failedTransition.getOldTarget() != null) { result.add(failedTransition.getOldTarget()); }
            if (failedTransition.getNewTarget() != null) { result.add(failedTransition.getNewTarget()); }
            
            result.removeAll(failedNodes);
            
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void doStart(ManagementNodeExpectedTopology canonicalTopology) {
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) {
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("TRANSITION BEGIN "+uid+" starting recovery of "+failedTransition.getId()+", "+this);
            }
            
            // With the subject down, no output change is expected and no recovery message is sent.
            if (!isNodeDown)  {
                canonicalTopology.expectOutputConnectionChanging(subject, oldRouter, newRouter);
            }
            
            if (isNodeDown) {
                // A no-op keeps the sequential chain intact, so the abort messages still go out.
                nodeRecovery = new Tasklets.NoopTasklet();
            } else {
                nodeRecovery = TaskletHelpers.sendMessageWithReceipt(comms, 
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverRecoveryMessage(getId(), uid.getTransitionIdAsString(), newRouter), 
                        subject, 
                        "switchover-recovery");
            }
            
            for (NodeId downstreamNode : downstreamNodes) {
                downstreamAbortParts.put(downstreamNode, TaskletHelpers.sendMessageWithReceipt(comms, 
                        Dmn1MessageFactory.INSTANCE.newRouterSwitchoverAbortedMessage(getId(), uid.getTransitionIdAsString(), failedTransition.getId().getTransitionIdAsString()), 
                        downstreamNode, 
                        "downstream-switchover-abort("+uid+")"));
            }
            
            // Runs the subject's recovery message and receipt first, then all downstream aborts in
            // parallel; the combined outcome is delivered through createCallback.
            transitionWork = Tasklets.makeSequential(
                    nodeRecovery, 
                    Tasklets.makeParallel(downstreamAbortParts.values()));
            
            transitionWork.run(createCallback());
        }

        @Override
        public Set<NodeId> getAffectedNodes() {
            return affectedNodes;
        }

        @Override
        protected EventHandleResult doOnNodeDown(Collection<NodeId> nodes) {
            if (nodes.contains(subject)) {
                // Being re-wired node is down; trigger failure handler.
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" node "+subject+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (nodes.contains(newRouter)) {
                // New-router is down; trigger failure handler.
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" router "+newRouter+" is down");
                return EventHandleResult.POSSIBLY_AFFECTED;
            }
            
            if (CollectionsUtils.hasOverlap(nodes, downstreamNodes)) {
                // Some downstream node just went down; stop waiting for it.
                DmnLoggers.TRANSITIONS_AT_CONTROL.info("TRANSITION "+getId()+" downstream(s) "+CollectionsUtils.intersection(nodes, downstreamNodes)+" are down; no longer expecting their receipts");
            }
            
            for (NodeId node : nodes) {
                if (downstreamAbortParts.containsKey(node)) {
                    downstreamAbortParts.get(node).obsolete();
                }
            }              
            return EventHandleResult.OK;
        }
    }

    /**
     * Uses node, so it needs preAttach to have run.
     */
    public String toString() {
        return getClass().getSimpleName()+"["+node.getAddress()+"]";
    }
}
