// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

/** A figure joining two anchors. */
public interface Connection extends IFigure {

    ConnectionAnchor getSourceAnchor();

    ConnectionAnchor getTargetAnchor();

    void setSourceAnchor(ConnectionAnchor anchor);

    void setTargetAnchor(ConnectionAnchor anchor);
}
