package com.soltator.monterey.network.control.userpolicy.api;

/**
 * A user-written policy, run by the control plane.
 */
public interface UserPolicy {

    public String getName();

    /**
     * Begins the policy's work.
     */
    public void start();

    public void suspend();

    /**
     * Ends the policy; it is not started again after this.
     */
    public void dispose();
}
