package com.soltator.monterey.network.bot;

/**
 * A 24-hour load profile built from cubic pieces, with its minimum at midnight and its peak in the
 * morning, scaled so its daily mean equals the requested mean.
 */
public class BotVarianceDaily extends BotVariance {

	private static final long serialVersionUID = -6187254644295422406L;

	public static double MILLIS_IN_HOUR = 60*60*1000;
	
	private final double offsetHours;

	private static final double MIN = 1;
	private static final double PEAK = 12;
	/**
	 * Mean of the raw curve over a day; applyVariance divides by it. If the curve changes, this
	 * value and RATIO_PEAK_TO_MEAN must be recomputed.
	 */
	private static final double MEAN = 4.5231678;
	private static final double RATIO_PEAK_TO_MEAN = 2.6530079206877972;
	
	public static final String NAME = "daily";

	// verifies the precomputed mean (only when assertions are enabled)
	static {
		// Runs once at class load; it has an effect only when assertions are enabled.
		checkMeanValue(new BotVarianceDaily(0));
	}
	
	public BotVarianceDaily(double offsetHours) {
		this.offsetHours = offsetHours;
	}
	
	@Override
	public double applyVariance(long timeUtc, double mean) {
		// E.g. at the raw peak of 12, a mean of 10 gives 12*10/4.5231678, about 26.5, which is the
		// peak-to-mean ratio times the mean.
		return computeForTime(timeUtc) * mean / MEAN;
	}
	
	double computeForTime(long timeUtc) {
		timeUtc += offsetHours*MILLIS_IN_HOUR;
		// The remainder is negative for times before the epoch or with negative offsets, so it is
		// shifted back into 0..1 day.
		double t = timeUtc % 86400000L;
		while (t < 0) t += 86400000L;
		
		if (t < 6.5*MILLIS_IN_HOUR) {
			// quiet time; slow rise till 6.30
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 0, 6.5, 1, 1.5, 0);
		} else if (t < 8*MILLIS_IN_HOUR) {
			// rush hour till 8
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 6.5, 8, 1.5, 4, 4);
		} else if (t < 10*MILLIS_IN_HOUR) {
			// post-rush hour until 10
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 10, 8, 12, 4, 4);
		} else if (t < (12)*MILLIS_IN_HOUR) {
			// mid-morning till noon, slow decline
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 10, 12, 12, 8, -.5);
		} else if (t < 14.5*MILLIS_IN_HOUR) {
			// noon till 14.30, rising again
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 14.5, 12, 10.5, 8, -.5);
		} else if (t < 16*MILLIS_IN_HOUR) {
			// decline till 16
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 14.5, 16, 10.5, 9, -3);
		} else if (t < 19*MILLIS_IN_HOUR) {
			// Evening decline from 16:00 towards 19:00.
			return flatToSlopeCubic(MIN * t / MILLIS_IN_HOUR, 19, 16, 2, 9, -3);
		} else if (t < 24*MILLIS_IN_HOUR) {
			// declining state, reaching MIN at 24:00
			return flatCubic(MIN * t / MILLIS_IN_HOUR,  18.5, 24, 2, 1);
		}
		assert false;
		return MIN;
	}
	
	private double flatCubic(double x, double startX, double endX, double startY, double endY) {
		// cubic from (startX,startY) to (endX,endY), flat at both ends
		double rx = ((x - startX) / (endX-startX))*2 - 1;
		// This gives 0 at rx=-1 and 4 at rx=1, with zero slope at both ends; dividing by 4 maps it
		// onto 0..1.
		double y1 = (3*rx - rx*rx*rx)+2;
		y1 = startY + (endY-startY)*(y1/4);
		return y1;
	}
	
	private double flatToSlopeCubic(double x, double startX, double endX, double startY, double endY, double endSlope) {
		// cubic from (startX,startY) to (endX,endY), flat at startX and with slope endSlope at endX
		double px = (x-startX) / (endX-startX);
		double A = endSlope*(endX-startX);
		double B = (endY-startY);
		double yu;
		// When 2B equals A the root term divides by zero; the curve then reduces to the plain
		// parabola B*px^2.
		if (Math.abs(2*B-A)<1e-6) {
			yu = B*px*px;
		} else {
			yu = (A-2*B) * px*px * (px - (A-3*B)/(A-2*B));
		}
		return yu + startY;
	}

	@Override
	public double getMaxVarianceFactor() {
		return RATIO_PEAK_TO_MEAN;
	}
	
	@Override
	public String toString() {
		return NAME+"(offset="+offsetHours+")";
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares type only; the offset is ignored.
		if (!(obj instanceof BotVarianceDaily)) {
			return false;
		}
		return true;
	}

	@Override
	public long getPeriod() {
		// 24 hours
		return 24*60*60*1000;
	}

	public static void checkMeanValue(BotVariance v) {
		// Checks that the sampled mean of the scaled curve is 1 within 0.1%.
		assert Math.abs(integrate(v, 1000) - 1) < .001 : "mean (and peak-to-mean ratio) has not been recomputed for "
			+ v + "; " +
					"actual mean is " + integrate(v, 1000) + " times target mean";
	}
	
	/** dubiously efficient; don't use in production for anything but a once off check */
	static double integrate(BotVariance v, long pieces) {
		// compute ratio
		double result = 0;
		// Riemann sum over one period at the given number of even samples.
		for (double x = 0; x < v.getPeriod(); x += 1.0*v.getPeriod()/pieces) {
			result += 1d/pieces * v.applyVariance((long)x, 1);
		}
		return result;
	}

}
