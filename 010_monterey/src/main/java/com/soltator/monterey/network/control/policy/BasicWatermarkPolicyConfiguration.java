package com.soltator.monterey.network.control.policy;

/**
 * Water marks for the three pools the watermark policies manage: mediators (m), mediator routers
 * (mr) and transaction proxies (tp). Each pool has a node low and high mark and a tighter pool low
 * and high mark; the pool sources turn the marks of their pool into a {@link WatermarksConfiguration}.
 */
public class BasicWatermarkPolicyConfiguration {

    /**
     * Nothing here checks that a low mark is below its high mark, or that the pool marks lie
     * within the node marks.
     */
    public int mNodeLowWaterMark;
    public int mNodeHighWaterMark;
    public int mPoolLowWaterMark;
    public int mPoolHighWaterMark;

    public int mrNodeLowWaterMark;
    public int mrNodeHighWaterMark;
    public int mrPoolLowWaterMark;
    public int mrPoolHighWaterMark;

    public int tpNodeLowWaterMark;
    public int tpNodeHighWaterMark;
    public int tpPoolLowWaterMark;
    public int tpPoolHighWaterMark;

    @Override
    public String toString() {
        // Each pool prints as low-high pairs, e.g. "m: node 10-80, pool 20-60".
        return "BasicWatermarkPolicyConfiguration["+
                "m: node "+mNodeLowWaterMark+"-"+mNodeHighWaterMark+", pool "+mPoolLowWaterMark+"-"+mPoolHighWaterMark+"; "+
                "mr: node "+mrNodeLowWaterMark+"-"+mrNodeHighWaterMark+", pool "+mrPoolLowWaterMark+"-"+mrPoolHighWaterMark+"; "+
                "tp: node "+tpNodeLowWaterMark+"-"+tpNodeHighWaterMark+", pool "+tpPoolLowWaterMark+"-"+tpPoolHighWaterMark+"]";
    }
}
