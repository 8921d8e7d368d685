/*
 * Attaches fixed y bounds to a Formula and delegates getY to it. The bounds are either given
 * directly or estimated by sampling through createWithBounds, findMax and findMin.
 */
package com.soltator.swt.graph.line;

public class FormulaWithKnownBoundsAdded implements FormulaWithKnownBounds {

	final Formula f;
	final double min, max;
	public FormulaWithKnownBoundsAdded(Formula f, double min, double max) {
		this.f = f;
		this.min = min;
		this.max = max;
	}
	
	public Formula getFormula() {
		return f;
	}
	
	@Override
	public double getY(double x) {
		return f.getY(x);
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public double getMax() {
		return max;
	}
	
	/** finds the min and max by sampling given number of equally-separated intermediate points */
	public static FormulaWithKnownBoundsAdded createWithBounds(Formula f, double regionMinX, double regionMaxX, int numIntermediatePieces) {
		return new FormulaWithKnownBoundsAdded(
				f,
				findMin(f, regionMinX, regionMaxX, numIntermediatePieces),
				findMax(f, regionMinX, regionMaxX, numIntermediatePieces) );
	}

	/**
	 * Samples numIntermediatePieces+2 evenly spaced x values including both ends; 0 to 10 with 4
	 * pieces gives delta 2 and samples 0,2,4,6,8,10. Negative counts act as 0, sampling only the
	 * ends, and peaks between samples are missed.
	 */
	public static double findMax(Formula f, final double minX, final double maxX, int numIntermediatePieces) {
		if (minX==maxX) return f.getY(minX);
		
		double max = f.getY(minX);
		if (numIntermediatePieces<0) numIntermediatePieces = 0;
		double delta = (maxX - minX) / (numIntermediatePieces + 1d);
		// samples both end points as well as the intermediate points
		for (int i = 0; i<=numIntermediatePieces + 1; i++) {
			max = Math.max(max, f.getY(minX + delta * i));
		}
		return max;
	}
	
	/**
	 * Reuses findMax on the negated formula and negates the result, since the min of f is minus
	 * the max of -f.
	 */
	public static double findMin(final Formula f, final double minX, final double maxX, final int numIntermediatePieces) {
		return -findMax(new Formula() {
			@Override
			public double getY(double x) {
				return -f.getY(x);
			}}, minX, maxX, numIntermediatePieces);
	}
	
}
