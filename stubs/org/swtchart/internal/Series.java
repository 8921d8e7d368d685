// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart.internal;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.swtchart.IAxis;
import org.swtchart.IBarSeries;
import org.swtchart.ILineSeries;
import org.swtchart.ISeries;

/** Values shared by line and bar series; x is the date's time in ms, or else the data index. */
public abstract class Series implements ISeries {

    protected final SeriesSet owner;
    private final String id;
    protected double[] y = new double[0];
    private Date[] xDates;
    private boolean visible = true;

    Series(SeriesSet owner, String id) {
        this.owner = owner;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setYSeries(double[] series) {
        y = series.clone();
    }

    public double[] getYSeries() {
        return y.clone();
    }

    public void setXDateSeries(Date[] series) {
        xDates = series.clone();
    }

    public Date[] getXDateSeries() {
        return (xDates == null) ? null : xDates.clone();
    }

    boolean hasDates() {
        return xDates != null;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.forceRecompute();
    }

    /** only the chart's single x axis, id 0, exists */
    public void setXAxisId(int id) {
        // SWTChart also takes the id of an x axis added with createXAxis. This stub has no such
        // axes, so any id but 0 throws.
        if (id != 0) throw new IllegalArgumentException("no x axis " + id);
    }

    /** number of points: the shorter of the x and y data */
    int size() {
        return (xDates == null) ? y.length : Math.min(y.length, xDates.length);
    }

    double x(int i) {
        return (xDates == null) ? i : xDates[i].getTime();
    }

    /** lowest and highest y this series draws, or null if none */
    abstract double[] yExtent();

    public abstract Color getColor();

    abstract void paint(GC gc, IAxis xAxis, IAxis yAxis);

    /** a line through the points, with optional circles and filled area down to zero */
    public static class Line extends Series implements ILineSeries {

        private Color lineColor = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
        private PlotSymbolType symbolType = PlotSymbolType.CIRCLE;
        private boolean area;

        Line(SeriesSet owner, String id) {
            super(owner, id);
        }

        public void setSymbolType(PlotSymbolType type) {
            symbolType = type;
        }

        public void setLineColor(Color color) {
            lineColor = color;
        }

        public Color getLineColor() {
            return lineColor;
        }

        public void enableArea(boolean enabled) {
            area = enabled;
        }

        public Color getColor() {
            return lineColor;
        }

        double[] yExtent() {
            if (size() == 0) return null;
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int i = 0; i < size(); i++) {
                min = Math.min(min, y[i]);
                max = Math.max(max, y[i]);
            }
            return new double[] { min, max };
        }

        void paint(GC gc, IAxis xAxis, IAxis yAxis) {
            int n = size();
            if (n == 0) return;
            int[] points = new int[2 * n];
            for (int i = 0; i < n; i++) {
                points[2 * i] = xAxis.getPixelCoordinate(x(i));
                points[2 * i + 1] = yAxis.getPixelCoordinate(y[i]);
            }
            gc.setForeground(lineColor);
            gc.setBackground(lineColor);
            if (area && n > 1) {
                int base = yAxis.getPixelCoordinate(0);
                int[] polygon = new int[2 * n + 4];
                System.arraycopy(points, 0, polygon, 0, 2 * n);
                polygon[2 * n] = points[2 * n - 2];
                polygon[2 * n + 1] = base;
                polygon[2 * n + 2] = points[0];
                polygon[2 * n + 3] = base;
                gc.setAlpha(64);
                gc.fillPolygon(polygon);
                gc.setAlpha(255);
            }
            gc.setLineWidth(1);
            gc.setLineStyle(SWT.LINE_SOLID);
            gc.drawPolyline(points);
            if (symbolType == PlotSymbolType.CIRCLE)
                for (int i = 0; i < n; i++)
                    gc.fillOval(points[2 * i] - 2, points[2 * i + 1] - 2, 5, 5);
        }
    }

    /** one bar per index, standing on the stack below it when stacking is on */
    public static class Bar extends Series implements IBarSeries {

        private Color barColor = Display.getDefault().getSystemColor(SWT.COLOR_DARK_CYAN);
        private int padding = 20;
        private boolean stacked;

        Bar(SeriesSet owner, String id) {
            super(owner, id);
        }

        @Override
        public void setYSeries(double[] series) {
            super.setYSeries(series);
            owner.forceRecompute();
        }

        public double[] getYSeriesUncopied() {
            return y;
        }

        public void setBarColor(Color color) {
            barColor = color;
        }

        public Color getBarColor() {
            return barColor;
        }

        public void setBarPadding(int padding) {
            this.padding = padding;
        }

        public void enableStack(boolean enabled) {
            // Negative values may be stacked here, while SWTChart's enableStack throws
            // IllegalStateException when the series has any.
            stacked = enabled;
            owner.forceRecompute();
        }

        boolean isStacked() {
            return stacked;
        }

        public Color getColor() {
            return barColor;
        }

        private double bottom(double[] bottoms, int i) {
            return (bottoms == null || i >= bottoms.length) ? 0 : bottoms[i];
        }

        double[] yExtent() {
            if (size() == 0) return null;
            double[] bottoms = owner.bottomsOf(this);
            double min = 0, max = 0;
            for (int i = 0; i < size(); i++) {
                double top = bottom(bottoms, i) + owner.value(y[i]);
                min = Math.min(min, top);
                max = Math.max(max, top);
            }
            return new double[] { min, max };
        }

        void paint(GC gc, IAxis xAxis, IAxis yAxis) {
            double[] bottoms = owner.bottomsOf(this);
            gc.setBackground(barColor);
            for (int i = 0; i < size(); i++) {
                double v = owner.value(y[i]);
                if (v == 0) continue;
                double b = bottom(bottoms, i);
                int cx = xAxis.getPixelCoordinate(x(i));
                int slot = Math.abs(xAxis.getPixelCoordinate(x(i) + 1) - cx);
                int w = Math.max(1, slot * (100 - padding) / 100);
                int y0 = yAxis.getPixelCoordinate(b), y1 = yAxis.getPixelCoordinate(b + v);
                gc.fillRectangle(cx - w / 2, Math.min(y0, y1), w, Math.abs(y0 - y1));
            }
        }
    }
}
