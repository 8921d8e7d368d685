/*
 * Keeps a control-plane activity model in step with the network. Package-private notifications
 * (node added, removed or retyped, expected additions and removals, workrate and machine-load
 * reports) become calls on a CdmGlobalNodeGroupActivityModelSet. Those calls pass NodeRecord
 * objects that are cached per NodeId. Handover and switchover callbacks tell the model when
 * segment and route transitions begin and complete. The model reads the network through an inner
 * adapter over the observed topology. Query methods read the model's predicted group behaviour. A
 * node must first be added or expected; otherwise removal, retyping or expected removal throws
 * IllegalStateException.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.WorkInProgressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Actively tracks activity of nodes in the network.
 */
class ActivityModelMaintainer implements CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {

    private static final Logger LOG = Loggers.getLogger(ActivityModelMaintainer.class);
    
    private final Dmn1NetworkInfo networkInfo;
    
    private final CdmGlobalNodeGroupActivityModelSet activityModel;
    
    /**
     * One record per node. It is created by the first nodeAdded or expectedAddition and reused
     * afterwards, so the model sees the same NodeRecord object across all events for that node.
     * Nothing in this class removes entries, so a record outlives nodeRemoved.
     */
    private final Map<NodeId, NodeRecord> nodeRecords = new ConcurrentHashMap<NodeId, NodeRecord>();
    
    /**
     * Registers for handover and switchover events, then points the model at the adapter so its
     * network queries go to the topology passed in here.
     */
    ActivityModelMaintainer(ManagementNodeObservedTopology networkInfo) {
        networkInfo.getEventDispatcher().addHandoverListener(this);
        networkInfo.getEventDispatcher().addSwitchoverListener(this);
        
        this.networkInfo = networkInfo;
        this.activityModel = new CdmGlobalNodeGroupActivityModelSet("ControlPlane");
        this.activityModel.setCdmNetworkInfo(new CdmNetworkInfoAdapter());
    }
    
    public CdmGlobalNodeGroupActivityModelSet getModel() {
        return activityModel;
    }
    
    /**
     * Returns null when the predicted model holds no activity for the node.
     */
    public MachineLoadReport getMachineLoadReport(NodeId node) {
        NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(node);
        return (activity != null ? activity.getMachineLoad() : null);
    }
    
    public WorkrateReport getWorkrateReport(NodeId node) {
        NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(node);
        WorkrateReport result = (activity != null ? activity.getNodeWorkrate() : null);
        return result;
    }
    
