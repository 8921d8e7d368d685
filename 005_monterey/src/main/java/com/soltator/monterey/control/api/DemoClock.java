package com.soltator.monterey.control.api;

/**
 * A clock for demonstrations, which can run faster or slower than real time and be set to any
 * time.
 */
public interface DemoClock {

    /** How many clock millis pass per real milli. */
    double getRate();

    /** The clock's time now. */
    long getTimeUtc();

    /** The clock's time at the given real time. */
    long getTimeUtc(long realTimeUtc);
}
