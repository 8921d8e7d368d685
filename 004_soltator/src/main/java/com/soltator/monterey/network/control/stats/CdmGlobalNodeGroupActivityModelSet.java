/*
 * Builds the predictive node and group models for the whole network and keeps a registry of
 * in-flight segment and route transitions, keyed by transition id. When a transition is expected
 * or begins, an adjustment is created and registered once per id. It is then shown to every
 * registered adjustment and attached to the predictive models of both the old and the new node,
 * and those node and group models are marked for recomputation. Completing or abandoning a
 * transition stamps its end time and prunes registry entries that ended over ten seconds ago. A
 * node removal attaches a reverting adjustment to that node and refreshes its old target router.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.stats.BasicNodeGroupActivityModel;
import com.soltator.monterey.control.stats.GlobalNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeActivityModelSet;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeSubGroupActivityModelSet;
import com.soltator.monterey.network.control.stats.CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CdmGlobalNodeGroupActivityModelSet extends GlobalNodeGroupActivityModelSet implements NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo {


    @SuppressWarnings("unused")
    public CdmGlobalNodeGroupActivityModelSet(String name) {
        super(name);
    }
    
    @Nullable("unless explicitly set")
    private LegacyCdmNetworkInfo networkInfo = null;
    
    @Override
    public void setCdmNetworkInfo(LegacyCdmNetworkInfo networkInfo) {
        // Node sets built by newNodeActivityInfo read this value through the provider interface on
        // each call, so a later set still reaches them.
        this.networkInfo = networkInfo;
    }

    @Override
    public LegacyCdmNetworkInfo getCdmNetworkInfo() { return networkInfo; }

    
    private static final Logger LOG = Loggers.getLogger(CdmGlobalNodeGroupActivityModelSet.class);


	@Override
    public BasicNodeActivityModelSet newNodeActivityInfo(NodeRecord mr) {
        // Passes itself both as the all-nodes group and as the network info provider; the cast in
        // getPredictiveNodeModel relies on node sets being built here.
        return new CdmNodeActivityModelSet(mr, this, this);
    }
	
    @Override
    protected NodeSubGroupActivityModelSet newSubgroup(String name, Filter<NodeRecord> nodeRecordFilter) {
        // Subgroups also get CdmPredictiveNodeGroupActivityModel, so the casts in
        // adjustForExpectedAddition and adjustForExpectedRemoval hold for every subgroup made
        // here.
        return new NodeSubGroupActivityModelSet(name, this, nodeRecordFilter) {
            @Override
            protected BasicNodeGroupActivityModel newPredictiveModel() {
                return new CdmPredictiveNodeGroupActivityModel(this, CdmGlobalNodeGroupActivityModelSet.this);
            }
        };
    }

	

    @Override
    protected BasicNodeGroupActivityModel newPredictiveModel() {
        return new CdmPredictiveNodeGroupActivityModel(this, this);
    }
    
    
    /**
     * Returns null when no activity is known for the node; otherwise the cast relies on
     * activityPredicted returning the CDM node model, as CdmNodeActivityModelSet does.
     */
    protected CdmPredictiveNodeActivityModel1 getPredictiveNodeModel(NodeId nodeId) {
        NodeActivityModelSet activity = getActivity(nodeId);
        if (activity == null) {
            return null;
        }
        return (CdmPredictiveNodeActivityModel1) activity.activityPredicted();
    }

    /**
     * Registry of open and recently ended adjustments keyed by transitionId; compound
     * check-then-act steps lock the map itself, while single gets go through the concurrent map
     * without the lock.
     */
    private final Map<String, Adjustment> adjustments = new ConcurrentHashMap<String, Adjustment>();

    /**
     * Returns false and leaves the map unchanged if the id is already registered, so an expected
     * call followed by a begin call for the same id yields one adjustment; the lock keeps the
     * check and the put together.
     */
    protected boolean addAdjustmentLocally(Adjustment adj) {
        synchronized (adjustments) {
            if (adjustments.containsKey(adj.transitionId)) {
                return false;
            }
            adjustments.put(adj.transitionId, adj);
            return true;
        }
    }

    public void abandonTransition(String migrationId) {
        preRemoveAdjustment(migrationId);
    }
    
    /**
     * Only stamps the end time, and an unknown id is just logged; node models keep the adjustment
     * until its canExpire is true, and the entry ended now survives this cleanup and goes in a
     * later one.
     */
    protected void preRemoveAdjustment(String transitionId) {
        Adjustment adj = adjustments.get(transitionId);
        if (adj==null) {
            LOG.warning("Unknown adjustment for ID "+transitionId);
        } else {
            adj.endTime = System.currentTimeMillis();
            cleanupOldAdjustments();
        }
    }
    
    private void cleanupOldAdjustments() {
        synchronized (adjustments) {
            for (Adjustment adj : adjustments.values()) {
                // Example: an adjustment ended at 1,000 ms is removed by a cleanup at 12,000 ms,
                // since 1,000 < 2,000, while one ended at 5,000 ms stays. Removing while iterating
                // the ConcurrentHashMap view is allowed.
                if (adj.endTime < System.currentTimeMillis()-10*1000) {
                    adjustments.remove(adj.transitionId);
                }
            }
        }
    }

    /**
     * Only subgroups whose filter accepts the sample record are told; the whole-network model is
     * not adjusted here.
     */
    public void adjustForExpectedAddition(NodeRecord sampleArrivalRecord) {
        for (NodeSubGroupActivityModelSet child: getSubgroupViews()) {
            if (child.accepts(sampleArrivalRecord)) {
                ((CdmPredictiveNodeGroupActivityModel)child.getGroupBehaviourPredicted()).adjustForExpectedAddition(sampleArrivalRecord);
            }
        }
    }
    
    /**
     * Needs network info to be set, since the target router lookup dereferences it. The leaving
     * node gets a reverting adjustment, its old target router recomputes its workrate only, and
     * accepting subgroups adjust their group models.
     */
    public void adjustForExpectedRemoval(NodeRecord nodeLeaving) {
        // revert the node
        CdmPredictiveNodeActivityModel1 nodeModel = getPredictiveNodeModel(nodeLeaving.getAddress());
        if (nodeModel==null) {
            LOG.warning("no activity info for removal of node "+nodeLeaving);
        } else {
            nodeModel.addAdjustment(new NodeRevertingAdjustment(getCdmNetworkInfo(), nodeLeaving.getAddress()));
        }
        
        // and mark its old target as needing revalidation
        NodeId target = getCdmNetworkInfo().getTargetRouter(nodeLeaving.getAddress());
        if (target!=null) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("marking old target "+target+" as needing revalidation, on removal of "+nodeLeaving);
            CdmPredictiveNodeActivityModel1 target2 = getPredictiveNodeModel(target);
            if (target2!=null)
                target2.updateOnWorkrate();
        } else {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("no old target found, on removal of "+nodeLeaving);
        }
        
        for (NodeSubGroupActivityModelSet child: getSubgroupViews()) {
            if (child.accepts(nodeLeaving)) {
                ((CdmPredictiveNodeGroupActivityModel)child.getGroupBehaviourPredicted()).adjustForExpectedRemoval(nodeLeaving);
            }
        }
    }

    /**
     * Expected and begun transitions call the same method; whichever comes first registers the
     * adjustment, and the second does nothing because the id is taken.
     */
    public void adjustForSegmentTransitionExpected(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        // TODO if want to limit expectations to actual transitions now, then mark as expected? and difference apply/expire criteria?
        addSegmentTransitionAdjustmentIfNecessary(segmentName, oldMediator, newMediator, migrationId);
    }
    
    public void adjustForSegmentTransitionBegin(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        addSegmentTransitionAdjustmentIfNecessary(segmentName, oldMediator, newMediator, migrationId);
    }

    protected void addSegmentTransitionAdjustmentIfNecessary(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        SegmentTransitionAdjustment adj = new SegmentTransitionAdjustment(getCdmNetworkInfo(), segmentName, oldMediator, newMediator, migrationId);
        // A repeated id returns before any node model is touched, so each id attaches at most one
        // adjustment.
        if (!addAdjustmentLocally(adj)) return;
        synchronized (adjustments) {
            // The loop also reaches the adjustment just registered, since it is already in the
            // map.
            for (Adjustment old: adjustments.values()) {
                old.updateOnSegmentHandover(segmentName, oldMediator, newMediator, migrationId);
            }
        }
        CdmPredictiveNodeActivityModel1 oldMA = getPredictiveNodeModel(oldMediator);
        CdmPredictiveNodeActivityModel1 newMA = getPredictiveNodeModel(newMediator);
        // initDeltas gets the old mediator's model, which may be null, before the adjustment is
        // attached anywhere.
        adj.initDeltas(oldMA);
        if (oldMA==null) {
            LOG.warning("no activity info for old mediator "+oldMediator+" on transition of "+segmentName+" to "+newMediator+" ("+migrationId+")");
        } else {
            oldMA.addAdjustment(adj);
        }
        if (newMA==null) {
            LOG.warning("no activity info for new mediator "+newMediator+" on transition of "+segmentName+" from "+oldMediator+" ("+migrationId+")");
        } else {
            newMA.addAdjustment(adj);
        }
        
        // ensure treated for next period
        if (oldMA!=null) {
            // Both refreshes run so that the next period's workrate and load include the
            // adjustment; a missing model only skips its own refresh.
            oldMA.updateOnWorkrate();
            oldMA.updateOnMachineLoad();
        }
        if (newMA!=null) {
            newMA.updateOnWorkrate();
            newMA.updateOnMachineLoad();
        }
        
        // The whole-network group model is always marked dirty, and subgroups only when they know
        // either mediator.
        getGroupBehaviourPredicted().dirty();
        for (NodeSubGroupActivityModelSet child: getSubgroupViews()) {
            if (child.knowsAddress(oldMediator) || child.knowsAddress(newMediator)) {
                child.getGroupBehaviourPredicted().dirty();
            }
        }
    }

    public void adjustForSegmentTransitionCompleted(String handoverId) {
        preRemoveAdjustment(handoverId);
    }
    
    /** same as segmentTransition */
    public void adjustForRouteTransitionExpected(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        addRouteTransitionAdjustmentIfNecessary(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
    }
    
    /** same as segmentTransition */
    public void adjustForRouteTransitionBegin(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        addRouteTransitionAdjustmentIfNecessary(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
    }

    /** same as segmentTransition */
    protected void addRouteTransitionAdjustmentIfNecessary(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        // Mirrors the segment path, with routers in place of mediators and switchover ids as keys;
        // segment and route ids share one map, so an id already used by either kind blocks the
        // second.
        RouteTransitionAdjustment adj = new RouteTransitionAdjustment(getCdmNetworkInfo(), nodeBeingReRouted, oldRouter, newRouter, switchoverId);
        if (!addAdjustmentLocally(adj)) return;
        synchronized (adjustments) {
            for (Adjustment old: adjustments.values()) {
                old.updateOnRouteSwitchover(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
            }
        }
        CdmPredictiveNodeActivityModel1 oldRA = getPredictiveNodeModel(oldRouter);
        CdmPredictiveNodeActivityModel1 newRA = getPredictiveNodeModel(newRouter);
        adj.initDeltas(oldRA);
        if (oldRA==null) {
            LOG.warning("no activity info for old router "+oldRouter+" on transition of "+nodeBeingReRouted+" to "+newRouter+" ("+switchoverId+")");
        } else {
            oldRA.addAdjustment(adj);
        }
        if (newRA==null) {
            LOG.warning("no activity info for new router "+newRouter+" on transition of "+nodeBeingReRouted+" from "+oldRouter+" ("+switchoverId+")");
        } else {
            newRA.addAdjustment(adj);
        }
        
        // ensure treated for next period
        if (oldRA!=null) {
            oldRA.updateOnWorkrate();
            oldRA.updateOnMachineLoad();
        }
        if (newRA!=null) {
            newRA.updateOnWorkrate();
            newRA.updateOnMachineLoad();
        }
        
        getGroupBehaviourPredicted().dirty();
        for (NodeSubGroupActivityModelSet child: getSubgroupViews()) {
            if (child.knowsAddress(oldRouter) || child.knowsAddress(newRouter)) {
                child.getGroupBehaviourPredicted().dirty();
            }
        }
    }

    public void adjustForRouteTransitionCompleted(String switchoverId) {
        preRemoveAdjustment(switchoverId);
    }
    
    /**
     * Runs the base handling first, then tells every adjustment still in the map, open or ended
     * but not yet pruned, about the revert.
     */
    @Override
    public void onNodeReverted(NodeRecord node) {
        super.onNodeReverted(node);
        synchronized (adjustments) {
            for (Adjustment old: adjustments.values()) {
                old.updateOnNodeReverted(node.getNodeId());
            }
        }
    }

    
}
