/*
 * Runs submitted tasks one at a time on a single dedicated thread, always choosing the
 * high-priority queue first, then medium, then low. Each submit method wraps the task in a
 * FutureTask, puts it on its queue and releases one semaphore permit. The runner loop waits for a
 * permit through the idle monitor, so waiting time counts as idle time, and then takes from the
 * highest non-empty queue. start must be called before anything runs. shutdown sets the stop flag,
 * interrupts and joins the thread, and cancels whatever is still queued.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.control.ThreadIdleMonitor;
import com.soltator.monterey.node.api.NodeErrorHandler;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on a single thread, taking high-priority work before normal-priority work,
 * and normal-priority work before low-priority work.
 */
class PrioritisedWorker {

    private static final Logger LOG = Loggers.getLogger(PrioritisedWorker.class);

    public static interface PausedRunnable extends Runnable {
        public abstract boolean isUnBlocked();
    }
    
    /**
     * A bound of 0 makes the matching queue unbounded; a positive bound would make put block the
     * submitter while that queue is full.
     */
    private static int QUEUE_BOUND_PRIORITY_LOW =  0;
    private static int QUEUE_BOUND_PRIORITY_MED =  0;
    private static int QUEUE_BOUND_PRIORITY_HIGH =  0;
    
    private final NodeErrorHandler errorHandler;
    private final Runner runner = new Runner();
    private final BlockingQueue<FutureTask<?>> priorityLowWork = QUEUE_BOUND_PRIORITY_LOW > 0 ?
    			new LinkedBlockingQueue<FutureTask<?>>(QUEUE_BOUND_PRIORITY_LOW) : new LinkedBlockingQueue<FutureTask<?>>();
    private final BlockingQueue<FutureTask<?>> priorityMedWork = QUEUE_BOUND_PRIORITY_MED > 0 ?
   			new LinkedBlockingQueue<FutureTask<?>>(QUEUE_BOUND_PRIORITY_MED) : new LinkedBlockingQueue<FutureTask<?>>();
    private final BlockingQueue<FutureTask<?>> priorityHighWork = QUEUE_BOUND_PRIORITY_HIGH > 0 ?
   			new LinkedBlockingQueue<FutureTask<?>>(QUEUE_BOUND_PRIORITY_HIGH) : new LinkedBlockingQueue<FutureTask<?>>();
    private volatile PausedRunnable pausedWork;
    /**
     * The permit count matches the number of queued tasks not yet taken, because submitters
     * release after put and the runner acquires once per task.
     */
    private final Semaphore queueHasWork = new Semaphore(0);
    private final Thread thread;
    private final String description;

    private final AtomicBoolean toldToStop = new AtomicBoolean();
    /**
     * True only while the worker thread runs a high-priority task; other threads read it through
     * isCurrentHighPriority.
     */
    private final AtomicBoolean inHighPriority = new AtomicBoolean();
    /**
     * Waiting on the semaphore happens inside this monitor, so time spent blocked for work is what
     * getIdleTime reports.
     */
    private final ThreadIdleMonitor<Object> idleMonitor = new ThreadIdleMonitor<Object>(new Callable<Object>() {
        public Object call() throws Exception {
            queueHasWork.acquire();
            return null;
        }});

    PrioritisedWorker(NodeErrorHandler errorHandler, String description) {
        this.errorHandler = errorHandler;
        this.description = description;
        // The thread is only created here; no task runs until start is called.
        thread = CloudsoftThreadFactory.createThread(description, runner, false);
    }

    PrioritisedWorker start() {
        thread.start();
        return this;
    }

    boolean isCurrentThread() {
        if (Thread.currentThread() == thread) {
            return true;
        }
        return false;
    }

    boolean isCurrentHighPriority() {
        return inHighPriority.get();
    }

