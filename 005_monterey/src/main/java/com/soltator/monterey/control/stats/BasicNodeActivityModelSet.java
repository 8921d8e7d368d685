package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The activity models of one node, fed with the node's reports through
 * {@link #updateOnWorkrate(WorkrateReport)} and {@link #updateOnMachineLoad(MachineLoadReport)}.
 * <p>
 * The last-known model gives the latest reports; the rolled-up model combines the workrate reports
 * of the last {@link #ROLLED_UP_PERIOD} millis (see {@link WorkrateRoller}); the predicted model is
 * the rolled-up one unless a subclass supplies its own.
 */
public class BasicNodeActivityModelSet implements NodeActivityModelSet {

    /** The period (millis) covered by the rolled-up workrate. */
    public static final long ROLLED_UP_PERIOD = 30*1000;

    private final NodeRecord nodeRecord;
    /**
     * The roller builds the rolled-up report and also decides which held reports have expired.
     */
    private final WorkrateRoller roller = new WorkrateRoller(ROLLED_UP_PERIOD);
    /** Recent workrate reports, most recent first. */
    private final LinkedList<WorkrateReport> recentWorkrates = new LinkedList<WorkrateReport>();
    /**
     * Volatile so that other threads reading a model see the latest report. Null until the first
     * report of each kind arrives.
     */
    private volatile WorkrateReport lastWorkrate;
    private volatile MachineLoadReport lastMachineLoad;

    private final NodeActivityModelFacadeAbstract lastKnown = new NodeActivityModelFacadeAbstract(this) {
        @Override public MachineLoadReport getMachineLoad() { return lastMachineLoad; }
        @Override public WorkrateReport getNodeWorkrate() { return lastWorkrate; }
    };

    private final NodeActivityModelFacadeAbstractCaching rolledUp = new NodeActivityModelFacadeAbstractCaching(this) {
        // Only the workrate is rolled up; the rolled-up model uses the machine load exactly as
        // last reported.
        @Override protected MachineLoadReport recomputeMachineLoadNonEmpty() {
            return lastMachineLoad;
        }
        @Override protected WorkrateReport recomputeWorkrateNonEmpty() {
            // The list is copied under the lock, so the roller works on a stable list while
            // updateOnWorkrate may be changing the original.
            synchronized (recentWorkrates) {
                return roller.makeRollUp(new ArrayList<WorkrateReport>(recentWorkrates));
            }
        }
    };

    public BasicNodeActivityModelSet(NodeRecord nodeRecord) {
        this.nodeRecord = nodeRecord;
    }

    @Override
    public NodeRecord getNodeRecord() {
        return nodeRecord;
    }

    @Override
    public NodeActivityModelFacadeAbstract activityLastKnown() {
        return lastKnown;
    }

    @Override
    public NodeActivityModelFacadeAbstract activityRolledUp() {
        return rolledUp;
    }

    @Override
    public NodeActivityModelFacadeAbstract activityPredicted() {
        // The same object as the rolled-up model. The update methods compare by identity, so this
        // model is not updated twice.
        return rolledUp;
    }

    /**
     * Records the report, drops reports received more than one roll-up period before it, and
     * updates the derived models.
     */
    public void updateOnWorkrate(WorkrateReport report) {
        synchronized (recentWorkrates) {
            // Added at the front to keep the list newest first.
            recentWorkrates.addFirst(report);
            for (Iterator<WorkrateReport> i = recentWorkrates.iterator(); i.hasNext(); ) {
                // Every held report, the new one included, is checked against the new report's
                // receipt time. For example, with the 30 000 ms period, a report received at 0 may
                // go once one received at 31 000 arrives.
                if (roller.canExpire(report.getReportReceiptTime(), i.next().getReportReceiptTime())) {
                    i.remove();
                }
            }
        }
        // Must be set before the models update: hasWorkrate() checks it, and on the first report
        // the models would otherwise stay null.
        lastWorkrate = report;
        rolledUp.updateOnWorkrate();
        // A subclass may supply its own predicted model. When it is just rolledUp, it has already
        // been updated above.
        if (activityPredicted() != rolledUp) {
            activityPredicted().updateOnWorkrate();
        }
    }

    public void updateOnMachineLoad(MachineLoadReport report) {
        // Set first, because hasMachineLoad() and the rolled-up recompute both read it.
        lastMachineLoad = report;
        rolledUp.updateOnMachineLoad();
        if (activityPredicted() != rolledUp) {
            activityPredicted().updateOnMachineLoad();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+nodeRecord+"]";
    }

    /**
     * A model of the node's activity, backed by the reports held in the model set.
     */
    public static abstract class NodeActivityModelFacadeAbstract implements NodeActivityModel {

        private final BasicNodeActivityModelSet modelSet;

        public NodeActivityModelFacadeAbstract(BasicNodeActivityModelSet modelSet) {
            this.modelSet = modelSet;
        }

        public NodeRecord getNodeRecord() {
            return modelSet.getNodeRecord();
        }

        /**
         * True once any workrate report has been recorded.
         */
        protected boolean hasWorkrate() {
            return modelSet.lastWorkrate != null;
        }

        protected boolean hasMachineLoad() {
            return modelSet.lastMachineLoad != null;
        }

        /** Called when the node's workrate changed; nothing to do unless derived values are kept. */
        public void updateOnWorkrate() {
        }

        /** Called when the node's machine load changed; nothing to do unless derived values are kept. */
        public void updateOnMachineLoad() {
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()+"["+getNodeRecord()+"]";
        }
    }

    /**
     * A model whose values are derived from the node's reports and kept until the next update:
     * {@link #updateOnWorkrate()} and {@link #updateOnMachineLoad()} recompute them (as null while
     * the node has not reported).
     */
    public static abstract class NodeActivityModelFacadeAbstractCaching extends NodeActivityModelFacadeAbstract {

        /**
         * Volatile so readers see the latest recompute without taking the lock that the update
         * methods hold.
         */
        private volatile WorkrateReport workrate;
        private volatile MachineLoadReport machineLoad;

        public NodeActivityModelFacadeAbstractCaching(BasicNodeActivityModelSet modelSet) {
            super(modelSet);
        }

        /** Only called when the node has reported its workrate. */
        protected abstract WorkrateReport recomputeWorkrateNonEmpty();

        /** Only called when the node has reported its machine load. */
        protected abstract MachineLoadReport recomputeMachineLoadNonEmpty();

        @Override
        public WorkrateReport getNodeWorkrate() {
            return workrate;
        }

        @Override
        public MachineLoadReport getMachineLoad() {
            return machineLoad;
        }

        @Override
        public synchronized void updateOnWorkrate() {
            // Synchronized, so recomputes of one model run one at a time.
            workrate = hasWorkrate() ? recomputeWorkrateNonEmpty() : null;
        }

        @Override
        public synchronized void updateOnMachineLoad() {
            machineLoad = hasMachineLoad() ? recomputeMachineLoadNonEmpty() : null;
        }
    }
}
