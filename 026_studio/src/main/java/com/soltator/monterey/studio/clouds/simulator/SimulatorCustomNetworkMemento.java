/*
 * Carries the state kept for one simulator network: a network summary, whose text also serves as
 * toString, plus package-visible control and management node references. isTransient always
 * reports true. SimulatorDeploymentService builds it with both node references null and stores it
 * in a map keyed by network id.
 */
package com.soltator.monterey.studio.clouds.simulator;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.node.basic.BasicNode;

public class SimulatorCustomNetworkMemento implements CloudNetworkCustomMemento {
    private final MontereyNetworkSummary networkSummary;
    final ManagementNode managementNode;
    final BasicNode controlNode;
    
    public SimulatorCustomNetworkMemento(MontereyNetworkSummary networkSummary, BasicNode controlNode, ManagementNode managementNode) {
        this.networkSummary = networkSummary;
        this.controlNode = controlNode;
        this.managementNode = managementNode;
    }

    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }

    public boolean isTransient() {
        return true;
    }
    
    public String toString() {
        return networkSummary.toString();
    }
}
