package com.soltator.util.proc;

import java.io.Serializable;

/**
 * CPU time used by this JVM over a period, as measured by {@link MachineLoadGetter}.
 */
public class MachineLoadData implements Serializable {

    private static final long serialVersionUID = -1480802002779001236L;

    private final long javaCpuTime;
    private final long javaCpuTimeDuration;
    /**
     * Not final, as setCoresAvailable may change it after construction.
     */
    private double coresAvailable;
    private final double osLoadDampedAverage;

    /**
     * @param javaCpuTime CPU time used by the JVM in the period, in milliseconds
     * @param javaCpuTimeDuration length of the period, in milliseconds
     * @param coresAvailable number of cores the JVM could use
     * @param osLoadDampedAverage the operating system's load average per core, negative if not
     *        known
     */
    public MachineLoadData(long javaCpuTime, long javaCpuTimeDuration, double coresAvailable, double osLoadDampedAverage) {
        this.javaCpuTime = javaCpuTime;
        this.javaCpuTimeDuration = javaCpuTimeDuration;
        this.coresAvailable = coresAvailable;
        this.osLoadDampedAverage = osLoadDampedAverage;
    }

    /**
     * The length of the measured period, in milliseconds.
     */
    public long getJavaCpuTimeDuration() {
        return javaCpuTimeDuration;
    }

    /**
     * To correct the number of cores, e.g. when the machine's real share of cores is known
     * elsewhere.
     */
    public void setCoresAvailable(double coresAvailable) {
        this.coresAvailable = coresAvailable;
    }

    /**
     * The operating system's (one-minute, damped) load average divided by the number of cores,
     * so 1 means fully loaded; negative if the system does not report it.
     */
    public double getOsLoadDampedAverage() {
        return osLoadDampedAverage;
    }

    /**
     * The fraction (0 to 1) of the available cores' time used by the JVM in the period; 0 for an
     * empty period.
     */
    public double getJavaCpuTimePercentageAdjusted() {
        // Zero or negative duration or cores would divide by zero or give a negative fraction, so
        // 0 is returned instead.
        if (javaCpuTimeDuration <= 0 || coresAvailable <= 0) return 0;
        // e.g. 1500 ms of CPU in a 1000 ms period on 4 cores gives 1500 / 4000 = 0.375.
        return javaCpuTime / (javaCpuTimeDuration * coresAvailable);
    }

    @Override
    public String toString() {
        // e.g. "cpu 1500ms in 1000ms on 4.0 cores (38%)".
        return "cpu "+javaCpuTime+"ms in "+javaCpuTimeDuration+"ms on "+coresAvailable+" cores ("+Math.round(100*getJavaCpuTimePercentageAdjusted())+"%)";
    }
}
