// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Point;

/** Where a connection end attaches to a figure. */
public interface ConnectionAnchor {

    IFigure getOwner();

    /** the attachment point, for a connection coming from the reference point */
    Point getLocation(Point reference);

    /** the point the other end of a connection aims at */
    Point getReferencePoint();

    void addAnchorListener(AnchorListener listener);

    void removeAnchorListener(AnchorListener listener);
}
