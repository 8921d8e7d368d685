/*
 * Holds one node's queue lengths and idle times for a report period, in a form a rollup can copy,
 * scale and merge, plus an adjusted wrapper that layers extra deltas over another capacity item.
 * The rollup first takes a copy through createRollableCopy, then calls scale on that copy and, for
 * later reports, merge into it. Queue lengths pass through scale unchanged and are overwritten by
 * merge, while idle times are weighted in both. The adjusted wrapper keeps no values of its own:
 * each getter reads the wrapped item and adds every recorded delta, rescaled to the wrapped item's
 * duration.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.ArrayList;
import java.util.List;

public class BasicNodeCapacityItem extends BasicWorkrateItem implements 
        NodeCapacityItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {

    private static final long serialVersionUID = -369657989168987391L;

    /** number of messages on the incoming queue, broken down by control and data plane and replication */
    private int incomingControlQueue, incomingDataplaneQueue, incomingReplicationQueue;

    /** idle time of the main message processing, measured over the report period
     */
    private double mainMessageIdleTime;

    /**
     * Idle time of the replication message processing, paired with mainMessageIdleTime;
     * getNormalisedProcessingTime uses whichever of the two leaves less idle time.
     */
    private double replicationMessageIdletime;

    public static class BasicNodeCapacityItemAdjusted extends BasicWorkrateItem implements
            WorkrateItem.WorkrateItemAdjusted, NodeCapacityItem {

        private static final long serialVersionUID = -4943721640147601914L;
        private NodeCapacityItem nonAdjustedItem;
        private long nonAdjustedItemDuration;
        /**
         * Each entry is one adjustment laid out by addAdjustment: index 0 is the delta's own
         * report duration, and indexes 1 to 3 are the control, dataplane and replication queue
         * deltas.
         */
        private final List<double[]> adjustments = new ArrayList<double[]>();
        
        public BasicNodeCapacityItemAdjusted() { }
        /**
         * Takes its name from the wrapped item, so a lookup by name finds it as the item it wraps.
         */
        public BasicNodeCapacityItemAdjusted(NodeCapacityItem nonAdjustedItem, long nonAdjustedItemDuration) {
            super(nonAdjustedItem.getName());
            this.nonAdjustedItem = nonAdjustedItem;
            this.nonAdjustedItemDuration = nonAdjustedItemDuration;
        }

        /**
         * Indexes 1, 2 and 3 in these three getters select the control, dataplane and replication
         * deltas from each adjustment array.
         */
        public int getIncomingControlQueueLength() {
            return applyAdjustments(nonAdjustedItem.getIncomingControlQueueLength(), 1);
        }
        public int getIncomingDataplaneQueueLength() {
            return applyAdjustments(nonAdjustedItem.getIncomingDataplaneQueueLength(), 2);
        }
        public int getIncomingReplicationQueueLength() {
            return applyAdjustments(nonAdjustedItem.getIncomingReplicationQueueLength(), 3);
        }
        /**
         * Each delta array has eight entries; indexes 4 to 7 hold the aggregated queue delta and
         * zero deltas for the idle and normalised times.
         */
        public int getAggregatedQueueLength() {
            return applyAdjustments(nonAdjustedItem.getAggregatedQueueLength(), 4);
        }

        public double getMainMessageIdleTime() {
            return applyAdjustments(nonAdjustedItem.getMainMessageIdleTime(), 5);
        }
        public double getReplicationIdleTime() {
            return applyAdjustments(nonAdjustedItem.getReplicationIdleTime(), 6);
        }
        public double getNormalisedProcessingTime(double duration) {
            return applyAdjustments(nonAdjustedItem.getNormalisedProcessingTime(duration), 7);
        }
        
        /**
         * Records one set of deltas measured over deltaReportDuration; entries only accumulate, so
         * every later getter call sums over all of them.
         */
        public void addAdjustment(long deltaReportDuration,
                int deltaControlQueue, int deltaDataplaneQueue, int deltaReplicationQueue) { 
            adjustments.add(new double[] { 
                    deltaReportDuration, deltaControlQueue, deltaDataplaneQueue, deltaReplicationQueue,
                    deltaControlQueue + deltaDataplaneQueue + deltaReplicationQueue, 0, 0, 0
            });
        }
        
        protected int applyAdjustments(int input, int index) {
            for (double[] adj : adjustments) {
                // Each delta is rescaled from its own duration adj[0] to the wrapped item's
                // duration: a delta of 4 over 500 with a wrapped duration of 1000 adds 8, and a
                // zero duration on either side adds nothing. The delta is cast to int first, and
                // the compound += truncates the sum back to int.
                input += AdjustmentHelper.adjust( (int) adj[index], (long) adj[0], getNonAdjustedItemDuration() );
            }
            return input;
        }
        
        protected double applyAdjustments(double input, int index) {
            for (double[] adj : adjustments) {
                // Same rescaling as the int overload, but with no truncation of the delta or the
                // sum.
                input += AdjustmentHelper.adjust( adj[index], (long) adj[0], getNonAdjustedItemDuration() );
            }
            return input;
        }
        
        @Override
        public NodeCapacityItem getNonAdjustedItem() { return nonAdjustedItem; }
        @Override
        public long getNonAdjustedItemDuration() { return nonAdjustedItemDuration; }
    }
    
    public BasicNodeCapacityItem() { }
    public BasicNodeCapacityItem(int incomingControlQueue,
            int incomingDataplaneQueue, int incomingReplicationQueue,
            double mainMessageIdleTime, double replicationMessageIdletime) {
        // The fixed name is what a rollup uses to find the matching item in its result when
        // merging later reports.
        super("NodeCapacityItem");
        this.incomingControlQueue = incomingControlQueue;
        this.incomingDataplaneQueue = incomingDataplaneQueue;
        this.incomingReplicationQueue = incomingReplicationQueue;
        this.mainMessageIdleTime = mainMessageIdleTime;
        this.replicationMessageIdletime = replicationMessageIdletime;
    }
    
    public int getIncomingControlQueueLength() {
        return incomingControlQueue;
    }

    public int getIncomingDataplaneQueueLength() {
        return incomingDataplaneQueue;
    }

    public int getIncomingReplicationQueueLength() {
        return incomingReplicationQueue;
    }
    
    public int getAggregatedQueueLength() {
        return incomingControlQueue + incomingDataplaneQueue + incomingReplicationQueue;
    }
    
    public double getMainMessageIdleTime() {
        return mainMessageIdleTime;
    }

    public double getReplicationIdleTime() {
        return replicationMessageIdletime;
    }

    public double getNormalisedProcessingTime(double duration) {
        // the bottleneck is the more used thread
        // so return the max busyness of the two;
        // note this is (x1+x2)/p which we approximate as max(x1,x2)/p
        // (which is in 0..1) rather than (x1/p + x2/p) which may be up to 2
        double mainProcessingTime = (duration-mainMessageIdleTime);
        // With duration 1000, main idle 300 and replication idle 800, the busy times are 700 and
        // 200, so the result is 0.7.
        double replicationProcessingTime = (duration-replicationMessageIdletime);
        return (mainProcessingTime>replicationProcessingTime ? mainProcessingTime : replicationProcessingTime)
            / duration;
    }
    
    public void merge(WorkrateItem target, double targetWeight) {
        NodeCapacityItem targetItem = (NodeCapacityItem) target;

        // Queue lengths are copied from the target rather than weighted, so the most recently
        // merged report's values win.
        incomingControlQueue = targetItem.getIncomingControlQueueLength();
        incomingDataplaneQueue = targetItem.getIncomingDataplaneQueueLength();
        incomingReplicationQueue = targetItem.getIncomingReplicationQueueLength();
        // Idle times become weighted averages: old 400, target 600 and weight 0.25 give 0.75*400 +
        // 0.25*600 = 450.
        mainMessageIdleTime = AdjustmentHelper.mergeDouble(getMainMessageIdleTime(), targetWeight, targetItem.getMainMessageIdleTime());
        replicationMessageIdletime = AdjustmentHelper.mergeDouble(getReplicationIdleTime(), targetWeight, targetItem.getReplicationIdleTime());
    }

    /**
     * mergeDouble with an old value of 0 reduces to weight times the value, so a weight of 0.5
     * turns an idle time of 200 into 100.
     */
    public void scale(double weight) {
        // queue lengths are assumed instantaneous; idle times must be adjusted to reflect single period
        mainMessageIdleTime = AdjustmentHelper.mergeDouble(0, weight, getMainMessageIdleTime());
        replicationMessageIdletime = AdjustmentHelper.mergeDouble(0, weight, getReplicationIdleTime());
    }
    
    @Override
    public WorkrateItem.WorkrateItemRollable createRollableCopy() {
        // Builds a new instance because scale and merge change fields in place; they then act on
        // the copy and not on the item held by the source report.
        return new BasicNodeCapacityItem(getIncomingControlQueueLength(), 
                getIncomingDataplaneQueueLength(), getIncomingReplicationQueueLength(),
                getMainMessageIdleTime(), getReplicationIdleTime());
    }

    public String toString() {
        return getClass().getSimpleName()+"["+getName()+"]  "+
            getIncomingControlQueueLength()+" control messages queued, "+
            getIncomingDataplaneQueueLength()+" dataplane messages queued, "+
            getIncomingReplicationQueueLength()+" replication messages queued, "+
            getMainMessageIdleTime()+" main message idle time, "+
            getReplicationIdleTime()+" replication idle time ";
    }
    
}
