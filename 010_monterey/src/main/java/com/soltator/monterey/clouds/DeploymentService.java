package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.ProvisioningConfigDto;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.location.api.MontereyLocation;

import java.io.IOException;

/**
 * A cloud provider's way of starting and stopping the management node of a network, and of
 * telling the management node how to provision that provider's resources.
 */
public interface DeploymentService {

    public boolean hasSpareCapacity();

    /**
     * The configuration handed to the provider's resource provisioner in the management node,
     * generated from the account's properties.
     */
    public ProvisioningConfigDto getProvisioningConfig(CloudAccount account);

    /**
     * Starts a management node at the given location; the returned memento holds whatever
     * {@link #shutdownNetwork(CloudNetworkCustomMemento, CloudAccount)} needs later.
     */
    public CloudNetworkCustomMemento newNetwork(MontereyLocation primaryLocation, CloudAccount primaryAccount, CloudEnvironment cloudEnvironment) throws IOException;

    /**
     * Takes the memento returned by newNetwork, with the same primary account, to stop that
     * management node.
     */
    public void shutdownNetwork(CloudNetworkCustomMemento memento, CloudAccount primaryAccount) throws IOException;
}
