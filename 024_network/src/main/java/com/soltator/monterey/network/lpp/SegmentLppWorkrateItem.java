/*
 * Wraps a BasicLppWorkrateItem so that LPP round-trip times and message counts can be kept per
 * mediation segment. The item's name is derived from the segment, and every statistic getter,
 * merge and scale delegate to the wrapped item. A rollable copy wraps the inner item's rollable
 * copy under the same segment.
 */
package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateItem;

public class SegmentLppWorkrateItem extends BasicWorkrateItem 
		implements LppWorkrateItem, WorkrateItem.WorkrateItemRollable, WorkrateItem.WorkrateItemToRollable {

	private static final long serialVersionUID = 3598288916522306891L;

	private String segment;
	private BasicLppWorkrateItem workrate;
	
	public SegmentLppWorkrateItem() {
		super();
	}

	public SegmentLppWorkrateItem(String segment, long sampleSize, 
								  long minRoundTripTime, long maxRoundTripTime,
								  long meanRoundTripTime, 
								  long mediationRequestCount, long mediationResponseCount, 
								  long mediationBraodcastCount) {
		// Builds the wrapped item from the raw figures in the same argument order, and names this
		// item after the segment.
		this(segment,
			 new BasicLppWorkrateItem(sampleSize,
									  minRoundTripTime, maxRoundTripTime,
									  meanRoundTripTime,
									  mediationRequestCount, mediationResponseCount, 
									  mediationBraodcastCount));
	}
	
	private SegmentLppWorkrateItem(String segment, BasicLppWorkrateItem wi) {
		// The name is fixed at construction. For example, segment orders gives
		// SegmentLppWorkrate:orders, and a null segment gives SegmentLppWorkrate:null.
		super(getName(segment));
		this.segment = segment;
		this.workrate = wi;
	}
	
	public String getSegment() {
		return segment;
	}

	@Override
	public long getMaxRoundTripTime() {
		return workrate.getMaxRoundTripTime();
	}

	@Override
	public long getMeanRoundTripTime() {
		return workrate.getMeanRoundTripTime();
	}

	@Override
	public long getMinRoundTripTime() {
		return workrate.getMinRoundTripTime();
	}

	@Override
	public double getSentRequestCount() {
		return workrate.getSentRequestCount();
	}

	@Override
	public double getReceivedResponseCount() {
		return workrate.getReceivedResponseCount();
	}

	@Override
	public double getReceivedBroadcastCount() {
		return workrate.getReceivedBroadcastCount();
	}

	@Override
	public double getMediationRequestsWithImmediateResponseCount() {
		return workrate.getMediationRequestsWithImmediateResponseCount();
	}
	
	public static String getName(String segment) {
		return "SegmentLppWorkrate:" + segment;
	}

	/**
	 * Merging and scaling act only on the wrapped statistics. This item's segment and name are
	 * neither compared nor changed.
	 */
	public void merge(WorkrateItem target, double targetWeight) {
		workrate.merge(target, targetWeight);
	}

	public void scale(double durationExtensionFactor) {
		workrate.scale(durationExtensionFactor);
	}

	public WorkrateItem.WorkrateItemRollable createRollableCopy() {
		// The copy keeps the segment and wraps the inner item's rollable copy. That copy must be a
		// BasicLppWorkrateItem, or the cast throws ClassCastException.
		return new SegmentLppWorkrateItem(segment, (BasicLppWorkrateItem)workrate.createRollableCopy());
	}
}
