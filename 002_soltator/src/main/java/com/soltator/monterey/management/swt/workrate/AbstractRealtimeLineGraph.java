/*
 * Base for live line charts that show the last minute of data. createChartContents styles the
 * title and axes, lets the subclass create its series, and sets point and period limits. Updates
 * arrive through updateAsync, which refreshes a single re-runnable display task that calls
 * updateDisplay. That method asks the subclass whether new data exists and, if so, has it add
 * points stamped with the current time. It then trims each series by time, recomputes both axis
 * ranges and redraws. Also nested here are SummationHelper, which keeps a running total of the
 * latest value per key, and ChartViewPart, which hosts one such chart in a workbench view.
 */
package com.soltator.monterey.management.swt.workrate;

import com.soltator.monterey.management.swt.ManagementConsoleGui;
import com.soltator.util.CloudsoftColor;
import com.soltator.utils.eclipse.swt.DisplayHelpers;
import com.soltator.utils.eclipse.swt.NewDuplicateViewInstanceAction;
import com.soltator.utils.eclipse.swt.chart.CleanRangeComputer;
import com.soltator.utils.eclipse.swt.chart.RealtimeLineGraph;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.swtchart.IAxis;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;
import org.swtchart.Range;

public abstract class AbstractRealtimeLineGraph extends RealtimeLineGraph {

    public AbstractRealtimeLineGraph(Composite parent) {
        super(parent);
    }
    
    @Override
    public void createChartContents() {
        Display display = Display.getDefault();
        Color foregroundColor = ManagementConsoleGui.getInstance().getColorRegistry().getSwtColor(display, 
                CloudsoftColor.rgb(96, 96, 96));
        
        // Title of the chart
        getTitle().setForeground(foregroundColor);
        // The title is coloured but hidden. The legend shown below identifies the series instead.
        getTitle().setVisible(false);
         
        // Axes
        IAxis xAxis = getAxisSet().getXAxes()[0];
        IAxis yAxis = getAxisSet().getYAxes()[0];
        
        xAxis.getTitle().setText(getXAxisTitle());
        xAxis.getTitle().setForeground(foregroundColor);
        xAxis.getTick().setForeground(foregroundColor);
        
        yAxis.getTitle().setText(getYAxisTitle());
        yAxis.getTitle().setForeground(foregroundColor);
        yAxis.getTick().setForeground(foregroundColor);

        // Series are created after the axes are styled and before the limits are set. Subclasses
        // add their series here and can then style them with initialiseSeries.
        createSeries();
        
        setMaxDataPointsPerSeries(480, 500);
        // 60 * 1000 = 60000 ms, the same width as the x-axis window set in recomputeRanges.
        setMaxPeriod(60 * 1000L);
        
        getLegend().setVisible(true);
    }

    protected abstract String getYAxisTitle();

    protected String getXAxisTitle() {
        return "time";
    }

    protected abstract void createSeries();
    
    /**
     * Expects the name of a series the subclass has already created. It hides point symbols so
     * only the line is drawn, then applies the given colour.
     */
    protected void initialiseSeries(String seriesName, Color color) {
        ILineSeries series = getSeries(seriesName);
        series.setSymbolType(ILineSeries.PlotSymbolType.NONE);
        series.setLineColor(color);
    }
    
    /**
     * Called from updateDisplay before the per-series trimming, so new points are included in that
     * pass. All points added in one pass share the single Date taken here.
     */
    protected void processUpdatesNonDisplay() {
        if (needsUpdating()) {
            updateDataPoints(new Date());
        }
    }

    protected abstract boolean needsUpdating();

    protected abstract void updateDataPoints(Date now);
    
    /**
     * There is one task instance per chart, so every updateAsync call refreshes the same task
     * rather than creating a new one.
     */
    DisplayHelpers.ReRunnableDisplayTask updateAsync = new DisplayHelpers.ReRunnableDisplayTask(new Runnable() {
        public void run() {
            updateDisplay();
    }});
    public void updateAsync() {
        updateAsync.refresh();
    }
        
