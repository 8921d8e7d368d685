/*
 * Aggregates one kind of per-node model across a group; the subclass chooses which kind through
 * selectModel. It keeps three aggregates: the average adjusted Java CPU percentage, the average
 * inbound message rate, and the maximum aggregated comms queue length. Each recompute method
 * rebuilds its aggregate by walking the owning set's live activity map. The owning set calls
 * remove, preUpdate and postUpdate to adjust the aggregates step by step as nodes leave or report.
 * dirty calls invalidate on all three aggregates.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BasicNodeGroupActivityModel implements NodeGroupActivityModel {

    /**
     * The owning set; every aggregate reads its maps, so this model holds no node list of its own.
     */
    protected final AbstractNodeGroupActivityModelSet groupInfo;
    private String name;
    /**
     * Holds adjusted CPU percentages keyed by reporting node address.
     */
    SetAverager aggregateMachineLoad;
    /**
     * Holds rates from normalise keyed by node address, for example 300 received over a 1500
     * period gives 200.
     */
    SetAverager aggregateMsgsPerSec;
    
    BasicNodeGroupActivityModel(String name, AbstractNodeGroupActivityModelSet groupInfo) {
        this.groupInfo = groupInfo;
        this.name = name;
        
        /*-------*/
        /* machine load */
        /*-------*/
        
        aggregateMachineLoad = new SetAverager("load of "+groupInfo) {
            @Override
            public void recompute() {
                // Skips nodes with no container, no selected model or no machine-load report, so
                // only nodes that have reported contribute.
                for (Map.Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
                    if (pair.getValue() == null) continue;
                    NodeActivityModel model = selectModel(pair.getValue());
                    if (model == null) continue;
                    MachineLoadReport r = model.getMachineLoad();
                    if (r == null) continue;
                    double value = r.getLoadData().getJavaCpuTimePercentageAdjusted();
                    add(r.getSourceNodeAddress(), value);
                }
            }
        };
        
        /*-------*/
        /* workrate */
        /*-------*/
        
        aggregateMsgsPerSec = new SetAverager("msgs/sec of "+groupInfo) {
            @Override
            public void recompute() {
                for (Map.Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
                    if (pair.getValue() == null) continue;
                    WorkrateReport r = selectModel(pair.getValue()).getNodeWorkrate();
                    if (r == null) continue;
                    // The item is looked up by a string key and cast; a report without it leaves
                    // that node out of the rate.
                    TotalMessageWorkrateItem total = (TotalMessageWorkrateItem) r.getWorkrateItem("TotalMessageWorkrate");
                    if (total == null) continue;
                    add(r.getSourceNodeAddress(), AbstractNodeGroupActivityModelSet.normalise(total.getReceivedMessageCount(), r.getReportPeriodDuration()));
                }
            }
        };
    }
    
    @Override
    public String toString() {
        return getClass().getName() + "[" + name+";"+groupInfo+ "]";
    }
    
    protected abstract NodeActivityModel selectModel(NodeActivityModelSet container);
    
    /**
     * A live view of the owning set's known records, not a copy.
     */
    public Collection<NodeRecord> getNodes() { return groupInfo.knownAddresses.values(); }
    public NodeActivityModel getActivity(NodeId address) { 
        NodeActivityModelSet container = groupInfo.getActivity(address);
        if (container == null) return null;
        return selectModel(container); 
    }
    /**
     * Builds a fresh ordered snapshot on each call, mapping every address to the model that
     * selectModel picks for it.
     */
    public Map<NodeId, ? extends NodeActivityModel> getAllActivity() {
        Map<NodeId, NodeActivityModel> result = new LinkedHashMap<NodeId, NodeActivityModel>();
        for (Map.Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet())
            result.put(pair.getKey(), selectModel(pair.getValue()));
        return result;
    }

    SetMaxer aggregateCommsQueueLength = new SetMaxer() {
        @Override
        public void recompute() {
            // Double.MIN_VALUE is the smallest positive double, so the maximum restarts just above
            // zero before each node's queue length is added.
            max = Double.MIN_VALUE;
            for (Map.Entry<NodeId, ? extends NodeActivityModelSet> pair : groupInfo.getAllActivity().entrySet()) {
                if (pair.getValue() == null) continue;
                WorkrateReport r = selectModel(pair.getValue()).getNodeWorkrate();
                if (r == null) continue;
                NodeCapacityItem total = (NodeCapacityItem) r.getWorkrateItem("NodeCapacityItem");
                if (total == null) continue;
                add(total.getAggregatedQueueLength());
            }
        }
    };
    
    @Override public SetAverager getMachineLoad() { return aggregateMachineLoad; }
    @Override public SetAverager getMsgsPerSecInbound() { return aggregateMsgsPerSec; }
    @Override public SetMaxer getCommsQueueLength() { return aggregateCommsQueueLength; }

    
    /*-------------*/
    /* internal    */
    /*-------------*/

    protected synchronized void add(NodeRecord nodeRecord, NodeActivityModelSet blankActivity) {
    }

    /**
     * Removes values computed with the same formulas used when adding them, so the amounts taken
     * out match those put in as long as the activity has not changed since.
     */
    protected synchronized void remove(NodeActivityModelSet activity) {
        NodeActivityModel activitySelected = selectModel(activity);
        MachineLoadReport machineLoad = activitySelected.getMachineLoad();
        if (machineLoad != null) {
            aggregateMachineLoad.remove(machineLoad.getSourceNodeAddress(), machineLoad.getLoadData().getJavaCpuTimePercentageAdjusted());
        }
        WorkrateReport nodeReport = activitySelected.getNodeWorkrate();
        // Without a workrate report only the load value is removed; if either item is absent,
        // neither the rate nor the queue length is removed.
        if (nodeReport == null) return;
        TotalMessageWorkrateItem total = (TotalMessageWorkrateItem) nodeReport.getWorkrateItem("TotalMessageWorkrate");
        NodeCapacityItem capacityItem = (NodeCapacityItem) nodeReport.getWorkrateItem("NodeCapacityItem");
        if (total == null || capacityItem == null) return;
        aggregateMsgsPerSec.remove(activity.getNodeRecord().getAddress(), AbstractNodeGroupActivityModelSet.normalise(total.getReceivedMessageCount(), nodeReport.getReportPeriodDuration()));
        aggregateCommsQueueLength.remove(capacityItem.getAggregatedQueueLength());
    }
    
    /**
     * Empty because postUpdate for machine load uses replaceOrAdd keyed by node address instead of
     * a remove-then-add pair.
     */
    protected synchronized void preUpdate(NodeActivityModelSet oldActivity, MachineLoadReport r) {
    }

    protected synchronized void postUpdate(NodeActivityModelSet newActivity, MachineLoadReport r) {
        MachineLoadReport ar = selectModel(newActivity).getMachineLoad();
        if (ar != null) {
            aggregateMachineLoad.replaceOrAdd(ar.getSourceNodeAddress(), ar.getLoadData().getJavaCpuTimePercentageAdjusted());
        }
    }
    
    /**
     * The queue-length maxer is not keyed by node, so the old length must be taken out here before
     * postUpdate adds the new one; the message rate needs no removal because postUpdate uses
     * replaceOrAdd.
     */
    protected synchronized void preUpdate(NodeActivityModelSet oldActivity, WorkrateReport r) {
        WorkrateReport ar = selectModel(oldActivity).getNodeWorkrate();
        if (ar != null) { // could be first update
            NodeCapacityItem oldTotal = (NodeCapacityItem) ar.getWorkrateItem("NodeCapacityItem");
            if (oldTotal != null) {
                aggregateCommsQueueLength.remove(oldTotal.getAggregatedQueueLength());
            }
        }
    }
    
    protected synchronized void postUpdate(NodeActivityModelSet newActivity, WorkrateReport r) {
        WorkrateReport ar = selectModel(newActivity).getNodeWorkrate();
        if (ar != null) {
            TotalMessageWorkrateItem newTotal = (TotalMessageWorkrateItem) ar.getWorkrateItem("TotalMessageWorkrate");
            NodeCapacityItem newCapacityItem = (NodeCapacityItem) ar.getWorkrateItem("NodeCapacityItem");
            // If either item is missing, neither the rate nor the queue length is updated for this
            // report.
            if (newTotal == null || newCapacityItem == null) return;
            double newRate = AbstractNodeGroupActivityModelSet.normalise(newTotal.getReceivedMessageCount(), ar.getReportPeriodDuration());
            aggregateMsgsPerSec.replaceOrAdd(ar.getSourceNodeAddress(), newRate);
            aggregateCommsQueueLength.add(newCapacityItem.getAggregatedQueueLength());
        }
    }
    
    public synchronized void dirty() {
        aggregateMsgsPerSec.invalidate();
        aggregateCommsQueueLength.invalidate();
        aggregateMachineLoad.invalidate();
    }
    
}
