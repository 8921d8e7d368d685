package com.soltator.util.wait;

import com.soltator.util.condition.Condition;

/**
 * Waits for a condition by polling it at a fixed period.
 */
public class ConditionalWaits {

    private final long pollPeriodMillis;

    public ConditionalWaits(long pollPeriodMillis) {
        this.pollPeriodMillis = pollPeriodMillis;
    }

    /**
     * Evaluates the condition until it is true or the timeout has passed; it is always evaluated
     * at least once, and once more at the end of the timeout.
     * 
     * @return whether the condition became true
     */
    public boolean waitFor(long timeoutMillis, Condition condition) throws InterruptedException {
        // A zero or negative timeout still evaluates the condition once.
        long endTime = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // A null result counts as not yet true.
            if (Boolean.TRUE.equals(condition.evaluate())) return true;
            long remaining = endTime - System.currentTimeMillis();
            if (remaining <= 0) return false;
            // Never sleeps past the deadline, so the last evaluation falls close to the end of the
            // timeout.
            Thread.sleep(Math.min(pollPeriodMillis, remaining));
        }
    }
}
