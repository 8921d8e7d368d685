// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import org.eclipse.swt.SWT;

/** How a grid line is drawn. */
public enum LineStyle {
    /**
     * SWTChart also has DASH and DASHDOT styles.
     */
    NONE(SWT.NONE), SOLID(SWT.LINE_SOLID), DOT(SWT.LINE_DOT);

    public final int value;

    LineStyle(int value) {
        this.value = value;
    }
}
