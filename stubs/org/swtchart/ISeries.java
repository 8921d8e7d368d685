// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

import java.util.Date;

/** A named series of y values, with x values from dates or from the data index. */
public interface ISeries {

    enum SeriesType {
        LINE, BAR
    }

    String getId();

    void setYSeries(double[] series);

    /** a copy of the y values */
    double[] getYSeries();

    void setXDateSeries(Date[] series);

    /** a copy of the x dates, or null if the x values are the data index */
    Date[] getXDateSeries();

    boolean isVisible();

    void setVisible(boolean visible);

    void setXAxisId(int id);
}
