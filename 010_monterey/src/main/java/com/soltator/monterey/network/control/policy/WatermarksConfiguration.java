package com.soltator.monterey.network.control.policy;

/**
 * The four water marks one elasticity policy works with, for the nodes of one pool: a node above
 * its high mark sheds items and a node below its low mark takes items in; the pool grows when its
 * average is above the pool high mark and shrinks when it is below the pool low mark.
 */
public class WatermarksConfiguration {

    public final double nodeLowWaterMark;
    public final double nodeHighWaterMark;
    public final double poolLowWaterMark;
    public final double poolHighWaterMark;

    /**
     * Arguments are in the order node low, node high, pool low, pool high.
     */
    public WatermarksConfiguration(double nodeLowWaterMark, double nodeHighWaterMark, double poolLowWaterMark, double poolHighWaterMark) {
        this.nodeLowWaterMark = nodeLowWaterMark;
        this.nodeHighWaterMark = nodeHighWaterMark;
        this.poolLowWaterMark = poolLowWaterMark;
        this.poolHighWaterMark = poolHighWaterMark;
    }

    @Override
    public String toString() {
        // e.g. node marks 2 and 8 and pool marks 3 and 6 print as Watermarks[node 2.0-8.0; pool
        // 3.0-6.0].
        return "Watermarks[node "+nodeLowWaterMark+"-"+nodeHighWaterMark+"; pool "+poolLowWaterMark+"-"+poolHighWaterMark+"]";
    }
}
