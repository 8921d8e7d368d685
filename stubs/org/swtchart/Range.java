// The project's small stand-in for the SWTChart library (only what the project calls), drawn with plain SWT.
package org.swtchart;

/** A range of axis values. */
public class Range {

    public double lower;
    public double upper;

    public Range(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
    }

    @Override
    public String toString() {
        return "Range[" + lower + ", " + upper + "]";
    }
}