    CleanRangeComputer rangeComputer = CleanRangeComputer.newDefaultForLineGraphs();
    
    public void updateDisplay() {
        // An asynchronous refresh can arrive after the widget is disposed. The early return keeps
        // the later steps away from disposed resources.
        if (isDisposed()) {
            return;
        }
        
        // The order matters: new data is added first, then each series is trimmed by time, then
        // the ranges are computed from the result, and only then is the chart redrawn.
        processUpdatesNonDisplay();
        processUpdatesDisplay();
        recomputeRanges();
        redraw();
    }

    protected void processUpdatesDisplay() {
        for (ISeries s : seriesSet.values()) { 
            updateDataSeriesForTime(s);
        }
    }
    
    protected void recomputeRanges() {
        // The y range comes from computeYRange, rounded by the range computer. The x axis is fixed
        // to the 60000 ms ending now, e.g. [T-60000, T] for current time T.
        Range r = rangeComputer.computeCleanRange(computeYRange());
        getAxisSet().getYAxes()[0].setRange(r);
        getAxisSet().getXAxes()[0].setRange(new Range(System.currentTimeMillis()-60000, System.currentTimeMillis()));
    }
    
    /**
     * Only the y arrays are replaced with empty ones.
     */
    public void clearAllSeries() { for (ISeries s : seriesSet.values()) s.setYSeries(new double[0]); }
    
    /**
     * Holds the last value reported for each key and a total equal to their sum. For example,
     * add(a,3) returns 3, add(b,2) returns 5, add(a,1) returns 3 (5 - 3 + 1), remove(b) returns 1,
     * and removing an unknown key leaves 1. Every method is synchronized on the helper, so the map
     * and the total change together.
     */
    public static class SummationHelper<T> {
        private Map<T,Double> lastValues = new LinkedHashMap<T,Double>();
    
        private double currentTotal = 0;
        
        public synchronized double add(T key, double value) {
            Double lastValueForKey = lastValues.put(key, value);
            if (lastValueForKey!=null) {
                currentTotal -= lastValueForKey;
            }
            currentTotal += value;
            return currentTotal;
        }
        
        public synchronized double remove(T key) {
            Double lastValueForKey = lastValues.remove(key);
            if (lastValueForKey!=null) {
                currentTotal -= lastValueForKey;
            }
            return currentTotal;
        }
    
        public synchronized double get() {
            return currentTotal;
        }
        
        public synchronized boolean contains(T key) {
            return lastValues.containsKey(key);
        }
    }

    /**
     * init puts a duplicate-view action in the view menu. createPartControl builds the chart
     * through getChart and appends any subclass menu items. setFocus and dispose use the chart, so
     * both rely on createPartControl having run first.
     */
    public static abstract class ChartViewPart extends ViewPart {
        
        AbstractRealtimeLineGraph chart;

        protected abstract AbstractRealtimeLineGraph getChart(Composite parent);
        
        @Override
        public void init(IViewSite site) throws PartInitException {
            super.init(site);
            site.getActionBars().getMenuManager().add(new NewDuplicateViewInstanceAction(this));
        }

        /**
         * This is a callback that will allow us to create the viewer and initialize it.
         */
        public void createPartControl(Composite parent) {
            // FillLayout lets the chart take the whole view area.
            parent.setLayout(new FillLayout());
            chart = getChart(parent);
            IMenuManager parentMenu = getViewSite().getActionBars().getMenuManager();
            for (IContributionItem actionBarContributor : getActionBarContributors(parentMenu))
                parentMenu.add(actionBarContributor);
        }

        /** returns extra items for the drop down menu */
        protected List<IContributionItem> getActionBarContributors(IMenuManager parentMenu) {
            // The default returns a new empty list each call, so the menu gets no extra items
            // unless a subclass overrides this.
            return new LinkedList<IContributionItem>();
        }

        /**
         * Passing the focus request to the viewer's control.
         */
        public void setFocus() {
            chart.getPlotArea().setFocus();
        }

        @Override
        public void dispose() {
            super.dispose();
            chart.dispose();
        }
        
    }
}
