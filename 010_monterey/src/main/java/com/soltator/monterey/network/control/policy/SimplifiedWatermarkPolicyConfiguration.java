/*
 * Holds one target each for the M, MR and TP node types plus a variance fraction, and expands them
 * into the twelve integer watermarks of a BasicWatermarkPolicyConfiguration. Values are read from
 * properties or derived from per-node throughput figures reported for an application, with fixed
 * defaults when no figures exist. computeMeans groups those figures by node-type string and
 * separately averages every "variance" entry, and both static builders rely on it.
 */
package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.stats.SetAverager;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplifiedWatermarkPolicyConfiguration {
	
	/**
	 * These keys name both the properties read and the entries written by
	 * toListOfKeyEqualValueStrings.
	 */
	public static final String M_TARGET = "mTarget";
	public static final String MR_TARGET = "mrTarget";
	public static final String TP_TARGET = "tpTarget";
	public static final String VARIANCE = "variance";

	public double mTarget;
	public double mrTarget;
	public double tpTarget;
	public double variance;
	
	/**
	 * Emits the four values in fixed order as key=value strings, using Java's default double
	 * formatting.
	 */
	public Collection<String> toListOfKeyEqualValueStrings() {
		List<String> result = new ArrayList<String>();
		result.add(M_TARGET+"="+mTarget);
		result.add(MR_TARGET+"="+mrTarget);
		result.add(TP_TARGET+"="+tpTarget);
		result.add(VARIANCE+"="+variance);
		return result;
	}
	
	/**
	 * Each property is required: a missing one makes parseDouble throw NullPointerException and a
	 * malformed one NumberFormatException.
	 */
	public void readFromProperties(PropertiesContext properties) {
		mTarget = Double.parseDouble(properties.getProperty(M_TARGET));
		mrTarget = Double.parseDouble(properties.getProperty(MR_TARGET));
		tpTarget = Double.parseDouble(properties.getProperty(TP_TARGET));
		variance = Double.parseDouble(properties.getProperty(VARIANCE));
	}

	public BasicWatermarkPolicyConfiguration toBasicConfiguration() {
		BasicWatermarkPolicyConfiguration result = new BasicWatermarkPolicyConfiguration();
		
		// Node marks sit at plus or minus twice the variance and pool marks at plus or minus once,
		// truncated toward zero: mTarget 50 with variance 0.1 gives 60, 55, 45 and 40.
		result.mNodeHighWaterMark = (int) (mTarget * (1 + (2 * variance)));
		result.mPoolHighWaterMark = (int) (mTarget * (1 + (variance)));
		result.mPoolLowWaterMark = (int) (mTarget * (1 - (variance)));
		result.mNodeLowWaterMark = (int) (mTarget * (1 - (2 * variance)));

		result.mrNodeHighWaterMark = (int) (mrTarget * (1 + (2 * variance)));
		result.mrPoolHighWaterMark = (int) (mrTarget * (1 + (variance)));
		result.mrPoolLowWaterMark = (int) (mrTarget * (1 - (variance)));
		result.mrNodeLowWaterMark = (int) (mrTarget * (1 - (2 * variance)));
		
		result.tpNodeHighWaterMark = (int) (tpTarget * (1 + (2 * variance)));
		result.tpPoolHighWaterMark = (int) (tpTarget * (1 + (variance)));
		result.tpPoolLowWaterMark = (int) (tpTarget * (1 - (variance)));
		result.tpNodeLowWaterMark = (int) (tpTarget * (1 - (2 * variance)));
		
		return result;
	}
	
	public static SimplifiedWatermarkPolicyConfiguration newConfigurationFrom(Collection<NodeRecord> nodes, String appName) {
		SimplifiedWatermarkPolicyConfiguration result = new SimplifiedWatermarkPolicyConfiguration();
		Map<String, SetAverager> mean = computeMeans(nodes, appName);
		// Averages are truncated to whole numbers (72.8 becomes 72); defaults are 50, 90 and 70
		// when no node reported that type.
		result.mTarget = (int) (mean.get("M") != null ? mean.get("M").getAverage() : 50);
		result.mrTarget = (int) (mean.get("MR") != null ? mean.get("MR").getAverage() : 90);
		result.tpTarget = (int) (mean.get("TP") != null ? mean.get("TP").getAverage() : 70);
		// keeps the variance's precision at 4 decimal places
		result.variance = mean.get(VARIANCE) != null ? ((int)(10000 * mean.get(VARIANCE).getAverage()) * 0.0001) : 0.1;
		return result;
	}

	/**
	 * Pools the samples of all four types, weighting each by its sample count: two M samples
	 * totalling 100 and one TP sample of 70 give 170/3, about 56.7. The mean defaults to 100 with
	 * no samples; unlike newConfigurationFrom, the variance is not rounded.
	 */
	public static double[] computeOverallMeanAndVariance(Collection<NodeRecord> nodes, String appName) {
		double result=0;
		int count=0;
		Map<String, SetAverager> means = computeMeans(nodes, appName);
		for (String type : new String []{"LPP", "M", "MR", "TP"}) {
			SetAverager avgT = means.get(type);
			if (avgT != null) {
				result += avgT.getTotal();
				count+= avgT.getCount();
			}
		}
		double mean = count==0 ? 100 : result/count;
		double variance = means.get(VARIANCE) != null ? means.get(VARIANCE).getAverage() : 0.1;
		return new double[] {mean, variance};
	}
	
	/**
	 * Nodes with no throughput map for the application are skipped; each averager is created on
	 * the first value for its key, and a node's variance entry is averaged across every node type
	 * alike.
	 */
	private static Map<String, SetAverager> computeMeans(Collection<NodeRecord> nodes, String appName) {
		Map<String, SetAverager> mean = new HashMap<String, SetAverager>();
		for (NodeRecord n : nodes) {
			Map<String, String> thrup = n.getThroughputForDomain(appName);
			if (thrup != null) {
				String key = ""+n.getNodeType();
				String val = thrup.get(key);
				if (val != null) {
					SetAverager vmean = mean.get(key);
					if (vmean == null) 
						mean.put(key, vmean = new SetAverager(key, true) {protected void recompute() {throw new UnsupportedOperationException();}});
					vmean.add(null, Double.parseDouble(val));
				}
				key ="variance";
                String var = thrup.get(key);
				if (var != null) {
					SetAverager vmean = mean.get(key);
					if (vmean == null) 
						mean.put(key, vmean = new SetAverager(key, true) {protected void recompute() {throw new UnsupportedOperationException();}});
					vmean.add(null, Double.parseDouble(var));
				}
			}
		}
		return mean;
	}
}
