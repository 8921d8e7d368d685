// The project's small stand-in for the Zest graph library (only what the project calls).
package org.eclipse.zest.core.widgets;

import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/** A node or connection of a graph: an SWT item owned by the graph canvas. */
public abstract class GraphItem extends Item {

    public GraphItem(Widget parent, int style) {
        super(parent, style);
    }

    /** graph items live outside the SWT package */
    @Override
    protected void checkSubclass() {
    }

    public abstract Graph getGraphModel();

    public abstract void highlight();

    public abstract void unhighlight();
}
