/*
 * Turns a raw data range into a padded display range for a graph axis. apply first widens the
 * range by relative and absolute margins, forces in any required bounds and repairs empty or
 * inverted results. Then, if roundNicely is set, it snaps the ends outward to values of the form
 * 1, 2 or 5 times a power of ten. All tuning lives in mutable fields set through the setters, so
 * each call uses the settings current at that moment.
 */
package com.soltator.swt.graph;

public class RoundingRangeComputer {
	
	/**
	 * Fixed margins the output must reach past the input ends; with these defaults the max ends at
	 * least 1 above the input max and the min may stay at the input min.
	 */
	protected double deltaRequiredAboveAbsolute = 1f;
	protected double deltaRequiredBelowAbsolute = 0f;

	/**
	 * Margins as fractions of each end's absolute value, so 0.1 pushes a max of 50 to 55 and a min
	 * of -20 to -22.
	 */
	protected double deltaRequiredAboveRelative = 0.1d;
	protected double deltaRequiredBelowRelative = 0.1d;

	/**
	 * Null means no requirement; when set, the range is stretched to contain the value, e.g. a min
	 * set to 0 turns input [5,8] into a range starting at 0.
	 */
	protected Double rangeRequiredToIncludeMin = null;
	protected Double rangeRequiredToIncludeMax = null;

	/**
	 * Margins used only when the earlier steps leave max at or below min.
	 */
	protected double deltaRequiredAboveAbsoluteIfEmpty = 1d;
	protected double deltaRequiredBelowAbsoluteIfEmpty = 1d;
	
	public Range apply(Range r) {
		r = expandRangeAsRequired(r);
		if (isRoundNicely()) r = roundRangeNicely(r);
		return r;
	}
	
	/**
	 * With default settings, input [5,5] becomes [4.5,5.5] from the relative step, then the
	 * absolute step lifts max to 6, giving [4.5,6].
	 */
	public Range expandRangeAsRequired(Range rin) {
		MutableRange rout = new MutableRange(rin);
		rout.min -= Math.abs(rout.min * deltaRequiredBelowRelative);
		rout.max += Math.abs(rout.max * deltaRequiredAboveRelative);
		// The absolute checks compare with the original ends in rin, so they set a minimum margin
		// rather than adding to the relative one.
		if (rout.min > rin.getMin() - deltaRequiredBelowAbsolute) rout.min = rin.getMin() - deltaRequiredBelowAbsolute; 
		if (rout.max < rin.getMax() + deltaRequiredAboveAbsolute) rout.max = rin.getMax() + deltaRequiredAboveAbsolute;
		
		if (rangeRequiredToIncludeMin!=null && rout.min > rangeRequiredToIncludeMin) rout.min = rangeRequiredToIncludeMin;
		if (rangeRequiredToIncludeMax!=null && rout.max < rangeRequiredToIncludeMax) rout.max = rangeRequiredToIncludeMax;
		
		// An inverted input ends here: [10,2] with defaults reaches min 9 and max 3, and is
		// rebuilt as [3-1, 9+1] = [2,10].
		if (rout.max <= rout.min) {
			double oldMax = rout.max;
			rout.max = rout.min + deltaRequiredAboveAbsoluteIfEmpty;
			rout.min = oldMax - deltaRequiredBelowAbsoluteIfEmpty;
		}
		return rout;
	}
	
	public Range defaultIfNull(Range rin, double min, double max) {
		if (rin==null) return new MutableRange(min, max);
		return rin; 
	}
	
	/** rounds the min down and the max up to 1, 2 or 5 x 10^E,
	 * skipping 2 x 10^E and 5 x 10^E where the allowRoundNicelyTo* flags disallow them
	 * */
	public Range roundRangeNicely(Range rin) {
		return new MutableRange(roundDownNicely(rin.getMin()), roundUpNicely(rin.getMax()));
	}
	
	/**
	 * 1x10^E stays a candidate whatever these flags say, so with both off, 37 rounds down to 10
	 * and up to 100.
	 */
	boolean allowRoundNicelyTo5E = true;
	boolean allowRoundNicelyTo2E = true;
	
