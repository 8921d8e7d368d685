/*
 * Allows only one colour dialog to be open at a time across all instances, using a static dialog
 * field guarded by the class lock. openColourCellDialog queues the dialog and reports the chosen
 * colour to a listener, and setRGB adjusts the pending or open dialog.
 */
package com.soltator.monterey.management.swt.segments;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SharedColourSelectionDialog {

    /** IMPORTANT! Users of this class should always synchronize on the class lock */
    private static ColorDialog dlg;
    
    public interface ColourSelectionListener {
        void onColourSelected(RGB newRgb);
    }
    
    public boolean isBusy() { return (dlg != null); }
    
    public boolean openColourCellDialog(final Shell shell, final ColourSelectionListener listener) {
        synchronized(SharedColourSelectionDialog.class) {
            if (isBusy()) return false;
            dlg = new ColorDialog(shell);
            // Must be called on an SWT UI thread. The dialog opens later and blocks until closed,
            // then the field is cleared so another can open. A cancelled dialog yields null.
            Display.getCurrent().asyncExec(new Runnable() {
                public void run() {
                    RGB result = dlg.open();
                    dlg = null;
                    listener.onColourSelected(result);
                }
            });
            return true;
        }
    }
    
    public boolean setRGB(RGB rgb) {
        synchronized(SharedColourSelectionDialog.class) {
            if (!isBusy()) return false;
            dlg.setRGB(rgb);
            return true;
        }
    }
}
