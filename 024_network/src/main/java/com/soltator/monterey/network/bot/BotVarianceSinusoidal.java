/*
 * Scales a mean value by a sine wave, so it swings between mean*(1-varianceFactor) and
 * mean*(1+varianceFactor) once every periodMillis. The wave is measured from startTimeUtc and
 * shifted by a quarter turn, so the low point falls at the start time.
 */
package com.soltator.monterey.network.bot;

import com.soltator.util.TimeUtils;

/**
 * Provides a sinusoidal variance around the mean.
 */
public class BotVarianceSinusoidal extends BotVariance {
    private static final long serialVersionUID = -6187254644295422406L;

    public static final String SHORT_NAME = "sin";
    
    final double varianceFactor;
    final long periodMillis;
    final long startTimeUtc;
    
    public BotVarianceSinusoidal(double varianceFactor, long periodMillis, long startTimeUtc) {
        this.varianceFactor = varianceFactor;
        this.periodMillis = periodMillis;
        this.startTimeUtc = startTimeUtc;
    }

    @Override
    public double applyVariance(long timeUtc, double mean) {
        // 1.0* makes the division floating-point. At timeUtc=startTimeUtc the angle is -PI/2, sin
        // is -1, and the result is mean*(1-f). Half a period later the angle is PI/2 and the
        // result is mean*(1+f). With f=0.2 and mean=100 the value ranges from 80 to 120.
        return mean * (1+varianceFactor * Math.sin((1.0*timeUtc - startTimeUtc) / periodMillis * Math.PI * 2 - Math.PI/2));
    }

    @Override
    public double getMaxVarianceFactor() {
        return varianceFactor;
    }

    @Override
    public String toString() {
        // The offset is the start time reduced modulo the period, which is the phase within one
        // cycle; a zero period makes this long modulus throw ArithmeticException.
        return SHORT_NAME+"(amplitude="+varianceFactor+", "+"period="+TimeUtils.makeTimeString(periodMillis)+", "+"offset="+TimeUtils.makeTimeString(startTimeUtc%periodMillis)+")";
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so it returns false.
        if (!(obj instanceof BotVarianceSinusoidal)) return false;
        BotVarianceSinusoidal o = (BotVarianceSinusoidal) obj;
        if (varianceFactor != o.varianceFactor) return false;
        if (periodMillis != o.periodMillis) return false;
        if (startTimeUtc != o.startTimeUtc) return false;
        
        return true;
    }

    @Override
    public long getPeriod() {
        return periodMillis;
    }
}
