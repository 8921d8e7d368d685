package com.soltator.monterey.node.basic;

/**
 * Told when a node has started and when it has stopped.
 */
public interface LifecycleListener {

    void onStarted();

    /**
     * Counterpart of onStarted, called once the node has stopped.
     */
    void onStopped();
}
