/*
 * Holds one LPP workrate sample: a sample count, min, max and mean round-trip times, and counts of
 * sent requests, received responses and received broadcasts. Items can be merged with a weight,
 * scaled, or copied so the copy can be rolled into others. In merge, the sample count weights the
 * mean round-trip time, and the counts are combined through
 * WorkrateItem.AdjustmentHelper.mergeDouble.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;

public class BasicLppWorkrateItem extends BasicWorkrateItem implements LppWorkrateItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {

    private static final long serialVersionUID = 5065822728240474930L;
    
    /**
     * Returned by getMediationRequestsWithImmediateResponseCount and used as the weight for
     * averaging meanRoundTripTime in merge.
     */
    private double sampleSize;
    private long minRoundTripTime;
    private long maxRoundTripTime;
    private long meanRoundTripTime;
    private double mediationRequestCount; 
    private double mediationResponseCount; 
    private double mediationBroadcastCount;
    
    public BasicLppWorkrateItem() {
    }
    
    /**
     * The public form fixes the item name to "LppWorkrate"; subclasses can pick another name
     * through the protected constructor.
     */
    public BasicLppWorkrateItem(double sampleSize, long minRoundTripTime, long maxRoundTripTime, long meanRoundTripTime, double mediationRequestCount, double mediationResponseCount, double broadcastCount) {
        this("LppWorkrate", sampleSize, minRoundTripTime, maxRoundTripTime, meanRoundTripTime, mediationRequestCount, mediationResponseCount, broadcastCount);
    }

    protected BasicLppWorkrateItem(String name, double size, long minRoundTripTime, long maxRoundTripTime, long meanRoundTripTime, double reqCount, double responseCount, double broadcastCount) {
        super(name);
        this.sampleSize = size;
        this.minRoundTripTime = minRoundTripTime;
        this.maxRoundTripTime = maxRoundTripTime;
        this.meanRoundTripTime = meanRoundTripTime;
        this.mediationRequestCount = reqCount;
        this.mediationResponseCount = responseCount;
        this.mediationBroadcastCount = broadcastCount;
    }

    public double getMediationRequestsWithImmediateResponseCount() {
        return sampleSize;
    }
    
    public long getMinRoundTripTime() {
        return minRoundTripTime;
    }
    
    public long getMaxRoundTripTime() {
        return maxRoundTripTime;
    }
    
    public long getMeanRoundTripTime() {
        return meanRoundTripTime;
    }
    
    public double getSentRequestCount() {
        return mediationRequestCount;
    }
    
    public double getReceivedResponseCount() {
        return mediationResponseCount;
    }
    
    public double getReceivedBroadcastCount() {
        return mediationBroadcastCount;
    }
    
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getSimpleName())
                .append("[").append(getName()).append("] for ");
        buf.append(getMediationRequestsWithImmediateResponseCount()).append(" samples, RoundTripTime is ");
        buf.append(getMinRoundTripTime()).append("/");
        buf.append(getMaxRoundTripTime()).append("/");
        buf.append(getMeanRoundTripTime()).append("/");
        buf.append(" min/max/mean");
        return buf.toString();
    }

    /**
     * Min and max are combined directly, and the mean becomes a sample-weighted average. With this
     * item at 10 samples and mean 100, the target at 30 samples and mean 200, and weight 0.5:
     * denom = 5 + 15 = 20, numerator = 500 + 3000 = 3500, so the mean becomes 175.
     */
    public void merge(WorkrateItem target, double targetWeight) {
        // The target must implement LppWorkrateItem; any other item makes this cast throw
        // ClassCastException.
        LppWorkrateItem lpp2 = (LppWorkrateItem) target;

        minRoundTripTime = Math.min(getMinRoundTripTime(), lpp2.getMinRoundTripTime());
        maxRoundTripTime = Math.max(getMaxRoundTripTime(), lpp2.getMaxRoundTripTime());
        
        double denom = ((1-targetWeight) * getMediationRequestsWithImmediateResponseCount() + targetWeight * lpp2.getMediationRequestsWithImmediateResponseCount());
        // When both weighted sample counts are zero (or the total is negative), the mean is set to
        // 0 to avoid dividing by zero.
        if (denom > 0) {
            meanRoundTripTime = Math.round(((1-targetWeight) * ((double)getMeanRoundTripTime()) * getMediationRequestsWithImmediateResponseCount() + targetWeight * ((double)lpp2.getMeanRoundTripTime()) * lpp2.getMediationRequestsWithImmediateResponseCount()) / denom);
        } else {
            meanRoundTripTime = 0;
        }

        // The sample count is replaced only after the mean has been computed, because the mean
        // formula reads the old count from this item.
        sampleSize = WorkrateItem.AdjustmentHelper.mergeDouble(getMediationRequestsWithImmediateResponseCount(), targetWeight, lpp2.getMediationRequestsWithImmediateResponseCount()); 
        mediationRequestCount = WorkrateItem.AdjustmentHelper.mergeDouble(getSentRequestCount(), targetWeight, lpp2.getSentRequestCount());
        mediationResponseCount = WorkrateItem.AdjustmentHelper.mergeDouble(getReceivedResponseCount(), targetWeight, lpp2.getReceivedResponseCount());
        mediationBroadcastCount = WorkrateItem.AdjustmentHelper.mergeDouble(getReceivedBroadcastCount(), targetWeight, lpp2.getReceivedBroadcastCount());
    }
    
    /**
     * Scales only the sample count and the three message counts; min, max and mean round-trip
     * times stay as they are.
     */
    public void scale(double weight) {
        sampleSize = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getMediationRequestsWithImmediateResponseCount()); 
        mediationRequestCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getSentRequestCount());
        mediationResponseCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getReceivedResponseCount());
        mediationBroadcastCount = WorkrateItem.AdjustmentHelper.mergeDouble(0, weight, getReceivedBroadcastCount());
    }

    /**
     * Returns a new item with the same name and values, so merging into the copy leaves this item
     * unchanged.
     */
    public WorkrateItem.WorkrateItemRollable createRollableCopy() {
        return new BasicLppWorkrateItem(getName(), getMediationRequestsWithImmediateResponseCount(), getMinRoundTripTime(), getMaxRoundTripTime(), getMeanRoundTripTime(), getSentRequestCount(), getReceivedResponseCount(), getReceivedBroadcastCount());
    }
}
