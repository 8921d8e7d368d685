package com.soltator.util.wait;

import com.soltator.util.TimeUtils;
import com.soltator.util.condition.Condition;
import com.soltator.util.exception.RuntimeInterruptedException;

/**
 * Polling waits that can also assert that a condition becomes true in time.
 */
public class TimedAssertions extends ConditionalWaits {

    public TimedAssertions(long pollPeriodMillis) {
        super(pollPeriodMillis);
    }

    /**
     * Fails with an {@link AssertionError} naming the condition if it is not true within the
     * timeout.
     */
    public void assertTrueWithin(long timeoutMillis, Condition condition) {
        try {
            if (!waitFor(timeoutMillis, condition)) {
                // The condition's toString identifies it in the failure message.
                throw new AssertionError("Condition not satisfied within " + TimeUtils.makeTimeString(timeoutMillis) + ": " + condition);
            }
        } catch (InterruptedException e) {
            // Interruption becomes unchecked, so test code need not declare InterruptedException.
            throw new RuntimeInterruptedException(e);
        }
    }
}
