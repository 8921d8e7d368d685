/*
 * Draws three randomly walking line series that scroll in real time inside a workbench view. The
 * view starts a background thread that every 50 ms adds points and updates each series for the
 * current time. It then asks the display thread to redraw, and a shared dirty flag keeps at most
 * one redraw request pending, so slow painting skips frames instead of queueing them. Counters
 * shared by both threads feed warning and summary log lines.
 */
package com.soltator.monterey.management.swt.toy;

import com.soltator.util.Loggers;
import com.soltator.util.logging.LoggingUtils;
import com.soltator.utils.eclipse.swt.DisplayAsync;
import com.soltator.utils.eclipse.swt.chart.RealtimeLineGraph;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

public class RealtimeLineToyGraph extends RealtimeLineGraph {

	static final Logger LOG = Loggers.getLogger(ChartViewPart.class);

	/**
	 * This class illustrates how to create a chart using SWTChart and SWT.
	 */
	public static class ChartViewPart extends ViewPart {

		private Thread updaterThread;
		RealtimeLineToyGraph chart;

		public void createPartControl(Composite parent) {
			parent.setLayout(new FillLayout());
			chart = new RealtimeLineToyGraph(parent);
			startUpdaterThread();
		}
		
		long lastRedraw = System.currentTimeMillis();
		long changes = 0;
		long redraws = 0;
		long lastSummary = System.currentTimeMillis();
		
		protected void startUpdaterThread() {
			updaterThread = new Thread() {
				public void run() {
					final AtomicBoolean dirty = new AtomicBoolean(false);
					long lastDirtyTime = System.currentTimeMillis();
					while (true) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							return;
						}
						
						// Checked on each tick, so the thread also ends when the chart is gone
						// without an interrupt.
						if (chart.isDisposed()) return;
						chart.addRandomsAtTime(System.currentTimeMillis());
						for (ISeries s : chart.getSeriesSet().getSeries()) {
							chart.updateDataSeriesForTime(s);
						}
						
						changes++;						
						if (!dirty.get()) {
							dirty.set(true);
							DisplayAsync.runInDisplayThread(new Runnable() {
								public void run() {
									// Clearing the flag before drawing lets the next tick post a
									// new request for data added during this draw.
									if (!dirty.get() || chart.isDisposed()) return;
									dirty.set(false);
									chart.updateDisplay();
									chart.redraw();
									lastRedraw = System.currentTimeMillis();
									redraws++;
								}
							});
						}
						lastDirtyTime = System.currentTimeMillis();
						
						// lastRedraw is written on the display thread; if it is more than a second
						// older than this tick, for example 1,200 ms, redraws are falling behind
						// the 50 ms updates.
						if (lastRedraw+1000 < lastDirtyTime) {
							LOG.warning("too far behind -- "+(System.currentTimeMillis()-lastRedraw)+"ms since last redraw, done "+changes+" changes and "+redraws+" redraws");
						}

						// changes counts ticks from 1, so this summary fires at ticks 1000, 2000
						// and so on, at least 50 seconds apart.
						if (changes%1000==0) {
							LOG.info("did "+changes+" and "+redraws+" in last "+(System.currentTimeMillis()-lastSummary)+"ms; "+(System.currentTimeMillis()-lastRedraw)+" since last redraw");
							lastSummary = System.currentTimeMillis();
						}
					}
				}
			};
			updaterThread.start();
		}

		public void setFocus() {
			chart.getPlotArea().setFocus();
		}

		public void dispose() {
			// Interrupting first ends the updater's sleep, so its loop returns.
			updaterThread.interrupt();
			super.dispose();
			chart.dispose();
		}
	}

	public RealtimeLineToyGraph(Composite parent) {
		super(parent);
		LoggingUtils.Debugging.getLoggerForClass();
		seriesSet = new LinkedHashMap<String, ILineSeries>();
		lastVal = null;
	}
	
	Map<String, ILineSeries> seriesSet;

	public void createChartContents() {

		getTitle().setText("Sample Interactive Chart");

		/* set series color */
		getSeries(SERIES[0]).setLineColor(
				Display.getDefault().getSystemColor(SWT.COLOR_DARK_MAGENTA));
		getSeries(SERIES[1]).setLineColor(
				Display.getDefault().getSystemColor(SWT.COLOR_DARK_YELLOW));
		getSeries(SERIES[2]).setLineColor(
				Display.getDefault().getSystemColor(SWT.COLOR_GREEN));

		// Backfills about 20 points, one second apart, over the last 20 seconds, so the chart
		// opens with history.
		for (long time = System.currentTimeMillis()-20*1000; time < System.currentTimeMillis(); time+=1000) {
			addRandomsAtTime(time);
		}
		
		setMaxDataPointsPerSeries(8, 10);
		setMaxPeriod(10*1000);		
		updateDisplay();
	}

	private static final String[] SERIES = new String[] { "Set 1", "Set 2", "Ensemble Trois" };

	Map<String,Double> lastVal;

	public void addRandomsAtTime(long t) {
		if (lastVal==null) {
			lastVal = new LinkedHashMap<String, Double>();
		}
		boolean first = true;
		for (String s : SERIES) {
			// first stays true until a point is added, so SERIES[0] gets a point on every call and
			// each other series gets one only with chance 0.2.
			if (first || Math.random()<0.2) {
				Double lv = lastVal.get(s);
				if (lv==null) lv = Math.random() * 100;
				// A series starts uniformly in 0 to 100 and then moves by a step in -5 to 5; for
				// example, 50.0 with Math.random() at 0.7 becomes 52.0.
				lv = lv + (Math.random() * 10 - 5);
				addDataPoint(s, new Date(t), lv);
				lastVal.put(s, lv);
				first = false;
			}
		}
	}
}
