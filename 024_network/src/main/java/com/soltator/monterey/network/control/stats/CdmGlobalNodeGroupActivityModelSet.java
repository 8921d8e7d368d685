/*
 * Keeps a registry of in-flight segment handovers and route switchovers for the global node-group
 * model and pushes them into per-node predictive models. Each Expected or Begin call builds an
 * Adjustment and registers it once by transition ID. It then tells every registered adjustment
 * about the change, attaches the new one to the old and new node's
 * CdmPredictiveNodeActivityModel1, refreshes both, and marks the global prediction and the
 * affected subgroup predictions dirty. A Completed or abandon call stamps the adjustment's end
 * time and prunes entries that ended over ten seconds ago. The class also creates CDM-specific
 * node and subgroup models, which the casts here rely on.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.stats.AbstractNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.stats.BasicNodeGroupActivityModel;
import com.soltator.monterey.control.stats.GlobalNodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeActivityModelSet;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.stats.NodeSubGroupActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CdmGlobalNodeGroupActivityModelSet extends GlobalNodeGroupActivityModelSet implements NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo {

    /**
     * Stays null until setCdmNetworkInfo is called. adjustForExpectedRemoval dereferences
     * getCdmNetworkInfo() directly, so the info must be set before that call.
     */
    @Nullable("unless explicitly set")
    private LegacyCdmNetworkInfo networkInfo = null;

    public CdmGlobalNodeGroupActivityModelSet(String name) {
        super(name);
    }

    public void setCdmNetworkInfo(LegacyCdmNetworkInfo networkInfo) {
        this.networkInfo = networkInfo;
    }

    public LegacyCdmNetworkInfo getCdmNetworkInfo() { return networkInfo; }

    private static final Logger LOG = Loggers.getLogger(CdmGlobalNodeGroupActivityModelSet.class);

	@Override
	public BasicNodeActivityModelSet newNodeActivityInfo(NodeRecord mr) {
		// The same object is passed both as the all-nodes activity set and as the network info
		// provider, so node models read network info through getCdmNetworkInfo each time and see a
		// later set.
		return new CdmNodeActivityModelSet(mr, this, this);
	}
	
	@Override
	protected NodeSubGroupActivityModelSet newSubgroup(String name, Filter<NodeRecord> nodeRecordFilter) {
		// An anonymous subclass gives each subgroup a CdmPredictiveNodeGroupActivityModel, which
		// the casts in adjustForExpectedAddition and adjustForExpectedRemoval depend on.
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
	 * Returns null when the node has no recorded activity. The cast holds because
	 * newNodeActivityInfo creates CdmNodeActivityModelSet instances, whose activityPredicted
	 * returns their CdmPredictiveNodeActivityModel1.
	 */
	protected CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 getPredictiveNodeModel(NodeId nodeId) {
	    NodeActivityModelSet activity = getActivity(nodeId);
	    if (activity == null) return null;
	    return (CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1) activity.activityPredicted();
    }
    
    /**
     * Active transitions keyed by transition ID. Check-then-put and iteration over values are done
     * while synchronized on the map itself.
     */
    private final Map<String, Adjustment> adjustments = new ConcurrentHashMap<String, Adjustment>();
    
    /**
     * Returns false, and replaces nothing, when the ID is already registered. A second Expected or
     * Begin call for the same transition therefore returns before touching any model.
     */
    protected boolean addAdjustmentLocally(Adjustment adj) {
        synchronized(adjustments) {
            if (adjustments.containsKey(adj.transitionId)) return false;
            adjustments.put(adj.transitionId, adj);
            return true;
        }
    }
    
    /**
     * Handled exactly like a completion: the adjustment is only stamped ended and stays attached
     * to the node models.
     */
    public void abandonTransition(String migrationId) {
        preRemoveAdjustment(migrationId);
    }
    
    protected void preRemoveAdjustment(String transitionId) {
        // An ID that was never registered, or was already pruned, only logs a warning.
        Adjustment adj = adjustments.get(transitionId);
        if (adj == null) {
            LOG.warning("Unknown adjustment for ID "+transitionId);
            return;
        }
        // Stamping endTime, rather than removing the entry, keeps it registered for the ten-second
        // window that cleanupOldAdjustments allows.
        adj.endTime = System.currentTimeMillis();
        cleanupOldAdjustments();
    }
      
    /** Drops adjustments that ended more than ten seconds ago. */
    private void cleanupOldAdjustments() {
        synchronized(adjustments) {
            for (Adjustment adj : adjustments.values()) {
                // Example: an adjustment ended at t=1000 ms is removed by the first cleanup that
                // runs after t=11000 ms. Unended ones keep Long.MAX_VALUE and never match.
                // Removing during iteration is allowed because ConcurrentHashMap iterators are
                // weakly consistent.
                if (adj.endTime < System.currentTimeMillis() - 10000L) {
                    adjustments.remove(adj.transitionId);
                }
            }
        }
    }
    
	/** Adds to the node activity the given node; the predictive models of the subgroups
	 * accepting that node are adjusted for its expected arrival
	 */
	public void adjustForExpectedAddition(NodeRecord sampleArrivalRecord) {
	    // Only subgroups that accept the arriving record are adjusted here, each through its CDM
	    // group model.
	    for (AbstractNodeGroupActivityModelSet child : super.getSubgroupViews()) {
	        if (child.accepts(sampleArrivalRecord)) {
	            ((CdmPredictiveNodeGroupActivityModel)child.getGroupBehaviourPredicted()).adjustForExpectedAddition(sampleArrivalRecord);
	        }
	    }
	}
	
	/**
	 * Removes from the node activity the node represented by this:
	 * <ul>
	 *   <li>Reverting nodes get a reverting adjustment on their predictive workrate</li>
	 *   <li>Target router has its workrate updated</li>
	 *   <li>Predictive models of the subgroups accepting the node are adjusted for its removal</li>
	 * </ul>
	 */
	public void adjustForExpectedRemoval(NodeRecord nodeLeaving) {
    	     CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 nodeModel = getPredictiveNodeModel(nodeLeaving.getAddress());
	       if (nodeModel == null) {
	                LOG.warning("no activity info for removal of node "+nodeLeaving);
	            } else {
	                // The leaving node's own predictive model gets a reverting adjustment tied to
	                // its address.
	                nodeModel.addAdjustment(new NodeRevertingAdjustment(getCdmNetworkInfo(), nodeLeaving.getAddress()));
	            }
	       // This lookup needs network info to be set; a null target only logs.
	       NodeId target = getCdmNetworkInfo().getTargetRouter(nodeLeaving.getAddress());
	       if (target != null) {
	                if (LOG.isLoggable(Level.FINE)) LOG.fine("marking old target "+target+" as needing revalidation, on removal of "+nodeLeaving);
	                CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 targetModel = getPredictiveNodeModel(target);
	                if (targetModel != null) {
	                    // The old target router has no adjustment attached to it; its model is
	                    // only notified through updateOnWorkrate.
	                    targetModel.updateOnWorkrate();
	                }
	            } else {
	                if (LOG.isLoggable(Level.FINE)) LOG.fine("no old target found, on removal of "+nodeLeaving);
	            }

	    // Then every subgroup that accepts the leaving node adjusts its group prediction for the
	    // removal.
	    for (AbstractNodeGroupActivityModelSet child : super.getSubgroupViews()) {
            if (child.accepts(nodeLeaving)) {
                ((CdmPredictiveNodeGroupActivityModel)child.getGroupBehaviourPredicted()).adjustForExpectedRemoval(nodeLeaving);
            }
        }
	}
	
	/**
	 * Expected and Begin share one path. Whichever arrives first registers the adjustment, and
	 * addAdjustmentLocally turns the other into a no-op.
	 */
	public void adjustForSegmentTransitionExpected(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
	    addSegmentTransitionAdjustmentIfNecessary(segmentName, oldMediator, newMediator, migrationId);
	}
	
	public void adjustForSegmentTransitionBegin(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        addSegmentTransitionAdjustmentIfNecessary(segmentName, oldMediator, newMediator, migrationId);
    }
	
	protected void addSegmentTransitionAdjustmentIfNecessary(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
	    SegmentTransitionAdjustment adj = new SegmentTransitionAdjustment(getCdmNetworkInfo(), segmentName, oldMediator, newMediator, migrationId);
	    
	    if (!addAdjustmentLocally(adj)) return;
	    
	    synchronized(adjustments) {
	        // Every registered adjustment, including adj itself, is told of this handover, so
	        // overlapping transitions learn of one another.
	        for (Adjustment old : adjustments.values()) {
	            old.updateOnSegmentHandover(segmentName, oldMediator, newMediator, migrationId);
	        }
	   }

        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 oldMA = getPredictiveNodeModel(oldMediator);
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 newMA = getPredictiveNodeModel(newMediator);
        // initDeltas runs before the null checks and receives oldMA even when it is null.
        adj.initDeltas(oldMA);
        if (oldMA == null) {
            LOG.warning("no activity info for old mediator "+oldMediator+" on transition of "+segmentName+" to "+newMediator+" ("+migrationId+")");
        } else {
            // The same adjustment object goes into both mediators' models, so its adjustWorkrate
            // runs on each one's workrate.
            oldMA.addAdjustment(adj);
        }
        if (newMA == null) {
            LOG.warning("no activity info for new mediator "+newMediator+" on transition of "+segmentName+" from "+oldMediator+" ("+migrationId+")");
        } else {
            newMA.addAdjustment(adj);
        }
        // Both models are refreshed only after the adjustment is attached to each side. A side
        // with no activity info is skipped after its warning.
        if (oldMA!=null) {
            oldMA.updateOnWorkrate();
            oldMA.updateOnMachineLoad();
        }
        if (newMA!=null) {
            newMA.updateOnWorkrate();
            newMA.updateOnMachineLoad();
        }
        
        // The global prediction is always marked dirty. A subgroup is marked dirty only if it
        // knows the old or the new mediator.
        getGroupBehaviourPredicted().dirty();
        for (AbstractNodeGroupActivityModelSet child : super.getSubgroupViews()) {
            if (child.knowsAddress(oldMediator) || child.knowsAddress(newMediator)) {
                child.getGroupBehaviourPredicted().dirty();
            }
        }
	}
	
	/**
	 * Completion only stamps the end time. The node models drop the adjustment themselves once its
	 * canExpire returns true.
	 */
	public void adjustForSegmentTransitionCompleted(String handoverId) {
	    preRemoveAdjustment(handoverId);
	}
	
	public void adjustForRouteTransitionExpected(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
	    addRouteTransitionAdjustmentIfNecessary(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
	}
	
	public void adjustForRouteTransitionBegin(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
	    addRouteTransitionAdjustmentIfNecessary(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
	}
	
	/**
	 * Follows addSegmentTransitionAdjustmentIfNecessary step for step, with routers in place of
	 * mediators and updateOnRouteSwitchover as the notice.
	 */
	protected void addRouteTransitionAdjustmentIfNecessary(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
	    RouteTransitionAdjustment adj = new RouteTransitionAdjustment(getCdmNetworkInfo(), nodeBeingReRouted, oldRouter, newRouter, switchoverId);
	    
	    if (!addAdjustmentLocally(adj)) return;
	    
	    synchronized(adjustments) {
            for (Adjustment old : adjustments.values()) {
                old.updateOnRouteSwitchover(nodeBeingReRouted, oldRouter, newRouter, switchoverId);
            }
	    }
       
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 oldRA = getPredictiveNodeModel(oldRouter);
        CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1 newRA = getPredictiveNodeModel(newRouter);
        adj.initDeltas(oldRA);
        if (oldRA == null) {
            LOG.warning("no activity info for old router "+oldRouter+" on transition of "+nodeBeingReRouted+" to "+newRouter+" ("+switchoverId+")");
        } else {
            oldRA.addAdjustment(adj);
        }
        if (newRA == null) {
            LOG.warning("no activity info for new router "+newRouter+" on transition of "+nodeBeingReRouted+" from "+oldRouter+" ("+switchoverId+")");
        } else {
            newRA.addAdjustment(adj);
        }
       
        if (oldRA!=null) {
            oldRA.updateOnWorkrate();
            oldRA.updateOnMachineLoad();
        }
        if (newRA!=null) {
            newRA.updateOnWorkrate();
            newRA.updateOnMachineLoad();
        }
        getGroupBehaviourPredicted().dirty();
        for (AbstractNodeGroupActivityModelSet child : super.getSubgroupViews()) {
            if (child.knowsAddress(oldRouter) || child.knowsAddress(newRouter)) {
                child.getGroupBehaviourPredicted().dirty();
            }
        }
        
	}
	
    public void adjustForRouteTransitionCompleted(String switchoverId) {
        preRemoveAdjustment(switchoverId);
    }
	
    @Override
    public void onNodeReverted(NodeRecord node) {
		// The base handling runs first, then every registered adjustment is told that the node
		// reverted.
		super.onNodeReverted(node);
		synchronized(adjustments) {
            for (Adjustment old : adjustments.values()) {
                old.updateOnNodeReverted(node.getNodeId());
            }
		}
	}
	
}
