package com.soltator.util.proc;

import com.soltator.util.Loggers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the project's threads, named as given, with an uncaught-exception handler that logs.
 */
public class CloudsoftThreadFactory implements ThreadFactory {

    private static final Logger LOG = Loggers.getLogger(CloudsoftThreadFactory.class);

    /**
     * Threads from this shared factory are named "thread-1", "thread-2", and so on.
     */
    private static final CloudsoftThreadFactory INSTANCE = new CloudsoftThreadFactory("thread");

    /**
     * One handler for all threads; it logs at WARNING, after which the thread ends.
     */
    private static final Thread.UncaughtExceptionHandler LOGGING_HANDLER = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            LOG.log(Level.WARNING, "Uncaught exception in thread "+t.getName(), e);
        }
    };

    private final String prefix;
    /**
     * Per factory, so each prefix counts from 1; atomic, so concurrent callers get distinct
     * numbers.
     */
    private final AtomicInteger count = new AtomicInteger();

    private CloudsoftThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    public static CloudsoftThreadFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A factory whose threads are named prefix-1, prefix-2, ...; they are not started.
     */
    public static ThreadFactory newThreadFactory(String prefix) {
        return new CloudsoftThreadFactory(prefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        return newThread(prefix+"-"+count.incrementAndGet(), r, false);
    }

    public Thread newThread(String name, Runnable r, boolean start) {
        // Daemon status and priority are inherited from the calling thread.
        Thread result = new Thread(r, name);
        // Set before start, so even an exception thrown at once is logged.
        result.setUncaughtExceptionHandler(LOGGING_HANDLER);
        if (start) result.start();
        return result;
    }

    /**
     * A new thread with the given name, started at once if start is true.
     */
    public static Thread createThread(String name, Runnable r, boolean start) {
        return INSTANCE.newThread(name, r, start);
    }

    /**
     * A thread that runs r every periodMillis until interrupted (which also ends it if r
     * interrupts itself); with runImmediately the first run is at once, otherwise after one
     * period.
     */
    public static Thread createThreadRunningPeriodically(String name, final Runnable r, final int periodMillis, final boolean runImmediately, boolean start) {
        return createThread(name, new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception from r ends the loop and the thread, and the handler logs it.
                    if (runImmediately) r.run();
                    // Runs are periodMillis apart plus r's running time, e.g. period 1000 with r
                    // taking 200 gives a run every 1200 ms. An interrupt during r only sets the
                    // flag, which is seen here or makes the next sleep throw at once.
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(periodMillis);
                        r.run();
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, start);
    }

    /**
     * Starts a daemon thread that ends the process (exit code 1) after timeoutMillis.
     */
    public static Thread createTimeoutDaemonThread(final int timeoutMillis) {
        Thread result = createThread("timeout-killer", new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeoutMillis);
                } catch (InterruptedException e) {
                    // Interrupting this thread before the timeout cancels the exit.
                    return;
                }
                LOG.severe("Process timeout of "+timeoutMillis+"ms reached; exiting");
                System.exit(1);
            }
        }, false);
        // Daemon so this timer alone does not keep the JVM alive; setDaemon must come before
        // start, or it throws.
        result.setDaemon(true);
        result.start();
        return result;
    }
}
