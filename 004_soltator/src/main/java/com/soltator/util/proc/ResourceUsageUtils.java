/*
 * Reports and logs the JVM's resource use: memory sizes formatted with binary prefixes,
 * garbage-collection totals from the platform MXBeans, thread counts, and heap and thread dumps
 * gathered by running jmap and jstack against this process. The external dumps are queued on one
 * daemon executor thread so callers don't block. dumpJvmDiagnostics also records a shared
 * timestamp that dumpJvmDiagnosticsIfNotDoneRecently reads to limit how often dumps repeat. Two
 * optional daemon threads log periodic usage and heartbeat lines, each only when its logger is
 * enabled at the needed level.
 */
package com.soltator.util.proc;

import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceUsageUtils {

    private final static Logger LOG = Loggers.getLogger(ResourceUsageUtils.class);

    public final static String [] UNIT_PREFIXES = new String[] { "", "k", "M", "G", "T", "P" };

    public static final String RESOURCE_USAGE_LOGGER_THREAD_SUFFIX = "resource-usage-logger";

    public static final String RESOURCE_USAGE_DUMPER_THREAD_SUFFIX = "resource-usage-dumper";
    
    /**
     * Wall-clock millis of the latest dumpJvmDiagnostics call; 0 means none yet or reset, so the
     * next rate-limited check passes. Volatile because the check and the dump can run on different
     * threads.
     */
    private static volatile long lastJvmDumpTime = 0;

    /**
     * Runs a jstack dump on the dumper thread. An interruption is rethrown as is; any other
     * failure is first logged on this class's own logger, not the caller's, and then handed to
     * ExceptionUtils.throwRuntime.
     */
    private static class ThreadDumper implements Runnable {
        private Logger log;
        private Level level;
        
        public ThreadDumper(Logger logger, Level level) {
            this.log = logger;
            this.level = level;
        }
        public void run() {
            try {
                dumpThreadUsage(log, level);
            } catch (RuntimeInterruptedException t) {
                throw t;
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Problem dumping thread usage", t);
                throw ExceptionUtils.throwRuntime(t);
            }
        }
    }
    
    /**
     * Same error handling as ThreadDumper, around the jmap histogram instead.
     */
    private static class MemoryHistoDumper implements Runnable {
        private Logger log;
        private Level level;
        
        public MemoryHistoDumper(Logger logger, Level level) {
            this.log = logger;
            this.level = level;
        }
        public void run() {
            try {
                dumpMemoryHisto(log, level);
            } catch (RuntimeInterruptedException t) {
                throw t;
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "Problem dumping memory usage", t);
                throw ExceptionUtils.throwRuntime(t);
            }
        }
    }

    /**
     * One worker thread, so queued dumps run one at a time in submission order and their output
     * doesn't interleave with each other; being a daemon, it never keeps the JVM alive for pending
     * dumps.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor( new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = CloudsoftThreadFactory.createThread(RESOURCE_USAGE_DUMPER_THREAD_SUFFIX, r, false);
            LOG.finest("Created resource usage dumper: "+t.getName());
            t.setDaemon(true);
            return t;
        }
    });
    
    static {
        // starts the dumper thread eagerly
        executor.execute(new Runnable() {
            // Deliberately empty: submitting any task makes the executor create its thread now
            // rather than at the first dump.
            public void run() {
            } } );
    }
    
    public static void dumpMemoryHistoAsynch(Logger log, Level level) {
        executor.execute(new MemoryHistoDumper(log, level));
    }

    public static void dumpThreadUsageAsynch(Logger log, Level level) {
        executor.execute(new ThreadDumper(log, level));
    }

    /** Performs synchronous memory-histo-dump, logging with the given parameters */
    private static void dumpMemoryHisto(Logger log, Level level) {
        int pid = PidUtils.getPid();
        // No external tool runs when getPid returns -2; an IOException from the tool is logged at
        // the caller's level instead of propagating.
        if (pid != -2) {
            try {
                ExecUtils.execBlockingAndLog(log, level, "jmap", "-histo", Integer.toString(pid));
            } catch (IOException e) {
                log.log(level, "Failed to collect memory histo", e);
            }
        }
    }

    /** Performs synchronous thread-usage-dump, logging with the given parameters */
    private static void dumpThreadUsage(Logger log, Level level) {
        int pid = PidUtils.getPid();
        if (pid != -2) {
            try {
                ExecUtils.execBlockingAndLog(log, level, "jstack", Integer.toString(pid));
            } catch (IOException e) {
                log.log(level, "Failed to collect thread usage", e);
            }
        }
    }
    
    public static String getMemoryUsageString() {
        long totalBytes = Runtime.getRuntime().totalMemory();
        // Used bytes are measured against the currently committed heap (totalMemory), not the
        // configured maximum.
        long usedBytes = totalBytes - Runtime.getRuntime().freeMemory();
        return makeByteSizeString(usedBytes) + " / " + makeByteSizeString(totalBytes);
    }
    
    /** returns the number of bytes currently in use by the JVM */
    public static long getUsedBytes() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }
    
    /** returns the fraction of the maxmemory configured on the JVM that is in use */ 
    public static double getFractionUsedOfMax() {
        return ((double) getUsedBytes()) / Runtime.getRuntime().maxMemory();
    }
        
    /** as {@link #makeQuantityStringBinary(long,String)} */
    public static String makeByteSizeString(long sizeInBytes) {
        return makeQuantityStringBinary(sizeInBytes, "B");
    }
    
    /** makes a (binary) quantity string, e.g. bytes, bits
     * @param baseUnit to be appended to the back, e.g. "B" or "b" for bytes or bits
     */
    public static String makeQuantityStringBinary(long quantity, String baseUnit) {
        String result = "";
        
        // 0 needs no scaling or decimal part
        if (quantity==0) return "0 " + baseUnit;
        
        // project into the correct denominator
        double s = quantity;
        int mantissa = 0;
        // Divides by 1024 while strictly above it, counting steps to pick the prefix: 1536 gives
        // s=1.5, mantissa 1, printed "1.5 kB"; 5,000,000 gives 4.77 after two steps, printed "4.8
        // MB". Exactly 1024 stays unscaled as "1024 B". The value is rounded to a whole number
        // above 10, else to one decimal, so 2048 prints "2.0 kB". Negative quantities never enter
        // the loop and stay unscaled.
        while (s > 1024) {
            s /= 1024;
            mantissa++;
        }
    
        // present string
        if (s > 10) result += (int)Math.round(s);
        else result += (int)Math.round(s*10)/10.0;
        
        result += " ";
        // Six or more steps, reachable only near Long.MAX_VALUE, run past the prefix table, so the
        // prefix becomes a power-of-ten exponent such as "E18".
        if (mantissa < UNIT_PREFIXES.length)
            result += UNIT_PREFIXES[mantissa];
        else 
            result += "E"+(mantissa*3);
        result += baseUnit;
        
        return result;
    }

    /**
     * Handle to the usage logger thread; null when none runs, which lets
     * startResourceUsageLoggerIfRequired create a new one after stopResourceUsageLogger.
     */
    private static Thread resourceUsageLoggerThread;
    
    public static void stopResourceUsageLogger() {
        if (resourceUsageLoggerThread != null) {
            // Interrupting ends the thread's loop either at the sleep, through
            // InterruptedException, or at the isInterrupted check.
            resourceUsageLoggerThread.interrupt();
            resourceUsageLoggerThread = null;
        }
    }

    /**
     * Similar to {@link #startResourceUsageLoggerIfRequired(long)} with a polling interval of 10s.
     */
    public static void startResourceUsageLoggerIfRequired() {
        startResourceUsageLoggerIfRequired(10000);
    }
    
    /**
     * Starts the logger only when Loggers.RESOURCE_USAGE accepts FINE and no logger thread is
     * recorded; otherwise the call does nothing, so the level must be set before calling.
     */
    public static void startResourceUsageLoggerIfRequired(final long periodMillis) {
        if (Loggers.RESOURCE_USAGE.isLoggable(Level.FINE)) {
            if (resourceUsageLoggerThread == null) {

                resourceUsageLoggerThread = CloudsoftThreadFactory.createThread(RESOURCE_USAGE_LOGGER_THREAD_SUFFIX, new Runnable() {
                    public void run() {
                        // Starts from an all-zero snapshot, so the first period's GC deltas are
                        // the totals since JVM start, matching the "since start" label chosen
                        // while lastTime is -1.
                        MemoryAndGcInfo lastResult = new MemoryAndGcInfo();
                        long lastTime = -1;
                        
                        MachineLoadGetter mload = new MachineLoadGetter();
                        
                        try {
                            while (!Thread.currentThread().isInterrupted()) {
                                Thread.sleep(periodMillis);
                                
                                MachineLoadData mloadData = mload.get();
                                // CPU time for the period is the adjusted percentage times the
                                // measured duration from the load sampler, truncated to a long
                                // before formatting.
                                long thisPeriodProcessCpu = (long) (mloadData.getJavaCpuTimePercentageAdjusted() * mloadData.getJavaCpuTimeDuration());
                                
                                MemoryAndGcInfo result = getGarbageCollectionInfo();
                                long gcCountDiff = result.getTotalGcCount() - lastResult.getTotalGcCount();
                                long gcTimeDiff = result.getTotalGcTime() - lastResult.getTotalGcTime();
                                lastResult = result;
                                
                                Loggers.RESOURCE_USAGE.log(Level.FINE,"USAGE: "+ getMemoryUsageString()+ ", "
                                        +Thread.activeCount() + " threads; "
                                        + "cpu process "+TimeUtils.makeTimeString(thisPeriodProcessCpu)+" and "
                                        + "gc "+TimeUtils.makeTimeString(gcTimeDiff)+" ("+gcCountDiff+" collections) "
                                        +(lastTime == -1 ? "since start" : "in last "+TimeUtils.makeTimeString(System.currentTimeMillis()-lastTime)));
                                // Taken after logging, so the next "in last" interval covers this
                                // iteration's sampling and logging as well as the sleep.
                                lastTime = System.currentTimeMillis();
                            }
                        } catch (InterruptedException e) {
                            // end thread
                        }
                    }
                }, false);
                resourceUsageLoggerThread.setDaemon(true);
                resourceUsageLoggerThread.start();
            }
        }
    }

    public static class MemoryAndGcInfo {
        private long totalGcTime = 0;
        private long totalGcCount = 0;

        public long getTotalGcCount() {
            return totalGcCount;
        }

        public long getTotalGcTime() {
            return totalGcTime;
        }
        
        @Override
        public String toString() {
            return totalGcTime+" ms ("+totalGcCount+" collections)"; 
        }
    }

    public static MemoryAndGcInfo getGarbageCollectionInfo() {
        MemoryAndGcInfo result = new MemoryAndGcInfo();
        List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
            long gcCount = gcMxBean.getCollectionCount();
            long gcTime = gcMxBean.getCollectionTime();
            // Negative values, which these MXBeans report when a figure is undefined, are skipped
            // so they can't reduce the totals.
            if (gcTime > 0) result.totalGcTime += gcTime;
            if (gcCount > 0) result.totalGcCount += gcCount;
        }

        return result;
    }
    /**
     * Each call that passes the level check starts another heartbeat thread; its loop has no exit,
     * so it ends only with the JVM, which its daemon flag allows.
     */
    public static void startHeartbeatLogger(final int period, final Level level) {
        if (Loggers.PERIODIC_HEARTBEAT_LOG.isLoggable(level)) {
            Thread heartbeat = CloudsoftThreadFactory.createThread("heartbeat-alive-log", new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        TimeUtils.sleep(period);
                        Loggers.PERIODIC_HEARTBEAT_LOG.log(level, "i'm alive");
                    }
                }
            }, false);
            heartbeat.setDaemon(true);
            heartbeat.start();
        }
    }

    
    public static void dumpJvmDiagnosticsIfNotDoneRecently(Logger log, Level level, long minTimeBetweenDumps) {
        // Dumps when strictly more than minTimeBetweenDumps ms have passed since the last dump:
        // with a 60000 limit and a dump 30 s ago, 30000 is not above 60000, so it only logs at
        // FINE.
        if (System.currentTimeMillis() - lastJvmDumpTime > minTimeBetweenDumps) {
            dumpJvmDiagnostics(log, level);
        } else {
            if (log.isLoggable(Level.FINE)) log.fine("Not dumping JVM diagnostics because done previously "+TimeUtils.makeTimeString(System.currentTimeMillis() - lastJvmDumpTime)+" ago");
        }
    }
    
    public static int getThreadCount() {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }
    
    public static void dumpJvmDiagnostics(Logger log, Level level) {
        LOG.log(level, "Dumping JVM diagnostics to "+log.getName());
        // The timestamp is recorded before the dumps start, so the rate limit applies even while
        // they are still running.
        lastJvmDumpTime = System.currentTimeMillis();
        log.log(level, getResourceUsageSummary());
        // The jmap histogram and jstack dump are queued and run later, in that order, on the
        // dumper thread, while the summary and ThreadStack.dumpAll write immediately on the
        // caller's thread, so their output can appear interleaved in the log.
        dumpMemoryHistoAsynch(log, level);
        ThreadStack.dumpAll(log, level);
        dumpThreadUsageAsynch(log, level);
    }

    public static void resetLastDumpJvmTime() {
        lastJvmDumpTime = 0;
    }
    
    public static String getResourceUsageSummary() {
        return "threads: "+getThreadCount()+"; memory: "+getMemoryUsageString()+"; gc: "+getGarbageCollectionInfo();
    }
}
