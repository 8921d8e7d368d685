package com.soltator.swt.graph;

/**
 * Fully inclusive range
 */
public interface Range {
	/**
	 * Both ends are inclusive.
	 */
	public double getMin();
	public double getMax();

    /** returns {@link #getMax()} - {@link #getMin()} */
    public double getSize();
}
