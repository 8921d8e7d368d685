package com.soltator.monterey.network.control.userpolicy.api;

/**
 * A change a user policy makes to the network, run (under the plumber's mutex) through
 * {@link UserPolicyHelper#runAction}.
 */
public interface NetworkAction {

    /**
     * Called with the handle to change the network through; each handle call blocks until done.
     */
    public void run(NetworkHandle network);
}
