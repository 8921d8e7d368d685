/*
 * Adapts a NodeGroupActivityModelSet.WithSubGroups to Dmn1ActivityInfo, reading per-node workrate
 * and machine-load reports from either the last-known or the predicted group behaviour. The choice
 * is fixed at construction, and every query looks the behaviour up again from the model rather
 * than keeping it. getGroupSummariser registers a filtered sub-group on the same model and returns
 * a summariser that reads that sub-group's aggregate statistics. The summariser uses the same
 * behaviour type as this object.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.condition.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DMN view onto a {@link com.soltator.monterey.control.stats.NodeGroupActivityModelSet.WithSubGroups}
 * which was provided as a constructor argument.
 */
public class Dmn1ActivityInfoFromNetworkActivityModelSet implements Dmn1ActivityInfo {

    /**
     * Selects which of the model's two group behaviours every query on this object, and on its
     * summarisers, reads from.
     */
    public enum BehaviorType {
        LAST_KNOWN,
        
        PREDICTED,
    }
    
    private final NodeGroupActivityModelSet.WithSubGroups model;
    private final Dmn1ActivityInfoFromNetworkActivityModelSet.BehaviorType behaviorType;
    
    public Dmn1ActivityInfoFromNetworkActivityModelSet(NodeGroupActivityModelSet.WithSubGroups model) {
        this(model, BehaviorType.LAST_KNOWN);
    }
    
    /**
     * behaviorType is not checked; if it is null, every later switch on it throws
     * NullPointerException.
     */
    public Dmn1ActivityInfoFromNetworkActivityModelSet(NodeGroupActivityModelSet.WithSubGroups model, Dmn1ActivityInfoFromNetworkActivityModelSet.BehaviorType behaviorType) {
        this.model = model;
        this.behaviorType = behaviorType;
    }

    /**
     * Called afresh by each query, so results follow whatever behaviour the model reports at that
     * moment.
     */
    private NodeGroupActivityModel getGroupBehaviour() {
        switch (behaviorType) {
            case LAST_KNOWN: return model.getGroupBehaviourLastKnown();
            case PREDICTED: return model.getGroupBehaviourPredicted();
            default: throw new IllegalStateException("Unexpected behavior type: "+behaviorType);
        }
    }
    
    /**
     * Returns null when the chosen behaviour has no activity recorded for the node.
     */
    public MachineLoadReport getMachineLoadReport(NodeId node) {
        NodeActivityModel activity = getGroupBehaviour().getActivity(node);
        return (activity != null) ? activity.getMachineLoad() : null;
    }

    @Override
    public WorkrateReport getWorkrateReport(NodeId node) {
        // Same lookup as getMachineLoadReport, but returns the node's workrate, or null when the
        // node has no activity.
        NodeActivityModel activity = getGroupBehaviour().getActivity(node);
        return (activity != null) ? activity.getNodeWorkrate() : null;
    }

    @Override
    public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
        // Builds a new map on each call, keeping the iteration order of the behaviour's activity
        // map, so callers may change it freely.
        Map<NodeId, ? extends NodeActivityModel> activities = getGroupBehaviour().getAllActivity();
        Map<NodeId, WorkrateReport> result = new LinkedHashMap<NodeId, WorkrateReport>();
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getNodeWorkrate());
        }
        return result;
    }

    @Override
    public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
        // Mirrors getAllWorkrateReports, taking each node's machine load instead of its workrate.
        Map<NodeId, ? extends NodeActivityModel> activities = getGroupBehaviour().getAllActivity();
        Map<NodeId, MachineLoadReport> result = new LinkedHashMap<NodeId, MachineLoadReport>();
        for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
            result.put(entry.getKey(), entry.getValue().getMachineLoad());
        }
        return result;
    }

    /**
     * Each call adds a sub-group with this name and filter to the shared model, and the returned
     * summariser reads only that sub-group.
     */
    public NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
        final NodeGroupActivityModelSet subGroup = model.addSubGroup(name, nodeFilter);
        return new NodeGroupActivitySummariser() {

            // Uses the same switch as getGroupBehaviour, applied to the sub-group, so a summariser
            // and its parent always read the same kind of behaviour.
            private NodeGroupActivityModel getSubGroupBehaviour() {
                switch (behaviorType) {
                    case LAST_KNOWN: return subGroup.getGroupBehaviourLastKnown();
                    case PREDICTED: return subGroup.getGroupBehaviourPredicted();
                    default: throw new IllegalStateException("Unexpected behavior type: "+behaviorType);
                }
            }

            @Override
            public int getNodeCount() {
                return getSubGroupBehaviour().getNodes().size();
            }

            @Override
            public Collection<NodeId> getNodes() {
                // Converts each NodeRecord in the sub-group into its address, giving a fresh list
                // of NodeIds in the same order.
                Collection<NodeRecord> nodeRecords = getSubGroupBehaviour().getNodes();
                Collection<NodeId> nodes = new ArrayList<NodeId>();
                for (NodeRecord nodeRecord : nodeRecords) {
                    nodes.add(nodeRecord.getAddress());
                }
                return nodes;
            }

            @Override
            public double getTotalMsgsPerSecInbound() {
                // The inbound total is the sum over the sub-group's msgs-per-sec statistic.
                return getSubGroupBehaviour().getMsgsPerSecInbound().getTotal();
            }

            @Override
            public double getMaxCommsQueueLength() {
                // Reports the largest comms queue length across the sub-group's nodes.
                return getSubGroupBehaviour().getCommsQueueLength().getMax();
            }

            @Override
            public double getAverageMsgsPerSecInbound() {
                // Where the inbound figure above is a total, this one is the average of the same
                // msgs-per-sec statistic.
                return getSubGroupBehaviour().getMsgsPerSecInbound().getAverage();
            }

            @Override
            public double getAveageMachineLoad() {
                // Average of the machine-load statistic over the sub-group's nodes.
                return getSubGroupBehaviour().getMachineLoad().getAverage();
            }
        };
    }
}
