package com.soltator.monterey.clouds.simulator;

import com.soltator.monterey.clouds.CloudEnvironmentFixture;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The embedded simulator deployment service runs a management node in this JVM; its provisioner
 * runs the network nodes here too, with or without simulated latency between locations.
 */
public class EmbeddedSimulatorDeploymentServiceTest {

    @BeforeClass
    public static void loopbackOnly() {
        // Makes nodes in this JVM use the loopback address. The property is never cleared, so it
        // stays set for the rest of the JVM.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
    }

    @Test
    public void runsNetworkProvisionsAndReleasesTwoNodes() throws Exception {
        CloudEnvironmentFixture fixture = fixture(EmbeddedSimulatorDeploymentServiceFactory.class.getName());
        CloudNetwork network = fixture.newNetwork();
        // The network runs at the first location and the nodes are provisioned at the second. The
        // latency variant below uses the first for both.
        fixture.provisionAndReleaseTwoNodes(network, fixture.locationIds.get(1), 30000);
        // One test stops with a plain shutdown and the other with a kill, so both stop paths are
        // covered.
        fixture.stop(network, false);
    }

    @Test
    public void withSimulatedLatencyRunsNetworkProvisionsAndReleasesTwoNodes() throws Exception {
        CloudEnvironmentFixture fixture = fixture(EmbeddedSimulatorDeploymentServiceWithLatencyFactory.class.getName());
        CloudNetwork network = fixture.newNetwork();
        fixture.provisionAndReleaseTwoNodes(network, fixture.locationIds.get(0), 30000);
        fixture.stop(network, true);
    }

    private static CloudEnvironmentFixture fixture(String providerId) throws Exception {
        // Both locations carry the factory class name as provisioner id, which is also the
        // account's provider id.
        Collection<MontereyLocation> locations = Arrays.asList(location(providerId, "sim.london", "GB"), location(providerId, "sim.tokyo", "JP"));
        // The simulator account gets a free port on loopback.
        return new CloudEnvironmentFixture(providerId, new SimulatorAccountConfig(freePort(), "127.0.0.1").toProperties(), locations);
    }

    private static MontereyLocation location(String providerId, String id, String iso3166) {
        return new MontereyLocationBuilder(id).withDisplayName(id).withAbbr(id).withIso3166Codes(iso3166)
                .withProvider(SimulatorProvider.EMBEDDED_SIMULATOR_PROVIDER_ID).withMontereyProvisionerId(providerId).build();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
