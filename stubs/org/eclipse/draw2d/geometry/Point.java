// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d.geometry;

/** A point in integer pixel coordinates. */
public class Point {

    public int x, y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Rounds to the nearest pixel. */
    public Point(double x, double y) {
        // Draw2d's Point truncates these doubles instead of rounding them.
        this.x = (int) Math.round(x);
        this.y = (int) Math.round(y);
    }

    public Point(Point p) {
        this(p.x, p.y);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y;
    }

    @Override
    public int hashCode() {
        return x * 31 + y;
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
