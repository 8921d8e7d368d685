package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs transactions (tasks that look at and change the network, e.g. a policy's decisions) one
 * at a time under a global lock, and only once nothing blocks them (i.e. no transitions active).
 * 
 * The scope says what happens when the thread already holds the lock: a
 * {@link LegacyDmn1NetworkInfo.BasicMutexScope} that cannot be re-entrant fails; one that waits
 * if re-entrant waits for the blockage to clear before running; otherwise the task runs at once.
 */
public class TransactionManager {

    private static final Logger LOG = Loggers.getLogger(TransactionManager.class);

    /**
     * Both periods are in milliseconds. After release(), a blocked transaction notices and aborts
     * within about one WAIT_PERIOD. LOG_PERIOD logs a still-waiting transaction about every 10
     * seconds.
     */
    private static final long WAIT_PERIOD = 100;
    private static final long LOG_PERIOD = 10*1000;

    /** Says whether a new transaction may start now. */
    public interface BlockageManager {
        public boolean canStartNewTransaction();
        public String getBlockageDescription();
        /** Waits until it may no longer be blocked, or for the timeout. */
        public void waitForMaybeNotBlocked(long timeout) throws InterruptedException;
    }

    private final BlockageManager blockageManager;
    /**
     * A fair lock: waiting transactions get the lock in the order they asked for it, so a steady
     * stream of new ones cannot starve an earlier one.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    private final AtomicBoolean released = new AtomicBoolean(false);

    public TransactionManager(BlockageManager blockageManager) {
        this.blockageManager = blockageManager;
    }

    /**
     * This only affects transactions waiting on a blockage. A transaction that is not blocked
     * still runs after release.
     */
    public void release() {
        released.set(true);
    }

    public void runTransactionWithLockOnScope(String name, String description, LegacyDmn1NetworkInfo.MutexScope scope, Runnable task) {
        LegacyDmn1NetworkInfo.BasicMutexScope basicScope = (LegacyDmn1NetworkInfo.BasicMutexScope) scope;
        // This must be read before lock(), because once the lock is taken it is always held by
        // this thread.
        boolean reentrant = lock.isHeldByCurrentThread();

        if (reentrant && !basicScope.canBeReEntrant) {
            throw new IllegalStateException("Transaction "+name+" ("+description+") cannot be re-entrant, but lock already held by this thread");
        }
        if (!reentrant && basicScope.mustBeReEntrant) {
            throw new IllegalStateException("Transaction "+name+" ("+description+") must be re-entrant, but lock not held by this thread");
        }

        if (LOG.isLoggable(Level.FINEST)) LOG.finest("Transaction "+name+" waiting for lock: "+description);
        lock.lock();
        try {
            // The wait happens while the lock is held, so every other transaction queues behind a
            // blocked one. A re-entrant call without waitIfReEntrant runs even while blocked.
            if (!reentrant || basicScope.waitIfReEntrant) {
                waitUntilNotBlocked(name, description);
            }
            if (LOG.isLoggable(Level.FINER)) LOG.finer("Transaction "+name+" running: "+description);
            task.run();
        } finally {
            lock.unlock();
        }
    }

    private void waitUntilNotBlocked(String name, String description) {
        long startTime = System.currentTimeMillis();
        long nextLogTime = startTime + LOG_PERIOD;
        try {
            while (!blockageManager.canStartNewTransaction()) {
                if (released.get()) {
                    throw new IllegalStateException("Transaction manager released; aborting transaction "+name+" ("+description+")");
                }
                blockageManager.waitForMaybeNotBlocked(WAIT_PERIOD);
                long now = System.currentTimeMillis();
                if (now > nextLogTime) {
                    LOG.info("Transaction "+name+" still waiting after "+TimeUtils.makeTimeString(now - startTime)+": "+blockageManager.getBlockageDescription());
                    nextLogTime = now + LOG_PERIOD;
                }
            }
        } catch (InterruptedException e) {
            // The lock is still released by the caller's finally block.
            throw new RuntimeInterruptedException(e);
        }
    }
}
