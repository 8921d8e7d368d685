package com.soltator.monterey.provisioning.ssh;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.machineregistry.MontereyMachine;
import com.soltator.monterey.provisioning.basic.AbstractResourceHandle;

/**
 * Handle for a node that {@link SshResourceProvisioner} starts on a machine leased from the
 * machine registry; the machine is set once it has been leased.
 */
public class MachineResourceHandle extends AbstractResourceHandle {

    /**
     * Volatile because it is set after construction, once leased, and may be read from other
     * threads.
     */
    private volatile MontereyMachine machine;

    public MachineResourceHandle(String creationId, MontereyLocation location) {
        super(creationId, location);
    }

    public void setMontereyMachine(MontereyMachine machine) {
        this.machine = machine;
    }

    /** The leased machine, or null if not yet leased. */
    public MontereyMachine getMachine() {
        return machine;
    }

    @Override
    public String toString() {
        // Shows machine=null until the machine is leased.
        return super.toString()+", machine="+machine;
    }
}
