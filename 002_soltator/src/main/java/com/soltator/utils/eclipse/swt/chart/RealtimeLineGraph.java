/*
 * Keeps named line series of timestamped values in an interactive SWTChart chart, appending one
 * point at a time and trimming old data by count or by age. Series are created lazily by name and
 * cached in an insertion-ordered map. That map is guarded by its own lock, and each series' arrays
 * are replaced under a lock on the series object. Callers add points, may call
 * updateDataSeriesForTime per series to drop points older than the max period, and then call
 * updateDisplay to rescale the axes; computeYRange gives the span of visible Y values.
 */
package com.soltator.utils.eclipse.swt.chart;

import com.soltator.util.Loggers;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Composite;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;
import org.swtchart.Range;
import org.swtchart.ext.InteractiveChart;

/** line chart of date/value series, with optional limits on the number of points kept per series */
public class RealtimeLineGraph extends InteractiveChart {

    private static final Logger LOG = Loggers.getLogger(RealtimeLineGraph.class);

	/**
	 * Zero or below turns count trimming off; once a new point would push a series past this, the
	 * series is cut back to the soft maximum.
	 */
	int hardMaxDataPointsPerSeries;
	/**
	 * Target length for trimming, including the new point, so with soft 100 and hard 120 the 121st
	 * point leaves 100 points, newest last.
	 */
	int softMaxDataPointsPerSeries;
	
	public RealtimeLineGraph(Composite parent) {
		super(parent, 0);
	    createChartContents();
	}

	public void setMaxDataPointsPerSeries(int softMaxDataPointsPerSeries, int hardMaxDataPointsPerSeries) {
	    this.softMaxDataPointsPerSeries = softMaxDataPointsPerSeries;
	    this.hardMaxDataPointsPerSeries = hardMaxDataPointsPerSeries;
    }
	public int getSoftMaxDataPointsPerSeries() { return softMaxDataPointsPerSeries; }
	public int getHardMaxDataPointsPerSeries() { return hardMaxDataPointsPerSeries; }

    /**
     * Maximum age in ms; zero or below, including the default of -1, turns time-based trimming
     * off.
     */
    long maxPeriod = -1;
    
    public long getMaxPeriod() { return maxPeriod; }
    /** specifies max period, in ms, of values to display.
     * <p>
     * data found by {@link #updateDataSeriesForTime(ISeries)} to be older than this time will be eliminated;
     * each series must be updated individually */
	public void setMaxPeriod(long maxPeriod) {
		this.maxPeriod = maxPeriod;
	}

	
	/** adjusts the axis ranges to the current data */
	public void updateDisplay() {
		getAxisSet().adjustRange();
	}
	
    public ILineSeries getSeries(String seriesName) {
    	// Locks the name map so that two threads asking for the same new name create only one
    	// series.
    	synchronized (seriesSet) {
			ILineSeries series = seriesSet.get(seriesName);
    		if (series==null) {
    			series = (ILineSeries) getSeriesSet().createSeries(ISeries.SeriesType.LINE, seriesName);
    			
    			// series starts out empty
    			series.setXDateSeries(new Date[] {});
    			// Empty arrays rather than null let addDataPoint read their lengths on the first
    			// point.
    			series.setYSeries(new double[] {});
    			seriesSet.put(seriesName, series);
    		}
    		return series;
    	}
    }
    
    public void addDataPoint(String seriesName, Date time, double value) {
		ILineSeries series = getSeries(seriesName);
		addDataPoint(series, time, value);
    }
    
    public org.swtchart.Range computeYRange() {
    	// Starting with min above max means that if no visible series holds any Y value, the check
    	// below sees min > max and returns null.
    	double max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
    	for (ISeries s : getSeriesSet().getSeries()) {
    		if (s.isVisible()) {
    			for (double d : s.getYSeries()) {
    				if (d>max)
    					max = d;
    				if (d<min)
    					min = d;
    			}
    		}
    	}
    	if (min>max) {
    		//No points
    		return null;
    	} else {
    		return new org.swtchart.Range(min, max);
    	}
    }

