package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Models the changing workrate when a router node is switched over.
 * 
 * This makes a "best guess" estimate of what is happening.
 * 
 * It expects two workrates from an incoming router to a target:
 * <ul>
 * <li>a <em>before</em> rate
 * <li>an <em>after</em> rate
 * </ul>
 * 
 * @see RouterInputWorkrateItem
 */
public class RouteTransitionAdjustment extends Adjustment {

    private static final Logger LOG = Loggers.getLogger(RouteTransitionAdjustment.class);

    private final NodeId nodeBeingReRouted;
    private final NodeId oldRouter;
    private final NodeId newRouter;
    private final String nodeBrrInstanceId;
    private final String oldRouterInstanceId;
    private final String newRouterInstanceId;

    public RouteTransitionAdjustment(LegacyCdmNetworkInfo networkInfo, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        super(networkInfo, switchoverId);
        // Every identifier is dereferenced later without a check, so nulls are rejected here
        // rather than failing inside the workrate updates.
        if (switchoverId == null || nodeBeingReRouted == null || oldRouter == null || newRouter == null) {
            throw new NullPointerException("Must not be null: id=" + switchoverId + "; node=" + nodeBeingReRouted + "; oldRouter=" + oldRouter + "; newRouter=" + newRouter);
        }

        this.nodeBeingReRouted = nodeBeingReRouted;
        this.oldRouter = oldRouter;
        this.newRouter = newRouter;
        // The instance ids are captured at construction so that canExpire can detect a restart by
        // comparing them with the current ids.
        this.nodeBrrInstanceId = networkInfo.getRollOutInstanceId(nodeBeingReRouted);
        this.oldRouterInstanceId = getAddressInstanceId(oldRouter);
        this.newRouterInstanceId = getAddressInstanceId(newRouter);
    }

    private boolean canExpireForOldRouter = false;
    private boolean canExpireForNewRouter = false;

    private double rateFromInputToOldBeforeTransition = 0;
    
    private int numFromOld = 0, numFromNew = 0;

    @Override
    public void updateOnNodeReverted(NodeId node) {
        if (oldRouter.equals(node)) {
            canExpireForOldRouter = true;
        }
        if (newRouter.equals(node)) {
            canExpireForNewRouter = true;
        }
        if (nodeBeingReRouted.equals(node)) {
            // if the target node has reverted, then old workrate available will be 
            // for node's previous-session, which is also useless. If target had
            // 2 workrate available, it either had reverted already with subsequent
            // session, or it's previous-session is closed while current session is
            // not. Either way, the adjustments should expire...
            canExpireForOldRouter = true;
            canExpireForNewRouter = true;
        }
    }

