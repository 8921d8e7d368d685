package com.soltator.monterey.control.workrate.api;

import java.io.Serializable;

public interface WorkrateItem extends Serializable {
    /** An object which wants to be added to a rollup can implement this,
     * which says it can create a rollable version of itself */
    public interface WorkrateItemToRollable extends WorkrateItem {
        WorkrateItemRollable createRollableCopy();
    }

    /** An object which can be included in a rollup,
     * having been created by a {@link WorkrateItemToRollable}
     */
    public static interface WorkrateItemRollable extends WorkrateItem {
        /** Scales this item as if we fell into a time period such as the
         * given weight should be used when merging it into a full rollup.
         * Typically multiplies all values by the given (double) factor.
         */
        void scale(double weight);
        /** Merges the given target with us, with the given weight.
         * Typically this is applied as if we are being merged with 1-weight (that much value)
         * and the target (that much value).
         */
        void merge(WorkrateItem target, double targetWeight);
    }

    public static class AdjustmentHelper {
        public static double adjust(double preAdjustmentCount, long preAdjustmentTime, long postAdjustmentTime) {
            // A zero time on either side gives 0, which avoids dividing by zero when the old time
            // is 0.
            if (preAdjustmentTime==0 || postAdjustmentTime==0) return 0;
            // Scales a count by the ratio of times: 10 counted over 30 becomes 20 over 60.
            return 1.0d*preAdjustmentCount*postAdjustmentTime/preAdjustmentTime;
        }

        public static int adjustRound(int preAdjustmentCount, long preAdjustmentTime, long postAdjustmentTime) {
            if (preAdjustmentTime==0 || postAdjustmentTime==0) return 0;
            // The cast truncates toward zero, so 2.9 becomes 2 despite the method name.
            return (int) (1.0d*preAdjustmentCount*postAdjustmentTime/preAdjustmentTime);
        }

        /** Merges the new value with the old value, giving the new value the given weight
         * and the old value the remaining (1-weight).
         */
        public static int mergeInt(int oldValue, double newValueWeight, int newValue) {
            // With weight 0.25, old 10 and new 20, the result is 12.5, rounded to 13.
            return (int) Math.round( (1.0d-newValueWeight)*oldValue + newValueWeight*newValue );
        }
        /** as mergeInt */
        public static long mergeLong(long oldValue, double newValueWeight, long newValue) {
            return Math.round( (1.0d-newValueWeight)*oldValue + newValueWeight*newValue );
        }
        /** as mergeInt */
        public static double mergeDouble(double oldValue, double newValueWeight, double newValue) {
            return (1.0d-newValueWeight)*oldValue + newValueWeight*newValue;
        }
    }

    /** An item which encapsulates another item after an adjustment;
     * {@link #getNonAdjustedItem()} gives the original item. */
    public static interface WorkrateItemAdjusted extends WorkrateItem {
        WorkrateItem getNonAdjustedItem();
        long getNonAdjustedItemDuration();
    }

    /** gets the name of the item, which is typically compared with other items to know
     * whether they are really similar.
     */
    public String getName();

}
