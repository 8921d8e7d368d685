package com.soltator.monterey.control;

import com.soltator.util.exception.ExceptionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs a blocking wait (such as taking the next message or work item) and adds the time spent in it
 * to an idle-time total, so a thread that only waits through this monitor can report how long it
 * was idle.
 */
public class ThreadIdleMonitor<T> {

    private final Callable<T> waiter;
    private final AtomicLong idleTime = new AtomicLong();

    public ThreadIdleMonitor(Callable<T> waiter) {
        this.waiter = waiter;
    }

    /**
     * Runs the wait, timing it as idle; a checked exception from the wait is rethrown unchecked.
     */
    public T call() {
        long start = System.currentTimeMillis();
        try {
            return waiter.call();
        } catch (Exception e) {
            // Written as a throw so the compiler sees this branch end and no return is needed
            // after the catch.
            throw ExceptionUtils.throwRuntime(e);
        } finally {
            // In finally so a wait that ends in an exception still counts as idle time.
            idleTime.addAndGet(System.currentTimeMillis() - start);
        }
    }

    /**
     * The idle time in milliseconds since the last reset (or creation).
     * 
     * @param reset whether to start a new total from zero
     */
    public long getIdleTime(boolean reset) {
        // getAndSet reads and clears in one step, so time added by a concurrent call() is not lost
        // between the read and the reset.
        return reset ? idleTime.getAndSet(0) : idleTime.get();
    }
}
