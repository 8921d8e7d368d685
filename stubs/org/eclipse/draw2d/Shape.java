// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/** A figure drawn with lines: width, alpha, cap and join. */
public abstract class Shape extends Figure {

    private int lineWidth = 1;
    private int alpha = 255;
    private int lineCap = SWT.CAP_FLAT;
    private int lineJoin = SWT.JOIN_MITER;
    private int lineStyle = SWT.LINE_SOLID;

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        repaint();
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
        repaint();
    }

    public void setLineCap(int lineCap) {
        this.lineCap = lineCap;
        repaint();
    }

    public void setLineJoin(int lineJoin) {
        this.lineJoin = lineJoin;
        repaint();
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
        repaint();
    }

    /** sets up the GC with this shape's line attributes and colours */
    protected void setupGC(GC gc) {
        gc.setLineWidth(lineWidth);
        gc.setAlpha(alpha);
        gc.setLineCap(lineCap);
        gc.setLineJoin(lineJoin);
        gc.setLineStyle(lineStyle);
        if (getForegroundColor() != null) {
            gc.setForeground(getForegroundColor());
            gc.setBackground(getForegroundColor());
        }
    }
}
