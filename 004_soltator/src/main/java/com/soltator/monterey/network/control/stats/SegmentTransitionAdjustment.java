/*
 * Corrects the workrate reports of the old and new mediator while a segment migrates between them,
 * so that the combined estimate looks as if the segment had always been on the new node. The
 * constructor records each mediator's instance id, and initDeltas stores the segment's workrate as
 * seen at the old node before the move. adjustWorkrate is then called for each item of a report:
 * it drops this segment's own items and shifts total-message and mediator-total items by the
 * segment's counts. updateOnNodeReverted and updateOnSegmentHandover set per-side expiry flags,
 * which canExpire combines with endTime and changes of instance id. initDeltas must run before any
 * new-node total is adjusted, because those branches read the stored pre-migration item.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem.TotalMessageWorkrateItemAdjusted;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.network.control.stats.CdmNodeActivityModelSet.CdmPredictiveNodeActivityModel1;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.BasicSegmentWorkrateItem;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted;
import com.soltator.monterey.network.m.AbstractMediationWorkrateItem.SegmentWorkrateItemAdjusted;
import com.soltator.monterey.network.m.MediationWorkrateItem.MediationWorkrateItemNames;
import com.soltator.monterey.network.m.MediationWorkrateItem.MediatorTotalWorkrateItem;
import com.soltator.monterey.network.m.MediationWorkrateItem.SegmentWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Models the changing workrate when a segment is migrated.
 * 
 * This makes a "best guess" estimate of what is happening.
 * 
 */
public class SegmentTransitionAdjustment extends Adjustment {

    private static final Logger LOG = Loggers.getLogger(SegmentTransitionAdjustment.class);
    
    /** keep it simple ;-) real aim is to keep an average of this length */
    private static final long KEEP_ALIVE_TIME = 0;

    private final String segmentName;
    private final NodeId oldMediator;
    private final NodeId newMediator;
    /**
     * Instance ids captured at construction; canExpire compares them with the current ids, so a
     * mediator that has since restarted under a new instance no longer holds its side of the
     * adjustment open.
     */
    private final String newMediatorInstanceId;
    private final String oldMediatorInstanceId;

    /**
     * Report period of the old node's pre-migration workrate, set by initDeltas, or 1 when no
     * pre-migration report existed; it is passed as the period of the add-back adjustments on the
     * new node.
     */
    private long initialSegmentWorkrateFromOldDuration;
    
    private SegmentWorkrateItem initialSegmentWorkrateFromOld;
    
    /**
     * Long.MAX_VALUE means no post-endTime segment report from the new node has been seen yet, so
     * the first comparison in adjustWorkrate is false and only records that report's receipt time.
     */
    private long postTransitionNewNodeSegmentWorkrateReceiptTime = Long.MAX_VALUE;
    
    /**
     * Once set, a flag stops adjustWorkrate from touching reports from that mediator; canExpire
     * needs both sides to be settled.
     */
    private boolean canExpireForOldNode = false;
    private boolean canExpireForNewNode = false;
    
    /**
     * Package-private; the null check runs before any field is assigned, so a half-built
     * adjustment never exists. The instance ids are read at this moment, which is why they reflect
     * the mediators as they were when the migration started.
     */
    SegmentTransitionAdjustment(LegacyCdmNetworkInfo networkInfo, String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        super(networkInfo, migrationId);
        if (migrationId == null || segmentName == null || oldMediator == null || newMediator == null) {
            throw new NullPointerException("Must not be null: id="+migrationId+"; segment="+segmentName+"; oldMediator="+oldMediator+"; newMediator="+newMediator);
        }
        
        this.segmentName = segmentName;
        this.oldMediator = oldMediator;
        this.newMediator = newMediator;
        this.oldMediatorInstanceId = getAddressInstanceId(oldMediator);
        this.newMediatorInstanceId = getAddressInstanceId(newMediator);
    }

    @Override
    public void updateOnNodeReverted(NodeId node) {
        // A reverted mediator can send no more updates for this migration, so its side is
        // finished; a node that is neither mediator changes nothing.
        if (oldMediator.equals(node)) {
            canExpireForOldNode = true;
        }
        if (newMediator.equals(node)) {
            canExpireForNewNode = true;
        }
    }

