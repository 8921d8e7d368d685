// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import java.util.ArrayList;
import java.util.List;

/** Keeps the anchor listeners. */
public abstract class ConnectionAnchorBase implements ConnectionAnchor {

    protected List<AnchorListener> listeners = new ArrayList<AnchorListener>();

    public void addAnchorListener(AnchorListener listener) {
        listeners.add(listener);
    }

    public void removeAnchorListener(AnchorListener listener) {
        listeners.remove(listener);
    }

    protected void fireAnchorMoved() {
        for (AnchorListener l : new ArrayList<AnchorListener>(listeners))
            l.anchorMoved(this);
    }
}
