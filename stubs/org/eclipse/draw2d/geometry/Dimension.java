// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d.geometry;

/** A width and height in pixels. */
public class Dimension {

    public int width, height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimension(Dimension d) {
        this(d.width, d.height);
    }

    public boolean equals(int w, int h) {
        return width == w && height == h;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dimension && equals(((Dimension) o).width, ((Dimension) o).height);
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "Dimension(" + width + ", " + height + ")";
    }
}
