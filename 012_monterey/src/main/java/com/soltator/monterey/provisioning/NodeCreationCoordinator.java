package com.soltator.monterey.provisioning;

import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.provisioning.api.NodeProvisioningListener;

import java.util.List;

/**
 * Runs the creation of nodes through a {@link NodeCreator}, telling listeners of each new host.
 */
public interface NodeCreationCoordinator {

    /**
     * The creator supplies the provider-specific steps that createAsync and createSync run.
     */
    void setCreator(NodeCreator creator);

    /**
     * Starts creating the node in the background; returns its handle at once.
     */
    ResourceHandle createAsync(CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties, List<NodeProvisioningListener> listeners);

    /**
     * Creates the node, returning when done.
     * 
     * @param handle the node's handle, or null to get one from the creator
     */
    ResourceHandle createSync(ResourceHandle handle, CloudProviderAccountAndLocationId accountAndLocationId, String creationId, PropertiesContext nodeProperties, List<NodeProvisioningListener> listeners);
}