    /**
     * Builds new X and Y arrays one longer than the old ones, or trimmed when over the hard
     * maximum, and writes the new point into the last slot.
     */
    public void addDataPoint(ILineSeries series, Date time, double value) {
    	synchronized (series) {
	    	Date[] xo = series.getXDateSeries();
	    	double[] yo = series.getYSeries();
	    	
			int newLenX = xo.length+1;
			int newLenY = yo.length+1;
			int removeX = -1;
			int removeY = -1;
			
			/*
			 * When the hard maximum is exceeded, points are removed from the X array down to the soft maximum,
			 * remembering the positions removed. The Y array then removes points at those same positions,
			 * falling back to randomly chosen positions if more are needed.
			 */
			List<Integer> extraRemoved = null;
			
			if (getHardMaxDataPointsPerSeries() > 0 && newLenX > getHardMaxDataPointsPerSeries()) {
			    while (getHardMaxDataPointsPerSeries() > 0 && newLenX > 1+getSoftMaxDataPointsPerSeries()) {
			        newLenX--;
			        // indexToRemove never returns 0, so the oldest point always survives count
			        // trimming.
			        int rx = indexToRemove(newLenX);
			        if (extraRemoved == null)
			            extraRemoved = new ArrayList<Integer>();
			        extraRemoved.add(rx);
			        
    				Date[] xn = new Date[newLenX];
    				System.arraycopy(xo, 0, xn, 0, rx);
    				System.arraycopy(xo, rx+1, xn, rx, newLenX - (rx+1));
    				xo = xn;
				}
				newLenX--;
				// One more position is chosen here but removed only by the final copy below, which
				// frees the slot for the new point.
				removeX = indexToRemove(newLenX);
        	}
			
            if (getHardMaxDataPointsPerSeries() > 0 && newLenY > getHardMaxDataPointsPerSeries()) {
                while (getHardMaxDataPointsPerSeries() > 0 && newLenY > 1+ getSoftMaxDataPointsPerSeries()) {
                    newLenY--;
                    int ry;
                    if ( extraRemoved != null && !extraRemoved.isEmpty() ) {
                        ry = extraRemoved.remove(0);
                    } else {
                        ry = indexToRemove(newLenY);
                    }
                    
                    double[] yn = new double[newLenY];
                    System.arraycopy(yo, 0, yn, 0, ry);
                    System.arraycopy(yo, ry+1, yn, ry, newLenY - (ry+1));
                    yo = yn;
                }
                newLenY--;
                // Reuses the X position when one was chosen, so the final removal hits the same
                // index in both arrays.
                removeY = (removeX>=0) ? removeX : indexToRemove(newLenY);
            }
	    	
	    	
	    	Date[] xn = new Date[newLenX];
	    	double[] yn = new double[newLenY];
	    	
	    	// With no removal, removeX is -1, so these prefix copies are skipped and the copies
	    	// below start at index 0, carrying over the whole old arrays.
	    	if (removeX>0)
	    		System.arraycopy(xo, 0, xn, 0, removeX);
	    	if (removeY>0)
	    		System.arraycopy(yo, 0, yn, 0, removeY);
	    	System.arraycopy(xo, removeX+1, xn, (removeX>=0)?removeX:0, xo.length-(removeX+1));
	    	System.arraycopy(yo, removeY+1, yn, (removeY>=0)?removeY:0, yo.length-(removeY+1));
	    	xn[xn.length-1] = time;
	    	yn[yn.length-1] = value;
	    	
	    	series.setXDateSeries(xn);
	    	series.setYSeries(yn);
    	}
    }
    
    // random index in [1, size), never the first point
    private int indexToRemove(int size) {
        // The square root of a uniform value up to (size-1)^2 skews picks toward the newer end:
        // for size 11 the result is 1 to 10, and 10 is 19 times as likely as 1.
        return (int)(1+Math.sqrt(Math.random()*(size-1)*(size-1)));
    }
    
	public void updateDataSeriesForTime(ISeries series) {
		// A non-positive period makes this a no-op; setting the period trims nothing until this is
		// called for each series.
		if (getMaxPeriod() <= 0) { return; }
		synchronized (series) {
	    	Date[] xo = series.getXDateSeries();
	    	double[] yo = series.getYSeries();
	    	
	    	if ( xo == null || yo == null ) {
	    		return;
	    	}
	    	// Y longer than X is rejected because the number of points to cut is found by scanning
	    	// X alone.
	    	if ( yo.length > xo.length ) {
	    		throw new UnsupportedOperationException("data series x and y must be same length to update for time");
	    	}
	    	
	    	int i = 0;
	    	long now = System.currentTimeMillis();
	    	long then = now - getMaxPeriod();
	    	// Counts the leading points older than now minus the period and stops at the first
	    	// recent one. For example, with a 60000 ms period, points 90 s and 70 s old are
	    	// dropped and a point 30 s old keeps itself and everything after it.
	    	while (i < xo.length && xo[i].getTime() < then) { i++; }
	    	
	    	if (i==0) return; // nothing to update
	    	
	    	Date[] xn = new Date[xo.length - i];
	    	double[] yn = new double[yo.length - i];
	    	System.arraycopy(xo, i, xn, 0, xn.length);
	    	System.arraycopy(yo, i, yn, 0, yn.length);
	    	series.setXDateSeries(xn);
	    	series.setYSeries(yn);
		}
    }
	
	/**
	 * Name-to-series cache in creation order, filled only by getSeries; computeYRange reads the
	 * chart's own series set instead.
	 */
	protected Map<String, ILineSeries> seriesSet = new LinkedHashMap<String, ILineSeries>();

    /**
     * Called from the constructor, before subclass field initialisers run; it is empty here and
     * exists for subclasses to add chart content.
     */
    public void createChartContents() {
	}
}
