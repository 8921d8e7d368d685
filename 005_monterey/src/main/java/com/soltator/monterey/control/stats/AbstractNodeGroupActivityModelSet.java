/*
 * Tracks a group of nodes using two live maps keyed by node address: one holds each node's record,
 * the other its per-node activity set. Three group-level models (last known, recent rolled and
 * predictive) read from the same activity map, and each picks a different per-node model. add,
 * remove, preUpdate and postUpdate first update the maps where needed and then pass the call to
 * every group model. Subclasses decide which nodes belong through accepts and supply the
 * predictive model through newPredictiveModel. A node's activity must be passed to preUpdate
 * before it changes and to postUpdate after it changes.
 */
package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractNodeGroupActivityModelSet implements NodeGroupActivityModelSet {
    
    private static final Logger LOG = Loggers.getLogger(AbstractNodeGroupActivityModelSet.class);
    
    String name;

    public AbstractNodeGroupActivityModelSet(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return getClass()+"[" + name+";"+knownAddresses+"]";
    }
    
    public abstract boolean accepts(NodeRecord nodeRecord);

    
    /*-------------------*/
    /* group behaviour model */
    /*-------------------*/
    
    protected Map<NodeId, NodeActivityModelSet> groupActivity = new ConcurrentHashMap<NodeId, NodeActivityModelSet>();
    /**
     * Returns the live concurrent map, not a snapshot, so callers see later adds and removals.
     */
    public Map<NodeId,? extends NodeActivityModelSet> getAllActivity() { return groupActivity; }
    public NodeActivityModelSet getActivity(NodeId address) { return groupActivity.get(address); }
    
    /**
     * Called lazily from getGroupBehaviourPredicted, after construction has finished, rather than
     * from a field initialiser.
     */
    protected abstract BasicNodeGroupActivityModel newPredictiveModel();

    /**
     * The three group models differ only in which per-node model selectModel takes from each
     * NodeActivityModelSet.
     */
    protected BasicNodeGroupActivityModel activityLastKnown = new BasicNodeGroupActivityModel("lastKnown", this) {
        @Override protected NodeActivityModel selectModel(NodeActivityModelSet container) { 
            return container.activityLastKnown();
        }
    };
    protected BasicNodeGroupActivityModel activityRecentRolled = new BasicNodeGroupActivityModel("recentRolled", this) {
        @Override protected NodeActivityModel selectModel(NodeActivityModelSet container) { 
            return container.activityRolledUp();
        }
    };
    
    /**
     * Its public constructor lets subclasses outside this package build a predictive model,
     * because BasicNodeGroupActivityModel's own constructor is package-private.
     */
    public static abstract class PredictiveNodeGroupActivityModelAbstract extends BasicNodeGroupActivityModel {
        public PredictiveNodeGroupActivityModelAbstract(AbstractNodeGroupActivityModelSet groupInfo) {
            super("predictive", groupInfo);
        }
        @Override protected NodeActivityModel selectModel(NodeActivityModelSet container) { return container.activityPredicted(); }
    }
    
    private BasicNodeGroupActivityModel activityPredicted;
    
    private BasicNodeGroupActivityModel[] allActivityModels;
    
    /**
     * Built on first use, which also creates the predictive model, and fixes the fan-out order as
     * last known, recent rolled, then predictive.
     */
    protected BasicNodeGroupActivityModel[] getAllActivityModels() {
        if (allActivityModels == null) {
            allActivityModels = new BasicNodeGroupActivityModel[] { activityLastKnown, activityRecentRolled, getGroupBehaviourPredicted() };
        }
        return allActivityModels;
    }

    @Override
    public NodeGroupActivityModel getGroupBehaviourLastKnown() { return activityLastKnown; }
    @Override
    public NodeGroupActivityModel getGroupBehaviourRecentRolled() { return activityRecentRolled; }
    @Override
    public BasicNodeGroupActivityModel getGroupBehaviourPredicted() {
        if (activityPredicted == null) activityPredicted = newPredictiveModel();
        return activityPredicted;
    }

    /**
     * Scales a count over a period to a rate per 1000 period units, for example 500 over 2000
     * gives 250, which is per second when the period is in milliseconds; a period of zero or less
     * logs a warning and gives 0 rather than dividing by it.
     */
    protected static double normalise(double count, long period) {
        if (period <= 0) {
            LOG.warning("period too small in NodeGroupActivityInfo");
            return 0;
        }
        double result = 1000;
        result *= count;
        result /= period;
        return result;
    }

    
    /*-------------*/
    /* node addresses */
    /*-------------*/
    
    Map<NodeId, NodeRecord> knownAddresses = new ConcurrentHashMap<NodeId, NodeRecord>();
    public Map<NodeId, NodeRecord> getKnownAddresses() { return knownAddresses; }
    public boolean knowsAddress(NodeId address) { return knownAddresses.containsKey(address); }

    
    /*-------------*/
    /* internal    */
    /*-------------*/
    
    protected void add(NodeRecord nodeRecord, NodeActivityModelSet initialActivity) {
        // Both maps are keyed by the record's address, so adding the same address again replaces
        // both entries and notifies the models again.
        knownAddresses.put(nodeRecord.getAddress(), nodeRecord);
        groupActivity.put(nodeRecord.getAddress(), initialActivity);
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) m.add(nodeRecord, initialActivity);
    }
    
    protected void remove(NodeActivityModelSet activity) {
        // Looks up by the activity's record address, not by object identity.
        NodeRecord removed = knownAddresses.remove(activity.getNodeRecord().getAddress());
        NodeActivityModelSet oldActivity = groupActivity.remove(activity.getNodeRecord().getAddress());
        // If either map lacked the node, the models are left untouched; with assertions enabled
        // this raises an AssertionError instead.
        if (removed == null || oldActivity == null) {
            assert false : "node removed but never added, to "+this;
            return;
        }
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) m.remove(activity);
    }
    
    protected void preUpdate(NodeActivityModelSet oldActivity, MachineLoadReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) m.preUpdate(oldActivity, r);
    }
    
    protected void postUpdate(NodeActivityModelSet newActivity, MachineLoadReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) m.postUpdate(newActivity, r);
    }
    
    protected void preUpdate(NodeActivityModelSet oldActivity, WorkrateReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) m.preUpdate(oldActivity, r);
    }
    
    protected void postUpdate(NodeActivityModelSet newActivity, WorkrateReport r) {
        for (BasicNodeGroupActivityModel m : getAllActivityModels()) {
            m.postUpdate(newActivity, r);
            // The level check avoids building the message string unless FINER logging is on.
            if (LOG.isLoggable(Level.FINER))
                LOG.finer("foo post-update "+m+" msgs/sec in "+m.aggregateMsgsPerSec.getAverage()+" x "+m.aggregateMsgsPerSec.getCount());
        }
    }
}
