package com.soltator.util.proc;

import java.lang.management.ManagementFactory;

/**
 * Measures the JVM's CPU use since the last {@link #get()} (or since this was created).
 */
public class MachineLoadGetter {

    private long lastTime;
    private long lastCpuTime;

    public MachineLoadGetter() {
        lastTime = System.currentTimeMillis();
        // The first get measures from construction.
        lastCpuTime = getProcessCpuTimeMillis();
    }

    /**
     * The load since the last get, starting a new period.
     */
    public synchronized MachineLoadData get() {
        long now = System.currentTimeMillis();
        long cpuTime = getProcessCpuTimeMillis();
        // Both readings are taken under the lock before the fields move on, so successive gets
        // cover adjoining periods with no gap or overlap.
        MachineLoadData result = newData(cpuTime - lastCpuTime, now - lastTime);
        lastTime = now;
        lastCpuTime = cpuTime;
        return result;
    }

    /**
     * The load since the last get, without starting a new period.
     */
    public synchronized MachineLoadData peek() {
        long now = System.currentTimeMillis();
        long cpuTime = getProcessCpuTimeMillis();
        return newData(cpuTime - lastCpuTime, now - lastTime);
    }

    private static MachineLoadData newData(long cpuTime, long duration) {
        int cores = Runtime.getRuntime().availableProcessors();
        double osLoad = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        // A negative load means not available and passes through unscaled; otherwise e.g. 2.0 on 4
        // cores gives 0.5.
        return new MachineLoadData(cpuTime, duration, cores, osLoad < 0 ? osLoad : osLoad / cores);
    }

    private static long getProcessCpuTimeMillis() {
        // Throws ClassCastException on a JVM whose bean does not implement
        // com.sun.management.OperatingSystemMXBean.
        com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Nanoseconds to milliseconds, truncated.
        return os.getProcessCpuTime() / 1000000;
    }
}
