/*
 * Builds one cloud account and one cloud environment over the given locations, with account,
 * environment and network executives kept in memory, then offers the steps a deployment test calls
 * in order: newNetwork, provisionAndReleaseTwoNodes, then stop. The networks map is shared by the
 * network executive and every network it creates, so adding and removing a network goes through
 * that one map. waitFor polls a Check every 200 ms and fails the test on timeout.
 */
package com.soltator.monterey.clouds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * One cloud account (provider id = the class name of its factories, as plain Java finds them), its
 * locations and one cloud environment over them, held by in-memory executives; then the network
 * job that every deployment service must carry: new network, refresh, deploy the cloud environment
 * and an application, provision two nodes, release them, shut the network down.
 */
public class CloudEnvironmentFixture {

    /**
     * The given locations are registered here first; the account and the environment are built
     * against this registry.
     */
    public final MontereyLocationRegistry locationRegistry = new MontereyLocationRegistry();
    public final CloudAccount account;
    public final CloudEnvironment environment;
    /**
     * Filled in the order the locations are given, so index 0 is the first location.
     */
    public final List<CloudProviderAccountAndLocationId> locationIds = new ArrayList<CloudProviderAccountAndLocationId>();
    /**
     * Keyed by the string form of each network's id; insertion order is kept.
     */
    private final Map<String, CloudNetwork> networks = new LinkedHashMap<String, CloudNetwork>();
    private final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();

    public CloudEnvironmentFixture(String providerId, Properties accountProperties, Collection<MontereyLocation> locations) {
        locationRegistry.registerLocations(locations);
        CloudAccountMemento accountMemento = new CloudAccountMemento("account1");
        accountMemento.setDisplayName("account1");
        accountMemento.setProviderId(providerId);
        accountMemento.setProviderProperties(accountProperties);
        account = new CloudAccountImpl(accountMemento, locationRegistry);

        CloudEnvironmentMemento environmentMemento = new CloudEnvironmentMemento("env1");
        environmentMemento.setDisplayName("env1");
        for (MontereyLocation location : locations) {
            // Each location id is paired with this account's id, and each pair is selected in the
            // environment.
            CloudProviderAccountAndLocationId id = LocationUtils.toAccountAndLocationId(account.getId(), location.getId());
            locationIds.add(id);
            environmentMemento.addSelectedLocation(id);
        }
        environmentMemento.setWebCredentials(Collections.singleton(new UserCredentialsConfig("myname", "mypass", "admin")));

        final CloudAccountsExecutive accounts = new CloudAccountsExecutive() {
            // Only this one account exists; getAccount returns null for any other id.
            public Map<String, CloudAccount> getAccounts() { return Collections.singletonMap(account.getId(), account); }
            public CloudAccount getAccount(String id) { return getAccounts().get(id); }
            public void notifyOfChange() {}
        };
        // A one-element array lets the environments executive hand out an environment built after
        // it; it holds null until the environment is assigned below.
        final CloudEnvironment[] env = new CloudEnvironment[1];
        final CloudEnvironmentsExecutive environments = new CloudEnvironmentsExecutive() {
            // The id is ignored: there is only this one environment.
            public CloudEnvironment getEnvironment(String envId) { return env[0]; }
            public void notifyOfChange() {}
        };
        CloudNetworksExecutive networksExecutive = new CloudNetworksExecutive() {
            public Map<String, CloudNetwork> getNetworks() { return networks; }
            public CloudNetwork getNetwork(String networkId) { return networks.get(networkId); }
            // Ignores the environment and returns a copy of all networks, so a caller can iterate
            // while networks are added or removed.
            public Collection<CloudNetwork> getNetworksOf(CloudEnvironment e) { return new ArrayList<CloudNetwork>(networks.values()); }
            public CloudNetwork addNetwork(CloudNetworkMemento memento) {
                // The network gets this executive and the shared account and environment
                // executives, so it works on the same maps as the fixture.
                CloudNetwork network = new CloudNetworkImpl(memento, this, environments, accounts);
                networks.put(network.getId().getId(), network);
                return network;
            }
            public void removeNetwork(CloudNetwork network) { networks.remove(network.getId().getId()); }
            public void notifyOfChange() {}
        };
        // Built last, after every executive it is given exists; env[0] is set only now.
        env[0] = new CloudEnvironmentImpl(environmentMemento, environments, accounts, networksExecutive, locationRegistry);
        environment = env[0];
    }

