// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import org.eclipse.swt.graphics.Color;

/** A series drawn as one bar per data index; stacked bars sit on the bars of earlier series. */
public interface IBarSeries extends ISeries {

    void setBarColor(Color color);

    Color getBarColor();

    /** the gap around a bar, in percent of its slot */
    void setBarPadding(int padding);

    void enableStack(boolean enabled);

    /** the y values themselves, not a copy: writes show once the series set is recomputed */
    double[] getYSeriesUncopied();
}
