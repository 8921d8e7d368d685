/*
 * Plots the maximum and the weighted mean mediation round-trip time, in milliseconds, across the
 * nodes a geography filter admits. A tooltip shows the mean, the max and a slowly moving average.
 * processUpdatedWorkrate reads the LPP item of each report and keeps per-node maxima in
 * maxByAddress and per-node means, weighted by sample count, in allNodesMean. allNodesMax rescans
 * maxByAddress to get the overall maximum. updateDataPoints plots both aggregates, records the
 * update time, and refreshes the rolling mean and the tooltip.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.SetMaxer;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.management.swt.filters.CdmNodeFilter;
import com.soltator.monterey.management.swt.filters.Filter;
import com.soltator.monterey.management.swt.filters.FilterableViewPartWithMemory;
import com.soltator.monterey.management.swt.widgets.UpdateableToolTip;
import com.soltator.monterey.network.lpp.LppWorkrateItem;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.WeightedSetAverager;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.swtchart.IAxis;

public class RealtimeRoundTripTimeGraph extends AbstractRealtimeMessageRateGraph {
    
    public static final String ID = "com.soltator.monterey.management.nodes.roundTripTimeGraphView";

    private final static Logger LOG = Loggers.getLogger(RealtimeRoundTripTimeGraph.class);
    
    private static String Y_AXIS_TITLE = "round-trip time (ms)";
    private static String X_AXIS_TITLE = "time";

    private static final String MAXTIME_SERIES = "max";
    private static final String MEANTIME_SERIES = "mean";

    /**
     * Holds the latest max for each source node in milliseconds. allNodesMax rescans this map, so
     * entries here must change together with its values.
     */
    private final Map<NodeId, Double> maxByAddress = new ConcurrentHashMap<NodeId, Double>();
    /**
     * Wall-clock milliseconds of the last plotted point. The initial -1 makes the tooltip report
     * data unavailable until the first update.
     */
    private long lastUpdate = -1;

    private double rollingMean = 0.0d;
    private long numUpdates = 0;
    
    private UpdateableToolTip toolTip;
    
    @Override
    protected void createSeries() {
        Display display = Display.getDefault();
        initialiseSeries(MAXTIME_SERIES, display.getSystemColor(SWT.COLOR_DARK_GREEN));
        initialiseSeries(MEANTIME_SERIES, display.getSystemColor(SWT.COLOR_DARK_BLUE));
    }

    private final WeightedSetAverager allNodesMean = new WeightedSetAverager("RTT-graph");

    private final SetMaxer allNodesMax = new SetMaxer() {
        @Override
        protected void recompute() {
            // Starts at Double.MIN_VALUE, the smallest positive double. With no tracked nodes, the
            // reported max is that near-zero value.
            this.max = Double.MIN_VALUE;
            for (Double mi : maxByAddress.values()) {
                if (mi > this.max) {
                    this.max = mi;
                }
            }
        }
    };

    public static class ViewPart extends FilterableViewPartWithMemory {
        public static final String ID = "com.soltator.monterey.management.nodes.roundTripTimeGraphView";

        @Override
        protected Filter<NodeRecord> createLocalFilter() {
            return CdmNodeFilter.forGeographies();
        }

        @Override
        public void createPartControl(Composite parent) {
            super.createPartControl(parent);

            IMenuManager parentMenu = getViewSite().getActionBars().getMenuManager();
            parentMenu.add(getFilterMenu(parentMenu));
        }

        @Override
        protected Control createControl(Composite parent, Filter<NodeRecord> filter) {
            return new RealtimeRoundTripTimeGraph(parent, filter);
        }
    }

    public RealtimeRoundTripTimeGraph(Composite parent, Filter<NodeRecord> filter) {
        super(parent, filter);

        // Hides the chart title and labels the first x and y axes instead.
        getTitle().setVisible(false);
        
        IAxis xAxis = getAxisSet().getXAxes()[0];
        IAxis yAxis = getAxisSet().getYAxes()[0];
        xAxis.getTitle().setText(X_AXIS_TITLE);
        yAxis.getTitle().setText( Y_AXIS_TITLE);

        // The tooltip takes its text from getPerformanceText each time updateDataPoints calls
        // updateMessage.
        toolTip = new UpdateableToolTip( getPlotArea(), true) {
            @Override
            public String getMessage() {
                return getPerformanceText();
            }
        };
        
    }
    
    @Override
    protected boolean processUpdatedWorkrate(WorkrateReport report) {
        // Only the first LPP item that carries RTT data is used. An LPP item with zero
        // immediate-response requests clears the node's entries, and the loop moves on to any
        // later item.
        for (WorkrateItem item : report) {
            if (item instanceof LppWorkrateItem) {
                if (Double.compare(((LppWorkrateItem) item).getMediationRequestsWithImmediateResponseCount(), 0.0d) == 0) {
                    // case 1, the report has no RTT data
                    allNodesMean.remove(report.getSourceNodeAddress());
                    Double oldNodeMax = maxByAddress.remove(report.getSourceNodeAddress());
                    if (oldNodeMax != null) {
                        allNodesMax.remove(oldNodeMax);
                    }
                    continue;
                } else {
                    // case 2, the report has RTT data from one node
                    double newNodeMax = ((LppWorkrateItem) item).getMaxRoundTripTime() / 1000000.0d;
                    Double oldNodeMax = maxByAddress.put(report.getSourceNodeAddress(), newNodeMax);
                    double newNodeMean = ((LppWorkrateItem) item).getMeanRoundTripTime() / 1000000.0d;
                    double newNodeSampleSize = ((LppWorkrateItem) item).getMediationRequestsWithImmediateResponseCount();
                    // The immediate-response count is passed as this node's sample size alongside
                    // its mean.
                    allNodesMean.put(report.getSourceNodeAddress(), newNodeMean, newNodeSampleSize);
                    if (oldNodeMax != null) {
                        allNodesMax.replace(oldNodeMax, newNodeMax);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean processRemoval(NodeId nr, Date d) {
        try {
            boolean result = allNodesMean.contains(nr);
            // If the node has no stored max, remove returns null and unboxing it throws the
            // NullPointerException caught below. The method then returns false.
            allNodesMax.remove(maxByAddress.remove(nr).doubleValue());
            allNodesMean.remove(nr);
            return result;
        } catch (NullPointerException e) {
            return false;
        }
    }

    @Override
    protected void updateDataPoints(Date d) {
        addDataPoint(MAXTIME_SERIES, d, allNodesMax.getMax());
        addDataPoint(MEANTIME_SERIES, d, allNodesMean.getAverage());
        lastUpdate = System.currentTimeMillis();
        numUpdates++;
        // A rolling mean at or near zero is first seeded with the current average, so it does not
        // climb slowly up from zero.
        if (rollingMean <= 0.000000001d) {
            rollingMean = allNodesMean.getAverage();
        }
        // Applies exponential smoothing with weight 0.01. For example, a rolling mean of 10 ms and
        // a current average of 20 ms give 0.99 × 10 + 0.01 × 20 = 10.1 ms.
        rollingMean = 0.99d * rollingMean + 0.01d * allNodesMean.getAverage();
        toolTip.updateMessage();
    }

    public String getPerformanceText() {
        // If sixty seconds pass without a plotted point, the tooltip switches to the unavailable
        // message. This also covers the initial -1.
        if (lastUpdate + 60000 < System.currentTimeMillis()) { // not updated recently, dont display performance data
            return "RTT data unavailable";
        }
        // Each millisecond value is scaled back to nanoseconds and truncated to long for
        // makeTimeStringNano.
        return new StringBuilder("RTT mean ").append(TimeUtils.makeTimeStringNano((long) (1000000.0d * allNodesMean.getAverage())))
                .append("\n")
                .append("max ").append(TimeUtils.makeTimeStringNano((long) (1000000.0d * allNodesMax.getMax())))
                .append("\n")
        .append("rolling mean ").append(TimeUtils.makeTimeStringNano((long) (1000000.0d * rollingMean))).toString();

    }
}