    /** Starts a network at the first location and deploys this cloud environment and an empty application to it. */
    public CloudNetwork newNetwork() throws Exception {
        // The validity description becomes the failure message when the environment is not valid.
        assertTrue(environment.isValid().getDescription(), environment.isValid().getValue());
        CloudNetwork network = environment.newNetwork(locationIds.get(0));
        // The cached status is the message shown if the new network is not reachable.
        assertTrue(network.getCachedStatus(), network.getCachedIsReachable());
        network.deployCloudEnvironment(environment.getCloudEnvironmentDto());
        MontereyDeploymentDescriptor app = new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor.Builder().name("dummy.appname")
                        .clientGateway("dummy.clientgateway").segmentService("dummy.segmentservice").build()).build();
        // An application with placeholder names and no bundles is enough to check that deployment
        // is accepted.
        assertTrue(network.deployApplication(app, BundleSet.EMPTY));
        // After deployment the network's display name ends with the application name.
        assertTrue(network.getDisplayName(), network.getDisplayName().endsWith("dummy.appname"));
        return network;
    }

    /** Provisions two nodes at the given location, checks shutdown is refused while they run, releases them. */
    public void provisionAndReleaseTwoNodes(CloudNetwork network, CloudProviderAccountAndLocationId at, long timeoutMillis) throws Exception {
        MontereyNetworkSummary summary = network.getNetworkSummary();
        String url = summary.getManagementUrl().toString();
        // Asks the network's provisioner web API, with its admin credentials, for two nodes at the
        // given location.
        DmnFuture<Collection<NodeId>> created = new ProvisionerWebProxy(url, gson, summary.getWebApiAdminCredentials()).createNodesAt(2, at);
        // waitForDone may return on timeout, so isDone is checked separately.
        created.waitForDone(timeoutMillis, TimeUnit.MILLISECONDS);
        assertTrue("nodes not created in time", created.isDone());
        Collection<NodeId> nodes = created.get();
        assertEquals(2, nodes.size());
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, summary.getWebApiAdminCredentials());
        // Waits until the network info API also lists exactly two nodes.
        waitFor(timeoutMillis, () -> info.getAllNodes().size() == 2);

        try {
            // Shutdown must throw IllegalStateException while nodes are active; if it returns,
            // fail ends the test.
            network.shutdownNetwork();
            fail("shut down while nodes are active");
        } catch (IllegalStateException e) {
            // refused, as it should be
        }

        // Each wait gets the full timeout, so the whole method can take several times
        // timeoutMillis.
        new PlumberWebProxy(url, gson, summary.getWebApiAdminCredentials()).release(nodes).waitForDone(timeoutMillis, TimeUnit.MILLISECONDS);
        waitFor(timeoutMillis, () -> info.getAllNodes().isEmpty());
    }

    /** Shuts the network down (or kills it) and checks it is gone from the environment and no longer answers. */
    public void stop(CloudNetwork network, boolean kill) throws Exception {
        if (kill) network.killNetwork(); else network.shutdownNetwork();
        // Removal from the environment is checked right after the call returns, before waiting on
        // ping.
        assertFalse(environment.getNetworks().contains(network));
        // The server may still answer briefly, so ping is polled for up to 30 s until it returns
        // false.
        waitFor(30000, () -> {
            try {
                return !network.getNetworkSummary().ping();
            } catch (RuntimeException e) {
                return false; // e.g. a connection reset while the server goes away: ask again
            }
        });
    }

    /**
     * Any exception a check throws goes straight out of waitFor.
     */
    public interface Check { boolean ok() throws Exception; }

    /**
     * Checks before sleeping, so a condition already true returns at once; it fails only after a
     * false check past the deadline, so with a 1000 ms timeout about six checks run, the last up
     * to one 200 ms sleep late.
     */
    public static void waitFor(long timeoutMillis, Check check) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) fail("condition not met within " + timeoutMillis + " ms");
            Thread.sleep(200);
        }
    }
}
