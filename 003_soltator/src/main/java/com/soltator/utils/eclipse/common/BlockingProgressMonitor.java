package com.soltator.utils.eclipse.common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * A progress monitor that a caller can wait on: it counts as finished when the work reports done,
 * or when all the work announced by beginTask has been reported.
 */
public class BlockingProgressMonitor extends NullProgressMonitor {

    /** how long {@link #blockAWeeWhile()} waits at most */
    private static final long WEE_WHILE_MILLIS = 5000;

    /**
     * Volatile so that after reset, waiting threads see the new latch.
     */
    private volatile CountDownLatch finished = new CountDownLatch(1);
    private volatile double totalWork;
    private volatile double workDone;

    @Override
    public void beginTask(String name, int totalWork) {
        super.beginTask(name, totalWork);
        this.totalWork = totalWork;
        this.workDone = 0;
    }

    @Override
    public void worked(int work) {
        internalWorked(work);
    }

    @Override
    public void internalWorked(double work) {
        workDone += work;
        // Work alone finishes only after beginTask gave a positive total, e.g. beginTask(..., 10),
        // then worked(4) and worked(6) reaches 10; otherwise only done() finishes. Counting down
        // again is harmless.
        if (totalWork > 0 && workDone >= totalWork) finished.countDown();
    }

    @Override
    public void done() {
        finished.countDown();
    }

    /** waits a short while for the work to finish; returns whether it did */
    public boolean blockAWeeWhile() {
        try {
            return finished.await(WEE_WHILE_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; an interrupted wait counts as not finished.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** makes the monitor ready for the next piece of work */
    public void reset() {
        // A new latch, since one that has counted down cannot be reopened.
        finished = new CountDownLatch(1);
        totalWork = 0;
        workDone = 0;
        setCanceled(false);
    }
}
