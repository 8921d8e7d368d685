// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

/** Told about mouse moves and drags over a figure. */
public interface MouseMotionListener {

    void mouseMoved(MouseEvent me);

    void mouseDragged(MouseEvent me);
}