    /**
     * Copies into a LinkedHashMap in the model's iteration order and wraps it as unmodifiable. The
     * result is a snapshot: later reports do not change it.
     */
    public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
        Map<NodeId, ? extends NodeActivityModel> activities = activityModel.getGroupBehaviourPredicted().getAllActivity();
        Map<NodeId, WorkrateReport> result = new LinkedHashMap<NodeId, WorkrateReport>();
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getNodeWorkrate());
        }
        return Collections.unmodifiableMap(result);
    }
    
    public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
        Map<NodeId, ? extends NodeActivityModel> activities = activityModel.getGroupBehaviourPredicted().getAllActivity();
        Map<NodeId, MachineLoadReport> result = new LinkedHashMap<NodeId, MachineLoadReport>();
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getMachineLoad());
        }
        return Collections.unmodifiableMap(result);
    }
    
    /**
     * Each call registers another named subgroup on the model. The returned summariser reads the
     * subgroup's predicted behaviour again on every method call, so its figures follow later
     * updates rather than being fixed when it is created.
     */
    public Dmn1ActivityInfo.NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
        final NodeGroupActivityModelSet subGroup = activityModel.addSubGroup(name, nodeFilter);
        
        return new Dmn1ActivityInfo.NodeGroupActivitySummariser() {
            @Override public int getNodeCount() {
                return subGroup.getGroupBehaviourPredicted().getNodes().size();
            }
            // Builds a new list of node addresses on each call, so callers can change it freely.
            @Override public Collection<NodeId> getNodes() {
                Collection<NodeRecord> nodeRecords = subGroup.getGroupBehaviourPredicted().getNodes();
                Collection<NodeId> nodes = new ArrayList<NodeId>();
                for (NodeRecord nodeRecord : nodeRecords) {
                    nodes.add(nodeRecord.getAddress());
                }
                return nodes;
            }
            @Override public double getTotalMsgsPerSecInbound() {
                return subGroup.getGroupBehaviourPredicted().getMsgsPerSecInbound().getTotal();
            }
            @Override public double getMaxCommsQueueLength() {
                return subGroup.getGroupBehaviourPredicted().getCommsQueueLength().getMax();
            }
            @Override public double getAverageMsgsPerSecInbound() {
                return subGroup.getGroupBehaviourPredicted().getMsgsPerSecInbound().getAverage();
            }
            @Override public double getAveageMachineLoad() {
                return subGroup.getGroupBehaviourPredicted().getMachineLoad().getAverage();
            }
        };
    }
    
    /**
     * Throws IllegalStateException if the node was never added or expected.
     */
    void nodeRemoved(NodeId node) {
        activityModel.onNodeReleased(getNodeRecord(node));
    }
    
    void nodeAdded(NodeId node, MontereyActiveLocation location, Dmn1NodeType type) {
        // If expectedAddition already created a record, that record is reused as is. The location
        // and type passed here are used only when a new record is made.
        NodeRecord nodeRecord = getOrCreateNodeRecord(node, "my node name", location, type);
        activityModel.onNodeProvisioned(nodeRecord);
    }
    
    /**
     * The new type is stored on the record before the model is notified, so the model sees the
     * updated type. Traced cases: non-spare to SPARE is released only. SPARE or null to a
     * non-spare type is rolled out only. One non-spare type to another is released and then rolled
     * out. SPARE to SPARE fails the first test and reaches onNodeRolledOut.
     */
    void nodeTypeChanged(NodeId node, Dmn1NodeType type, Dmn1NodeType oldType) {
        NodeRecord nodeRecord = getNodeRecord(node);
        nodeRecord.setNodeType(type.toLegacyType());
        if (type == Dmn1NodeType.SPARE && type != oldType) {
            activityModel.onNodeReleased(nodeRecord);
        } else {
            if (oldType != null && oldType != Dmn1NodeType.SPARE) {
                activityModel.onNodeReleased(nodeRecord);
            }
            activityModel.onNodeRolledOut(nodeRecord);
        }
    }
    
    void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
        // no-op
    }
    
    void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
        // no-op
    }
    
    void segmentAdded(SegmentSummary segmentSummary, NodeId mediator) {
        // no-op
    }
    
    void workrateReported(WorkrateReport report) {
        activityModel.onWorkrateReport(report);
    }
    
    void machineLoadReported(MachineLoadReport report) {
        activityModel.onMachineLoadReport(report);
    }
    
    /**
     * Lets the model account for a node before nodeAdded arrives. The later nodeAdded finds and
     * reuses this same record.
     */
    void expectedAddition(NodeId node, MontereyActiveLocation location, Dmn1NodeType type) {
        NodeRecord nodeRecord = getOrCreateNodeRecord(node, "my node name", location, type);
        activityModel.adjustForExpectedAddition(nodeRecord);
    }
    
    /**
     * Needs an existing record; otherwise getNodeRecord throws IllegalStateException.
     */
    void expectedRemoval(NodeId node) {
        activityModel.adjustForExpectedRemoval(getNodeRecord(node));
    }
    
    /**
     * Answers the model's network queries live from the observed topology on each call. Results
     * are copied into new collections where the interface asks for a Set or List.
     */
    private class CdmNetworkInfoAdapter implements LegacyCdmNetworkInfo {
        @Override
        public Collection<NodeId> getAllNodes() {
            return networkInfo.getAllNodes();
        }
        @Override
        public Set<NodeId> getInputsToRouter(NodeId sourceNodeId) {
            return new LinkedHashSet<NodeId>(networkInfo.getTopology().getInputsTo(sourceNodeId));
        }
        @Override
        public NodeId getNodeForTopic(String topic) {
            return networkInfo.getSegmentAllocation(topic);
        }
        @Override
        public Collection<NodeId> getNodesOfType(NodeType t) {
            // Predicates are tried in this order and the first match decides. A type matching none
            // of them throws IllegalArgumentException.
            if (Dmn1NodeTypes.isSpare(t)) return networkInfo.getAllSpares();
            if (Dmn1NodeTypes.isLpp(t)) return networkInfo.getAllLpps();
            if (Dmn1NodeTypes.isMRouter(t)) return networkInfo.getAllMRs();
            if (Dmn1NodeTypes.isMediator(t)) return networkInfo.getAllMs();
            if (Dmn1NodeTypes.isTProxy(t)) return networkInfo.getAllTPs();
            if (Dmn1NodeTypes.isSatelliteLpp(t)) return networkInfo.getAllBots();
            throw new IllegalArgumentException("Unexpected node type: "+t);
        }
        @Override
        public List<NodeId> getNodesOfTypeInOrder(NodeType t) {
            // ignoring ordering
            return new ArrayList<NodeId>(getNodesOfType(t));
        }
        @Override
        public String getRollOutInstanceId(NodeId node) {
            // Spare nodes get an "unknown node" id. Every other node, including one with no
            // summary, gets the fixed-format id built from its NodeId.
            NodeSummary nodeSummary = networkInfo.getNodeSummaries().get(node);
            if (nodeSummary != null && nodeSummary.getType() == Dmn1NodeType.SPARE) {
                return "unknown node "+node;
            }
            return "dummy rollout instance id for "+node;
        }
        @Override
        public NodeId getTargetRouter(NodeId actorNodeId) {
            // just returns the first target
            Collection<NodeId> targets = networkInfo.getTopology().getTargetsOf(actorNodeId);
            // Returns null when the node has no targets. With several targets, whichever the
            // collection iterates first is returned.
            return (targets.isEmpty() ? null : targets.iterator().next());
        }
        @Override
        public Set<String> getTopics() {
            return new LinkedHashSet<String>(networkInfo.getAllSegments());
        }
        @Override
        public Collection<String> getTopicsAtNode(NodeId node) {
            return networkInfo.getSegmentsAtNode(node);
        }
    }

    private NodeRecord getNodeRecord(NodeId node) {
        NodeRecord nodeRecord;
        // Locking on the same map as getOrCreateNodeRecord means a lookup cannot overlap a record
        // being created.
        synchronized (nodeRecords) {
            nodeRecord = nodeRecords.get(node);
            if (nodeRecord == null) {
                throw new IllegalStateException("Unknown node: "+node);
            }
        }
        return nodeRecord;
    }

    private NodeRecord getOrCreateNodeRecord(NodeId node, String name, MontereyActiveLocation location, Dmn1NodeType type) {
        // The check and the put happen under one lock, so two concurrent first events for a node
        // cannot create two different records.
        synchronized (nodeRecords) {
            NodeRecord nodeRecord = nodeRecords.get(node);
            if (nodeRecord == null) {
                nodeRecord = new NodeRecord("<unknown creation id>", name, node, location);
                nodeRecord.setNodeType(type.toLegacyType());
                nodeRecords.put(node, nodeRecord);
            }
            return nodeRecord;
        }
    }
    
    @Override
    public void onHandoverComplete(String transitionId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onHandoverComplete(id="+transitionId+")");
        // The transition id ties this completion to the adjustment begun under the same id in
        // onHandoverStart.
        activityModel.adjustForSegmentTransitionCompleted(transitionId);
    }

    @Override
    public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onHandoverStart(id="+transitionId+", segment="+segmentName+", old="+oldMediator+", new="+newMediator+")");
        activityModel.adjustForSegmentTransitionBegin(segmentName, oldMediator, newMediator, transitionId);
    }

    @Override
    public void onHandoverFailure(String transitionId, String reason) {
        // Only logged: the model gets no call here, so whatever onHandoverStart adjusted is left
        // as it is.
        LOG.info("onHandoverFailure(id="+transitionId+")");
    }

    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        new WorkInProgressException();
    }

    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onSwitchoverStart(id="+transitionId+", node="+nodeBeingReRouted+", old="+oldRouter+", new="+newRouter+")");
        // A switchover with no new router is only logged, and the model gets no route adjustment.
        if (newRouter != null) {
            activityModel.adjustForRouteTransitionBegin(nodeBeingReRouted, oldRouter, newRouter, transitionId);
        }
    }

    @Override
    public void onSwitchoverComplete(String transitionId) {
        if (LOG.isLoggable(Level.FINE)) LOG.fine("onSwitchoverComplete(id="+transitionId+")");
        activityModel.adjustForRouteTransitionCompleted(transitionId);
    }

    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        // Only logged; the model is not notified of the failure.
        LOG.info("onSwitchoverFailure(id="+transitionId+", reason="+reason+")");
    }

    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        new WorkInProgressException();
    }
}