    /**
     * Blocks for up to the given timeout while the worker shuts down, then cancels any queued tasks.
     */
    void shutdown(long timeout) throws InterruptedException {
        // The flag is set before the interrupt so that new submissions are rejected and the runner
        // loop ends once the interrupt wakes it from its wait.
        toldToStop.set(true);
        thread.interrupt();
        // If the thread outlives the timeout, a warning with its stack trace is logged and the
        // queues are still cancelled.
        if (!awaitTermination(timeout)) {
            LOG.warning(description + " failed to shutdown "+ description + "-thread within " + TimeUtils.makeTimeString(timeout)
                    + "; continuing; " + Arrays.toString(thread.getStackTrace()));
        }

        // Only tasks still in the queues are cancelled, so their futures report cancellation; a
        // task already taken by the runner is no longer in any queue.
        for (FutureTask<?> task : priorityHighWork) {
            task.cancel(true);
        }
        for (FutureTask<?> task : priorityMedWork) {
            task.cancel(true);
        }
        for (FutureTask<?> task : priorityLowWork) {
            task.cancel(true);
        }
    }
    
    boolean awaitTermination(long timeout) throws InterruptedException {
    	// A timeout of 0 waits indefinitely
    	if (timeout >= 0) {
    		thread.join(timeout);
    	}
        return !thread.isAlive();
    }
    
    public long getIdleTime(boolean reset) {
        return idleMonitor.getIdleTime(reset);
    }
    
    public int getPriorityLowQueueLength() {
        return priorityLowWork.size();
    }

    public int getPriorityMedQueueLength() {
        return priorityMedWork.size();
    }

    public int getPriorityHighQueueLength() {
        return priorityHighWork.size();
    }

    public int getCombinedQueueLength() {
        return priorityLowWork.size() + priorityMedWork.size() + priorityHighWork.size();
    }

    /**
     * The stop flag is checked before and after put. If shutdown starts in between, the task stays
     * queued without a permit, and the caller gets a RejectedExecutionException instead of the
     * future.
     */
    Future<Object> onPriorityLowWork(final Runnable task) {
    	if (toldToStop.get()) {
            throw new RejectedExecutionException("Executor "+description+" shutdown: task="+task);
        }
        // Tasks running on the worker cannot submit more work to it; such a call throws
        // IllegalStateException.
        if (isCurrentThread()) {
            throw new IllegalStateException("Attempt to add task to " + description + " while executing in that thread: task="+task);
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("node adding low-priority "+description+" work: task="+task);
        }
        
        FutureTask<Object> future = newSafeFuture(task);
        try {
        	priorityLowWork.put(future);
        } catch (InterruptedException e) {
        	throw ExceptionUtils.throwRuntime(e);
        }
        
        if (toldToStop.get()) {
            throw new RejectedExecutionException("Executor "+description+" shutdown: task="+task);
        }
        // The permit is released only after put, so the runner never holds a permit for an empty
        // queue, which would trip its IllegalStateException branch.
        queueHasWork.release();
        
        return future;
    }
    
    Future<Object> onPriorityMedWork(final Runnable task) {
    	if (toldToStop.get()) {
            throw new RejectedExecutionException("Executor "+description+" shutdown: task="+task);
        }
        if (isCurrentThread()) {
            throw new IllegalStateException("Attempt to add task to " + description + " while executing in that thread: task="+task);
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("node adding normal-priority "+description+" work: task="+task);
        }
        
        FutureTask<Object> future = newSafeFuture(task);
        try {
        	priorityMedWork.put(future);
        } catch (InterruptedException e) {
        	throw ExceptionUtils.throwRuntime(e);
        }
        
        if (toldToStop.get()) {
            throw new RejectedExecutionException("Executor "+description+" shutdown: task="+task);
        }
        queueHasWork.release();
        
        return future;
    }
    
