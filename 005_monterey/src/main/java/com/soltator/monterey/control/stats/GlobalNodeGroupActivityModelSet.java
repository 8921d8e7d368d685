/*
 * Serves as the top-level group that accepts every node and listens for node lifecycle and load
 * events. When a node rolls out it gets a new activity set from newNodeActivityInfo, which is
 * stored here and added to this group and to each subgroup whose filter accepts it. A reverted or
 * released node is removed from this group and from each subgroup that holds it. Each machine-load
 * or workrate report updates the node's activity set between preUpdate and postUpdate, and both
 * calls reach this group's models and any subgroups containing the node. addSubGroup creates
 * filtered views and seeds them with the nodes that already match.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class GlobalNodeGroupActivityModelSet extends AbstractNodeGroupActivityModelSet implements NodeGroupActivityModelSet.WithSubGroups, CdmControlClientAspects.NodeLifecycleListener, CdmControlClientAspects.NodeLoadListener {

    /**
     * Keeps the concrete BasicNodeActivityModelSet type so reports can call updateOnMachineLoad
     * and updateOnWorkrate; an entry exists only from roll-out until revert or release.
     */
    private final Map<NodeId,BasicNodeActivityModelSet> nodeActivityInfo = new ConcurrentHashMap<NodeId, BasicNodeActivityModelSet>();
    
    public GlobalNodeGroupActivityModelSet(String name) {
        super(name);
    }

    public abstract BasicNodeActivityModelSet newNodeActivityInfo(NodeRecord nodeRecord);

    private static final Logger LOG = Loggers.getLogger(GlobalNodeGroupActivityModelSet.class);
    
    @Override
    public void onNodeProvisioned(NodeRecord node) {
        // ignored; activity data is kept only for rolled-out nodes
    }

    @Override
    public void onNodeRolledOut(NodeRecord node) {
        // Rolling out the same address again replaces its activity set here and, through add, in
        // the inherited maps.
        BasicNodeActivityModelSet newActivity = newNodeActivityInfo(node);
        nodeActivityInfo.put(node.getAddress(), newActivity);
        add(node, newActivity);
    }

    @Override
    public void onNodeReverted(NodeRecord node) {
        NodeActivityModelSet activity = nodeActivityInfo.remove(node.getAddress());
        // A node that never rolled out, or was already reverted, is ignored; a release after a
        // revert does nothing.
        if (activity == null) return;
        remove(activity);
    }

    @Override
    public void onNodeReleased(NodeRecord node) {
        onNodeReverted(node);
    }

    
    /*-------*/
    /** add/removal updated to talk about sub-groups */ 
    
    @Override
    protected void add(NodeRecord nodeRecord, NodeActivityModelSet blankActivity) {
        // Runs under the same lock as addSubGroup, so a subgroup being created either is seeded
        // with this node or is already queued to receive it, never both and never neither.
        synchronized (subgroupViews) {
            super.add(nodeRecord, blankActivity);
            for (AbstractNodeGroupActivityModelSet child : subgroupViews) {
                if (child.accepts(nodeRecord))
                    child.add(nodeRecord, blankActivity);
            }
        }
    }

    @Override
    protected void remove(NodeActivityModelSet activity) {
        // Runs without the subgroupViews lock; the concurrent queue allows iteration while
        // subgroups change, and knowsAddress targets only the children that actually hold the
        // node.
        super.remove(activity);
        for (AbstractNodeGroupActivityModelSet child : subgroupViews) {
            if (child.knowsAddress(activity.getNodeRecord().getAddress()))
                child.remove(activity);
        }
    }


    /*-------*/
    /* machine load */
    /*-------*/
    
    @Override
    public void onMachineLoadReport(MachineLoadReport report) {
        BasicNodeActivityModelSet activity = nodeActivityInfo.get(report.getSourceNodeAddress());
        // Reports from nodes with no activity set are dropped.
        if (activity == null) return; // might have torn down already
        // The pre, update, post order lets the models remove old values before the activity
        // changes and add new ones after.
        preUpdate(activity, report);
        activity.updateOnMachineLoad(report);
        postUpdate(activity, report);
    }
    
    @Override
    protected void preUpdate(NodeActivityModelSet oldActivity, MachineLoadReport r) {
        super.preUpdate(oldActivity, r);
        // Subgroups are chosen by membership rather than by filter, matching what they actually
        // hold.
        for (AbstractNodeGroupActivityModelSet child : subgroupViews) {
            if (child.knowsAddress(oldActivity.getNodeRecord().getAddress())) child.preUpdate(oldActivity, r);
        }
    }
    
    @Override
    protected void postUpdate(NodeActivityModelSet newActivity, MachineLoadReport r) {
        super.postUpdate(newActivity, r);
        for (AbstractNodeGroupActivityModelSet child : subgroupViews) {
            if (child.knowsAddress(newActivity.getNodeRecord().getAddress())) child.postUpdate(newActivity, r);
        }
    }

    /*-------*/
    /* workrate */
    /*-------*/
    
    @Override
    public void onWorkrateReport(WorkrateReport report) {
        BasicNodeActivityModelSet activity = nodeActivityInfo.get(report.getSourceNodeAddress());
        if (activity == null) return; // might have torn down already
        if (LOG.isLoggable(Level.FINER)) LOG.finer("received got workrate report "+report);
        preUpdate(activity, report);
        activity.updateOnWorkrate(report);
        postUpdate(activity, report);
    }
    
    @Override
    protected void preUpdate(NodeActivityModelSet oldActivity, WorkrateReport r) {
        super.preUpdate(oldActivity, r);
        for (AbstractNodeGroupActivityModelSet child : subgroupViews) {
            if (child.knowsAddress(oldActivity.getNodeRecord().getAddress())) child.preUpdate(oldActivity, r);
        }
    }
    
    @Override
    protected void postUpdate(NodeActivityModelSet newActivity, WorkrateReport r) {
        super.postUpdate(newActivity, r);
        for (AbstractNodeGroupActivityModelSet child : subgroupViews) {
            if (child.knowsAddress(newActivity.getNodeRecord().getAddress())) child.postUpdate(newActivity, r);
        }
    }

    
    /*-------------------*/
    /* dynamic behaviour */
    /*-------------------*/

    /**
     * Creates a view of selected nodes, within this group
     */
    @Override
    public NodeGroupActivityModelSet addSubGroup(String name, Filter<NodeRecord> nodeRecordFilter) {
        synchronized (subgroupViews) {
            NodeSubGroupActivityModelSet child = newSubgroup(name, nodeRecordFilter);
            // Seeding happens before the child is queued, so the child gets no add calls until it
            // is visible.
            for (NodeActivityModelSet node : getAllActivity().values()) {
                if (child.accepts(node.getNodeRecord()))
                    child.add(node.getNodeRecord(), node);
            }
            subgroupViews.add(child);
            return child;
        }
    }
    
    /**
     * A factory hook that subclasses can override to supply their own subgroup type.
     */
    protected NodeSubGroupActivityModelSet newSubgroup(String name, Filter<NodeRecord> nodeRecordFilter) {
        return new NodeSubGroupActivityModelSet(name, this, nodeRecordFilter);
    }   
    
    @Override
    public void removeSubGroup(NodeGroupActivityModelSet activity) {
        synchronized (subgroupViews) {
            // After removal the view no longer receives adds, removals or report updates; with
            // assertions enabled, removing a view that is not present raises an AssertionError.
            boolean removed = subgroupViews.remove(activity);
            assert removed;
        }
    }
    
    Queue<NodeSubGroupActivityModelSet> subgroupViews = new ConcurrentLinkedQueue<NodeSubGroupActivityModelSet>();
    
    protected Queue<NodeSubGroupActivityModelSet> getSubgroupViews() {
        return subgroupViews;
    }
    
    /**
     * The global group accepts every node.
     */
    @Override
    public boolean accepts(NodeRecord node) {
        return true;
    }
}
