/*
 * Holds a bot's overall message rate with its variance over time, optional app-level parameters,
 * and per-segment weights, each with its own variance and parameters. computeMessagesPerSec and
 * chooseSegment both evaluate a BotVariance at a UTC time: the first scales the overall rate, and
 * the second scales each segment weight for a weighted random choice. Segments keep insertion
 * order, which fixes the order chooseSegment walks them in. clone copies the segment map and each
 * segment, so segments of the copy can be edited apart from the original, while variances and
 * custom parameters stay shared.
 */
package com.soltator.monterey.network.bot;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Describes the behaviour requested of the bot. It provides for different weightings
 * for messages in different segments.
 */
@SuppressWarnings("serial")
public class BotBehaviour<AppCustomBotParametersT,AppSegmentCustomBotParametersT> implements Serializable, Cloneable {

	/**
	 * One segment's relative weight, its variance over time and its app-specific parameters; the
	 * segment id is fixed at construction.
	 */
	public static class BotSegmentBehaviour<AppSegmentCustomBotParametersT> implements Serializable, Cloneable {
		private static final long serialVersionUID = -360712638319236818L;
		final String segmentId;
		double relativeWeight;
		BotVariance variance;
		AppSegmentCustomBotParametersT appCustomBotParameters;
		
		public BotSegmentBehaviour(String segmentId, double relativeWeight, BotVariance variance, AppSegmentCustomBotParametersT appCustomBotParameters) {
			super();
			this.segmentId = segmentId;
			this.relativeWeight = relativeWeight;
			this.variance = variance;
			this.appCustomBotParameters = appCustomBotParameters;
		}

		@Override
		public BotSegmentBehaviour<AppSegmentCustomBotParametersT> clone() throws CloneNotSupportedException {
			// Shallow copy: the variance and custom parameters are shared with the original.
			return (BotSegmentBehaviour<AppSegmentCustomBotParametersT>) super.clone();
		}
		
		public String getSegmentId() {
			return segmentId;
		}

		public AppSegmentCustomBotParametersT getAppCustomBotParameters() {
			return appCustomBotParameters;
		}

		public void setAppCustomBotParameters(AppSegmentCustomBotParametersT appCustomBotParameters) {
			this.appCustomBotParameters = appCustomBotParameters;
		}

		public double getRelativeWeight() {
			return relativeWeight;
		}

		public BotVariance getVariance() {
			return variance;
		}

		public void setRelativeWeight(double relativeWeight) {
			this.relativeWeight = relativeWeight;
		}

		public void setVariance(BotVariance variance) {
			this.variance = variance;
		}
	}
	
	private static final long serialVersionUID = -6455967515617989358L;
	/**
	 * Mean rate in messages per second, before any variance is applied.
	 */
	double overallMeanRateMsgsPerSec;
	BotVariance overallVariance;
	AppCustomBotParametersT appCustomBotParameters;
	
	public BotBehaviour(double overallRatePerSec, BotVariance overallVariance) {
		this.overallMeanRateMsgsPerSec = overallRatePerSec;
		this.overallVariance = overallVariance;
	}
	
	/**
	 * Maps segment id to behaviour. LinkedHashMap keeps insertion order, and setSegmentBehaviour
	 * replaces an existing id in its original position.
	 */
	Map<String,BotSegmentBehaviour<AppSegmentCustomBotParametersT>> weightsBySegment = new LinkedHashMap<String,BotSegmentBehaviour<AppSegmentCustomBotParametersT>>();