    /**
     * Unlike the low and medium paths, there is no stop check before queuing. During shutdown the
     * task is therefore still put on the queue and only then rejected by the check after put.
     */
    Future<Object> onPriorityHighWork(final Runnable task) {
    	if (isCurrentThread()) {
            throw new IllegalStateException("Attempt to add task to " + description + " while executing in that thread: task="+task);
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("node adding high-priority "+description+" work: task="+task);
        }
        
        FutureTask<Object> future = newSafeFuture(task);
        try {
        	priorityHighWork.put(future);
        } catch (InterruptedException e) {
        	throw ExceptionUtils.throwRuntime(e);
        }
        
        if (toldToStop.get()) {
            throw new RejectedExecutionException("Executor "+description+" shutdown: task="+task);
        }
        queueHasWork.release();
        
        return future;
    }
    
    private class Runner implements Runnable {
        public void run() {
            // The loop ends when the stop flag is set or the thread's interrupt flag is set,
            // including a flag set again in the catch blocks below.
            while (!toldToStop.get() && !Thread.currentThread().isInterrupted()) {
                FutureTask<?> work;  
                try {
                    idleMonitor.call();
                    assert pausedWork == null : "pausedWork="+pausedWork;

                    // Checking the queues in this order gives the priority. For example, with one
                    // high and two low tasks queued, the three permits lead to the high task
                    // running first and then the two low ones. A poll with a negative timeout does
                    // not wait, which is enough because only this thread removes entries.
                    if (!priorityHighWork.isEmpty()) {
                        work = priorityHighWork.poll(-1, TimeUnit.MILLISECONDS);
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("node executing prioritised "+description+" work: work="+work);
                        }
                        // FutureTask.run captures the task's exceptions, so the flag is normally
                        // cleared right after; the reset after the catch blocks covers any other
                        // path.
                        inHighPriority.set(true);
                        work.run();
                        inHighPriority.set(false);
                    } else if (!priorityMedWork.isEmpty()) {
                    	work = priorityMedWork.poll(-1, TimeUnit.MILLISECONDS);
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("node executing normal-priority "+description+" work: work="+work);
                        }
                    	work.run();
                    } else if (!priorityLowWork.isEmpty()) {
                    	work = priorityLowWork.poll(-1, TimeUnit.MILLISECONDS);
                    	if (LOG.isLoggable(Level.FINEST)) {
                            LOG.finest("node executing low-priority "+description+" work: work="+work);
                        }
                    	work.run();
                    } else {
                        // Should be impossible; we should have acquired the semaphore if there's anything to run.
                        throw new IllegalStateException("semaphore count mismatch - should be nonzero iff there is work in any of the queues");
                    }
                } catch (RuntimeInterruptedException e) {
                    // Restoring the interrupt flag makes the loop condition stop the runner.
                    Thread.currentThread().interrupt();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Throwable t) {
                    // Any other failure, such as the semaphore mismatch, is passed to the error
                    // handler and the loop keeps going.
                    errorHandler.onNodeError("Error in "+ description+" thread: "+t, t);
                }
                inHighPriority.set(false);
            }
        }
    }

    /**
     * A failure in the task is reported to the error handler and then rethrown, so the FutureTask
     * stores it and Future.get throws it as an ExecutionException. A RuntimeInterruptedException
     * sets the interrupt flag again first, because FutureTask swallows the exception and only the
     * flag reaches the Runner loop. An InterruptedException is rethrown without being reported.
     */
    private FutureTask<Object> newSafeFuture(final Runnable task) {
        final Runnable wrapped = new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (RuntimeInterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw e;
                } catch (Throwable t) {
                    if (t instanceof InterruptedException) {
                        throw ExceptionUtils.throwRuntime(t);
                    }
                    errorHandler.onNodeError("Error executing "+description+" task "+task+": "+t, t);
                    throw ExceptionUtils.throwRuntime(t);
                }
            }
            // Both wrappers show the caller's task in log lines and error messages.
            public String toString() {
                return task.toString();
            }
        };
        return new FutureTask<Object>(wrapped, null) {
            public String toString() {
                return "Future("+wrapped+")";
            }
        };
    }

}