    /**
     * Sets a migration to expire when it has an incoming handover of the same segment that either
     *   - moves the segment away from the new mediator, or
     *   - moves the segment back to the old mediator.
     */
    @Override
    public void updateOnSegmentHandover(String seg, NodeId oldM, NodeId newM, String migrationId) {
        // Handovers of other segments are ignored. Both checks can fire on one handover, for
        // example new->old moves the segment away from the new mediator and back to the old one at
        // once.
        if (segmentName.equals(seg)) {
            // switching FROM this should expire TO
            if (newMediator.equals(oldM)) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("segment-adjustment redundant for 'new' mediator in "+this+" due to new segment-handover(" + migrationId + ") for " + seg + " " + oldM + "->" + newM);
                canExpireForNewNode = true;
            }

            // switching TO this should expire FROM
            if (oldMediator.equals(newM)) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("segment-adjustment redundant for 'old' mediator in "+this+" due to segment moving back again, segment-handover(" + migrationId + ") for " + seg + " " + oldM + "->" + newM);
                canExpireForOldNode = true;
            }
        }
    }

    @Override
    public boolean canExpire() {
    	// All three conditions must hold. With KEEP_ALIVE_TIME at 0 the first is simply endTime <
    	// now. Each side then needs its flag or a changed instance id; for example, endTime passed
    	// and the new side flagged, but the old side unflagged with an unchanged instance id,
    	// gives false.
    	long now = System.currentTimeMillis();
        // FIXME conditions under which this should expire are complicated; really don't want to keep migrations around indefinitely,
        //       but when was created, might not yet have seen reports for both new and old mediators.
        return  endTime < now + KEEP_ALIVE_TIME
              // if nodes have reverted, they can no longer send updates, so no longer need to guess about the update.
              && (canExpireForNewNode || !newMediatorInstanceId.equals(getAddressInstanceId(newMediator)))
              && (canExpireForOldNode || !oldMediatorInstanceId.equals(getAddressInstanceId(oldMediator)));
    }
    
    @Override
    public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, 
            WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem) {
        // Null inputs pass through unchanged rather than failing.
        if (estimate == null || adjustedThusFarWorkrateItem == null) {
            return adjustedThusFarWorkrateItem;
        }

        // A migration onto the same node has nothing to move, so items pass through and only
        // expiry removes it.
        if (newMediator.equals(oldMediator)) {
            // cannot adjust, can only cancel (via expire)!
            return adjustedThusFarWorkrateItem;
        }

        boolean forNewNode;

        // The old mediator is tested first. A report from neither mediator, or from a side already
        // flagged, leaves the item as it is.
        if (estimate.getSourceNodeAddress().equals(oldMediator) && !canExpireForOldNode) {
            forNewNode = false;
        } else if (estimate.getSourceNodeAddress().equals(newMediator) && !canExpireForNewNode) {
            forNewNode = true;
        } else {
            return adjustedThusFarWorkrateItem;
        }

        // Only the migrating segment's item is dropped; items for other segments pass through.
        if (adjustedThusFarWorkrateItem instanceof SegmentWorkrateItem) {
            SegmentWorkrateItem sw = (SegmentWorkrateItem) adjustedThusFarWorkrateItem;
            if (!segmentName.equals(sw.getSegmentName())) return adjustedThusFarWorkrateItem;

            // From the old node the item is removed outright; returning null drops it from the
            // estimate.
            if (!forNewNode) {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("ignoring workrate from old node in "+this+"; original item "+originalWorkrateItem);
                return null;
            } else {
                if (LOG.isLoggable(Level.FINER)) LOG.finer("ignoring workrate from new node in "+this+
                		"; "+postTransitionNewNodeSegmentWorkrateReceiptTime+" ?< "+estimate.getReportReceiptTime()+
                		", canExpireForNewNode="+canExpireForNewNode+", canExpireForOldNode="+canExpireForOldNode+
                		",endTime="+endTime+", id="+transitionId);
                // Before endTime nothing is recorded. After it, the first new-node segment report
                // stores its receipt time, and a later one with a strictly greater receipt time
                // flags the new side, for example stored 100 then a report at 160 sets the flag,
                // while a second report also at 100 would only store 100 again.
                if (endTime < System.currentTimeMillis()) {
                	if (postTransitionNewNodeSegmentWorkrateReceiptTime < estimate.getReportReceiptTime()) {
                		canExpireForNewNode = true;
                	} else {
                		postTransitionNewNodeSegmentWorkrateReceiptTime = estimate.getReportReceiptTime();
                	}
                }
                return null;
            }
        }

        // Each total type is handled separately because the two kinds of adjusted item split their
        // counts differently.
        if (adjustedThusFarWorkrateItem instanceof TotalMessageWorkrateItem) {
            return adjustTotal(
            		estimate, 
            		source, 
            		originalWorkrateItem, 
            		(TotalMessageWorkrateItem) adjustedThusFarWorkrateItem, 
            		forNewNode);
        }

        if (adjustedThusFarWorkrateItem instanceof MediatorTotalWorkrateItem) {
            return adjustMediatorTotal(
            		estimate, 
            		source, 
            		originalWorkrateItem, 
            		(MediatorTotalWorkrateItem) adjustedThusFarWorkrateItem, 
            		forNewNode);
        }

        return adjustedThusFarWorkrateItem;
    }

	/**
	 * Subtracts the segment's traffic from the old node's totals and moves the pre-migration
	 * traffic onto the new node's totals. Requests go into the first count argument, while
	 * broadcasts and responses are summed into the second.
	 */
	private WorkrateItem adjustTotal(BasicWorkrateReport estimate, WorkrateReport source, 
			WorkrateItem originalWorkrateItem, TotalMessageWorkrateItem adjustedThusFarWorkrateItem, boolean forNewNode) {
		if (!forNewNode) {
			// Read from the raw source report, not the estimate, because the estimate's segment
			// item may already have been dropped.
			SegmentWorkrateItem thisSegmentWorkrateFromOld = (SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
			// An old-node report without this segment means the segment has left the old node, so
			// the old side is treated as complete and its total is not changed.
			if (thisSegmentWorkrateFromOld == null) {
			    if (LOG.isLoggable(Level.FINER)) LOG.finer("received completed total-message workrate from old node in "+this);
			    canExpireForOldNode = true;
			    return adjustedThusFarWorkrateItem;
			}
			// Wrapping happens only on the first adjustment of this item; if an earlier adjustment
			// already replaced it, the identity check fails and the existing wrapper is extended.
			if (adjustedThusFarWorkrateItem == originalWorkrateItem) {
			    // note cost of mechanical averaging is that adjustTotal needs to be used the full time
			    adjustedThusFarWorkrateItem = new TotalMessageWorkrateItemAdjusted(adjustedThusFarWorkrateItem, estimate.getReportPeriodDuration());
			}

			((TotalMessageWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
			        estimate.getReportPeriodDuration(), 
			        -thisSegmentWorkrateFromOld.getReceivedRequestCount(), 
			        -(thisSegmentWorkrateFromOld.getSentBroadcastCount() + thisSegmentWorkrateFromOld.getSentResponseCount()), 
			        0);
			if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted total-message workrate from old node in "+this+"; now "+adjustedThusFarWorkrateItem);
			
			return adjustedThusFarWorkrateItem;
		} else {
    		// Adds the pre-migration counts over their own period and subtracts what the new node
    		// itself reports for the segment. For example, 50 requests over a period of 10000
    		// before the move and 20 reported now gives +50 over 10000 and -20 over this period.
    		if (adjustedThusFarWorkrateItem == originalWorkrateItem) {
                // note cost of mechanical averaging is that adjustTotal needs to be used the full time
                adjustedThusFarWorkrateItem = new TotalMessageWorkrateItemAdjusted(adjustedThusFarWorkrateItem, estimate.getReportPeriodDuration());
            }

			((TotalMessageWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
                    initialSegmentWorkrateFromOldDuration, 
			        initialSegmentWorkrateFromOld.getReceivedRequestCount(), 
			        initialSegmentWorkrateFromOld.getSentBroadcastCount() + initialSegmentWorkrateFromOld.getSentResponseCount(), 
			        0);

			// The new node may not report the segment yet, in which case only the add-back is
			// applied.
			SegmentWorkrateItem thisSegmentWorkrateFromNew = (SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
            if (thisSegmentWorkrateFromNew != null) {
                ((TotalMessageWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
                        source.getReportPeriodDuration(), 
                        -thisSegmentWorkrateFromNew.getReceivedRequestCount(),
                        -(thisSegmentWorkrateFromNew.getSentBroadcastCount() + thisSegmentWorkrateFromNew.getSentResponseCount()), 
                        0);
			}
			

			// add back in the initial workrate before we adjusted it away, so that we can accurately adjust for what eventually is reported by the segment workrate
			SegmentWorkrateItemAdjusted segmentItem = 
			    new SegmentWorkrateItemAdjusted(
                    initialSegmentWorkrateFromOld, 
                    initialSegmentWorkrateFromOldDuration, 
			        estimate.getReportPeriodDuration());
			// The segment item built from the pre-migration figures and both periods is put into
			// the estimate, since the new node's own segment item is dropped by adjustWorkrate.
			estimate.addItem(segmentItem);
			if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted total-message workrate from new node in "+this+"; now "+adjustedThusFarWorkrateItem+
					"; added "+segmentItem);
		    return adjustedThusFarWorkrateItem;
		}
	}
	
	/**
	 * Same flow as adjustTotal, but responses and broadcasts stay in separate arguments and no
	 * segment item is added to the estimate.
	 */
	private WorkrateItem adjustMediatorTotal(BasicWorkrateReport estimate, WorkrateReport source, 
			WorkrateItem originalWorkrateItem, MediatorTotalWorkrateItem adjustedThusFarWorkrateItem, boolean forNewNode) {
        if (!forNewNode) {
            SegmentWorkrateItem thisSegmentWorkrateFromOld = (SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
            // Same rule as for total-message items: a missing segment marks the old side complete.
            if (thisSegmentWorkrateFromOld == null) {
        		if (LOG.isLoggable(Level.FINER)) LOG.finer("received completed mediator-total workrate from old node in "+this);
                canExpireForOldNode = true;
                return adjustedThusFarWorkrateItem;
            }
            if (adjustedThusFarWorkrateItem == originalWorkrateItem) {
                // note cost of mechanical averaging is that adjustTotal needs to be used the full time
                adjustedThusFarWorkrateItem = new MediatorTotalWorkrateItemAdjusted(adjustedThusFarWorkrateItem, estimate.getReportPeriodDuration());
            }
            
            ((AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
            		estimate.getReportPeriodDuration(),
            		-thisSegmentWorkrateFromOld.getReceivedRequestCount(),
            		-thisSegmentWorkrateFromOld.getSentResponseCount(),
            		-thisSegmentWorkrateFromOld.getSentBroadcastCount());
            if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted mediator-total workrate from old node in "+this+"; now "+adjustedThusFarWorkrateItem);

            return adjustedThusFarWorkrateItem;
        } else {
            if (adjustedThusFarWorkrateItem == originalWorkrateItem) {
                // note cost of mechanical averaging is that adjustTotal needs to be used the full time
                adjustedThusFarWorkrateItem = new MediatorTotalWorkrateItemAdjusted(adjustedThusFarWorkrateItem, estimate.getReportPeriodDuration());
            }
            
        	// add back in the initial workrate before we adjusted it away, so that we can accurately adjust for what eventually is reported by the segment workrate
            ((AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
                    initialSegmentWorkrateFromOldDuration,
            		initialSegmentWorkrateFromOld.getReceivedRequestCount(),
            		initialSegmentWorkrateFromOld.getSentResponseCount(),
            		initialSegmentWorkrateFromOld.getSentBroadcastCount());

            SegmentWorkrateItem thisSegmentWorkrateFromNew = (SegmentWorkrateItem)source.getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
            // Skipped when the new node has not yet reported the segment, leaving only the
            // add-back.
            if (thisSegmentWorkrateFromNew != null) {
            	((AbstractMediationWorkrateItem.MediatorTotalWorkrateItemAdjusted)adjustedThusFarWorkrateItem).addAdjustment(
                        source.getReportPeriodDuration(),
            			-thisSegmentWorkrateFromNew.getReceivedRequestCount(),
            			-thisSegmentWorkrateFromNew.getSentResponseCount(),
            			-thisSegmentWorkrateFromNew.getSentBroadcastCount());
            }           
            if (LOG.isLoggable(Level.FINER)) LOG.finer("adjusted mediator-total workrate from new node in "+this+"; now "+adjustedThusFarWorkrateItem);
            return adjustedThusFarWorkrateItem;
        }
	}

	/**
	 * Afterwards initialSegmentWorkrateFromOld is always set: a missing model or report gives
	 * period 1 and a zero item, and a report lacking the segment keeps its period but also falls
	 * back to a zero item with a warning. Either way later add-backs are zero.
	 */
	public void initDeltas(CdmPredictiveNodeActivityModel1 preActivityAtOld) {
    	//NB the re-derives the segment workrate values that were use for migration-selection purposes, but broadly OK
		if (preActivityAtOld == null || preActivityAtOld.getNodeWorkrate() == null) {
		    initialSegmentWorkrateFromOldDuration = 1;
    		initialSegmentWorkrateFromOld = null;
		} else {
		    initialSegmentWorkrateFromOldDuration = preActivityAtOld.getNodeWorkrate().getReportPeriodDuration();
			initialSegmentWorkrateFromOld = (SegmentWorkrateItem)preActivityAtOld.getNodeWorkrate().getWorkrateItem(MediationWorkrateItemNames.nameForSegment(segmentName));
		}
    	if (initialSegmentWorkrateFromOld == null) {
    		LOG.warning("migration "+segmentName+" before it had any workrate; adjustments will be nil ("+this+")");
    		initialSegmentWorkrateFromOld = new BasicSegmentWorkrateItem(segmentName, 0, 0, 0);
    	}
	}

	@Override
	public String toString() {
		// The label is printed as it stands, including its spelling, which may matter to anyone
		// searching the logs.
		return "SegmentTrasitionAdjustment["+transitionId+":"+segmentName+";"+oldMediator+"->"+newMediator+"]";
	}
    
}