	@Override
	public BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> clone() throws CloneNotSupportedException {
		BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT> result = (BotBehaviour<AppCustomBotParametersT, AppSegmentCustomBotParametersT>) super.clone();
		// A fresh map is needed because super.clone would leave both objects sharing one map.
		result.weightsBySegment = new LinkedHashMap<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>>();
		for (Map.Entry<String,BotSegmentBehaviour<AppSegmentCustomBotParametersT>> entry : weightsBySegment.entrySet()) {
			result.weightsBySegment.put(entry.getKey(), entry.getValue().clone());
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BotBehaviour<?,?>)) {
			return false;
		}
		BotBehaviour<?,?> other = (BotBehaviour<?,?>) obj;
		if (this.overallMeanRateMsgsPerSec != other.overallMeanRateMsgsPerSec) return false;
		if (this.overallVariance == null) {
			if (other.overallVariance != null) return false;
		} else if (!this.overallVariance.equals(other.overallVariance)) return false;
		if (this.appCustomBotParameters == null) {
			if (other.appCustomBotParameters != null) return false;
		} else if (!this.appCustomBotParameters.equals(other.appCustomBotParameters)) return false;
		return segmentsEqual(this.weightsBySegment, other.weightsBySegment);
	}
	
	private static boolean segmentsEqual(Map<String, ? extends BotSegmentBehaviour<?>> a, Map<String, ? extends BotSegmentBehaviour<?>> b) {
		if (a.size() != b.size()) return false;
		for (Map.Entry<String, ? extends BotSegmentBehaviour<?>> entry : a.entrySet()) {
			BotSegmentBehaviour<?> s = entry.getValue();
			BotSegmentBehaviour<?> t = b.get(entry.getKey());
			// A null lookup counts as a mismatch only if the key is truly absent; a key mapped to
			// null falls through to the null check below.
			if (t == null && !b.containsKey(entry.getKey())) return false;
			if (s == null || t == null) {
				if (s != t) return false;
				continue;
			}
			if (!Objects.equals(s.segmentId, t.segmentId) || s.relativeWeight != t.relativeWeight
					|| !Objects.equals(s.variance, t.variance)
					|| !Objects.equals(s.appCustomBotParameters, t.appCustomBotParameters)) return false;
		}
		return true;
	}
	
	public double getMeanRateMsgsPerSec() {
		return this.overallMeanRateMsgsPerSec;
	}
	
	/**
	 * Example: a mean of 10 msgs/sec and a max variance factor of 2 give a peak of 30. Throws
	 * NullPointerException if no variance is set.
	 */
	public double getPeakRateMsgsPerSec() {
		return (1+this.overallVariance.getMaxVarianceFactor())*this.overallMeanRateMsgsPerSec;
	}
	
	public BotVariance getVariance() {
		return this.overallVariance;
	}
	
	public AppCustomBotParametersT getAppCustomBotParameters() {
		return this.appCustomBotParameters;
	}
	
	public void setOverallMeanRateMsgsPerSec(double rate) {
		this.overallMeanRateMsgsPerSec = rate;
	}
	
	public void setVariance(BotVariance variance) {
		this.overallVariance = variance;
	}
	
	public void setAppCustomBotParameters(AppCustomBotParametersT params) {
		this.appCustomBotParameters = params;
	}
	
	public BotSegmentBehaviour<AppSegmentCustomBotParametersT> getSegmentBehaviour(String segmentId) {
		return weightsBySegment.get(segmentId);
	}
	
	/**
	 * Returns the live map, so changes made through it change this behaviour.
	 */
	public Map<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>> getSegmentBehaviours() {
		return weightsBySegment;
	}
	
	public void setSegmentBehaviour(String segmentId, double relativeWeight, BotVariance variance, AppSegmentCustomBotParametersT appCustomBotParameters) {
		weightsBySegment.put(segmentId, new BotSegmentBehaviour<AppSegmentCustomBotParametersT>(segmentId, relativeWeight, variance, appCustomBotParameters));
	}
	
	public boolean removeSegment(String name) {
		// True only when a non-null entry was removed.
		if (weightsBySegment.remove(name)!=null) {
			return true;
		}
		return false;
	}
	
	public void clearSegments() {
		weightsBySegment.clear();
	}
	
	public boolean isActive() {
		// Rates at or below 1e-7 msgs/sec count as inactive, and the bot then idles.
		if (overallMeanRateMsgsPerSec>1e-7) {
			return true;
		}
		return false;
	}
	
	public double computeMessagesPerSec(long timeUtc) {
		// Requires a non-null variance.
		return overallVariance.applyVariance(timeUtc, overallMeanRateMsgsPerSec);
	}
	
	public BotSegmentBehaviour<AppSegmentCustomBotParametersT> chooseSegment(long timeUtc) {
		// weighted random choice, using each segment's weight as varied at the given time
		Map<String, BotSegmentBehaviour<AppSegmentCustomBotParametersT>> weights = weightsBySegment;
		// Example: varied weights of 1 and 3 give a total of 4. A draw of 2.5 drops to 1.5 after
		// the first weight and to -1.5 after the second, so the second segment is chosen.
		double[] w = new double[weights.size()];
		int i = 0;
		double total = 0;
		for (BotSegmentBehaviour<?> sw : weights.values()) {
			w[i] = sw.variance.applyVariance(timeUtc, sw.relativeWeight);
			total += w[i];
			i++;
		}
		double wi = Math.random() * total;
		i = 0;
		for (BotSegmentBehaviour<AppSegmentCustomBotParametersT> s : weights.values()) {
			wi -= w[i++];
			if (wi <= 0) { return s; }
		}
		// Reached only when there are no segments. If every weight is zero, the first segment is
		// returned, since 0 minus 0 is not above 0.
		throw(new NoSuchElementException("no segments specified; cannot choose a segment for bot, bot will not do anything"));
	}
	
	@Override
	public String toString() {
		// Shows only the mean rate, not the variance or the segments.
		return "meanRatePerSec="+overallMeanRateMsgsPerSec;
	}
	
}
