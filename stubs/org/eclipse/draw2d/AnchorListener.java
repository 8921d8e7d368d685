// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

/** Told when an anchor moves. */
public interface AnchorListener {

    void anchorMoved(ConnectionAnchor anchor);
}
