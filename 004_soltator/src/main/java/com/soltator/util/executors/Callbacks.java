package com.soltator.util.executors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.soltator.util.TimeUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

public class Callbacks {

    /**
     * In milliseconds: a cancelled future is noticed within about 100 ms.
     */
    private static final long CANCELLATION_POLL_PERIOD = 100;

    private Callbacks() {
    }

    /**
     * Common part of the blocking callbacks: a latch released by the first outcome.
     */
    private static abstract class AbstractBlocking {
        private final String description;
        /**
         * Count one: the first outcome releases every waiter; later countDowns have no effect.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Throwable error;

        AbstractBlocking(String description) {
            this.description = description;
        }

        void succeeded() {
            latch.countDown();
        }

        void failed(Throwable e) {
            // Written before countDown so a waiter woken by the latch sees the error.
            error = e;
            latch.countDown();
        }

        /** Waits up to the timeout; then throws the failure, if it failed. */
        void await(long timeoutMillis) throws TimeoutException {
            try {
                // False means the time ran out before any outcome.
                if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    throw new TimeoutException("Timeout after " + TimeUtils.makeTimeString(timeoutMillis) + " waiting for " + description);
                }
            } catch (InterruptedException e) {
                throw new RuntimeInterruptedException("Interrupted waiting for " + description, e);
            }
            // Checked only once the latch is open, so error is final for a first outcome of
            // failure.
            checkFailure();
        }

        /** Waits until done, or until the future is cancelled (then throws CancellationException). */
        void awaitOrCancelled(Future<?> future) {
            try {
                // Waits in slices so cancellation is checked between them; a released latch wins
                // over a cancel seen later.
                while (!latch.await(CANCELLATION_POLL_PERIOD, TimeUnit.MILLISECONDS)) {
                    if (future.isCancelled()) {
                        throw new CancellationException("Task cancelled while waiting for " + description);
                    }
                }
            } catch (InterruptedException e) {
                throw new RuntimeInterruptedException("Interrupted waiting for " + description, e);
            }
            checkFailure();
        }