    @Override
    public void updateOnRouteSwitchover(NodeId node, NodeId oldR, NodeId newR, String switchoverId) {
        // the most likely situation is a "quick swap back" scenario, switching from
        // "bad" primary over to "quick fix" replacement, and then immediately switching
        // back to a newly swiched-in "fixed" primary

        if (nodeBeingReRouted.equals(node)) {
            // switching FROM this should expire TO
            if (newRouter.equals(oldR)) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("switchover-adjustment redundant for 'new' target in " + this + " due to new switchover(" + switchoverId + ") for " + node + " " + oldR + "->" + newR);
                canExpireForNewRouter = true;
            }

            // switching TO this should expire FROM
            if (oldRouter.equals(newR)) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("switchover-adjustment redundant for 'old' target in " + this + " due to switching back again, switchover(" + switchoverId + ") for " + node + " " + oldR + "->" + newR);
                canExpireForOldRouter = true;
            }
        }
    }

    @Override
    public boolean canExpire() {
        if (canExpireForOldRouter && canExpireForNewRouter) {
            return true;
        }

        // The natural time to switch over is when the business-def/netdef is to have this node pointing elsewhere.
        // Therefore if still pointing that way, don't expire yet. 
        // TODO must avoid node indefinitely pointing somewhere down a long chain (might be rare but is plausible).
        if (oldRouter.equals(networkInfo.getTargetRouter(nodeBeingReRouted))) {
            return false;
        }

        // A null instance id means the rerouted node had no rollout instance when this adjustment
        // was built, so there is nothing left to track.
        if (nodeBrrInstanceId == null) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("expiring adjustment " + this + " because source node was already reverted");
            return true;
        }

        // will be "does not match" here after a reboot/on next reboot
        // TODO could expire on first after-report sighting of a new BRR from this instance. 
        if (!nodeBrrInstanceId.equals(getAddressInstanceId(nodeBeingReRouted))) {
            return true;
        }

        // got at least two workrate reports from primary router? (including last instance)
        boolean newGone = !newRouterInstanceId.equals(getAddressInstanceId(newRouter));
        boolean oldGone = !oldRouterInstanceId.equals(getAddressInstanceId(oldRouter));
        // Expires only when each router has sent at least two reports or has restarted under a new
        // instance id, and not while both counts are still at most two with either router still on
        // its original instance. For example, numFromOld=2, numFromNew=2 with neither router gone
        // keeps it alive; a third report from either side lets it expire.
        return  (numFromOld >= 2 || oldGone) 
                && (numFromNew >= 2 || newGone)
                && !(numFromOld <= 2 && numFromNew <= 2 &&  (!oldGone || !newGone));
    }

    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem) {
        if (adjustedThusFarWorkrateItem == null) {
            return null;
        }
        boolean fromNew;
        // Reports from a router whose side has already expired, or from any other node, pass
        // through unchanged.
        if (estimate.getSourceNodeAddress().equals(oldRouter) && !canExpireForOldRouter) {
            fromNew = false;
        } else if (estimate.getSourceNodeAddress().equals(newRouter) && !canExpireForNewRouter) {
            fromNew = true;
        } else {
            return adjustedThusFarWorkrateItem;
        }
        
        if (adjustedThusFarWorkrateItem instanceof TotalMessageWorkrateItem) {
            return adjustTotals(
                    estimate, 
                    source, 
                    originalWorkrateItem, 
                    (TotalMessageWorkrateItem) adjustedThusFarWorkrateItem, 
                    fromNew);
        }

        // FIXME must introduce new adjustment here, otherwise will be averaging just what has been reported
        // NB single-node segment trivial case.
        // need to add an averaging adjustment to the actual report (or maybe do in the adjustWorkrate, but think not),
        //   adding the as-if-always-on values for the new target node.
        // Adjusting rate in segment workrates is OK because not averaging over duration.
        // Old-target and new-target totals must be adjusted with a transient averaging adjustment
        if (adjustedThusFarWorkrateItem instanceof RouterInputWorkrateItem) {
            RouterInputWorkrateItem rin = (RouterInputWorkrateItem) adjustedThusFarWorkrateItem;
            // Returning null drops the rerouted node's own router-input item from the estimate.
            // The averaging item added in adjustTotals stands in its place.
            if (rin.getSource().equals(nodeBeingReRouted)) {
                // don't accumulate into router-input because can't do an as-if-always-on back-in-time trick
                return null;
            }
        }

        return adjustedThusFarWorkrateItem;
    }

    @SuppressWarnings("deprecation")
    protected WorkrateItem adjustTotals(BasicWorkrateReport estimate, WorkrateReport source, 
            WorkrateItem originalWorkrateItem, TotalMessageWorkrateItem adjustedThusFarWorkrateItem, boolean fromNew) {

        // These counts drive canExpire, which waits for at least two adjusted reports from each
        // router.
        if (!fromNew) {
            numFromOld += 1;
        } else {
            numFromNew += 1;
        }

        RouterInputWorkrateItem routerInputItem;
        if (fromNew) {
            // For the far side of the router-graph, expect there to be a comparing workrate window for router-input for this node.
            // Provide an averaging adjustment here; that will prevent it averaging wrongly by itself later, and allows to return null there.
            routerInputItem = new RouterInputWorkrateItem(nodeBeingReRouted, rateFromInputToOldBeforeTransition, true);
        } else {
            // not adjusting other workrate windows: have prev router adjusted (so can adjust as-if-new), but no thing interesting to adjust for this node

            // just to add understanding if static-analysis / logging try to interpret, show the adjustment as an empty delta-rate and averaging
            routerInputItem = new RouterInputWorkrateItem(nodeBeingReRouted, 0, true);
        }

        // A router-input item is added for both routers. On the old side it carries a zero rate,
        // so only the averaging flag takes effect.
        estimate.addItem(routerInputItem);
        // Wraps the item only the first time, while it is still the unmodified original, so that
        // several adjustments accumulate into one adjusted item rather than nesting wrappers.
        if (adjustedThusFarWorkrateItem == originalWorkrateItem) {
            // note cost of mechanical averaging is up to an alpha of 1
            adjustedThusFarWorkrateItem = new BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted(
                    adjustedThusFarWorkrateItem, estimate.getReportPeriodDuration());
        }
        // Converts the pre-transition rate in messages per second into a message count over the
        // report period in milliseconds. For example, a 30000 ms period at 4.5 msgs/sec gives 135;
        // the cast truncates toward zero, so a fraction of a message is dropped.
        int deltaMessageCountForDuration = (int)((estimate.getReportPeriodDuration()*rateFromInputToOldBeforeTransition)/1000);
        // The old router loses this traffic and the new router gains it, so the same count is
        // subtracted from the old side and added to the new side.
        if (!fromNew) {
            deltaMessageCountForDuration *= -1;
        }

        ((BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
                estimate.getReportPeriodDuration(), 
                deltaMessageCountForDuration, 
                deltaMessageCountForDuration, 
                0);

        if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted total-message workrate from "+
                (fromNew ? "new" : "old") +" router in "+
                this+"; now "+adjustedThusFarWorkrateItem+"; added "+
                (fromNew ? (""+routerInputItem) : ("blank router-input adjustment for ")) +
                nodeBeingReRouted);

        return adjustedThusFarWorkrateItem;
    }

    public void initDeltas(NodeActivityModel oldRouterActivity) {
        // If there is no model, no report, or no router-input item for the node, the rate stays 0,
        // and every adjustment in adjustTotals then moves no messages.
        if (oldRouterActivity == null) return;
    	WorkrateReport wr = oldRouterActivity.getNodeWorkrate();
    	if (wr == null) return;
    	// The cast assumes the item stored under this name is a RouterInputWorkrateItem; any other
    	// type throws ClassCastException.
    	RouterInputWorkrateItem totals = (RouterInputWorkrateItem) wr.getWorkrateItem(RouterInputWorkrateItem.nameForSource(nodeBeingReRouted));
    	if (totals == null) return;
		rateFromInputToOldBeforeTransition = ((RouterInputWorkrateItem)totals).getMsgsPerSecFromSource();
	}

    @Override
    public String toString() {
        return "RouterSwitchoverAdjustment["+transitionId+":"+nodeBeingReRouted+";"+oldRouter+"->"+newRouter+"]";
    }

}
