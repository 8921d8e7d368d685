// The project's small stand-in for the Draw2d library (only what the project calls).
package org.eclipse.draw2d;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Shows a figure's tooltip in a small pop-up shell below the mouse. */
public class ToolTipHelper {

    protected final Control control;
    private Shell shell;
    private IFigure source;

    public ToolTipHelper(Control control) {
        this.control = control;
    }

    /** shows the tip for the figure under the mouse; a null tip just hides any shown one */
    public void displayToolTipNear(IFigure hoverSource, IFigure tip, int eventX, int eventY) {
        hide();
        if (tip == null || control.isDisposed()) return;
        source = hoverSource;
        Display display = control.getDisplay();
        shell = new Shell(control.getShell(), SWT.TOOL | SWT.ON_TOP);
        shell.setLayout(new FillLayout());
        shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        org.eclipse.swt.widgets.Label text = new org.eclipse.swt.widgets.Label(shell, SWT.NONE);
        text.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        text.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        // Only a Label's text is shown, and any other tip shows its toString(), whereas Draw2d
        // shows the tip figure itself in the pop-up.
        text.setText(tip instanceof Label ? ((Label) tip).getText() : String.valueOf(tip));
        shell.pack();
        shell.setLocation(control.toDisplay(eventX, eventY + 20));
        shell.setVisible(true);
    }

    /** hides the tip once the mouse has left the figure it was shown for */
    public void updateToolTip(IFigure figureUnderMouse, IFigure tip, int eventX, int eventY) {
        if (figureUnderMouse != source) hide();
    }

    public boolean isShowing() {
        return shell != null && !shell.isDisposed();
    }

    public void dispose() {
        hide();
    }

    private void hide() {
        if (isShowing()) shell.dispose();
        shell = null;
        source = null;
    }
}