	/**
	 * Picks the largest of 5x10^E, 2x10^E and 10^E strictly below min, where E is log10(min)
	 * truncated; for 37, 50 is too big, so 20 is returned. Negative values mirror through
	 * roundUpNicely, so they move further from zero.
	 */
	private double roundDownNicely(double min) {
		if (min<0) return -roundUpNicely(-min);
		if (min==0) return 0;
		int powBelow = (int)Math.log10(min);
		double roundedDown = Math.pow(10, powBelow) * 5d;
		if (allowRoundNicelyTo5E) {
			if (roundedDown<min) return roundedDown;
		}
		roundedDown *= 0.4d;
		if (allowRoundNicelyTo2E) {
			if (roundedDown<min) return roundedDown;
		}
		roundedDown *= 0.5d;
		if (roundedDown<min) return roundedDown;
		// unreachable
		assert false;
		return roundedDown / 10d;
	}
	
	/**
	 * Picks the smallest of 2x10^E, 5x10^E and 10^(E+1) strictly above max; 37 gives 50, and 100
	 * gives 200 because the comparison is strict.
	 */
	private double roundUpNicely(double max) {
		if (max<0) return -roundDownNicely(-max);
		if (max==0) return 0;
		int powBelow = (int)Math.log10(max);
		double roundedUp = Math.pow(10, powBelow) * 2d;
		if (allowRoundNicelyTo2E) {
			if (roundedUp>max) return roundedUp;
		}
		roundedUp *= 2.5d;
		if (allowRoundNicelyTo5E) {
			if (roundedUp>max) return roundedUp;
		}
		roundedUp *= 2d;
		if (roundedUp>max) return roundedUp;
		// unreachable
		assert false;
		return roundedUp * 10d;
	}

	public void setAllowRoundNicelyTo2E(boolean allowRoundNicelyTo2E) {
		this.allowRoundNicelyTo2E = allowRoundNicelyTo2E;
	}

	public void setAllowRoundNicelyTo5E(boolean allowRoundNicelyTo5E) {
		this.allowRoundNicelyTo5E = allowRoundNicelyTo5E;
	}

	public void setDeltaRequiredAboveAbsolute(double deltaRequiredAboveAbsolute) {
		this.deltaRequiredAboveAbsolute = deltaRequiredAboveAbsolute;
	}

	public void setDeltaRequiredAboveAbsoluteIfEmpty(double deltaRequiredAboveAbsoluteIfEmpty) {
		this.deltaRequiredAboveAbsoluteIfEmpty = deltaRequiredAboveAbsoluteIfEmpty;
	}

	public void setDeltaRequiredAboveRelative(double deltaRequiredAboveRelative) {
		this.deltaRequiredAboveRelative = deltaRequiredAboveRelative;
	}

	public void setDeltaRequiredBelowAbsolute(double deltaRequiredBelowAbsolute) {
		this.deltaRequiredBelowAbsolute = deltaRequiredBelowAbsolute;
	}

	public void setDeltaRequiredBelowAbsoluteIfEmpty(double deltaRequiredBelowAbsoluteIfEmpty) {
		this.deltaRequiredBelowAbsoluteIfEmpty = deltaRequiredBelowAbsoluteIfEmpty;
	}

	public void setDeltaRequiredBelowRelative(double deltaRequiredBelowRelative) {
		this.deltaRequiredBelowRelative = deltaRequiredBelowRelative;
	}

	/**
	 * The double is boxed into the Double field; only the clear methods put null back.
	 */
	public void setRangeRequiredToIncludeMax(double rangeRequiredToIncludeMax) {
		this.rangeRequiredToIncludeMax = rangeRequiredToIncludeMax;
	}

	public void setRangeRequiredToIncludeMin(double rangeRequiredToIncludeMin) {
		this.rangeRequiredToIncludeMin = rangeRequiredToIncludeMin;
	}

	public void clearRangeRequiredToIncludeMax(double rangeRequiredToIncludeMax) {
		this.rangeRequiredToIncludeMax = null;
	}

	public void clearRangeRequiredToIncludeMin() {
		this.rangeRequiredToIncludeMin = null;
	}
	
	/**
	 * When false, apply returns the expanded range without snapping.
	 */
	boolean roundNicely = true;
	public void setRoundNicely(boolean roundNicely) {
		this.roundNicely = roundNicely;
	}
	public boolean isRoundNicely() {
		return roundNicely;
	}

}
