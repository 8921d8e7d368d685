/*
 * Maps values linearly from a source range to a target range, and back again with inverse. When
 * capToTarget is set, values outside a range are clamped to its ends. An empty source range cannot
 * be scaled, so a NaN factor marks it and both directions handle it separately.
 */
package com.soltator.swt.graph;

/** Utility for scaling points from one range to another */
public class RangeScaler {

    private Range sourceRange;
    private Range targetRange;
    private boolean capToTarget;
    private double scaleFactor;

    public RangeScaler(Range sourceRange, Range targetRange, boolean capToTarget) {
        this.sourceRange = sourceRange;
        this.targetRange = targetRange;
        this.capToTarget = capToTarget;
        if (sourceRange.getMin() == sourceRange.getMax()) {
            // source range is empty, so no scale factor can be computed;
            // just report whether input is below, at or above the range
            scaleFactor = Double.NaN;
        } else {
            // e.g. source 0 to 100 and target 0 to 200 give 2; a reversed target, 200 to 0, gives
            // −2.
            scaleFactor = (targetRange.getMax() - targetRange.getMin()) / (sourceRange.getMax() - sourceRange.getMin());
        }
    }

    public double scale(double in) {
        if (Double.isNaN(scaleFactor)) {
            // With a single-point source, that point maps to the target midpoint; uncapped values
            // below or above it land one unit beyond the matching target end, e.g. 11 for a target
            // of 10 to 0.
            if (in == sourceRange.getMin()) return (targetRange.getMin() + targetRange.getMax()) / 2;
            if (in < sourceRange.getMin()) 
                return capToTarget ? targetRange.getMin() : targetRange.getMin()-(targetRange.getMin()>targetRange.getMax() ? -1 : +1);
            if (in > sourceRange.getMax()) 
                return capToTarget ? targetRange.getMax() : targetRange.getMax()+(targetRange.getMin()>targetRange.getMax() ? -1 : +1);
            assert false;
        }
        
        // The clamping tests use the source order, min below and max above.
        if (in < sourceRange.getMin() && capToTarget) return targetRange.getMin();
        if (in > sourceRange.getMax() && capToTarget) return targetRange.getMax();
        // e.g. with factor 2 and both ranges starting at 0, scale(25) gives 50.
        return (in - sourceRange.getMin()) * scaleFactor + targetRange.getMin();
    }
    
    public double inverse(double source) {
        // A zero factor, which comes from an empty target, is handled here too.
        if (Double.isNaN(scaleFactor) || scaleFactor==0) {
            if (source == targetRange.getMin()) return (sourceRange.getMin() + sourceRange.getMax()) / 2;
            // With a single-point source, every target value within the target span maps back to
            // that point.
            if (Double.isNaN(scaleFactor) && source >= Math.min(targetRange.getMin(), targetRange.getMax())
                    && source <= Math.max(targetRange.getMin(), targetRange.getMax())) return sourceRange.getMin();
            if (source < targetRange.getMin()) 
                return capToTarget ? sourceRange.getMin() : sourceRange.getMin()-(sourceRange.getMin()>sourceRange.getMax() ? -1 : +1);
            if (source > targetRange.getMax())
                return capToTarget ? sourceRange.getMax() : sourceRange.getMax()+(sourceRange.getMin()>sourceRange.getMax() ? -1 : +1);
            assert false;
        }

        // In a reversed target, "before min" means greater than min, so the clamping tests are
        // flipped.
        boolean targetInverted = targetRange.getMin() > targetRange.getMax();
        if ((targetInverted ? source > targetRange.getMin() : source < targetRange.getMin()) && capToTarget) return sourceRange.getMin();
        if ((targetInverted ? source < targetRange.getMax() : source > targetRange.getMax()) && capToTarget) return sourceRange.getMax();
        // e.g. with factor 2 and both ranges starting at 0, inverse(50) gives 25.
        return (source - targetRange.getMin()) / scaleFactor + sourceRange.getMin();
    }

    public Range getSourceRange() {
        return sourceRange;
    }

    public Range getTargetRange() {
        return targetRange;
    }

}
