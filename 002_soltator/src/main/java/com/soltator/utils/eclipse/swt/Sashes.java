package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;

/** Helpers for sash forms. */
public class Sashes {

    /** as {@link #updateSashOrientationAutomatically(SashForm, double)} with ratio 1 */
    public static void updateSashOrientationAutomatically(SashForm sash) {
        updateSashOrientationAutomatically(sash, 1);
    }

    /**
     * Lays the sash's children side by side while it is more than widthToHeightRatio times as wide
     * as it is high, otherwise one above the other; checked whenever the sash is resized.
     */
    public static void updateSashOrientationAutomatically(final SashForm sash, final double widthToHeightRatio) {
        sash.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Point size = sash.getSize();
                // With ratio 1, a 400 by 300 sash goes side by side and a 300 by 400 one is
                // stacked. A square sash stacks because the test is strict.
                int orientation = (size.x > size.y * widthToHeightRatio) ? SWT.HORIZONTAL : SWT.VERTICAL;
                // Set only when it differs from the current orientation.
                if (sash.getOrientation() != orientation) sash.setOrientation(orientation);
            }
        });
    }
}
