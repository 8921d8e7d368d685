package com.soltator.monterey.network.bot;

import java.io.Serializable;

/**
 * How a bot's message rate varies over time around its mean (e.g. daily or sinusoidally).
 */
public abstract class BotVariance implements Serializable {

    /**
     * Kept fixed so that serialized variances stay readable while this class changes compatibly.
     */
    private static final long serialVersionUID = 3542718206394710565L;

    /** the rate at the given time, for the given mean rate */
    public abstract double applyVariance(long timeUtc, double mean);

    /** how far above the mean the rate can go, as a factor of the mean (e.g. 0.5 for 50% above) */
    public abstract double getMaxVarianceFactor();

    /** the time, in milliseconds, after which the variance repeats */
    public abstract long getPeriod();
}
