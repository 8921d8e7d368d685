// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.GC;

/** A filled arrow head: a triangle scaled to length x and half-width y, tip at the line end. */
public class PolygonDecoration extends Shape {

    private double scaleX = 7, scaleY = 3;

    public void setScale(double x, double y) {
        scaleX = x;
        scaleY = y;
        repaint();
    }

    /** paints the arrow with its tip at {@code tip}, pointing away from {@code from} */
    void paintAt(GC gc, Point from, Point tip) {
        double dx = tip.x - from.x, dy = tip.y - from.y;
        double len = Math.sqrt(dx * dx + dy * dy);
        if (len == 0) return;
        double ux = dx / len, uy = dy / len;
        double bx = tip.x - ux * scaleX, by = tip.y - uy * scaleX;
        int[] points = new int[] {
                tip.x, tip.y,
                (int) Math.round(bx - uy * scaleY), (int) Math.round(by + ux * scaleY),
                (int) Math.round(bx + uy * scaleY), (int) Math.round(by - ux * scaleY) };
        setupGC(gc);
        gc.setLineWidth(1);
        gc.fillPolygon(points);
    }
}