        private void checkFailure() {
            // Goes through throwRuntime(message, ...), so even a RuntimeException arrives wrapped
            // with "Failed: " and the description; an Error comes as it is.
            if (error != null) throw ExceptionUtils.throwRuntime("Failed: " + description, error);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + description + "]";
        }
    }

    /**
     * A callback that a thread can block on until the work has completed; a failure is rethrown
     * (wrapped) to the waiting thread.
     */
    public static class Blocking extends AbstractBlocking implements Callback {

        public Blocking(String description) {
            super(description);
        }

        @Override
        public void onSuccess() {
            succeeded();
        }

        @Override
        public void onFailure(Throwable error) {
            failed(error);
        }

        public void waitForSuccess(long timeoutMillis) throws TimeoutException {
            await(timeoutMillis);
        }

        public void waitForeverForSuccess() {
            try {
                // Long.MAX_VALUE milliseconds is effectively unbounded; a timeout is turned
                // unchecked should one occur.
                await(Long.MAX_VALUE);
            } catch (TimeoutException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        /**
         * Waits until the work has completed; stops with a {@link CancellationException} if the
         * future of the task that would complete it is cancelled first.
         */
        public void waitForeverForSuccessOrFutureCancelled(Future<?> future) {
            awaitOrCancelled(future);
        }
    }

    /**
     * A result callback that a thread can block on until the result is there.
     */
    public static class BlockingWithResult<T> extends AbstractBlocking implements CallbackWithResult<T> {
        private volatile T result;

        public BlockingWithResult(String description) {
            super(description);
        }

        @Override
        public void onSuccess(T result) {
            // Stored before the latch opens so the waiter reads this value.
            this.result = result;
            succeeded();
        }

        @Override
        public void onFailure(Throwable error) {
            failed(error);
        }

        public T waitForSuccess(long timeoutMillis) throws TimeoutException {
            await(timeoutMillis);
            return result;
        }

        /**
         * Waits until the result is there; stops with a {@link CancellationException} if the
         * future of the task that would give it is cancelled first.
         */
        public T waitForeverForSuccessOrFutureCancelled(Future<?> future) {
            awaitOrCancelled(future);
            return result;
        }
    }

    /**
     * A plain callback that completes a result callback with a fixed result.
     */
    public static class CallbackWithDelegateResult<T> implements Callback {
        private final CallbackWithResult<T> delegate;
        private final T result;

        /**
         * The result is fixed here and handed on at every success.
         */
        public CallbackWithDelegateResult(CallbackWithResult<T> delegate, T result) {
            this.delegate = delegate;
            this.result = result;
        }

        @Override
        public void onSuccess() {
            delegate.onSuccess(result);
        }

        @Override
        public void onFailure(Throwable error) {
            delegate.onFailure(error);
        }

        @Override
        public String toString() {
            return "delegate-result(" + result + ")->" + delegate;
        }
    }

    /**
     * Tells the delegate of success once it has itself been told of success count times; the
     * first failure is passed on at once, and later outcomes are then ignored.
     */
    public static class CallbackWithLatchAndDelegate implements Callback {
        private final AtomicInteger remaining;
        private final AtomicBoolean done = new AtomicBoolean();
        private final Callback delegate;

        /**
         * Example: count 3 makes the third onSuccess reach the delegate. Count zero or less never
         * reaches zero, so success is never passed on.
         */
        public CallbackWithLatchAndDelegate(int count, Callback delegate) {
            this.remaining = new AtomicInteger(count);
            this.delegate = delegate;
        }

        @Override
        public void onSuccess() {
            // Successes are counted even after a failure; done keeps the delegate from hearing
            // success too.
            if (remaining.decrementAndGet() == 0 && done.compareAndSet(false, true)) {
                delegate.onSuccess();
            }
        }

        @Override
        public void onFailure(Throwable error) {
            if (done.compareAndSet(false, true)) {
                delegate.onFailure(error);
            }
        }

        @Override
        public String toString() {
            return "latch(" + remaining.get() + ")->" + delegate;
        }
    }

    /**
     * Splits one callback into a given number of parts (see {@link #newPart(String)}): the
     * delegate succeeds when every part has succeeded, and fails at the first part that fails.
     * Each outcome is logged.
     */
    public static class CompoundDelegatingLoggingCallback {
        private final AtomicInteger remaining;
        private final AtomicBoolean done = new AtomicBoolean();
        private final Callback delegate;
        private final String description;
        private final Logger log;

        /**
         * numParts must equal the number of part successes reported, one per onSuccess call.
         */
        public CompoundDelegatingLoggingCallback(int numParts, Callback delegate, String description, Logger log) {
            this.remaining = new AtomicInteger(numParts);
            this.delegate = delegate;
            this.description = description;
            this.log = log;
        }

        public Callback newPart(final String partDescription) {
            return new Callback() {
                @Override
                public void onSuccess() {
                    // Decremented first, so the logged number is what remains after this part.
                    int left = remaining.decrementAndGet();
                    // The check skips building the string when FINE is off.
                    if (log.isLoggable(Level.FINE)) log.fine(description + ": part '" + partDescription + "' succeeded; " + left + " remaining");
                    if (left == 0 && done.compareAndSet(false, true)) {
                        delegate.onSuccess();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Every failure is logged, also those after the first that no longer reach the
                    // delegate.
                    log.log(Level.WARNING, description + ": part '" + partDescription + "' failed", error);
                    if (done.compareAndSet(false, true)) {
                        delegate.onFailure(error);
                    }
                }

                @Override
                public String toString() {
                    return description + ":" + partDescription;
                }
            };
        }

        @Override
        public String toString() {
            return description + "(" + remaining.get() + " parts remaining)";
        }
    }
}
