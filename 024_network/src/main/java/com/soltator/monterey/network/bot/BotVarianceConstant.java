package com.soltator.monterey.network.bot;

/**
 * No variance: the rate is always the mean.
 */
public class BotVarianceConstant extends BotVariance {

    private static final long serialVersionUID = 7351226493077151952L;

    public static final String NAME = "constant";

    /**
     * A shared instance. Deserialization can still produce other instances, which is why equals
     * compares by class.
     */
    public static final BotVarianceConstant INSTANCE = new BotVarianceConstant();

    private BotVarianceConstant() {
    }

    @Override
    public double applyVariance(long timeUtc, double mean) {
        return mean;
    }

    @Override
    public double getMaxVarianceFactor() {
        // The rate never rises above the mean.
        return 0;
    }

    /** 0: a constant rate does not repeat over any period */
    @Override
    public long getPeriod() {
        return 0;
    }

    @Override
    public String toString() {
        return NAME;
    }

    /** all instances are equal (a deserialized copy is not the same object as INSTANCE) */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof BotVarianceConstant;
    }

    @Override
    public int hashCode() {
        // Every instance has the same hash, which matches equals treating them all as equal.
        return NAME.hashCode();
    }
}
