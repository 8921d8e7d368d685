package com.soltator.utils.eclipse.swt.zest;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ToolTipHelper;
import org.eclipse.swt.widgets.Control;

/**
 * Tooltip helper that shows no pop-up for a tooltip that is an empty label. Graph nodes carry such
 * labels so that the figure tooltip stays away while the graph shows its own, updating tooltip.
 */
public class WorkaroundToolTipHelper extends ToolTipHelper {

    public WorkaroundToolTipHelper(Control control) {
        super(control);
    }

    @Override
    public void displayToolTipNear(IFigure hoverSource, IFigure tip, int eventX, int eventY) {
        // An empty label tip is replaced by null before going to the superclass; other figures and
        // labels with text pass unchanged.
        if (tip instanceof Label && ((Label) tip).getText().isEmpty())
            tip = null;
        super.displayToolTipNear(hoverSource, tip, eventX, eventY);
    }
}
