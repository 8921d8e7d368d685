// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;

/** A line from a start point to an end point. */
public class Polyline extends Shape {

    protected Point start = new Point(), end = new Point();

    public void setEndpoints(Point start, Point end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public Rectangle getBounds() {
        // The bounds are not widened by the line width, unlike Draw2d's Polyline.
        int x = Math.min(start.x, end.x), y = Math.min(start.y, end.y);
        return new Rectangle(x, y, Math.abs(end.x - start.x) + 1, Math.abs(end.y - start.y) + 1);
    }

    @Override
    protected void paintFigure(GC gc) {
        setupGC(gc);
        gc.drawLine(start.x, start.y, end.x, end.y);
    }

    /** within half the line width (and 2 pixels) of the line */
    @Override
    protected boolean containsPoint(int x, int y) {
        double dx = end.x - start.x, dy = end.y - start.y;
        double len2 = dx * dx + dy * dy;
        double t = (len2 == 0) ? 0 : Math.max(0, Math.min(1, ((x - start.x) * dx + (y - start.y) * dy) / len2));
        double px = start.x + t * dx - x, py = start.y + t * dy - y;
        return Math.sqrt(px * px + py * py) <= getLineWidth() / 2.0 + 2;
    }
}
