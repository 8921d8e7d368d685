// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

/** An x or y axis: its range, ticks, grid and title. */
public interface IAxis {

    ITitle getTitle();

    IAxisTick getTick();

    IGrid getGrid();

    void setRange(Range range);

    Range getRange();

    /** fits the range to the visible series */
    void adjustRange();

    /** a category axis shows one labelled slot per data index */
    void enableCategory(boolean enabled);

    boolean isCategoryEnabled();

    void setCategorySeries(String[] series);

    String[] getCategorySeries();

    /** the pixel position of a value, relative to the plot area */
    int getPixelCoordinate(double value);
}
