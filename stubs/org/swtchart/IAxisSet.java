// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

/** The axes of a chart: one x axis and one y axis. */
public interface IAxisSet {

    IAxis[] getXAxes();

    IAxis[] getYAxes();

    /** fits every axis to the visible series */
    void adjustRange();
}
