package com.soltator.monterey.amazon;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;
import com.soltator.monterey.provisioning.basic.Machine;

/**
 * Handle for a node that {@link AmazonResourceProvisioner} starts on its own EC2 instance; the
 * instance and its machine are set once the instance is running.
 */
public class AmazonResourceHandle extends AbstractResourceHandle {

    /**
     * These fields are null until finishInitialisation runs. They are volatile because they are
     * set on one thread and read on others.
     */
    private volatile String instanceId;
    private volatile Machine machine;

    public AmazonResourceHandle(String creationId, MontereyLocation location) {
        super(creationId, location);
    }

    /**
     * The two writes are separate, so a reader may briefly see instanceId set while machine is
     * still null.
     */
    public void finishInitialisation(String instanceId, Machine machine) {
        this.instanceId = instanceId;
        this.machine = machine;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public Machine getMachine() {
        return machine;
    }

    @Override
    public String toString() {
        return super.toString()+", instanceId="+instanceId+", machine="+machine;
    }
}
