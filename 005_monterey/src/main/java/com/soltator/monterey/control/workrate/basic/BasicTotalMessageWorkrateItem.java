/*
 * Holds received and sent message counts and bytes written for a report period, in a form a rollup
 * can copy, scale and merge, plus an adjusted wrapper that adds rescaled deltas to another such
 * item. Every field here is treated as a count, so scale multiplies all three and merge weights
 * all three. The adjusted wrapper reads the wrapped item's values and adds each recorded delta,
 * rescaled from its own duration to the wrapped item's duration.
 */
package com.soltator.monterey.control.workrate.basic;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.ArrayList;
import java.util.List;

public class BasicTotalMessageWorkrateItem extends BasicWorkrateItem implements TotalMessageWorkrateItem,
        WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {

    private static final long serialVersionUID = 3337017879512791069L;

    private double receivedMessageCount;

    private double sentMessageCount;

    private double bytesWritten;

    public static class TotalMessageWorkrateItemAdjusted extends BasicWorkrateItem implements
            WorkrateItem.WorkrateItemAdjusted, TotalMessageWorkrateItem {

        private static final long serialVersionUID = -4943721640147601914L;
        private TotalMessageWorkrateItem nonAdjustedItem;
        private long nonAdjustedItemDuration;
        /**
         * Each entry is one adjustment laid out by addAdjustment: index 0 is the delta's report
         * duration, then received, sent and bytes-written deltas at 1, 2 and 3.
         */
        private final List<double[]> adjustments = new ArrayList<double[]>();
        
        public TotalMessageWorkrateItemAdjusted() { }
        public TotalMessageWorkrateItemAdjusted(TotalMessageWorkrateItem nonAdjustedItem, long nonAdjustedItemDuration) {
            super(nonAdjustedItem.getName());
            this.nonAdjustedItem = nonAdjustedItem;
            this.nonAdjustedItemDuration = nonAdjustedItemDuration;
        }

        /**
         * Indexes 1, 2 and 3 in these three getters select the received, sent and bytes-written
         * deltas from each adjustment array.
         */
        public double getReceivedMessageCount() {
            return applyAdjustments(nonAdjustedItem.getReceivedMessageCount(), 1);
        }
        public double getSentMessageCount() {
            return applyAdjustments(nonAdjustedItem.getSentMessageCount(), 2);
        }
        public double getBytesWritten() {
            return applyAdjustments(nonAdjustedItem.getBytesWritten(), 3);
        }
        
        public void addAdjustment(long deltaReportDuration,
                double deltaReceiptCount, double deltaSentCount, double deltaBytesWritten) { 
            adjustments.add(new double[] { 
                    deltaReportDuration, deltaReceiptCount, deltaSentCount, deltaBytesWritten
            });
        }
        
        protected int applyAdjustments(int input, int index) {
            for (double[] adj : adjustments) {
                input += AdjustmentHelper.adjust( (int) adj[index], (long) adj[0], getNonAdjustedItemDuration() );
            }
            return input;
        }
        
        protected double applyAdjustments(double input, int index) {
            for (double[] adj : adjustments) {
                // A received delta of 30 over 1500 against a wrapped duration of 3000 adds 60; a
                // zero duration on either side adds 0.
                input += AdjustmentHelper.adjust( adj[index], (long) adj[0], getNonAdjustedItemDuration() );
            }
            return input;
        }
        
        @Override
        public TotalMessageWorkrateItem getNonAdjustedItem() { return nonAdjustedItem; }
        @Override
        public long getNonAdjustedItemDuration() { return nonAdjustedItemDuration; }
    }
    
    public BasicTotalMessageWorkrateItem() { }
    public BasicTotalMessageWorkrateItem(double receivedMessageCount, double sentMessageCount) {
        // Bytes written defaults to -1 when not given, and scale and merge treat that -1 like any
        // other value.
        this(receivedMessageCount, sentMessageCount, -1);
    }
    public BasicTotalMessageWorkrateItem(double receivedMessageCount, double sentMessageCount, double bytesWritten) {
        // The fixed name is what a rollup matches on when merging later reports into its result.
        super("TotalMessageWorkrate");
        this.receivedMessageCount = receivedMessageCount;
        this.sentMessageCount = sentMessageCount;
        this.bytesWritten = bytesWritten;
    }
            

    public double getReceivedMessageCount() {
        return receivedMessageCount;
    }

    public double getSentMessageCount() {
        return sentMessageCount;
    }

    public double getBytesWritten() {
        return bytesWritten;
    }

    public void merge(WorkrateItem target, double targetWeight) {
        TotalMessageWorkrateItem targetItem = (TotalMessageWorkrateItem) target;
        
        // Each field becomes a weighted average: old 100, target 200 and weight 0.4 give 0.6*100 +
        // 0.4*200 = 140.
        receivedMessageCount = AdjustmentHelper.mergeDouble(getReceivedMessageCount(), targetWeight, targetItem.getReceivedMessageCount());
        sentMessageCount = AdjustmentHelper.mergeDouble(getSentMessageCount(), targetWeight, targetItem.getSentMessageCount());
        bytesWritten = AdjustmentHelper.mergeDouble(getBytesWritten(), targetWeight, targetItem.getBytesWritten());
    }

    /**
     * mergeDouble with an old value of 0 reduces to weight times the value, so a weight of 2.0
     * turns 50 sent messages into 100.
     */
    @Override
    public void scale(double weight) {
        // all attributes are counts, so scale
        receivedMessageCount = AdjustmentHelper.mergeDouble(0, weight, getReceivedMessageCount());
        sentMessageCount = AdjustmentHelper.mergeDouble(0, weight, getSentMessageCount());
        bytesWritten = AdjustmentHelper.mergeDouble(0, weight, getBytesWritten());
    }
    
    @Override
    public WorkrateItem.WorkrateItemRollable createRollableCopy() {
        // Returns a new instance so that the later scale and merge calls change the copy and not
        // the item in the source report.
        return new BasicTotalMessageWorkrateItem(getReceivedMessageCount(), getSentMessageCount(), getBytesWritten());
    }

    public String toString() {
        return getClass().getSimpleName()+"["+getName()+"]  "+
            getSentMessageCount()+" messages sent, "+getReceivedMessageCount()+" messages received ";
    }
    
    
}
