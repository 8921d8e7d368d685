package com.soltator.monterey.clouds;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.osgi.BundleSet;

import java.io.IOException;

/**
 * A network started in a cloud environment, reached through its management node.
 */
public interface CloudNetwork {

    /**
     * Equal ids mean the same network; NetworkId compares by id string.
     */
    public NetworkId getId();

    public String getDisplayName();

    public MontereyNetworkSummary getNetworkSummary();

    public CloudEnvironment getCloudEnvironment();

    /** Re-reads the status and application name from the management node. */
    public void refresh();

    /** The status as of the last {@link #refresh()}. */
    public String getCachedStatus();

    /**
     * Reachability as of the last refresh; does not contact the management node.
     */
    public boolean getCachedIsReachable();

    /**
     * Sends the environment's providers, accounts and locations to the management node.
     */
    public void deployCloudEnvironment(CloudEnvironmentDto cloudEnvironmentDto);

    public boolean deployApplication(MontereyDeploymentDescriptor descriptor, BundleSet bundles);

    /** Stops the network; refused while it still has nodes. */
    public void shutdownNetwork() throws IOException;

    /** Stops the network whatever it is running. */
    public void killNetwork() throws IOException;

    /** Forgets the network, leaving it running. */
    public void discardNetwork();
}
