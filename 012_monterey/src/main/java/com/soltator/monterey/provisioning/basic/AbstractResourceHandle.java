/*
 * A base class for handles that record the outcome of an asynchronous resource creation and let
 * other threads wait for it. onSuccess or onFailure sets a volatile result field and then releases
 * a one-shot latch. waitForDone polls that latch in waits of at most half a second until a result
 * is set or the timeout passes. Identity is the creationId plus the location, and it is compared
 * only between handles of the exact same class.
 */
package com.soltator.monterey.provisioning.basic;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.ResourceHandle;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public abstract class AbstractResourceHandle implements ResourceHandle {

    private static final Logger LOG = Loggers.getLogger(AbstractResourceHandle.class);
    
    private final String creationId;
    private final MontereyLocation location;
    /**
     * The count is one, so the first completion call releases every waiter, and a later call
     * cannot re-arm the latch.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile boolean isSuccessful;
    private volatile Exception exception;
    
    public AbstractResourceHandle(String creationId, MontereyLocation location) {
        if (creationId == null) throw new IllegalArgumentException("creationId must not be null");
        if (location == null) throw new IllegalArgumentException("location must not be null");
        this.creationId = creationId;
        this.location = location;
    }
    
    public void onSuccess() {
        // The flag is written before countDown so a thread woken by the latch sees it already set.
        isSuccessful = true;
        latch.countDown();
    }
    
    public void onFailure(Exception e) {
        if (e == null) throw new IllegalArgumentException("exception must not be null");
        exception = e;
        latch.countDown();
    }
    
    public boolean isDone() {
        // True once either outcome is recorded. If both callbacks were called, waitForDone throws,
        // because it checks the exception first.
        return (isSuccessful || exception != null);
    }
    
    /** Waits until the machine is available (or throws exception if it fails) */
    public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        // It polls rather than making one long await so that a progress line can be logged about
        // every ten seconds during long waits.
        final long POLL_PERIOD = 500;
        final long LOG_PERIOD = 10*1000;
        final long startTime = System.currentTimeMillis();
        long nextLogTime = startTime + LOG_PERIOD;
        
        long timeRemaining = unit.toMillis(timeout);
        // For a 1200 ms timeout the first wait is min(500, 1200) = 500. A zero timeout gives a
        // wait of 0, so the latch is never awaited and the state is checked just once.
        long waitTime = Math.min(POLL_PERIOD, timeRemaining);
        
        try {
            do {
                if (!isDone()) {
                    long now = System.currentTimeMillis();
                    if (now > nextLogTime) {
                        LOG.info("Still waiting after "+TimeUtils.makeTimeString(now-startTime)+" for resource "+creationId);
                        nextLogTime = now + LOG_PERIOD;
                    }
                    
                    if (waitTime > 0) latch.await(waitTime, TimeUnit.MILLISECONDS);
                    
                    // The remaining time is recomputed from the start time rather than by
                    // subtracting the wait, so early wakeups and logging time are taken into
                    // account.
                    timeRemaining = TimeUtils.timeRemaining(startTime, unit.toMillis(timeout));
                    waitTime = Math.min(POLL_PERIOD, timeRemaining);
                }
            } while (!isDone() && timeRemaining > 0);
        
        } catch (RuntimeInterruptedException e) {
            // On interruption the thread's interrupt flag is set again, and the method falls
            // through to report the current state instead of throwing InterruptedException.
            Thread.currentThread().interrupt();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // A recorded failure takes precedence and is thrown wrapped, even when the wait was cut
        // short.
        if (exception != null) throw new ExecutionException(exception);
        // Returns false if the timeout passed with no outcome recorded.
        return isDone();
    }
    
    public String getCreationId() {
        return creationId;
    }
    
    public MontereyLocation getMontereyLocation() {
        return location;
    }

    
    @Override public String toString() {
        return "creationId="+creationId+", location="+location;
    }
    
    @Override public int hashCode() {
        return 31*creationId.hashCode() + location.hashCode();
    }
    
    @Override public boolean equals(Object other) {
        // This requires the exact same class, so two different subclasses with equal creationId
        // and location are not equal.
        if (other == null || !getClass().equals(other.getClass())) return false;
        AbstractResourceHandle otherHandle = (AbstractResourceHandle)other;
        return location.equals(otherHandle.location) && creationId.equals(otherHandle.creationId);
    }
}
