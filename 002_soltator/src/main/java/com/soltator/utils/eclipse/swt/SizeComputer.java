package com.soltator.utils.eclipse.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;

/**
 * Answers computeSize for a control: the ideal size where no hint is given, otherwise the hint,
 * but never below the minimums.
 */
public class SizeComputer {

    private double idealX, idealY;
    private int minX = 0, minY = 0;

    public SizeComputer(double idealX, double idealY) {
        this.idealX = idealX;
        this.idealY = idealY;
    }

    public SizeComputer withMinX(int minX) {
        this.minX = minX;
        return this;
    }

    public SizeComputer withMinY(int minY) {
        this.minY = minY;
        return this;
    }

    public SizeComputer withIdealSize(double idealX, double idealY) {
        this.idealX = idealX;
        this.idealY = idealY;
        return this;
    }

    public Point computeSize(int wHint, int hHint) {
        // Ideal sizes are rounded to the nearest pixel, so 99.5 becomes 100.
        int x = (wHint == SWT.DEFAULT) ? (int) Math.round(idealX) : wHint;
        int y = (hHint == SWT.DEFAULT) ? (int) Math.round(idealY) : hHint;
        // Minimums also raise a given hint: a hint of 50 with minX 80 gives 80.
        return new Point(Math.max(minX, x), Math.max(minY, y));
    }
}
