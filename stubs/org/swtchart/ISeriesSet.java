// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

/** The series of a chart, in creation order. */
public interface ISeriesSet {

    /** creates a series, replacing any of the same id */
    ISeries createSeries(ISeries.SeriesType type, String id);

    /** the series with the id, or null */
    ISeries getSeries(String id);

    ISeries[] getSeries();

    /** values of smaller magnitude count as zero */
    void setIgnoreValuesAbsolutelyLessThan(double threshold);

    /** whether bars are stacked with exact decimal sums */
    void setUseBigDecimal(boolean useBigDecimal);

    /** recomputes the bar stacks from the current values */
    void forceRecompute();
}
