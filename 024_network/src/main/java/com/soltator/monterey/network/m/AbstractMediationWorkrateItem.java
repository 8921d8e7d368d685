/*
 * Carries three double counters for mediation workrate: received requests, sent responses and sent
 * broadcasts. It combines items through merge and scale, both of which hand the arithmetic to
 * AdjustmentHelper.mergeDouble. Nested classes fix the item name: a mediator total under a
 * constant name, and a per-segment item named by MediationWorkrateItemNames.nameForSegment. The
 * segment adjusted variant rescales the wrapped item's counts once, at construction, with
 * AdjustmentHelper.adjust between two durations. The mediator total adjusted variant instead
 * overrides the getters, so each read recomputes from the wrapped item plus a list of recorded
 * deltas.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;
import com.soltator.monterey.network.basic.DmnLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public abstract class AbstractMediationWorkrateItem extends BasicWorkrateItem implements MediationWorkrateItem {

    /**
     * For dmn1, by default the metrics collected are:
     * 
     * - received message count (from routes, clients or container)
     * - sent response count (to routes, clients or container)
     * - sent broadcast count
     * 
     * For disambiguation of totals in the absence of subclassing, names are pointfixed even if it's not the best naming.
     * Their meanings are case depended, but the class of item will make things clear.
     */

    private static final long serialVersionUID = -1609028933339252637L;

    /** Number of messages received by the processor */
    private double receivedRequestCount;

    /** Number of messages sent by the processor */
    private double sentResponseCount;

    /** Number of broadcast messages sent by the processor */
    private double sentBroadcastCount;

    /**
     * Leaves all three counters at 0.0 and passes no name up from here.
     */
    protected AbstractMediationWorkrateItem() {
    }

    protected AbstractMediationWorkrateItem(final String name) {
        super(name);
    }

    /**
     * Copies the counts as given; the first count parameter becomes the received request count.
     */
    protected AbstractMediationWorkrateItem(final String name, final double receivedMessageCount, final double sentResponseCount,
            final double sentBroadcastCount) {
        super(name);
        this.receivedRequestCount = receivedMessageCount;
        this.sentResponseCount = sentResponseCount;
        this.sentBroadcastCount = sentBroadcastCount;
    }

    public double getReceivedRequestCount() {
        return receivedRequestCount;
    }

    public double getSentResponseCount() {
        return sentResponseCount;
    }

    public double getSentBroadcastCount() {
        return sentBroadcastCount;
    }

    /**
     * Casts target to MediationWorkrateItem, so a WorkrateItem of any other kind fails with
     * ClassCastException. Each counter becomes mergeDouble of this item's value, targetWeight and
     * the target's value. Inputs are read through the getters, so a subclass that overrides them
     * supplies its recomputed values, while the results are written to the fields.
     */
    public void merge(WorkrateItem target, double targetWeight) {
        MediationWorkrateItem mt = (MediationWorkrateItem) target;

        receivedRequestCount = AdjustmentHelper.mergeDouble(getReceivedRequestCount(), targetWeight, mt.getReceivedRequestCount());
        sentResponseCount = AdjustmentHelper.mergeDouble(getSentResponseCount(), targetWeight, mt.getSentResponseCount());
        sentBroadcastCount = AdjustmentHelper.mergeDouble(getSentBroadcastCount(), targetWeight, mt.getSentBroadcastCount());
    }

    /**
     * Uses the merge helper with a zero base and this item's value on the weighted side, as if
     * this item were merged with the given weight into an empty one.
     */
    public void scale(double weight) {
        receivedRequestCount = AdjustmentHelper.mergeDouble(0, weight, getReceivedRequestCount());
        sentResponseCount = AdjustmentHelper.mergeDouble(0, weight, getSentResponseCount());
        sentBroadcastCount = AdjustmentHelper.mergeDouble(0, weight, getSentBroadcastCount());
    }

    @Override
    public String toString() {
        // Reads the fields, not the getters. A total item with 3, 2 and 0 prints
        // "BasicMediatorTotalWorkrateItem[MediatorTotalWorkrate] 3.0 requests received, 2.0
        // responses sent, 0.0 broadcasts sent".
        StringBuffer buf = new StringBuffer(getClass().getSimpleName()).append("[").append(getName()).append("] ");
        buf.append(receivedRequestCount).append(" requests received, ");
        buf.append(sentResponseCount).append(" responses sent, ");
        buf.append(sentBroadcastCount).append(" broadcasts sent");

        return buf.toString();
    }

    /**
     * Mediator-wide counters, always under NAME, which has the same text as
     * MediatorTotalWorkrateItem.NAME; createRollableCopy builds a new item with the same three
     * counts.
     */
    public static class BasicMediatorTotalWorkrateItem extends AbstractMediationWorkrateItem implements MediatorTotalWorkrateItem, WorkrateItemRollable, WorkrateItemToRollable {

        private static final long serialVersionUID = -6296730031521777008L;

        public static final String NAME = "MediatorTotalWorkrate";

        public BasicMediatorTotalWorkrateItem() {
            super(NAME);
        }

        public BasicMediatorTotalWorkrateItem(final double receivedMessageCount, final double sentResponseCount, final double sentBroadcastCount) {
            super(NAME, receivedMessageCount, sentResponseCount, sentBroadcastCount);
        }

        public WorkrateItemRollable createRollableCopy() {
            return new BasicMediatorTotalWorkrateItem(getReceivedRequestCount(), getSentResponseCount(), getSentBroadcastCount());
        }

    }

    /**
     * Per-segment counters: the item name is derived from the segment name, and the raw segment
     * name is kept separately for getSegmentName.
     */
    public static class BasicSegmentWorkrateItem extends AbstractMediationWorkrateItem implements SegmentWorkrateItem, WorkrateItemRollable, WorkrateItemToRollable {

        private static final long serialVersionUID = -6296730031521777008L;

        /**
         * No name is passed up and segment stays null, so getSegmentName returns null for an item
         * built this way.
         */
        public BasicSegmentWorkrateItem() {
        }

        private String segment;

        public BasicSegmentWorkrateItem(String segmentName, double receivedMessageCount, double sentResponseCount, double sentBroadcastCount) {
            super(MediationWorkrateItemNames.nameForSegment(segmentName), receivedMessageCount, sentResponseCount, sentBroadcastCount);
            this.segment = segmentName;
        }

        public String getSegmentName() {
            return segment;
        }

        /**
         * The copy is rebuilt from the raw segment name, so its item name is derived again by
         * nameForSegment rather than copied.
         */
        public WorkrateItemRollable createRollableCopy() {
            return new BasicSegmentWorkrateItem(segment, getReceivedRequestCount(), getSentResponseCount(), getSentBroadcastCount());
        }

    }

    /**
     * Segment counters rescaled from one duration to another; the rescaled values are fixed at
     * construction, and only the source item and its duration are kept.
     */
    public static class SegmentWorkrateItemAdjusted extends AbstractMediationWorkrateItem implements SegmentWorkrateItem, WorkrateItemAdjusted {

        private static final long serialVersionUID = 1L;
        private SegmentWorkrateItem nonAdjustedItem;
        private long nonAdjustedItemDuration;

        public SegmentWorkrateItemAdjusted() {
            super();
        }

        /**
         * Each count is passed through AdjustmentHelper.adjust(count, nonAdjustedItemDuration,
         * adjustedItemDuration); adjustedItemDuration is used only here and is not stored.
         */
        public SegmentWorkrateItemAdjusted(SegmentWorkrateItem nonAdjustedItem, long nonAdjustedItemDuration, long adjustedItemDuration) {
            super(MediationWorkrateItemNames.nameForSegment(nonAdjustedItem.getSegmentName()), AdjustmentHelper.adjust(nonAdjustedItem
                    .getReceivedRequestCount(), nonAdjustedItemDuration, adjustedItemDuration), AdjustmentHelper.adjust(nonAdjustedItem.getSentResponseCount(),
                    nonAdjustedItemDuration, adjustedItemDuration), AdjustmentHelper.adjust(nonAdjustedItem.getSentBroadcastCount(), nonAdjustedItemDuration,
                    adjustedItemDuration));

            this.nonAdjustedItem = nonAdjustedItem;
            this.nonAdjustedItemDuration = nonAdjustedItemDuration;
        }

        public SegmentWorkrateItem getNonAdjustedItem() {
            return nonAdjustedItem;
        }

        public long getNonAdjustedItemDuration() {
            return nonAdjustedItemDuration;
        }

        /**
         * Reads the name from the wrapped item, so it needs the three-argument constructor; after
         * the no-argument one, nonAdjustedItem is null.
         */
        public String getSegmentName() {
            return nonAdjustedItem.getSegmentName();
        }
    }

    public static class MediatorTotalWorkrateItemAdjusted extends AbstractMediationWorkrateItem implements MediatorTotalWorkrateItem, WorkrateItemAdjusted {

        private static final long serialVersionUID = 1L;
        private MediatorTotalWorkrateItem nonAdjustedItem;
        private long nonAdjustedItemDuration;

        public MediatorTotalWorkrateItemAdjusted() {
            super();
        }

        /**
         * Copies the wrapped item's counts unchanged into the fields. The overridden getters never
         * read these copies, but merge writes to them and toString prints them.
         */
        public MediatorTotalWorkrateItemAdjusted(MediatorTotalWorkrateItem nonAdjustedItem, long nonAdjustedItemDuration) {
            super(MediatorTotalWorkrateItem.NAME, nonAdjustedItem.getReceivedRequestCount(), nonAdjustedItem.getSentResponseCount(), nonAdjustedItem
                    .getSentBroadcastCount());

            this.nonAdjustedItem = nonAdjustedItem;
            this.nonAdjustedItemDuration = nonAdjustedItemDuration;
        }

        public MediatorTotalWorkrateItem getNonAdjustedItem() {
            return nonAdjustedItem;
        }

        public long getNonAdjustedItemDuration() {
            return nonAdjustedItemDuration;
        }

        /**
         * The long duration is widened to double to share the array with the counts, which is why
         * applyAdjustments casts it back to long.
         */
        public void addAdjustment(long deltaDuration, double deltaRequestCount, double deltaSentResponseCount, double deltaSentBroadcastCount) {
            adjustments.add(new double[] { deltaDuration, deltaRequestCount, deltaSentResponseCount, deltaSentBroadcastCount });
        }

        /** First element is the duration, second the deltaRequestCount, third the deltaSentResponseCount */
        List<double[]> adjustments = new ArrayList<double[]>();

        /** index selects the delta to apply: 1 requests, 2 responses, 3 broadcasts */
        protected double applyAdjustments(double input, int index) {
            // Each record's delta is converted with AdjustmentHelper.adjust(delta, that record's
            // duration, the wrapped item's duration) and added in insertion order. With no
            // records, the input comes back unchanged, so the getters equal the wrapped item's
            // counts.
            for (double[] adj : adjustments) {
                input += AdjustmentHelper.adjust(adj[index], (long) adj[0], getNonAdjustedItemDuration());
                // The message is concatenated only when FINEST is enabled, so ordinary reads build
                // no string.
                if (DmnLoggers.TRANSITIONS_AT_CONTROL.isLoggable(Level.FINEST)) {
                    DmnLoggers.TRANSITIONS_AT_CONTROL.finest("applying adjustments to M workrate, total "
                            + nonAdjustedItem.getReceivedRequestCount() + "/" + getNonAdjustedItemDuration() + " delta " + adj[1] + "/" + adj[0]
                            + ", result " + input + "/" + getNonAdjustedItemDuration());
                }
            }

            return input;
        }

        @Override
        public double getReceivedRequestCount() {
            return applyAdjustments(nonAdjustedItem.getReceivedRequestCount(), 1);
        }

        @Override
        public double getSentResponseCount() {
            return applyAdjustments(nonAdjustedItem.getSentResponseCount(), 2);
        }

        @Override
        public double getSentBroadcastCount() {
            return applyAdjustments(nonAdjustedItem.getSentBroadcastCount(), 3);
        }
    }
}
