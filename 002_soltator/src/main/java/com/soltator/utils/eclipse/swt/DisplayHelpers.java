package com.soltator.utils.eclipse.swt;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/** Helpers for getting work onto the display thread. */
public class DisplayHelpers {

    /** runs now if called in the display thread, otherwise queues it there */
    public static void executeDisplay(Runnable r) {
        Display display = Display.getDefault();
        // On the display thread it runs before returning, ahead of anything already queued; from
        // other threads it runs later.
        if (display.getThread() == Thread.currentThread())
            r.run();
        else
            display.asyncExec(r);
    }

    /** runs the runnable in the display thread and returns once it has run */
    public static void executeSyncDisplay(Runnable r) {
        Display display = Display.getDefault();
        // From other threads, the caller blocks until the display thread has run it.
        if (display.getThread() == Thread.currentThread())
            r.run();
        else
            display.syncExec(r);
    }

    /** runs the callable in the display thread and returns its result, or throws what it threw */
    public static <T> T executeSyncDisplay(final Callable<T> c) throws Exception {
        // One-slot arrays let the anonymous runnable hand back its result and exception.
        final Object[] result = new Object[1];
        final Exception[] problem = new Exception[1];
        executeSyncDisplay(new Runnable() {
            public void run() {
                try {
                    result[0] = c.call();
                } catch (Exception e) {
                    // Caught in the display thread and rethrown below in the caller's thread.
                    problem[0] = e;
                }
            }
        });
        if (problem[0] != null) throw problem[0];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** runs the runnable in the display thread if a workbench is running, otherwise right here */
    public static void executeSyncDisplayIfWorkbench(Runnable r) {
        // Without a workbench it runs in the calling thread, which need not be the display thread.
        if (PlatformUI.isWorkbenchRunning())
            executeSyncDisplay(r);
        else
            r.run();
    }

    /**
     * A display task that callers on any thread ask to run with {@link #refresh()}. While a run is
     * pending, further requests are folded into it; with a minimum interval, a run starts no sooner
     * than that many ms after the previous one started.
     */
    public static class ReRunnableDisplayTask {

        private final Runnable task;
        private final long minIntervalMillis;
        private final AtomicBoolean pending = new AtomicBoolean(false);
        private volatile long lastRun = 0;

        public ReRunnableDisplayTask(Runnable task) {
            this(task, 0);
        }

        public ReRunnableDisplayTask(Runnable task, long minIntervalMillis) {
            this.task = task;
            this.minIntervalMillis = minIntervalMillis;
        }

        private final Runnable runner = new Runnable() {
            public void run() {
                // cleared first, so a request made while the task runs schedules another run
                pending.set(false);
                // Taken before the task runs, so the interval counts from the start of a run.
                lastRun = System.currentTimeMillis();
                task.run();
            }
        };

        public void refresh() {
            // Only the first request sets pending; the rest return until the runner clears it.
            if (!pending.compareAndSet(false, true)) return;
            // Example: last run at 1000, interval 500 and now 1200 give a 300 ms delay. With
            // lastRun still 0 the delay is negative, so the first run is immediate.
            final long delay = lastRun + minIntervalMillis - System.currentTimeMillis();
            if (delay <= 0)
                DisplayAsync.runInDisplayThread(runner);
            else
                DisplayAsync.runInDisplayThreadWithDelay(runner, (int) delay);
        }
    }
}
