package com.soltator.monterey.network.control.wipapi;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The future result of a task started at the management node, identified by its task id.
 */
public interface DmnFuture<V> extends Future<V> {

    /**
     * The id under which the task's outcome can be looked up again later, for example by a client
     * polling.
     */
    public TaskId getTaskId();

    /**
     * Waits up to the given time for the task to complete (successfully or not).
     * 
     * @return whether the task is done
     */
    public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException;
}
