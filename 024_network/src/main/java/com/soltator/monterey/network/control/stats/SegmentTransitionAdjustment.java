/*
 * Adjusts workrate reports from the two mediators involved in moving one segment from an old
 * mediator to a new one, so that the segment's traffic is reported in the new node's report, using
 * the figures the old node showed before the move. Reports from the old node lose this segment's
 * item, and its counts are subtracted from their totals. Reports from the new node also lose the
 * segment item. Their totals get the pre-move snapshot from the old node added back and the new
 * node's own segment counts subtracted, and a substitute segment item built from that snapshot is
 * added to the estimate. initDeltas must run before any new-node total is adjusted, because that
 * path dereferences the snapshot. Expiry flags are set by reverts, later handovers or the pattern
 * of incoming reports, and canExpire combines them with endTime and the nodes' instance ids.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.network.control.stats.CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.BasicSegmentWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.SegmentWorkrateItemAdjusted;
import com.soltator.monterey.network.m.MediationWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem.MediationWorkrateItemNames;
import com.soltator.monterey.network.m.MediationWorkrateItem.MediatorTotalWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SegmentTransitionAdjustment extends Adjustment {

    private static final Logger LOG = Loggers.getLogger(SegmentTransitionAdjustment.class);

    /**
     * Added to the current time in canExpire; at zero, the adjustment may expire as soon as
     * endTime is in the past.
     */
    private static final long KEEP_ALIVE_TIME = 0;

    private final String segmentName;
    private final NodeId oldMediator;
    private final NodeId newMediator;

    /**
     * Captured at construction; if the id later returned for the same node differs, that node's
     * side no longer blocks expiry in canExpire.
     */
    private final String newMediatorInstanceId;
    private final String oldMediatorInstanceId;

    /**
     * Duration of the snapshot report that initDeltas took from the old node; it is 1 when no
     * prior workrate was available.
     */
    private long initialSegmentWorkrateFromOldDuration;
    private MediationWorkrateItem.SegmentWorkrateItem initialSegmentWorkrateFromOld;
    /**
     * Starts at MAX_VALUE so the first new-node segment report after endTime fails the "earlier
     * than" test and only records its receipt time.
     */
    private long postTransitionNewNodeSegmentWorkrateReceiptTime = Long.MAX_VALUE;

    /**
     * Once a side's flag is set, adjustWorkrate passes that node's items through unchanged.
     */
    private boolean canExpireForOldNode = false;
    private boolean canExpireForNewNode = false;

    /**
     * Rejects a null id, segment or mediator with one exception that names all four values.
     */
    SegmentTransitionAdjustment(LegacyCdmNetworkInfo networkInfo, String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        super(networkInfo, migrationId);
        if (migrationId==null || segmentName==null || oldMediator==null || newMediator==null) {
            throw new NullPointerException("Must not be null: id="+migrationId+"; segment="+segmentName+"; oldMediator="+oldMediator+"; newMediator="+newMediator);
        }
        this.segmentName = segmentName;
        this.oldMediator = oldMediator;
        this.newMediator = newMediator;
        oldMediatorInstanceId = getAddressInstanceId(oldMediator);
        newMediatorInstanceId = getAddressInstanceId(newMediator);
    }
    
    @Override
    public void updateOnNodeReverted(NodeId node) {
        if (oldMediator.equals(node)) {
            canExpireForOldNode = true;
        }
        if (newMediator.equals(node)) {
            canExpireForNewNode = true;
        }
    }

    @Override
    public void updateOnSegmentHandover(String seg, NodeId oldM, NodeId newM, String migrationId) {
        if (!segmentName.equals(seg))
            return;
        
        if (newMediator.equals(oldM)) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("segment-adjustment redundant for 'new' mediator in "+this+" due to new segment-handover("+migrationId+") for "+seg+" "+oldM+"->"+newM);
            canExpireForNewNode = true;
        }
        
        if (oldMediator.equals(newM)) {
            if (LOG.isLoggable(Level.FINER)) LOG.finer("segment-adjustment redundant for 'old' mediator in "+this+" due to segment moving back again, segment-handover("+migrationId+") for "+seg+" "+oldM+"->"+newM);
            canExpireForOldNode = true;
        }
    }
    
    @Override
    public boolean canExpire() {
        if (endTime<System.currentTimeMillis()+KEEP_ALIVE_TIME && 
                (canExpireForNewNode || !Objects.equals(newMediatorInstanceId, getAddressInstanceId(newMediator))) && 
                (canExpireForOldNode || !Objects.equals(oldMediatorInstanceId, getAddressInstanceId(oldMediator)))) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem) {
        if (!(estimate!=null && adjustedThusFarWorkrateItem!=null)) {
            return adjustedThusFarWorkrateItem;
        }
        
        // With identical mediators the segment never moved between nodes, so every item is
        // returned as is.
        if (newMediator.equals(oldMediator)) {
            // workrate already adjusted for source==oldMediator, and no need to adjust further for source==newMediator
            return adjustedThusFarWorkrateItem;
        }
        
        boolean forNewNode;

        // Picks the side from the estimate's source node; a source that is neither mediator, or
        // whose side is already flagged, is not adjusted.
        if (estimate.getSourceNodeAddress().equals(oldMediator) && !canExpireForOldNode) {
            forNewNode = false;
        } else if (estimate.getSourceNodeAddress().equals(newMediator) && !canExpireForNewNode) {
            forNewNode = true;
        } else {
            return adjustedThusFarWorkrateItem;
        }
        
        if (adjustedThusFarWorkrateItem instanceof MediationWorkrateItem.SegmentWorkrateItem) {
            MediationWorkrateItem.SegmentWorkrateItem sw = (MediationWorkrateItem.SegmentWorkrateItem)adjustedThusFarWorkrateItem;
            // This segment's item is dropped from both nodes' reports; other segments' items pass
            // through.
            if (segmentName.equals(sw.getSegmentName())) {
                if (!forNewNode) {
                    if (LOG.isLoggable(Level.FINER)) LOG.finer("ignoring workrate from old node in "+this+"; original item "+originalWorkrateItem);
                    return null;
                }

                if (LOG.isLoggable(Level.FINER)) LOG.finer("ignoring workrate from new node in "+this+"; "+postTransitionNewNodeSegmentWorkrateReceiptTime+" ?< "+estimate.getReportReceiptTime()+
                        ", canExpireForNewNode="+canExpireForNewNode+", canExpireForOldNode="+canExpireForOldNode+
                        ",endTime="+endTime+", id="+transitionId);

                // After endTime, two new-node segment reports with strictly increasing receipt
                // times mark the new side done: a report at 1000 stores 1000, and a later one at
                // 1500 sets canExpireForNewNode.
                if (endTime < System.currentTimeMillis()) {
                    if (postTransitionNewNodeSegmentWorkrateReceiptTime < estimate.getReportReceiptTime()) {
                        canExpireForNewNode = true;
                    } else {
                        postTransitionNewNodeSegmentWorkrateReceiptTime = estimate.getReportReceiptTime();
                    }
                }

                // omit segment workrate in total, thereby substituting the "from old" report back in our "from new" report
                // (whatever has been received by old node after we thought we had jettisoned it will go unreported)
                return null;
            } else {
                return adjustedThusFarWorkrateItem;
            }
        } else if (adjustedThusFarWorkrateItem instanceof TotalMessageWorkrateItem) {
            return adjustTotal(estimate, source, originalWorkrateItem, (TotalMessageWorkrateItem)adjustedThusFarWorkrateItem, forNewNode);
            
        } else if (adjustedThusFarWorkrateItem instanceof MediationWorkrateItem.MediatorTotalWorkrateItem) {
            return adjustMediatorTotal(estimate, source, originalWorkrateItem, (MediationWorkrateItem.MediatorTotalWorkrateItem)adjustedThusFarWorkrateItem, forNewNode);
            
        } else {
            return adjustedThusFarWorkrateItem;
        }
    }
    
    /**
     * The old side subtracts the segment's counts; the new side restores the old-side snapshot,
     * subtracts the new node's segment counts and adds a substitute segment item. Each
     * addAdjustment call takes a duration, received requests, then broadcasts plus responses as
     * sent messages, with 0 for the last value.
     */
    private WorkrateItem adjustTotal(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, TotalMessageWorkrateItem adjusted, boolean forNewNode) {
        TotalMessageWorkrateItem adjustedTpl = adjusted;

        if (!forNewNode) {
            MediationWorkrateItem.SegmentWorkrateItem thisSegmentWorkrateFromOld = (MediationWorkrateItem.SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));

            // A report from the old node without this segment means the old node has stopped
            // carrying it, so the old side is marked done and the total is left alone.
            if (thisSegmentWorkrateFromOld==null) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("received completed total-message workrate from old node in "+this);
                canExpireForOldNode = true;
                return adjustedTpl;
            }
            
            // The identity check wraps the item only the first time; if an earlier adjustment
            // already wrapped it, the same wrapper keeps collecting adjustments.
            if (adjustedTpl==originalWorkrateItem) {
                adjustedTpl = new TotalMessageWorkrateItemAdjusted(adjustedTpl, estimate.getReportPeriodDuration());
            }
            // subtract "from old node" segment workrate from total
            ((TotalMessageWorkrateItemAdjusted)adjustedTpl).addAdjustment(estimate.getReportPeriodDuration(),
                            -thisSegmentWorkrateFromOld.getReceivedRequestCount(),
                            -(thisSegmentWorkrateFromOld.getSentBroadcastCount()+thisSegmentWorkrateFromOld.getSentResponseCount()), 0);
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted total-message workrate from old node in "+this+"; now "+adjustedTpl);
            
            return adjustedTpl;
            
        } else {
            // For example, a snapshot of 40 requests, 10 broadcasts and 5 responses adds 40 and 15
            // below, and a new-node segment item of 12 requests, 3 broadcasts and 2 responses then
            // subtracts 12 and 5.
            if (adjustedTpl==originalWorkrateItem) {
                adjustedTpl = new TotalMessageWorkrateItemAdjusted(adjustedTpl, estimate.getReportPeriodDuration());
            }
            // remove across-the-board adjustment of workrate received from old node that we previously made
            // (will include any "leaky" segment workrate from after hot-swap that has not yet been reported from new node)
            ((TotalMessageWorkrateItemAdjusted)adjustedTpl).addAdjustment(initialSegmentWorkrateFromOldDuration,
                            initialSegmentWorkrateFromOld.getReceivedRequestCount(), 
                            initialSegmentWorkrateFromOld.getSentBroadcastCount()+initialSegmentWorkrateFromOld.getSentResponseCount(), 0);

            // subtract "from new node" segment workrate
            MediationWorkrateItem.SegmentWorkrateItem thisSegmentWorkrateFromNew = (MediationWorkrateItem.SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
            // The new node may not report the segment yet, in which case only the snapshot is
            // restored.
            if (thisSegmentWorkrateFromNew!=null) {
                ((TotalMessageWorkrateItemAdjusted)adjustedTpl).addAdjustment(source.getReportPeriodDuration(),
                                -thisSegmentWorkrateFromNew.getReceivedRequestCount(), 
                                -(thisSegmentWorkrateFromNew.getSentBroadcastCount()+thisSegmentWorkrateFromNew.getSentResponseCount()), 0);
            }
            

            // add adjusted "from old node" segment workrate as segment item instead, but with a duration shaved down to reported duration from new node 
            SegmentWorkrateItemAdjusted segmentItem = new SegmentWorkrateItemAdjusted(initialSegmentWorkrateFromOld, initialSegmentWorkrateFromOldDuration, estimate.getReportPeriodDuration());

            // Only this total-message path adds the substitute segment item to the estimate;
            // adjustMediatorTotal does not.
            estimate.addItem(segmentItem);
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted total-message workrate from new node in "+this+"; now "+adjustedTpl+"; added "+segmentItem);
            
            return adjustedTpl;
            
        }
    }

    /**
     * Follows the same steps as adjustTotal, but passes responses and broadcasts as separate
     * values, in the order requests, responses, broadcasts, and adds no segment item.
     */
    private WorkrateItem adjustMediatorTotal(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, MediatorTotalWorkrateItem adjusted, boolean forNewNode) {
        MediatorTotalWorkrateItem adjustedTpl = adjusted;

        if (!forNewNode) {
            MediationWorkrateItem.SegmentWorkrateItem thisSegmentWorkrateFromOld = (MediationWorkrateItem.SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));

            // As in adjustTotal, a missing segment item in an old-node report marks the old side
            // done.
            if (thisSegmentWorkrateFromOld==null) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("received completed mediator-total workrate from old node in "+this);
                canExpireForOldNode = true;
                return adjustedTpl;
            }
            
            // Wrapping happens once; later adjustments on the same pass reuse the wrapper.
            if (adjustedTpl==originalWorkrateItem) {
                adjustedTpl = new MediatorTotalWorkrateItemAdjusted(adjustedTpl, estimate.getReportPeriodDuration());
            }
            // subtract "from old node" segment workrate from total
            ((MediatorTotalWorkrateItemAdjusted)adjustedTpl).addAdjustment(estimate.getReportPeriodDuration(),
                            -thisSegmentWorkrateFromOld.getReceivedRequestCount(),
                            -thisSegmentWorkrateFromOld.getSentResponseCount(),
                            -thisSegmentWorkrateFromOld.getSentBroadcastCount());
            
            if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted mediator-total workrate from old node in "+this+"; now "+adjustedTpl);
            
            return adjustedTpl;
            
        } else {
            // Restores the snapshot with its own duration before subtracting the new node's counts
            // over the source report's duration.
            if (adjustedTpl==originalWorkrateItem) {
                adjustedTpl = new MediatorTotalWorkrateItemAdjusted(adjustedTpl, estimate.getReportPeriodDuration());
            }
            // remove across-the-board adjustment of workrate received from old node that we previously made
            // (will include any "leaky" segment workrate from after hot-swap that has not yet been reported from new node)
            ((MediatorTotalWorkrateItemAdjusted)adjustedTpl).addAdjustment(initialSegmentWorkrateFromOldDuration,
                            initialSegmentWorkrateFromOld.getReceivedRequestCount(),
                            initialSegmentWorkrateFromOld.getSentResponseCount(), 
                            initialSegmentWorkrateFromOld.getSentBroadcastCount());

            // subtract "from new node" segment workrate
            MediationWorkrateItem.SegmentWorkrateItem thisSegmentWorkrateFromNew = (MediationWorkrateItem.SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
            // If the new node has not reported the segment yet, only the snapshot is restored.
            if (thisSegmentWorkrateFromNew!=null) {
                ((MediatorTotalWorkrateItemAdjusted)adjustedTpl).addAdjustment(source.getReportPeriodDuration(),
                                -thisSegmentWorkrateFromNew.getReceivedRequestCount(),
                                -thisSegmentWorkrateFromNew.getSentResponseCount(), 
                                -thisSegmentWorkrateFromNew.getSentBroadcastCount());
            }

            if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted mediator-total workrate from new node in "+this+"; now "+adjustedTpl);
            
            return adjustedTpl;
            
        }
    }

    /**
     * Takes the old node's pre-move figures for this segment from its activity model; this must
     * happen before new-node totals are adjusted.
     */
    public void initDeltas(CdmPredictiveNodeActivityModel1 preActivityAtOld) {
        if (preActivityAtOld==null || preActivityAtOld.getNodeWorkrate()==null) {
            // With no model or no node workrate there is no snapshot; the duration is set to 1.
            initialSegmentWorkrateFromOldDuration = 1;
            initialSegmentWorkrateFromOld = null;
        } else {
            initialSegmentWorkrateFromOldDuration = preActivityAtOld.getNodeWorkrate().getReportPeriodDuration();
            initialSegmentWorkrateFromOld = (MediationWorkrateItem.SegmentWorkrateItem)preActivityAtOld.getNodeWorkrate().getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
        }
        
        // A zero-count item replaces a missing snapshot, so the new-node path still has an item to
        // add and subtract, with no net change.
        if (initialSegmentWorkrateFromOld==null) {
            // migration on segment "before it had any workrate", so old workrate will have no segment workrate item
            LOG.warning("migration "+segmentName+" before it had any workrate; adjustments will be nil ("+this+")");
            initialSegmentWorkrateFromOld = new BasicSegmentWorkrateItem(segmentName, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        // Used in every log line above to identify the transition id, segment and old->new
        // mediators.
        return "SegmentTrasitionAdjustment["+transitionId+":"+segmentName+";"+oldMediator+"->"+newMediator+"]";
    }
}
