package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;

import java.util.Collection;

/**
 * Creates raw network nodes at a location; each call returns at once with a future of the nodes
 * created.
 */
public interface Dmn1ProvisionerInternalAsync {

    /**
     * Creates numNodes raw nodes at the location. The future gives their ids.
     */
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location);

    /** @param nodeProperties extra properties given to the new nodes */
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, MontereyActiveLocation location, PropertiesContext nodeProperties);

    /**
     * As above, but the location is named by a cloud provider account and location id, where a
     * null account means any account.
     */
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId);

    /** @param nodeProperties extra properties given to the new nodes */
    public DmnFuture<Collection<NodeId>> createNodesAt(int numNodes, CloudProviderAccountAndLocationId accountAndLocationId, PropertiesContext nodeProperties);

    /** the future of the given task, or null if this provisioner does not know of it */
    public DmnFuture<?> findFuture(TaskId task);
}
