// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart.internal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.swtchart.IAxis;
import org.swtchart.ISeries;
import org.swtchart.ISeriesSet;

/** The chart's series, and the bottoms of the stacked bars computed from them. */
public class SeriesSet implements ISeriesSet {

    private final List<Series> series = new ArrayList<Series>();
    private Map<Series, double[]> stackBottoms = new HashMap<Series, double[]>();
    private double ignoreBelow = 0;
    private boolean useBigDecimal = false;

    public ISeries createSeries(ISeries.SeriesType type, String id) {
        // A null or blank id is taken here, while SWTChart rejects both with an SWT error.
        Series old = (Series) getSeries(id);
        Series s = (type == ISeries.SeriesType.BAR) ? new Series.Bar(this, id) : new Series.Line(this, id);
        if (old != null) series.set(series.indexOf(old), s);
        else series.add(s);
        forceRecompute();
        return s;
    }

    public ISeries getSeries(String id) {
        for (Series s : series)
            if (s.getId().equals(id)) return s;
        return null;
    }

    public ISeries[] getSeries() {
        return series.toArray(new ISeries[0]);
    }

    public List<Series> list() {
        return series;
    }

    public void setIgnoreValuesAbsolutelyLessThan(double threshold) {
        ignoreBelow = threshold;
    }

    public void setUseBigDecimal(boolean useBigDecimal) {
        this.useBigDecimal = useBigDecimal;
    }

    /** the value as drawn: zero when below the ignore threshold */
    double value(double v) {
        return Math.abs(v) < ignoreBelow ? 0 : v;
    }

    double[] bottomsOf(Series s) {
        return stackBottoms.get(s);
    }

    boolean hasDates() {
        for (Series s : series)
            if (s.hasDates()) return true;
        return false;
    }

    public void forceRecompute() {
        Map<Series, double[]> bottoms = new HashMap<Series, double[]>();
        List<Double> sums = new ArrayList<Double>();
        List<BigDecimal> exactSums = new ArrayList<BigDecimal>();
        for (Series s : series) {
            if (!(s instanceof Series.Bar) || !((Series.Bar) s).isStacked() || !s.isVisible()) continue;
            double[] b = new double[s.y.length];
            for (int i = 0; i < b.length; i++) {
                if (sums.size() <= i) {
                    sums.add(0d);
                    exactSums.add(BigDecimal.ZERO);
                }
                double v = value(s.y[i]);
                if (useBigDecimal) {
                    b[i] = exactSums.get(i).doubleValue();
                    exactSums.set(i, exactSums.get(i).add(BigDecimal.valueOf(v)));
                } else {
                    b[i] = sums.get(i);
                    sums.set(i, b[i] + v);
                }
            }
            bottoms.put(s, b);
        }
        stackBottoms = bottoms;
    }

    /** the lowest and highest y drawn by the visible series, or null */
    double[] yExtent() {
        double[] result = null;
        for (Series s : series) {
            double[] e = s.isVisible() ? s.yExtent() : null;
            if (e == null) continue;
            if (result == null) result = e;
            else result = new double[] { Math.min(result[0], e[0]), Math.max(result[1], e[1]) };
        }
        return result;
    }

    public void paint(GC gc, IAxis xAxis, IAxis yAxis) {
        for (Series s : series)
            if (s.isVisible()) s.paint(gc, xAxis, yAxis);
    }
}
