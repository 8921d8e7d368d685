// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

/** The list of series names with their colours, at the right of the chart. */
public interface ILegend {

    void setVisible(boolean visible);

    boolean isVisible();
}
