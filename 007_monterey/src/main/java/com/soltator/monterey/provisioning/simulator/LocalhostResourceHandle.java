package com.soltator.monterey.provisioning.simulator;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;

/**
 * Handle for a node that {@link LocalhostResourceProvisioner} runs in this process.
 */
public class LocalhostResourceHandle extends AbstractResourceHandle {

    /**
     * Holds only the creation id and location; the node runs in this process, so no machine is
     * tracked.
     */
    public LocalhostResourceHandle(String creationId, MontereyLocation location) {
        super(creationId, location);
    }
}
