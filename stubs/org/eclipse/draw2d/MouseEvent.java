// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import java.util.EventObject;

/** A mouse event as delivered to figures, in canvas coordinates. */
public class MouseEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public final int x, y, button, stateMask;

    public MouseEvent(Object source, int x, int y, int button, int stateMask) {
        super(source);
        this.x = x;
        this.y = y;
        this.button = button;
        this.stateMask = stateMask;
    }
}
