/*
 * Pairs a network summary with the machine it was deployed on, as the custom memento for an SSH
 * network. isTransient always reports false.
 */
package com.soltator.monterey.clouds.ssh;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.machineregistry.MontereyMachine;

public class SshCustomNetworkMemento implements CloudNetworkCustomMemento {

	private MontereyNetworkSummary networkSummary;
	private MontereyMachine machine;
	
	/**
	 * Package-private, so only code in this package can create a populated memento.
	 */
	SshCustomNetworkMemento(MontereyNetworkSummary networkSummary, MontereyMachine machine) {
		this.networkSummary = networkSummary;
		this.machine = machine;
	}

	@SuppressWarnings("unused")
	private SshCustomNetworkMemento() {
	}

	@Override
	public MontereyNetworkSummary getNetworkSummary() {
		return networkSummary;
	}
	
	public MontereyMachine getMachine() {
		return machine;
	}

	public boolean isTransient() {
		return false;
	}
	
	public String toString() {
		// Reads the machine's SSH address, so machine must be non-null here.
		return networkSummary +"; hostname="+machine.getSshAddress();
	}
}
