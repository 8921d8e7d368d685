/*
 * Wraps a node's rolled-up activity in a predictive model whose workrate estimate is the measured
 * report rewritten by a queue of adjustments. Recomputation passes each measured item through
 * every queued adjustment in order. For a router node it then adds one router-input item per input
 * node, derived from that input's sent rate and adjusted the same way. Adjustments that report
 * they can expire are then removed and the estimate is rebuilt without them. Network info is
 * fetched from the provider on each call and may be null.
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

/**
 * Estimates a nodes workrate
 */
public class CdmNodeActivityModelSet extends BasicNodeActivityModelSet {

    private static final Logger LOG = Loggers.getLogger(CdmNodeActivityModelSet.class);
    
    private LegacyCdmNetworkInfo.CdmNetworkInfoProvider networkInfoProvider;
    private NodeGroupActivityModelSet allNodesActivity;

    /**
     * Created once in the constructor through initModel, which a subclass can override to supply
     * another model.
     */
    CdmPredictiveNodeActivityModel1 model;

    public CdmNodeActivityModelSet(NodeRecord mr, NodeGroupActivityModelSet allNodesActivity, LegacyCdmNetworkInfo.CdmNetworkInfoProvider networkInfoProvider) {
        super(mr);
        this.allNodesActivity = allNodesActivity;
        this.networkInfoProvider = networkInfoProvider;
        initModel();
    }
    
    protected void initModel() {
        model = new CdmPredictiveNodeActivityModel1();
    }
    
    /** not guaranteed to be available, unless GlobalNodeGroupModelSet was injected */
    public @Nullable LegacyCdmNetworkInfo getNetworkInfo() {
        if (networkInfoProvider==null) return null;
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
         * A concurrent queue, so transition calls can add adjustments while a recomputation
         * iterates it; iteration follows insertion order.
         */
        private final Queue<Adjustment> adjustments = new ConcurrentLinkedQueue<Adjustment>();
        
        public CdmPredictiveNodeActivityModel1() {
            super();
        }

        public void addAdjustment(Adjustment adj) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("adding adjustment "+adj+" at "+getNodeRecord().getName()+" ("+getNodeRecord().getAddress()+")");
            adjustments.add(adj);
        }
        
        @Override
        protected MachineLoadReport recomputeMachineLoadNonEmpty() {
            // Machine load passes through unchanged; adjustments only touch workrate.
            return activityRolledUp().getMachineLoad();
        }
        
        /** adjust the workrate */
        @Override
        protected WorkrateReport recomputeWorkrateNonEmpty() {
            WorkrateReport source = activityRolledUp().getNodeWorkrate();
            // The estimate copies the source's timing and node address so it can stand in for the
            // measured report.
            BasicWorkrateReport estimate = new BasicWorkrateReport(source.getReportTime(), source.getReportPeriodDuration(), source.getSourceNodeAddress());
            estimate.setReportReceiptTime(source.getReportReceiptTime());
            
            Collection<Adjustment> expiredAdjustments = new LinkedHashSet<Adjustment>();
            for (WorkrateItem wi: source) {
                WorkrateItem newwi = wi;
                // Each adjustment gets the unmodified item and the result so far; once one returns
                // null, later ones receive null as the result so far, and a null final result
                // leaves the item out.
                for (Adjustment adj : adjustments) {
                    newwi = adj.adjustWorkrate(estimate, source, wi, newwi);
                    // Expiry is checked only inside the item loop, so with an empty source no
                    // adjustment is marked expired; the set collapses repeats across items.
                    if (adj.canExpire()) expiredAdjustments.add(adj);
                }
                if (newwi!=null)
                    estimate.addItem(newwi);
            }

            // for routers, we also have to compute their input workrate to add it to the estimate
            LegacyCdmNetworkInfo nwi = getNetworkInfo();
            if (nwi!=null) {
                // A null or empty input set means the node is not treated as a router and gets no
                // input items.
                Set<NodeId> inputs = nwi.getInputsToRouter(source.getSourceNodeAddress());
                if (inputs!=null && !inputs.isEmpty()) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("computing router input workrates for "+source.getSourceNodeAddress()+" from "+inputs);
                    for (NodeId input: inputs) {
                        NodeActivityModel inputActivity = getAllNodesActivity().getGroupBehaviourPredicted().getActivity(input);
                        if (inputActivity==null) {
                            if (LOG.isLoggable(Level.FINEST)) LOG.finest("computing router input workrates for "+source.getSourceNodeAddress()+", no activity from "+input);
                            continue;
                        }
                        WorkrateReport wr = inputActivity.getNodeWorkrate();
                        if (wr==null) continue;
                        
                        double rate;
                        
                        LppWorkrateItem lppItem = (LppWorkrateItem) wr.getWorkrateItem("LppWorkrate");
                        // The rate is 1000 times the sent count over the report period, for
                        // example 50 sent requests over a period of 5000 give 10.0. The total sent
                        // message count is used only when there is no LppWorkrate item, and an
                        // input with neither item is skipped.
                        if (lppItem!=null) {
                            // our "standard" workrate calculation to estimate messages to remote node
                            rate = 1000.0*lppItem.getSentRequestCount()/wr.getReportPeriodDuration();
                            
                        } else {
                            // fall back to total sent messages, only if lpp rate wasn't calculated
                            TotalMessageWorkrateItem totalsFromInput = (TotalMessageWorkrateItem) wr.getWorkrateItem("TotalMessageWorkrate");
                            if (totalsFromInput==null) continue;
                            rate = 1000.0*totalsFromInput.getSentMessageCount()/wr.getReportPeriodDuration();
                        }                            
                        
                        RouterInputWorkrateItem wri = new RouterInputWorkrateItem(input, rate, false);
                        WorkrateItem wrim = wri;
                        // Here adjustments see the input's own report as source, and their expiry
                        // is not collected.
                        for (Adjustment adj : adjustments) {
                            wrim = adj.adjustWorkrate(estimate, wr, wri, wrim);
                        }
                        if (LOG.isLoggable(Level.FINEST)) LOG.finest("computing router input workrates for "+source.getSourceNodeAddress()+", from "+input+" had rate "+Math.round(rate*100.0)/100.0+", post-adjustment is "+wrim);
                        if (wrim!=null) {
                            estimate.addItem(wrim);
                        }
                    }
                }
            }

            // With nothing expired, the estimate is returned as built.
            if (expiredAdjustments.isEmpty()) {
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINEST))
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finest("predictive model applied adjustments "+adjustments+" to "+source.getSourceNodeAddress()+" workratel; recomputed for "+source.getSourceNodeAddress()+" as: "+estimate);
                return estimate;
            }
            if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINE)) 
                DmnLoggers.TRANSITIONS_AT_CONTROL.fine("predictive model expiring adjustments "+expiredAdjustments+" at "+getNodeRecord().getName()+" ("+getNodeRecord().getAddress()+")"+", when processing "+source.getSourceNodeAddress()+" workrate");
            for (Adjustment adj: expiredAdjustments) {
                if (LOG.isLoggable(Level.FINEST)) LOG.finest("expiring adjustment "+adj+" at "+getNodeRecord().getName()+" ("+getNodeRecord().getAddress()+")");
                // After removal the method calls itself; each round removes at least one
                // adjustment, so the recursion ends once no remaining adjustment reports expiry.
                adjustments.remove(adj);
            }
            // now try again
            return recomputeWorkrateNonEmpty();
        }

    }


}
