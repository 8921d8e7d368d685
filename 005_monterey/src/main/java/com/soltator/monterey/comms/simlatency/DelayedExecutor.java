/*
 * Runs submitted Runnables on one dedicated thread, each after its own delay, in order of due time
 * and then of submission. schedule adds work to a priority queue under the signal lock and wakes
 * the runner, which waits until the head of the queue is due, removes it and runs it outside the
 * lock. shutdownNow clears the running flag and interrupts the thread, after which any work still
 * queued is never run.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DelayedExecutor {
    
    private static class DelayedWork implements Comparable<DelayedWork> {
        /**
         * Static, so the counter is shared by every executor and gives each item a distinct
         * insertion number for tie-breaking.
         */
        private static final AtomicLong nextCount = new AtomicLong(0);
        
        private final Runnable work;
        private final long when;
        private final long count;
        
        public DelayedWork(Runnable work, long when) {
            this.work = work;
            this.when = when;
            this.count = nextCount.incrementAndGet();
        }
        /**
         * Zero or negative means the work is already due.
         */
        public long getTimeRemaining() {
            return when - System.currentTimeMillis();
        }
        @Override
        public int compareTo(DelayedWork o) {
            // Never returns 0 for two different items, so equal due times keep submission order.
            if (this.when != o.when) {
                return (this.when < o.when) ? -1 : 1;
            } else {
                // if when triggering time is the same, then order them in insert order
                assert this.count != o.count;
                return (this.count < o.count) ? -1 : 1;
            }
        }
    }
    
    private static final Logger LOG = Loggers.getLogger(DelayedExecutor.class);
    private final PriorityQueue<DelayedWork> queue = new PriorityQueue<DelayedWork>();
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Object signal = new Object();
    private final Thread thread;
    
    /**
     * Instantiates a new DelayedExecutor, with a thread that it creates.
     * @see {@link CloudsoftThreadFactory#createThread(String, Runnable, boolean)}
     */
    public DelayedExecutor(String name) {
        thread = CloudsoftThreadFactory.createThread(name, new Runner(), true);
    }
    
    /**
     * Work still in the queue is dropped rather than run.
     */
    public void shutdownNow() {
        running.set(false);
        thread.interrupt();
    }
    
    public void schedule(Runnable work, long delay, TimeUnit unit) {
        synchronized (signal) {
            // The due time is an absolute millisecond clock value; a delay of 2 SECONDS becomes
            // now plus 2000.
            queue.add(new DelayedWork(work, (System.currentTimeMillis() + unit.toMillis(delay))));
            // Waking the runner lets it recompute its wait, which matters when the new item is due
            // before the current head.
            signal.notifyAll();
        }
    }
    
    private class Runner implements Runnable {
        @Override
        public void run() {
            try {
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        DelayedWork delayedWork = null;
                        synchronized (signal) {
                            if (queue.isEmpty()) {
                                signal.wait();
                            } else {
                                long delay = queue.peek().getTimeRemaining();
                                if (delay > 0) {
                                    // The wait can end early on a notify, so the loop checks the
                                    // head again instead of assuming it is due.
                                    signal.wait(delay);
                                } else {
                                    delayedWork = queue.remove();
                                }
                            }
                        }
                        if (delayedWork != null) {
                            // Runs outside the lock, so other threads can schedule while this work
                            // runs, and the work can itself schedule more.
                            delayedWork.work.run();
                        }
                    } catch (InterruptedException e) {
                        // Interruption is rethrown to the outer handler so the loop ends; any
                        // other exception from work is only logged and the loop carries on.
                        throw e;
                    } catch (RuntimeInterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error executing delayed work", e);
                    }
                }
            } catch (InterruptedException e) {
            } catch (RuntimeInterruptedException e) {
            } catch (Exception e) {
                // Reached only for failures outside the per-item handler, and it ends the thread.
                LOG.log(Level.WARNING, "Error executing delayed work", e);
            }
        }
    }
}
