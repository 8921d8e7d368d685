package com.soltator.monterey.servicebean.api;

/**
 * A segment's service bean that is told when it is suspended (before its segment moves away) and
 * resumed (after its segment arrived).
 */
public interface SuspendableBean {

    /**
     * Called before the segment moves away.
     */
    public void suspend();

    /**
     * Called after the segment has arrived.
     */
    public void resume();
}
