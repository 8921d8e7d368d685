// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;

/** A lightweight graphical element painted onto a canvas with plain SWT. */
public interface IFigure {

    void add(IFigure figure);

    void remove(IFigure figure);

    IFigure getParent();

    void setParent(IFigure parent);

    Rectangle getBounds();

    void setBounds(Rectangle bounds);

    boolean isVisible();

    void setVisible(boolean visible);

    IFigure getToolTip();

    void setToolTip(IFigure toolTip);

    /** asks for the figure to be painted again */
    void revalidate();

    void repaint();

    void paint(GC gc);

    /** the deepest visible figure at the point, or null */
    IFigure findFigureAt(int x, int y);

    void handleMouseMoved(MouseEvent event);

    void handleMouseDragged(MouseEvent event);
}
