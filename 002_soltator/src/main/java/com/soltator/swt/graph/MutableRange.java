/*
 * A Range whose min and max are public fields, so callers can widen it in place.
 */
package com.soltator.swt.graph;

public class MutableRange implements Range {

	public double min, max;
	
	public MutableRange(double min, double max) {
		this.min = min;
		this.max = max;
	}
	
	public MutableRange(Range rin) {
		this(rin.getMin(), rin.getMax());
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality holds with any Range that has exactly the same min and max.
		if (!(obj instanceof Range)) return false;
		if (((Range)obj).getMin() != getMin()) return false;
		if (((Range)obj).getMax() != getMax()) return false;
		return true;
	}

    @Override
    public double getSize() {
        return getMax() - getMin();
    }

}
