package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/** Small helpers for SWT controls. */
public class ControlHelpers {

    /**
     * Tried in this order; the first name with any installed scalable face wins.
     */
    private static final String[] FIXED_WIDTH_FONTS = { "Monospace", "DejaVu Sans Mono", "Courier New", "Courier", "Monaco" };

    public static void enableControls(boolean enabled, Control... controls) {
        for (Control c : controls)
            c.setEnabled(enabled);
    }

    /** selects the item with the given text; leaves the selection alone if there is none */
    public static void setComboSelection(Combo combo, String text) {
        int index = combo.indexOf(text);
        // indexOf gives -1 when the text is absent. With duplicate texts, the first one is
        // selected.
        if (index >= 0) combo.select(index);
    }

    /** the first installed fixed-width font, at the given height in points, or null if none is installed */
    public static Font getFixedWidthFont(Display display, int height) {
        for (String name : FIXED_WIDTH_FONTS) {
            if (display.getFontList(name, true).length > 0)
                return new Font(display, new FontData(name, height, SWT.NONE));
        }
        return null;
    }
}
