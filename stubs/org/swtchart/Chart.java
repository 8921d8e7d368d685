// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.swtchart.internal.Axis;
import org.swtchart.internal.Series;
import org.swtchart.internal.SeriesSet;
import org.swtchart.internal.Title;

/**
 * A chart: title on top, legend on the right, the y axis on the left and the x axis below a plot
 * area, which is a child composite holding the grid and the series.
 */
public class Chart extends Composite {

    private static final int PAD = 5;

    private final Title title = new Title("");
    private final SeriesSet seriesSet = new SeriesSet();
    private final Composite plotArea;
    private final Axis xAxis, yAxis;
    private final IAxisSet axisSet = new IAxisSet() {
        public IAxis[] getXAxes() {
            return new IAxis[] { xAxis };
        }

        public IAxis[] getYAxes() {
            return new IAxis[] { yAxis };
        }

        public void adjustRange() {
            xAxis.adjustRange();
            yAxis.adjustRange();
        }
    };
    private final ILegend legend = new ILegend() {
        private boolean visible = true;

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    };

    public Chart(Composite parent, int style) {
        super(parent, style);
        Color white = getDisplay().getSystemColor(SWT.COLOR_WHITE);
        setBackground(white);
        plotArea = new Composite(this, SWT.DOUBLE_BUFFERED);
        plotArea.setBackground(white);
        xAxis = new Axis(plotArea, seriesSet, true);
        yAxis = new Axis(plotArea, seriesSet, false);
        plotArea.addPaintListener(e -> paintPlot(e.gc));
        addPaintListener(e -> paintDecorations(e.gc));
        addListener(SWT.Resize, e -> layoutChart());
    }

    public ITitle getTitle() {
        return title;
    }

    public ILegend getLegend() {
        return legend;
    }

    public IAxisSet getAxisSet() {
        return axisSet;
    }

    public ISeriesSet getSeriesSet() {
        return seriesSet;
    }

    public Composite getPlotArea() {
        return plotArea;
    }

    /** lays out again (tick labels may have changed width) and repaints the plot too */
    @Override
    public void redraw() {
        layoutChart();
        super.redraw();
        plotArea.redraw();
    }

    private boolean legendShown() {
        return legend.isVisible() && !seriesSet.list().isEmpty();
    }

    private void layoutChart() {
        if (isDisposed()) return;
        Rectangle area = getClientArea();
        GC gc = new GC(this);
        try {
            int textHeight = gc.getFontMetrics().getHeight();
            int labelWidth = 0;
            for (double v : yAxis.ticks(plotArea.getSize().y))
                labelWidth = Math.max(labelWidth, gc.textExtent(yAxis.label(v)).x);
            int legendWidth = 0;
            for (Series s : seriesSet.list())
                legendWidth = Math.max(legendWidth, gc.textExtent(s.getId()).x + 16);
            int top = PAD + (title.isShown() ? textHeight + PAD : 0);
            int right = PAD + (legendShown() ? legendWidth + PAD : 0);
            int bottom = PAD + textHeight + 4 + (((Title) xAxis.getTitle()).isShown() ? textHeight + PAD : 0);
            int left = PAD + (((Title) yAxis.getTitle()).isShown() ? textHeight + PAD : 0) + labelWidth + 4;
            plotArea.setBounds(area.x + left, area.y + top,
                    Math.max(1, area.width - left - right), Math.max(1, area.height - top - bottom));
        } finally {
            gc.dispose();
        }
    }

    private static void setForeground(GC gc, Color color, Color fallback) {
        gc.setForeground(color != null ? color : fallback);
    }

    private void paintDecorations(GC gc) {
        Rectangle p = plotArea.getBounds();
        Color black = getDisplay().getSystemColor(SWT.COLOR_BLACK);
        int textHeight = gc.getFontMetrics().getHeight();
        if (title.isShown()) {
            setForeground(gc, title.getForeground(), black);
            gc.drawText(title.getText(), p.x + (p.width - gc.textExtent(title.getText()).x) / 2, PAD, true);
        }
        setForeground(gc, xAxis.getTick().getForeground(), black);
        int bottom = p.y + p.height;
        for (double v : xAxis.ticks(p.width)) {
            int px = p.x + xAxis.getPixelCoordinate(v);
            String label = xAxis.label(v);
            gc.drawLine(px, bottom, px, bottom + 3);
            gc.drawText(label, px - gc.textExtent(label).x / 2, bottom + 4, true);
        }
        setForeground(gc, yAxis.getTick().getForeground(), black);
        for (double v : yAxis.ticks(p.height)) {
            int py = p.y + yAxis.getPixelCoordinate(v);
            String label = yAxis.label(v);
            gc.drawLine(p.x - 4, py, p.x - 1, py);
            gc.drawText(label, p.x - 5 - gc.textExtent(label).x, py - textHeight / 2, true);
        }
        gc.drawRectangle(p.x - 1, p.y - 1, p.width + 1, p.height + 1);
        Title xTitle = (Title) xAxis.getTitle();
        if (xTitle.isShown()) {
            setForeground(gc, xTitle.getForeground(), black);
            gc.drawText(xTitle.getText(), p.x + (p.width - gc.textExtent(xTitle.getText()).x) / 2,
                    bottom + 4 + textHeight + PAD / 2, true);
        }
        Title yTitle = (Title) yAxis.getTitle();
        if (yTitle.isShown()) {
            setForeground(gc, yTitle.getForeground(), black);
            Transform t = new Transform(getDisplay());
            t.translate(PAD, p.y + (p.height + gc.textExtent(yTitle.getText()).x) / 2);
            t.rotate(-90);
            gc.setTransform(t);
            gc.drawText(yTitle.getText(), 0, 0, true);
            gc.setTransform(null);
            t.dispose();
        }
        if (legendShown()) {
            int x = p.x + p.width + PAD, y = p.y;
            for (Series s : seriesSet.list()) {
                gc.setBackground(s.getColor());
                gc.fillRectangle(x, y + (textHeight - 10) / 2, 10, 10);
                gc.setForeground(s.isVisible() ? black : getDisplay().getSystemColor(SWT.COLOR_GRAY));
                gc.drawText(s.getId(), x + 14, y, true);
                y += textHeight + 2;
            }
        }
    }

    private void paintGrid(GC gc, Axis axis, List<Double> ticks, Point size, boolean vertical) {
        if (axis.getGrid().getStyle() == LineStyle.NONE) return;
        gc.setLineStyle(axis.getGrid().getStyle().value);
        gc.setForeground(axis.getGrid().getForeground());
        for (double v : ticks) {
            int c = axis.getPixelCoordinate(v);
            if (vertical) gc.drawLine(c, 0, c, size.y);
            else gc.drawLine(0, c, size.x, c);
        }
        gc.setLineStyle(SWT.LINE_SOLID);
    }

    private void paintPlot(GC gc) {
        Point size = plotArea.getSize();
        paintGrid(gc, xAxis, xAxis.ticks(size.x), size, true);
        paintGrid(gc, yAxis, yAxis.ticks(size.y), size, false);
        gc.setAntialias(SWT.ON);
        seriesSet.paint(gc, xAxis, yAxis);
    }
}
