package com.soltator.monterey.amazon.checks;

/**
 * A condition polled by {@link PollingCheck} until it holds.
 * 
 * @param <T> the state that the check ends with, e.g. the refreshed instance
 */
public interface Check<T> {

    /** Whether the condition holds, judged on the state as last refreshed. */
    public boolean poll();

    /** Re-reads the state that {@link #poll()} judges. */
    public void refreshState();

    /**
     * Describes the condition, for messages about the wait.
     */
    public String getDescription();

    /** The state as last refreshed. */
    public T getEndState();
}
