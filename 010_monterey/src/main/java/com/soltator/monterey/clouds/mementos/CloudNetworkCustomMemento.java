package com.soltator.monterey.clouds.mementos;

import com.soltator.monterey.clouds.MontereyNetworkSummary;

/**
 * The provider-specific state of a network, as returned by a deployment service's newNetwork and
 * handed back to its shutdownNetwork.
 */
public interface CloudNetworkCustomMemento {

    /**
     * The summary of the network this memento holds the provider-specific state for.
     */
    public MontereyNetworkSummary getNetworkSummary();

    /** A transient network (e.g. one running in this process) is not persisted. */
    public boolean isTransient();
}
