// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

/**
 * Turns the canvas' SWT mouse events into figure events. Without a button held the mouse target
 * is the figure under the mouse; while a button is held it stays the figure pressed on.
 */
public class SWTEventDispatcher {

    protected Control control;
    private IFigure root;
    private IFigure mouseTarget;
    private MouseEvent currentEvent;
    private ToolTipHelper toolTipHelper;

    void setup(Control control, IFigure root) {
        this.control = control;
        this.root = root;
    }

    private void receive(org.eclipse.swt.events.MouseEvent me) {
        currentEvent = new MouseEvent(control, me.x, me.y, me.button, me.stateMask);
    }

    private IFigure toolTipOf(IFigure figure) {
        for (IFigure f = figure; f != null; f = f.getParent())
            if (f.getToolTip() != null) return f.getToolTip();
        return null;
    }

    public void dispatchMousePressed(org.eclipse.swt.events.MouseEvent me) {
        receive(me);
        // Only the mouse target is set on a press; unlike Draw2d, which calls the target figure's
        // mouse-pressed handler, no figure hears the press here.
        setMouseTarget(root.findFigureAt(me.x, me.y));
        getToolTipHelper().updateToolTip(null, null, me.x, me.y);
    }

    public void dispatchMouseMoved(org.eclipse.swt.events.MouseEvent me) {
        receive(me);
        boolean dragging = (me.stateMask & SWT.BUTTON_MASK) != 0;
        if (!dragging) {
            setMouseTarget(root.findFigureAt(me.x, me.y));
            getToolTipHelper().updateToolTip(mouseTarget, toolTipOf(mouseTarget), me.x, me.y);
        }
        if (mouseTarget == null) return;
        if (dragging)
            mouseTarget.handleMouseDragged(currentEvent);
        else
            mouseTarget.handleMouseMoved(currentEvent);
    }

    public void dispatchMouseHover(org.eclipse.swt.events.MouseEvent me) {
        receive(me);
        IFigure target = root.findFigureAt(me.x, me.y);
        getToolTipHelper().displayToolTipNear(target, toolTipOf(target), me.x, me.y);
    }

    public void dispatchMouseExited(org.eclipse.swt.events.MouseEvent me) {
        receive(me);
        setMouseTarget(null);
        getToolTipHelper().updateToolTip(null, null, me.x, me.y);
    }

    public MouseEvent getCurrentEvent() {
        return currentEvent;
    }

    protected IFigure getMouseTarget() {
        return mouseTarget;
    }

    protected void setMouseTarget(IFigure figure) {
        mouseTarget = figure;
    }

    protected IFigure getRoot() {
        return root;
    }

    protected ToolTipHelper getToolTipHelper() {
        if (toolTipHelper == null) toolTipHelper = new ToolTipHelper(control);
        return toolTipHelper;
    }
}
