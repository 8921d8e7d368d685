package com.soltator.monterey.provisioning.api;

import com.soltator.monterey.location.api.MontereyLocation;

/**
 * Told of each host created for a node, before the node is started on it (for instance to install
 * something on the host). Provided as a service.
 */
public interface NodeProvisioningListener {

    /**
     * Called once for each host, with the location where the host was created.
     */
    void postCreateHost(Host host, MontereyLocation location);
}
