package com.soltator.monterey.provisioning;

import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.basic.Machine;

/**
 * The provider-specific steps of creating a node: make the handle, get a machine, start the node
 * on it.
 */
public interface NodeCreator {

    /**
     * Runs first. The handle it returns is passed to createMachine and createNode.
     */
    ResourceHandle getResourceHandle(CloudProviderAccountAndLocationId accountAndLocationId, String creationId);

    /**
     * createNode receives the machine returned here for the same handle.
     */
    Machine createMachine(ResourceHandle handle);

    void createNode(ResourceHandle handle, Machine machine, PropertiesContext nodeProperties);
}
