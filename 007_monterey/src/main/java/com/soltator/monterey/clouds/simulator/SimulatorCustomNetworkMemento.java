/*
 * Carries a network summary and the live EmbeddedSimulatorNetwork from newNetwork to
 * shutdownNetwork. Because it holds an in-process object, it is marked transient.
 */
package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.mementos.CloudNetworkCustomMemento;

/**
 * State information specific to the simulator implementation of 
 * {@link DeploymentService#newNetwork(MontereyLocation, CloudAccount, CloudEnvironment)}.
 * Can be used by {@link DeploymentService#shutdownNetwork(CloudNetworkCustomMemento, CloudAccount)}.
 */
public class SimulatorCustomNetworkMemento implements CloudNetworkCustomMemento {

    private final MontereyNetworkSummary networkSummary;
    /**
     * Nullable: shutdownNetwork stops nothing when this is null.
     */
    private final EmbeddedSimulatorNetwork embeddedSimulatorNetwork;

    public SimulatorCustomNetworkMemento(MontereyNetworkSummary networkSummary, EmbeddedSimulatorNetwork embeddedSimulatorNetwork) {
        this.networkSummary = networkSummary;
        this.embeddedSimulatorNetwork = embeddedSimulatorNetwork;
    }
    
    @Override
    public MontereyNetworkSummary getNetworkSummary() {
        return networkSummary;
    }
    
    public EmbeddedSimulatorNetwork getEmbeddedSimulatorNetwork() {
        return embeddedSimulatorNetwork;
    }

    /**
     * Every instance reports itself as transient.
     */
    public boolean isTransient() {
        return true;
    }

    @Override
    public String toString() {
        // Delegates to the summary, so a memento built with a null summary throws
        // NullPointerException here.
        return networkSummary.toString();
    }
}
