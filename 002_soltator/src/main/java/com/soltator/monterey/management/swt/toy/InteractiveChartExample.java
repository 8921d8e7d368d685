package com.soltator.monterey.management.swt.toy;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.swtchart.IAxisSet;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;
import org.swtchart.ext.InteractiveChart;

/** A sample chart, to check that the chart library works: two sine waves over the last minute. */
public class InteractiveChartExample {

    public InteractiveChart makeChart(Composite parent) {
        InteractiveChart chart = new InteractiveChart(parent, SWT.NONE);
        chart.getTitle().setText("Sample Interactive Chart");
        IAxisSet axes = chart.getAxisSet();
        axes.getXAxes()[0].getTitle().setText("time");
        axes.getYAxes()[0].getTitle().setText("value");

        long now = System.currentTimeMillis();
        Date[] times = new Date[60];
        double[] slow = new double[60], fast = new double[60];
        for (int i = 0; i < 60; i++) {
            // Sample i lies 59 - i seconds before now, so index 0 is a minute ago and index 59 is
            // now.
            times[i] = new Date(now - (59 - i) * 1000L);
            // Both waves are centred on 50. Slow spans 10 to 90 with a period of about 63 samples;
            // fast spans 30 to 70 with a period of about 19.
            slow[i] = 50 + 40 * Math.sin(i / 10.0);
            fast[i] = 50 + 20 * Math.sin(i / 3.0);
        }
        addSeries(chart, "slow", times, slow, SWT.COLOR_DARK_MAGENTA);
        addSeries(chart, "fast", times, fast, SWT.COLOR_DARK_GREEN);
        // Fits the axes to the series just added.
        axes.adjustRange();
        return chart;
    }

    private void addSeries(InteractiveChart chart, String name, Date[] times, double[] values, int color) {
        ILineSeries series = (ILineSeries) chart.getSeriesSet().createSeries(ISeries.SeriesType.LINE, name);
        series.setXDateSeries(times);
        series.setYSeries(values);
        series.setLineColor(Display.getDefault().getSystemColor(color));
    }
}
