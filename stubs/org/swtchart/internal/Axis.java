// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart.internal;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.swtchart.IAxis;
import org.swtchart.IAxisTick;
import org.swtchart.IGrid;
import org.swtchart.ITitle;
import org.swtchart.LineStyle;
import org.swtchart.Range;

/**
 * A horizontal (x) or vertical (y) axis. Values map linearly onto the plot area; the x axis shows
 * times when a series has dates, and category names when categories are enabled (data index i at
 * the middle of slot i).
 */
public class Axis implements IAxis {

    private final Composite plotArea;
    private final SeriesSet seriesSet;
    private final boolean horizontal;
    /**
     * Starts empty, while SWTChart's axis titles start as "X axis" or "Y axis".
     */
    private final Title title = new Title("");
    private final Tick tick = new Tick();
    private final Grid grid = new Grid();
    private Range range = new Range(0, 1);
    private boolean category;
    private String[] categories = new String[0];

    public Axis(Composite plotArea, SeriesSet seriesSet, boolean horizontal) {
        this.plotArea = plotArea;
        this.seriesSet = seriesSet;
        this.horizontal = horizontal;
    }

    public ITitle getTitle() {
        return title;
    }

    public IAxisTick getTick() {
        return tick;
    }

    public IGrid getGrid() {
        return grid;
    }

    public void setRange(Range range) {
        this.range = new Range(range.lower, range.upper);
    }

    public Range getRange() {
        return new Range(range.lower, range.upper);
    }

    public void enableCategory(boolean enabled) {
        category = enabled;
    }

    public boolean isCategoryEnabled() {
        return horizontal && category;
    }

    public void setCategorySeries(String[] series) {
        categories = series.clone();
    }

    public String[] getCategorySeries() {
        return categories.clone();
    }

    public int getPixelCoordinate(double value) {
        Point size = plotArea.getSize();
        double span = (range.upper == range.lower) ? 1 : range.upper - range.lower;
        double f = (value - range.lower) / span;
        return (int) Math.round(horizontal ? f * size.x : size.y - f * size.y);
    }

    public void adjustRange() {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        if (isCategoryEnabled()) {
            int n = categories.length;
            for (Series s : seriesSet.list())
                n = Math.max(n, s.size());
            if (n > 0) range = new Range(-0.5, n - 0.5);
            return;
        }
        if (horizontal) {
            for (Series s : seriesSet.list())
                for (int i = 0; s.isVisible() && i < s.size(); i++) {
                    min = Math.min(min, s.x(i));
                    max = Math.max(max, s.x(i));
                }
        } else {
            double[] e = seriesSet.yExtent();
            if (e != null) {
                min = e[0];
                max = e[1];
            }
        }
        if (min > max) return;
        if (min == max) {
            min -= 0.5;
            max += 0.5;
        }
        range = new Range(min, max);
    }

    /** tick values inside the range, spaced for an axis this many pixels long */
    public List<Double> ticks(int length) {
        List<Double> result = new ArrayList<Double>();
        if (isCategoryEnabled()) {
            int n = categories.length;
            int every = (n == 0) ? 1 : (int) Math.max(1, Math.ceil(60.0 * n / Math.max(1, length)));
            for (int i = 0; i < n; i += every)
                if (i >= range.lower && i <= range.upper) result.add((double) i);
            return result;
        }
        double span = range.upper - range.lower;
        if (!(span > 0)) return result;
        double raw = span / Math.max(1, length / (horizontal ? 80 : 30));
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double step = magnitude * (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10);
        for (double v = Math.ceil(range.lower / step) * step; v <= range.upper; v += step)
            result.add(v);
        return result;
    }

    public String label(double value) {
        if (isCategoryEnabled()) {
            int i = (int) Math.round(value);
            return (i >= 0 && i < categories.length) ? categories[i] : "";
        }
        if (horizontal && seriesSet.hasDates())
            return new SimpleDateFormat("HH:mm:ss").format(new Date((long) value));
        return new DecimalFormat("#,##0.###").format(value);
    }

    private static class Tick implements IAxisTick {
        private Color foreground = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);

        public void setForeground(Color color) {
            foreground = color;
        }

        public Color getForeground() {
            return foreground;
        }
    }

    private static class Grid implements IGrid {
        private LineStyle style = LineStyle.DOT;
        private Color foreground = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);

        public void setStyle(LineStyle style) {
            this.style = style;
        }

        public LineStyle getStyle() {
            return style;
        }

        public void setForeground(Color color) {
            foreground = color;
        }

        public Color getForeground() {
            return foreground;
        }
    }
}
