/*
 * Per-node activity set whose predicted activity is a caching model that rewrites the node's
 * rolled-up workrate through a queue of attached Adjustments. Each source item passes through
 * every adjustment in insertion order. When network info lists inputs to this node as a router,
 * one RouterInputWorkrateItem per input is added, with a rate taken from that input's predicted
 * workrate and also passed through the adjustments. Adjustments reporting canExpire are removed
 * and the estimate is recomputed without them; machine load passes through unadjusted.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.stats.BasicNodeActivityModelSet;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.lpp.LppWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CdmNodeActivityModelSet extends BasicNodeActivityModelSet {

    private static final Logger LOG = Loggers.getLogger(CdmNodeActivityModelSet.class);

	/**
	 * Consulted on every getNetworkInfo call, so info set on the provider after construction is
	 * picked up.
	 */
	private LegacyCdmNetworkInfo.CdmNetworkInfoProvider networkInfoProvider;
	private NodeGroupActivityModelSet allNodesActivity;
	CdmPredictiveNodeActivityModel1 model;

	public CdmNodeActivityModelSet(NodeRecord mr, NodeGroupActivityModelSet allNodesActivity, LegacyCdmNetworkInfo.CdmNetworkInfoProvider networkInfoProvider) {
		super(mr);

		this.allNodesActivity = allNodesActivity;
		this.networkInfoProvider = networkInfoProvider;
		initModel();
	}

	/**
	 * Called from the constructor, so an override runs before a subclass's own field initializers.
	 */
	protected void initModel() {
		model = new CdmPredictiveNodeActivityModel1();
	}

	@Nullable("not guaranteed to be available, unless GlobalNodeGroupModelSet was injected")
	public LegacyCdmNetworkInfo getNetworkInfo() {
	    if (networkInfoProvider == null) return null;
	    return networkInfoProvider.getCdmNetworkInfo();
	}

	public NodeGroupActivityModelSet getAllNodesActivity() {
	    return allNodesActivity;
	}

	@Override
	public NodeActivityModelFacadeAbstract activityPredicted() {
		return model;
	}

	public class CdmPredictiveNodeActivityModel1 extends NodeActivityModelFacadeAbstractCaching {

		/**
		 * A concurrent FIFO queue, so addAdjustment from the global set can run while a recompute
		 * iterates it.
		 */
		private final Queue<Adjustment> adjustments = new ConcurrentLinkedQueue<Adjustment>();

		public CdmPredictiveNodeActivityModel1() {
		    super(CdmNodeActivityModelSet.this);
		}
		
		public void addAdjustment(Adjustment adj) {
		    if (LOG.isLoggable(Level.FINE)) LOG.fine("adding adjustment "+adj+" at "+getNodeRecord().getName()+" ("+getNodeRecord().getAddress()+")");
		    adjustments.add(adj);
		}

		@Override
		protected MachineLoadReport recomputeMachineLoadNonEmpty() {
		    // Machine load is taken from the rolled-up activity without applying any adjustment.
		    return activityRolledUp().getMachineLoad();
		}

		@Override
		protected WorkrateReport recomputeWorkrateNonEmpty() {
            final WorkrateReport source = activityRolledUp().getNodeWorkrate();
            // The estimate copies the source's report time, period, sender and receipt time, so
            // only its items differ.
            BasicWorkrateReport estimate = new BasicWorkrateReport(source.getReportTime(), source
                    .getReportPeriodDuration(), source.getSourceNodeAddress());
            estimate.setReportReceiptTime(source.getReportReceiptTime());
            final Collection<Adjustment> expiredAdjustments = new LinkedHashSet<Adjustment>();
            for (WorkrateItem wi : source) {
                WorkrateItem newwi = wi;
                for (Adjustment adj : adjustments) {
                    // Each adjustment gets the original item and the result so far. A null return
                    // drops the item, and later adjustments then receive null as latestItem.
                    newwi = adj.adjustWorkrate(estimate, source, wi, newwi);
                    // canExpire is only polled inside the item loop, so nothing expires when the
                    // source has no items. The set keeps each adjustment once, however many items
                    // it saw.
                    if (adj.canExpire()) {
                        expiredAdjustments.add(adj);
                    }
                }
                if (newwi != null) {
                    estimate.addItem(newwi);
                }
            }

            final LegacyCdmNetworkInfo nwi = getNetworkInfo();
            if (nwi != null) {
                // Input items are added only when network info exists and lists inputs for this
                // node's address.
                final Set<NodeId> inputs = nwi.getInputsToRouter(source.getSourceNodeAddress());
                if (inputs != null && !inputs.isEmpty()) {
                    if (LOG.isLoggable(Level.FINER))
                        LOG.finer("computing router input workrates for "+source.getSourceNodeAddress()+" from "+inputs);
                    for (NodeId input : inputs) {
                        NodeActivityModel inputActivity = getAllNodesActivity().getGroupBehaviourPredicted().getActivity(input);
                        if (inputActivity == null) {
                            if (LOG.isLoggable(Level.FINEST)) LOG.finest("computing router input workrates for "+source.getSourceNodeAddress()+", no activity from "+input);
                            continue;
                        }
                        WorkrateReport wr = inputActivity.getNodeWorkrate();
                        if (wr == null) continue;
                        final double rate;
                        LppWorkrateItem lppItem = (LppWorkrateItem) wr.getWorkrateItem("LppWorkrate");
                        if (lppItem != null) {
                            // Turns a per-period count into a per-second rate with the period in
                            // milliseconds. For example, 50 requests over a 10000 ms period gives
                            // 1000*50/10000 = 5.0. The LPP item is preferred, and inputs with
                            // neither item are skipped.
                            rate = 1000d * lppItem.getSentRequestCount() / wr.getReportPeriodDuration();
                        } else {
                            TotalMessageWorkrateItem totalsFromInput = (TotalMessageWorkrateItem) wr.getWorkrateItem("TotalMessageWorkrate");
                            if (totalsFromInput == null) continue;
                            rate = 1000d * totalsFromInput.getSentMessageCount() / wr.getReportPeriodDuration();
                        }
                        RouterInputWorkrateItem wri =
                            new RouterInputWorkrateItem(input, rate, false);
                        WorkrateItem wrim = wri;
                        // Router input items go through the same adjustments, with the input's
                        // report as source, but are not checked for expiry.
                        for (Adjustment adj : adjustments) {
                            wrim = adj.adjustWorkrate(estimate, wr, wri, wrim);
                        }
                        // The logged rate is rounded to two decimals: 5.678 becomes 568/100.0 =
                        // 5.68.
                        if (LOG.isLoggable(Level.FINEST)) LOG.finest("computing router input workrates for "+source.getSourceNodeAddress()+", from "+input+" had rate "+Math.round(rate*100)/100.0+", post-adjustment is "+wrim);
                        if (wrim != null) {
                            estimate.addItem(wrim);
                        }
                    }
                }
            }

            if (!expiredAdjustments.isEmpty()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) 
                    DmnLoggers.TRANSITIONS_AT_CONTROL.fine("predictive model expiring adjustments "+expiredAdjustments+" at "+getNodeRecord().getName()+" ("+getNodeRecord().getAddress()+"), when processing "+source.getSourceNodeAddress()+" workrate");
                for (Adjustment adj : expiredAdjustments) {
                    if (LOG.isLoggable(Level.FINEST)) LOG.finest("expiring adjustment "+adj+" at "+getNodeRecord().getName()+" ("+getNodeRecord().getAddress()+")");
                    adjustments.remove(adj);
                }
                // recompute without the expired adjustments
                return recomputeWorkrateNonEmpty();
            } else {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINEST)) 
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finest("predictive model applied adjustments "+adjustments+" to "+source.getSourceNodeAddress()+" workratel; recomputed for "+source.getSourceNodeAddress()+" as: "+estimate);
                return estimate;
            }

		}
	}

}
