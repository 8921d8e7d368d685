package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

/**
 * Workrate of an LPP (in total, or for one segment): mediation message counts and the round-trip
 * times (in nanoseconds) of requests answered at once.
 */
public interface LppWorkrateItem extends WorkrateItem {

    /** the number of timed round trips, i.e. the sample size of the round-trip times */
    public double getMediationRequestsWithImmediateResponseCount();

    /**
     * In nanoseconds, as are the max and mean; all three cover only the timed trips counted above.
     */
    public long getMinRoundTripTime();

    public long getMaxRoundTripTime();

    public long getMeanRoundTripTime();

    public double getSentRequestCount();

    public double getReceivedResponseCount();

    public double getReceivedBroadcastCount();
}
