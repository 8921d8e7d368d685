package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.util.TimeUtils;
import com.soltator.util.executors.Callback;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Makes and keeps the futures handed out for the plumber's operations, so they can be found by
 * task id. A future either completes through its callback (for operations that report their
 * outcome), or stands in for an operation that does not report one: such a placeholder is done
 * once the plumber has no active transitions. On {@link #release()} every future not yet done
 * fails, so no caller waits for ever on an undeployed application.
 */
class Dmn1FuturePlaceholder {

    private final ManagementNodePlumber plumber;
    private final Dmn1FutureTracker tracker = new Dmn1FutureTracker();
    /**
     * A concurrent queue, so release() can walk it while register() adds to it.
     */
    private final Collection<PlaceholderFuture<?>> futures = new ConcurrentLinkedQueue<PlaceholderFuture<?>>();
    private volatile boolean released = false;

    Dmn1FuturePlaceholder(ManagementNodePlumber plumber) {
        this.plumber = plumber;
    }

    /** A future completed through {@link PlaceholderFuture#newCallback}. */
    <T> PlaceholderFuture<T> newFuture() {
        return register(new PlaceholderFuture<T>(false, null));
    }

    /** A future that is done, with the given result, once all transitions are complete. */
    <T> PlaceholderFuture<T> newTransitionsCompleteFuture(T result) {
        return register(new PlaceholderFuture<T>(true, result));
    }

    /** A future that is already done, with the given result. */
    <T> PlaceholderFuture<T> newDoneFuture(T result) {
        // The result is set after registering. If the placeholder is already released, the failure
        // set in register() comes first and this result is ignored.
        PlaceholderFuture<T> future = register(new PlaceholderFuture<T>(false, null));
        future.setResult(result);
        return future;
    }

    /**
     * The future is added before the flag is read, and release() sets the flag before walking the
     * queue. So a future registered during release is failed by one side or the other.
     */
    private <T> PlaceholderFuture<T> register(PlaceholderFuture<T> future) {
        futures.add(future);
        tracker.addTask(future);
        if (released) {
            future.setFailure(new IllegalStateException("Plumber released"));
        }
        return future;
    }

    /** The future with the given id, or null if it is not one of ours. */
    DmnFuture<?> findFuture(TaskId id) {
        return tracker.findTask(id);
    }

    /**
     * Fails every future that is not yet done.
     */
    void release() {
        released = true;
        for (PlaceholderFuture<?> future : futures) {
            // A future already done keeps its outcome, because setFailure ignores a second
            // completion.
            future.setFailure(new IllegalStateException("Plumber released; application undeployed or management node shut down"));
        }
    }

    class PlaceholderFuture<T> implements DmnFuture<T> {
        private final TaskId taskId = TaskId.Factory.newId();
        /**
         * A count of one: reaching zero is the single moment the future becomes done.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private final boolean doneWhenTransitionsComplete;
        private final T resultWhenTransitionsComplete;
        private volatile T result;
        private volatile Throwable failure;

        PlaceholderFuture(boolean doneWhenTransitionsComplete, T resultWhenTransitionsComplete) {
            this.doneWhenTransitionsComplete = doneWhenTransitionsComplete;
            this.resultWhenTransitionsComplete = resultWhenTransitionsComplete;
        }

        /** Only the first result or failure counts. */
        synchronized void setResult(T val) {
            // Synchronized so the check and the set cannot interleave with a concurrent
            // setFailure. The first completion wins.
            if (latch.getCount() == 0) return;
            result = val;
            latch.countDown();
        }

        synchronized void setFailure(Throwable error) {
            if (latch.getCount() == 0) return;
            failure = error;
            latch.countDown();
        }

        /** A callback whose success gives this future the given result, and whose failure fails it. */
        Callback newCallback(final T resultOnSuccess) {
            return new Callback() {
                @Override public void onSuccess() {
                    setResult(resultOnSuccess);
                }
                @Override public void onFailure(Throwable error) {
                    setFailure(error);
                }
            };
        }

        @Override
        public TaskId getTaskId() {
            return taskId;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false; // plumber operations can't be cancelled
        }

        @Override
        public boolean isDone() {
            // A transitions-complete future is completed lazily, when someone asks and no
            // transition is active, not when the last transition ends.
            if (latch.getCount() > 0 && doneWhenTransitionsComplete && !plumber.getTransitionMutexHandler().hasActiveTransitions()) {
                setResult(resultWhenTransitionsComplete);
            }
            return latch.getCount() == 0;
        }

        @Override
        public boolean waitForDone(long timeout, TimeUnit unit) throws InterruptedException {
            long timeoutMillis = unit.toMillis(timeout);
            // A timeout of 0 skips the transitions wait entirely, because the transition manager
            // would take 0 as no limit. The latch is then only polled.
            if (doneWhenTransitionsComplete && !isDone()) {
                long startTime = System.currentTimeMillis();
                // the transition manager treats 0 as "no limit"
                if (timeoutMillis > 0 && plumber.getTransitionMutexHandler().waitForAllTransitionsComplete(timeoutMillis)) {
                    setResult(resultWhenTransitionsComplete);
                }
                // The time spent waiting on transitions is taken off the latch wait. For example,
                // a 5000 ms timeout with 3000 ms spent leaves 2000 ms, and never less than 0.
                timeoutMillis = Math.max(0, TimeUtils.timeRemaining(startTime, timeoutMillis));
            }
            latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
            return isDone();
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            try {
                // Long.MAX_VALUE milliseconds acts as no limit here.
                return get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new IllegalStateException(e); // should not be possible
            }
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (!waitForDone(timeout, unit)) {
                throw new TimeoutException("Timeout after "+TimeUtils.makeTimeString(timeout, unit)+" waiting for task "+taskId);
            }
            // Failure is checked first because a successful result may itself be null.
            if (failure != null) {
                throw new ExecutionException(failure);
            }
            return result;
        }

        @Override
        public String toString() {
            // Calling isDone() here can complete a transitions-complete future as a side effect.
            return "DmnFuture["+taskId+(isDone() ? (failure != null ? ", failed" : ", done") : "")+"]";
        }
    }
}
