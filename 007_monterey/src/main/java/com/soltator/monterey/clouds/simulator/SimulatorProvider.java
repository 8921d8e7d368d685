/*
 * Provider id strings; the two embedded ids are returned by the simulator factories' getProvider
 * methods.
 */
package com.soltator.monterey.clouds.simulator;

public interface SimulatorProvider {

    public static final String EMBEDDED_SIMULATOR_PROVIDER_ID = "simulator.embedded";
    public static final String EMBEDDED_SIMULATOR_WITH_LATENCY_PROVIDER_ID = "simulator.embedded.withSimulatedLatency";
    public static final String SIMULATOR_PROVIDER_ID = "simulator";
}
