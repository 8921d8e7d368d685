package com.soltator.util.executors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small asynchronous steps that report completion through a {@link Callback}, and ways to chain
 * them (in sequence, in parallel).
 */
public class Tasklets {

    private Tasklets() {
    }

    /**
     * A step that tells its callback once it has completed; it may complete on another thread,
     * after {@link #doRun(Callback)} has returned. Started with {@link #run(Callback)}, it can be
     * made {@link #obsolete()} or {@link #abort()}ed while it runs.
     */
    public static abstract class Tasklet {
        private final String name;
        /**
         * callback, started, completed and obsolete are read and written only under this tasklet's
         * lock.
         */
        private Callback callback;
        private boolean started;
        private boolean completed;
        private boolean obsolete;

        public Tasklet() {
            this(null);
        }

        public Tasklet(String name) {
            this.name = name;
        }

        /** Does the work; the callback must be told of its outcome exactly once. */
        public abstract void doRun(Callback callback);

        /**
         * Starts the step. The callback is told of the first outcome only; anything doRun throws
         * is reported as a failure. An obsolete step succeeds at once without being done.
         */
        public void run(final Callback callback) {
            final boolean wasObsolete;
            // State is set under the lock; the callback is told only after the lock is released.
            synchronized (this) {
                this.callback = callback;
                this.started = true;
                wasObsolete = obsolete;
                // Marks the step done so doRun is skipped and any later outcome is dropped.
                if (obsolete) {
                    completed = true;
                }
            }
            if (wasObsolete) {
                callback.onSuccess();
                return;
            }
            // Passes on only the first outcome, and nothing once obsolete() or abort() has marked
            // the step completed.
            Callback once = new Callback() {
                @Override public void onSuccess() {
                    if (markCompleted()) callback.onSuccess();
                }
                @Override public void onFailure(Throwable error) {
                    if (markCompleted()) callback.onFailure(error);
                }
                @Override public String toString() {
                    return "callback(" + Tasklet.this + ")";
                }
            };
            // A RuntimeException from doRun becomes a failure, dropped if doRun already reported;
            // an Error reaches the caller of run.
            try {
                doRun(once);
            } catch (RuntimeException e) {
                once.onFailure(e);
            }
        }

        /**
         * True only for the first caller; all later callers get false.
         */
        private synchronized boolean markCompleted() {
            if (completed) return false;
            completed = true;
            return true;
        }

        /**
         * The step is no longer needed (e.g. the node it waits on is down): it counts as
         * succeeded now, or at once when it is run, and its own outcome is then ignored.
         */
        public void obsolete() {
            Callback toTell;
            synchronized (this) {
                obsolete = true;
                // Before run the flag is enough, as run checks it; once completed there is nothing
                // left to tell.
                if (!started || completed) return;
                completed = true;
                toTell = callback;
            }
            // Told outside the lock, like run does.
            toTell.onSuccess();
        }

        /**
         * Stops the step: its callback is told of nothing more; a chain of steps stops its running
         * parts and starts no more.
         */
        public void abort() {
            synchronized (this) {
                // After this no outcome is passed on, not even a failure, so anyone waiting on the
                // callback is not released by it.
                completed = true;
            }
            onAbort();
        }

        /** Called by {@link #abort()}; chains of steps abort their parts here. */
        protected void onAbort() {
        }

        @Override
        public String toString() {
            // Without a name, Object's default toString is used.
            return (name != null) ? name : super.toString();
        }
    }

    /** A step that succeeds at once. */
    public static class NoopTasklet extends Tasklet {
        public NoopTasklet() {
            super("noop");
        }

        public NoopTasklet(String name) {
            super(name);
        }

        @Override
        public void doRun(Callback callback) {
            callback.onSuccess();
        }
    }

    public static Tasklet noopTasklet() {
        return new NoopTasklet();
    }

    /** A step that runs the runnable in the calling thread, then succeeds (or fails with what it threw). */
    public static Tasklet synchronousTasklet(final Runnable runnable) {
        return new Tasklet() {
            @Override
            public void doRun(Callback callback) {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public String toString() {
                return "synchronous(" + runnable + ")";
            }
        };
    }

    public static Tasklet makeSequential(Tasklet... tasklets) {
        return makeSequential(Arrays.asList(tasklets));
    }

    /**
     * A step that runs the given steps one after another, each once the previous has succeeded;
     * it fails at the first failure (the rest are not run) and succeeds after the last.
     */
    public static Tasklet makeSequential(Collection<? extends Tasklet> tasklets) {
        // Copied, so later changes to the given collection do not affect this chain.
        final List<Tasklet> steps = new ArrayList<Tasklet>(tasklets);
        return new Tasklet() {
            private volatile boolean aborted;
            private volatile Tasklet current;

            @Override
            public void doRun(Callback callback) {
                runFrom(0, callback);
            }

            private void runFrom(final int index, final Callback callback) {
                // Checked before each step, so an abort stops the chain before the next one
                // starts.
                if (aborted) return;
                if (index >= steps.size()) {
                    // Reached after the last step, or at once for an empty list.
                    callback.onSuccess();
                    return;
                }
                current = steps.get(index);
                current.run(new Callback() {
                    @Override public void onSuccess() {
                        // The next step starts from the previous step's callback, possibly on
                        // another thread; steps completing within run nest one call deeper each.
                        runFrom(index + 1, callback);
                    }
                    @Override public void onFailure(Throwable error) {
                        callback.onFailure(error);
                    }
                });
            }

            @Override
            protected void onAbort() {
                aborted = true;
                // Read once, as current may be replaced while this runs.
                Tasklet running = current;
                if (running != null) running.abort();
            }

            @Override
            public String toString() {
                return "sequential" + steps;
            }
        };
    }

    public static Tasklet makeParallel(Tasklet... tasklets) {
        // The explicit type gives a List<Tasklet>, passed as the single collection of the overload
        // below.
        return makeParallel(Arrays.<Tasklet>asList(tasklets));
    }

    /**
     * A step that starts all the steps of all the given collections at once; it succeeds when all
     * have succeeded (at once if there are none) and fails at the first failure.
     */
    @SafeVarargs
    public static Tasklet makeParallel(Collection<? extends Tasklet>... tasklets) {
        // All collections are flattened in order into one list.
        final List<Tasklet> steps = new ArrayList<Tasklet>();
        for (Collection<? extends Tasklet> c : tasklets) {
            steps.addAll(c);
        }
        return new Tasklet() {
            @Override
            public void doRun(final Callback callback) {
                if (steps.isEmpty()) {
                    callback.onSuccess();
                    return;
                }
                // Fresh counters for each run of this step.
                final AtomicInteger remaining = new AtomicInteger(steps.size());
                final AtomicBoolean done = new AtomicBoolean();
                Callback part = new Callback() {
                    @Override public void onSuccess() {
                        if (remaining.decrementAndGet() == 0 && done.compareAndSet(false, true)) {
                            callback.onSuccess();
                        }
                    }
                    @Override public void onFailure(Throwable error) {
                        // Only the first failure is passed on; any later outcome is dropped.
                        if (done.compareAndSet(false, true)) {
                            callback.onFailure(error);
                        }
                    }
                };
                // Started in order in the calling thread; steps after one that failed at once are
                // still started.
                for (Tasklet step : steps) {
                    step.run(part);
                }
            }

            @Override
            protected void onAbort() {
                // Aborts every step; for one already finished this only marks it completed again.
                for (Tasklet step : steps) {
                    step.abort();
                }
            }

            @Override
            public String toString() {
                return "parallel" + steps;
            }
        };
    }
}
