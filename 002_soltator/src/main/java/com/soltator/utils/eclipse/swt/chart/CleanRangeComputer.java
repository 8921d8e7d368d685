/*
 * Converts an SWTChart axis range into the range produced by a rolling, rounding range computer.
 * It translates between the chart's Range type and the graph package's mutable range on the way in
 * and out.
 */
package com.soltator.utils.eclipse.swt.chart;

import com.soltator.swt.graph.MutableRange;
import com.soltator.swt.graph.RollingRangeComputer;
import com.soltator.swt.graph.RoundingRangeComputer;

import org.swtchart.Range;

public class CleanRangeComputer {

	private RollingRangeComputer computer;
	
	public CleanRangeComputer(RollingRangeComputer computer) {
		this.computer = computer;
	}

	public Range computeCleanRange(Range rin) {
		// A null input is treated as the empty range 0 to 0 rather than failing.
		if (rin == null) rin = new Range(0,0);
		com.soltator.swt.graph.Range result = computer.update(new MutableRange(rin.lower, rin.upper));
		return new Range(result.getMin(), result.getMax());
	}
	public static CleanRangeComputer newDefaultForLineGraphs() {
		RoundingRangeComputer rounder = new RoundingRangeComputer();
		rounder.setRangeRequiredToIncludeMin(0);
		rounder.setDeltaRequiredAboveAbsolute(0.8d);
		return new CleanRangeComputer(new RollingRangeComputer(10, rounder));
	}
}
