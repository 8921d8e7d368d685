// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart.ext;

import org.eclipse.swt.widgets.Composite;
import org.swtchart.Chart;

/**
 * The chart class the project's charts extend. The library's mouse zooming and scrolling are not
 * part of this stand-in: the project's charts set their ranges themselves on every update.
 */
public class InteractiveChart extends Chart {

    public InteractiveChart(Composite parent, int style) {
        super(parent, style);
    }
}
