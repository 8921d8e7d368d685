/*
 * Polling condition that succeeds as soon as the wrapped SshableMachine reports itself reachable.
 * refreshState does nothing because each poll asks the machine directly, and getEndState returns
 * the same machine passed to the constructor.
 */
package com.soltator.monterey.amazon.checks;

import com.soltator.monterey.provisioning.basic.SshableMachine;
import com.soltator.util.Loggers;

import java.util.logging.Logger;

public class MachineIsReachableCheck implements Check<SshableMachine> {
    private static final Logger LOG = Loggers.getLogger(InstanceRunningCheck.class);

    private final SshableMachine machine;

    public MachineIsReachableCheck(SshableMachine machine) {
        this.machine = machine;
    }

    public boolean poll() {
        if (!machine.isReachable()) {
            LOG.fine("Machine is not yet reachable");
            return false;
        } else {
            LOG.fine("Machine is now reachable");
            return true;
        }
    }

    public void refreshState() {
    }

    public String getDescription() {
        return "Checks if machine is reachable ["+machine.getSshAddress()+"]";
    }

	@Override
	public SshableMachine getEndState() {
		return machine;
	}

}
