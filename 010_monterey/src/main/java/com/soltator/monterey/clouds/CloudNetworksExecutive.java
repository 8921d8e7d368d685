package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;

import java.util.Collection;
import java.util.Map;

/**
 * Holds the known networks, by network id.
 */
public interface CloudNetworksExecutive {

    /**
     * Keyed by the network id's string, which is what NetworkId.toString returns.
     */
    public Map<String, CloudNetwork> getNetworks();

    public CloudNetwork getNetwork(String networkId);

    public Collection<CloudNetwork> getNetworksOf(CloudEnvironment env);

    /**
     * Builds a network from a stored memento and adds it.
     */
    public CloudNetwork addNetwork(CloudNetworkMemento memento);

    public void removeNetwork(CloudNetwork network);

    /** Tells listeners that a network has changed. */
    public void notifyOfChange();
}
