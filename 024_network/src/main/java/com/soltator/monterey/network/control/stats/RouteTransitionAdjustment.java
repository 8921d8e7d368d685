/*
 * Adjusts workrate estimates while a node is switched from an old router to a new one, so
 * predicted load moves between them before fresh reports reflect the change. initDeltas first
 * captures the input rate the node sent to the old router. adjustWorkrate is then applied to each
 * item of an estimate from either router: total-message items are shifted by that rate and the
 * node's router-input item is dropped. Reversion and further switchover events mark each side as
 * done. canExpire weighs those flags against current routing, instance ids and how many estimates
 * each router has had adjusted.
 */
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

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RouteTransitionAdjustment extends Adjustment {

    private static final Logger LOG = Loggers.getLogger(RouteTransitionAdjustment.class);

    /** The node whose route is changing */
    private final NodeId nodeBeingReRouted;
    /** The router the node is being routed away from */
    private final NodeId oldRouter;
    /** The router the node is being routed to */
    private final NodeId newRouter;

    /**
     * Captured at construction; canExpire compares them with the current ids to detect that a node
     * was reverted and its address reused.
     */
    private final String nodeBrrInstanceId;
    private final String oldRouterInstanceId;
    private final String newRouterInstanceId;

    public RouteTransitionAdjustment(LegacyCdmNetworkInfo networkInfo, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        super(networkInfo, switchoverId);
        if (switchoverId==null || nodeBeingReRouted==null || oldRouter==null || newRouter==null) 
            throw new NullPointerException("Must not be null: id="+switchoverId+"; node="+nodeBeingReRouted+"; oldRouter="+oldRouter+"; newRouter="+newRouter);
        this.nodeBeingReRouted = nodeBeingReRouted;
        this.oldRouter = oldRouter;
        this.newRouter = newRouter;
        this.nodeBrrInstanceId = networkInfo.getRollOutInstanceId(nodeBeingReRouted);  // might be null
        this.oldRouterInstanceId = getAddressInstanceId(oldRouter);  // might be null
        this.newRouterInstanceId = getAddressInstanceId(newRouter);  // might be null
    }

    /**
     * Once a side's flag is set, adjustWorkrate passes that router's items through untouched. With
     * both flags set, canExpire returns true without further checks.
     */
    private boolean canExpireForOldRouter = false;
    private boolean canExpireForNewRouter = false;
    /**
     * Stays 0 unless initDeltas finds the node's router-input item on the old router; at 0 the
     * totals are not shifted and the new router's input item carries a zero rate.
     */
    private double rateFromInputToOldBeforeTransition = 0;
    /**
     * These counts record how many total-message items have been adjusted from each router.
     * canExpire uses them to hold the adjustment for a few reports from each router that is still
     * present.
     */
    private int numFromOld = 0;
    private int numFromNew = 0;

    @Override
    public void updateOnNodeReverted(NodeId node) {
        // A reverted router produces no more estimates to adjust. Reverting the rerouted node
        // itself ends the need on both sides.
        if (oldRouter.equals(node)) canExpireForOldRouter = true;
        if (newRouter.equals(node)) canExpireForNewRouter = true;
        if (nodeBeingReRouted.equals(node)) {
            canExpireForOldRouter = true;
            canExpireForNewRouter = true;
        }
    }

    @Override
    public void updateOnRouteSwitchover(NodeId node, NodeId oldR, NodeId newR, String switchoverId) {
        if (nodeBeingReRouted.equals(node)) {
            // The node is now leaving what this adjustment called the new router, so a later
            // adjustment covers that router instead.
            if (newRouter.equals(oldR)) {  // future adjustments can only be redundant for the new router
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("switchover-adjustment redundant for 'new' target in "+this+" due to new switchover("+switchoverId+") for "+node+" "+oldR+"->"+newR);
                }
                canExpireForNewRouter = true;
            }
            if (oldRouter.equals(newR)) {  // future adjustments can only be redundant for the old router
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("switchover-adjustment redundant for 'old' target in "+this+
                            " due to switching back again, switchover("+switchoverId+") for "+node+" "+oldR+"->"+newR);
                }
                canExpireForOldRouter = true;
            }
        }
    }
    
    @Override
    public boolean canExpire() {
        if (canExpireForOldRouter && canExpireForNewRouter)
            return true;
        
        if (oldRouter.equals(networkInfo.getTargetRouter(nodeBeingReRouted))) {
            // node is still routed via the old router; keep the adjustment
            return false;
        }
        
        if (nodeBrrInstanceId == null) {
            // do not appear to have a roll-out-instance-id for the node being reverted.  Expire!
            if (LOG.isLoggable(Level.FINER)) LOG.finer("expiring adjustment "+this+" because source node was already reverted");
            return true;
        }
        
        if (!nodeBrrInstanceId.equals(getAddressInstanceId(nodeBeingReRouted))) {
            // instance has changed, that means node has been reverted and reallocated. Always expire!
            return true;
        }
        
        // Objects.equals treats two nulls as equal, so a router whose id was null at construction
        // and is still null counts as present.
        boolean newGone = !Objects.equals(newRouterInstanceId, getAddressInstanceId(newRouter));
        boolean oldGone = !Objects.equals(oldRouterInstanceId, getAddressInstanceId(oldRouter));
        
        // Keep while a present router has had fewer than two adjustments, or while both counts are
        // at most two and either router is present. For example, old=2, new=2 with the old router
        // present gives false, while old=3, new=2 with only the old router present falls through
        // to expiry.
        if (((numFromOld < 2 && !oldGone) || (numFromNew < 2 && !newGone) ||
                (numFromOld <= 2 && numFromNew <= 2 && (!oldGone || !newGone)))) {
            return false;
        }
        
        return true;
    }
    
    @SuppressWarnings("null")
    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source,
            WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem) {
        // Null means an earlier adjustment in the chain removed the item, and returning null keeps
        // it removed.
        if (adjustedThusFarWorkrateItem==null) return null; // has already deleted the workrate item
        
        boolean fromNew;
        if (estimate.getSourceNodeAddress().equals(oldRouter) && !canExpireForOldRouter)
            fromNew = false;
        else if (estimate.getSourceNodeAddress().equals(newRouter) && !canExpireForNewRouter)
            fromNew = true;
        else return adjustedThusFarWorkrateItem;  // other or already-expired router; do nothing (do not add to numFrom*)
        
        // Only total-message items increment numFromOld or numFromNew; the other items checked
        // below do not count.
        if (adjustedThusFarWorkrateItem instanceof TotalMessageWorkrateItem)
            return adjustTotals(estimate, source, originalWorkrateItem, (TotalMessageWorkrateItem) adjustedThusFarWorkrateItem, fromNew);
        if (adjustedThusFarWorkrateItem instanceof RouterInputWorkrateItem) {
            RouterInputWorkrateItem rin = (RouterInputWorkrateItem) adjustedThusFarWorkrateItem;
            // The rerouted node's router-input item is dropped from either router's estimate.
            // adjustTotals adds its own item for the node, marked adjusted.
            if (rin.getSource().equals(nodeBeingReRouted))
                return null;
            
        }
        return adjustedThusFarWorkrateItem;
    }
    
    protected WorkrateItem adjustTotals(BasicWorkrateReport estimate, WorkrateReport source,
            WorkrateItem originalWorkrateItem, TotalMessageWorkrateItem adjustedThusFarWorkrateItem, boolean fromNew) {
        Object node = adjustedThusFarWorkrateItem;

        if (!fromNew) numFromOld++;
        else numFromNew++;

        // Record a router-input item for the node being re-routed
        RouterInputWorkrateItem routerInputItem;
        
        // The old router gets a zero-rate item rather than none, so an input entry for the node is
        // still present under that name.
        if (fromNew) {  // new router gets the input rate the old router had before the transition
            routerInputItem = new RouterInputWorkrateItem(nodeBeingReRouted, rateFromInputToOldBeforeTransition, true);
        } else {  // old router gets a blank input rate
            routerInputItem = new RouterInputWorkrateItem(nodeBeingReRouted, 0, true);
        }
        
        estimate.addItem(routerInputItem);

        // wrap the original item so that it can be adjusted
        if (node==originalWorkrateItem)
            node = new BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted((TotalMessageWorkrateItem) node, estimate.getReportPeriodDuration());
        BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted adjNode = (BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted) node;
        
        // Period duration times the per-second rate, divided by 1000, truncated toward zero. For
        // example, a 30000 period at 2 msgs/s gives 60: plus 60 on the new router and minus 60 on
        // the old.
        int deltaMessageCountForDuration = (int)(estimate.getReportPeriodDuration() * rateFromInputToOldBeforeTransition / 1000);
        if (!fromNew) deltaMessageCountForDuration = -deltaMessageCountForDuration;
        
        adjNode.addAdjustment(estimate.getReportPeriodDuration(), 
                deltaMessageCountForDuration, deltaMessageCountForDuration, 0);
        
        if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted total-message workrate from "+(fromNew?"new":"old")+" router in "+this+"; now "+node+"; added "+(fromNew ? ""+routerInputItem : "blank router-input adjustment for ")+nodeBeingReRouted);

        return (WorkrateItem) node;
    }

    /**
     * Must run before estimates are adjusted, or the shift stays zero. A missing activity, report
     * or item each leaves the rate unchanged.
     */
    public void initDeltas(NodeActivityModel oldRouterActivity) {
        if (oldRouterActivity==null) return;

        WorkrateReport wr = oldRouterActivity.getNodeWorkrate();
        if (wr==null) return;

        // The key comes from nameForSource, the same name each RouterInputWorkrateItem is given on
        // construction. The cast assumes whatever is stored under that name is such an item.
        RouterInputWorkrateItem totals = (RouterInputWorkrateItem) wr
                .getWorkrateItem(RouterInputWorkrateItem.nameForSource(nodeBeingReRouted));
        if (totals == null) return;

        rateFromInputToOldBeforeTransition = totals.getMsgsPerSecFromSource();
    }

    @Override
    public String toString() {
        return "RouterSwitchoverAdjustment[" + transitionId + ":" + nodeBeingReRouted + ";" + oldRouter + "->" + newRouter + "]";
    }
}
