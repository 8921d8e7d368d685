/*
 * Base test for cloud deployment services: each concrete subclass supplies a provider's account,
 * locations and factories, and the shared tests use them to create, check and shut down real
 * networks. setUp swaps in a mock OSGi class-loading context, registers the subclass's two
 * factories in it, and builds one CloudEnvironment. That environment is backed by three in-memory
 * executive stubs, which hold one account and a map of networks. The tests then reach each
 * network's management node over HTTP through web proxies that share the Gson built from the mock
 * context. tearDown stops the thread pool and restores the original class-loading context.
 */
package com.soltator.monterey.clouds.tests;

import com.soltator.monterey.AssertUtils;
import com.soltator.monterey.CloudsoftThreadMonitoringTestFixture;
import com.soltator.monterey.clouds.CloudAccount;
import com.soltator.monterey.clouds.CloudAccountImpl;
import com.soltator.monterey.clouds.CloudAccountsExecutive;
import com.soltator.monterey.clouds.CloudEnvironment;
import com.soltator.monterey.clouds.CloudEnvironmentImpl;
import com.soltator.monterey.clouds.CloudEnvironmentsExecutive;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.CloudNetworkImpl;
import com.soltator.monterey.clouds.CloudNetworksExecutive;
import com.soltator.monterey.clouds.DeploymentServiceFactory;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.NetworkId;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.clouds.mementos.CloudAccountMemento;
import com.soltator.monterey.clouds.mementos.CloudEnvironmentMemento;
import com.soltator.monterey.clouds.mementos.CloudNetworkMemento;
import com.soltator.monterey.location.MontereyLocationJsonTest;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationRegistry;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.plane.web.UserCredentialsConfig;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyApplicationDescriptor;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.provisioning.ResourceProvisionerFactory;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Conditions;
import com.soltator.util.condition.Functor;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiClassLoadingContextMock;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.InvalidConnectionException;
import com.soltator.util.web.UrlUnreachableException;
import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Subclasses must implement the five abstract hooks. Each hook is called during setUp, and
 * getLocations is also called directly by two tests, so it must return at least one location.
 */
public abstract class AbstractDeploymentServiceTest extends CloudsoftThreadMonitoringTestFixture {

    private static final Logger LOG = Loggers.getLogger(AbstractDeploymentServiceTest.class);

    /**
     * Thirty seconds in milliseconds (30 * 1000 = 30000). Used for releasing nodes, waiting for a
     * network to have no nodes, and waiting for a shut-down network to become unreachable.
     */
    protected static final int TIMEOUT = 30 * 1000;
    /**
     * Ten minutes (10 * 60 * 1000 = 600000 ms), passed as the provisionNodes timeout when one VM
     * is created.
     */
    protected static final int TIMEOUT_CREATING_VM = 10 * 60 * 1000;
    /**
     * Twenty minutes (1200000 ms) to wait for all parallel newNetwork calls in
     * testCreateManyNetworks.
     */
    protected static final long TIMEOUT_CREATING_MANY_VMS = 20 * 60 * 1000;
    /**
     * Five minutes (300000 ms) to wait for all parallel shutdowns in testCreateManyNetworks.
     */
    protected static final long TIMEOUT_SHUTTING_DOWN_MANY_VMS = 5 * 60 * 1000;
    
    /**
     * Cached pool that runs one task per network for parallel start and shutdown; tearDown stops
     * it with shutdownNow before anything else.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Built at the end of setUp; the environments executive compares requested ids against this
     * field, so it resolves only after that assignment.
     */
    protected CloudEnvironment cloudEnvironment;
    /**
     * Default context in force before setUp replaced it; tearDown puts it back when it is
     * non-null.
     */
    protected ClassLoadingContext origClassLoadingContext;
    /**
     * Becomes the default class-loading context for the duration of a test and holds the two
     * registered factories.
     */
    protected OsgiClassLoadingContextMock osgiContext;
    /**
     * Built from osgiContext in setUp and handed to every web proxy except the one in
     * deployCloudEnvironment.
     */
    protected Gson gson;

    /**
     * One id per location, pairing the prepared account id with each location id: vanilla
     * locations first, then custom ones.
     */
    protected List<CloudProviderAccountAndLocationId> locationAndAccountIds;
    /**
     * Every newNetwork call and the single-node provisioning in testCreateNetworkWithNodes target
     * this id.
     */
    protected CloudProviderAccountAndLocationId preferredLocationAndAccountIds; // i.e. the first one
    private CloudEnvironmentsExecutive cloudEnvironmentsExecutive;
    private CloudAccountsExecutive cloudAccountsExecutive;
    private CloudNetworksExecutive cloudNetworksExecutive;
    
    /**
     * Starts true and is never changed here, so tearDown returns before killing any networks; the
     * finally block still restores the class-loading context.
     */
    private boolean noTeardown = true;
    
    /**
     * Called once per setUp, after both factories are registered. Its id is paired with every
     * location and keys the custom locations.
     */
    protected abstract CloudAccountMemento prepareCloudAccount() throws Exception;
    
    /**
     * Set as the "component.name" property on both services registered in setUp.
     */
    protected abstract String getProviderId();

    protected abstract DeploymentServiceFactory newDeploymentServiceFactory();
    
    protected abstract ResourceProvisionerFactory newResourceProvisionerFactory();
    
    protected abstract Collection<MontereyLocation> getLocations() throws Exception;
    
    /**
     * Returns an empty set unless a subclass overrides it; any locations returned are registered
     * under the account id and appended after the vanilla ones.
     */
    protected Collection<MontereyLocation> getCustomLocations() throws Exception {
        return Collections.emptySet();
    }
    
    @Before
    public void setUp() throws Exception {
        // Saved before replacing so tearDown can restore it even if a later step throws.
        origClassLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        osgiContext = new OsgiClassLoadingContextMock(this.getClass().getClassLoader());
        ClassLoadingContext.Defaults.setDefaultClassLoadingContext(osgiContext);

        MontereyLocationRegistry locationRegistry = new MontereyLocationRegistry();
        Collection<MontereyLocation> vanillaLocations = getLocations();
        locationRegistry.registerLocations(vanillaLocations);
        
        osgiContext.registerService(
                new String[] {DeploymentServiceFactory.class.getName()}, 
                newDeploymentServiceFactory(), 
                CollectionsUtils.makeSingletonProperties("component.name", getProviderId()));
        
        osgiContext.registerService(
                new String[] {ResourceProvisionerFactory.class.getName()}, 
                newResourceProvisionerFactory(), 
                CollectionsUtils.makeSingletonProperties("component.name", getProviderId()));
        
        // The memento's id becomes the account part of every CloudProviderAccountAndLocationId
        // built below.
        CloudAccountMemento accountMemento = prepareCloudAccount();

        Collection<MontereyLocation> customLocations = getCustomLocations();
        CloudAccount cloudAccount = new CloudAccountImpl(accountMemento, locationRegistry);
        // Needs the CloudAccount built on the line before, because custom locations are scoped to
        // its id.
        locationRegistry.registerCustomLocations(cloudAccount.getId(), customLocations);
        
        // Note that we add the vanilla locations first, so that they'll be preferred (i.e. picked first) 
        // when we provision locations automatically. This means that the custom ones act as a 
        // backup to the standard ones.
        Collection<MontereyLocation> allLocations = CollectionsUtils.union(vanillaLocations, customLocations);
        // Example: vanilla [A, B] and custom [C] give ids for A, B and C in the order union
        // returns them, so A's id becomes the preferred one.
        locationAndAccountIds = new ArrayList<CloudProviderAccountAndLocationId>();
        for (MontereyLocation location : allLocations) {
            locationAndAccountIds.add(LocationUtils.toAccountAndLocationId(accountMemento.getId(), location.getId()));
        }
        // Throws IndexOutOfBoundsException if there are no vanilla or custom locations at all.
        preferredLocationAndAccountIds = locationAndAccountIds.get(0);

        
        // Both the id and the display name come from the subclass's simple name, for example
        // "cloudenv.test.FooTest".
        CloudEnvironmentMemento cloudEnvironmentMemento = new CloudEnvironmentMemento("cloudenv.test."+getClass().getSimpleName());
        for (CloudProviderAccountAndLocationId accLocId : locationAndAccountIds) {
            cloudEnvironmentMemento.addSelectedLocation(accLocId);
        }
        cloudEnvironmentMemento.setDisplayName("cloudenv.test."+getClass().getSimpleName());
        // A single admin credential, which the networks then expose as their web API admin
        // credentials for the proxies below.
        cloudEnvironmentMemento.setWebCredentials(Collections.singleton(new UserCredentialsConfig("myname", "mypass", "admin")));
        
        // Knows only the one test environment; any other id fails with IllegalStateException
        // instead of returning null.
        cloudEnvironmentsExecutive = new CloudEnvironmentsExecutive() {
            public void notifyOfChange() {}
            public CloudEnvironment getEnvironment(String envId) {
                if (envId.equals(cloudEnvironment.getId())) {
                    return cloudEnvironment;
                } else {
                    throw new IllegalStateException("Unexpected environment id="+envId);
                }
            }
        };
        // Holds the single account, so getAccount returns null for any other id.
        cloudAccountsExecutive = new CloudAccountsExecutive() {
            public void notifyOfChange() {}
            public Map<String, CloudAccount> getAccounts() {
                return Collections.singletonMap(cloudAccount.getId(), cloudAccount);
            }
            public CloudAccount getAccount(String id) {
                return getAccounts().get(id);
            }
        };
        // Keeps networks in a ConcurrentHashMap keyed by the string form of their NetworkId. This
        // lets testCreateManyNetworks create and shut down networks from several threads at once.
        cloudNetworksExecutive = new CloudNetworksExecutive() {
            private Map<String, CloudNetwork> networks = new ConcurrentHashMap<String, CloudNetwork>();
            public void notifyOfChange() {}
            public Map<String, CloudNetwork> getNetworks() {
                return networks;
            }
            public CloudNetwork getNetwork(String id) {
                return networks.get(id);
            }
            // Filters every known network by environment id; networks whose environment is null
            // are skipped rather than causing a NullPointerException.
            public Collection<CloudNetwork> getNetworksOf(CloudEnvironment env) {
                Collection<CloudNetwork> result = new ArrayList<CloudNetwork>();
                String envId = env.getId();
                for (CloudNetwork network : getNetworks().values()) {
                    if (network.getCloudEnvironment() != null && envId.equals(network.getCloudEnvironment().getId())) {
                        result.add(network);
                    }
                }
                return result;
            }
            public CloudNetwork addNetwork(CloudNetworkMemento memento) {
                // The anonymous class reads the cloudNetworksExecutive field at call time, so the
                // field is already assigned by then even though this class is its own initialiser.
                CloudNetwork network = new CloudNetworkImpl(memento, cloudNetworksExecutive, cloudEnvironmentsExecutive, cloudAccountsExecutive);
                networks.put(network.getId().getId(), network);
                return network;
            }
            public void removeNetwork(CloudNetwork network) {
                networks.remove(network.getId().getId());
            }
        };

        cloudEnvironment = new CloudEnvironmentImpl(cloudEnvironmentMemento, cloudEnvironmentsExecutive, cloudAccountsExecutive, cloudNetworksExecutive, locationRegistry);
        
        // Serializer over the mock context, so Gson can resolve types through the same
        // class-loading context the services were registered in.
        GsonSerializer gsonSerializer = new GsonSerializer(osgiContext);
        gson = gsonSerializer.getGson();
    }
    @After
    public void tearDown() throws Exception {
        try {
            executor.shutdownNow();
            // Early return skips the network kill loop only; the finally block still runs.
            if (noTeardown) {
                return;
            }
            if (cloudEnvironment != null) {
                for (CloudNetwork network : cloudEnvironment.getNetworks()) {
                    // Each network is killed in its own try block so that one failure is logged
                    // and the remaining networks are still killed.
                    try {
                        network.killNetwork();
                    } catch (Exception e) {
                        LOG.log(Level.WARNING, "Error shutting down network "+network, e);
                    }
                }
            }
        } finally {
            if (origClassLoadingContext != null) {
                ClassLoadingContext.Defaults.setDefaultClassLoadingContext(origClassLoadingContext);
            }
        }
    }

    @Test
    public void testCanLoadLocations() throws Exception {
        Collection<MontereyLocation> locations = getLocations();
        Assert.assertTrue(locations.size() > 0);
    }

    @Test
    public void testCanSerialiseLocations() throws Exception {
        for (MontereyLocation location : getLocations()) {
            // Each location must survive a JSON round trip unchanged.
            MontereyLocationJsonTest.assertMontereyLocationIdenticalAfterJsonSerialization(location);
        }
    }

    @Test
    public void testCreateNetworkWithNodes() throws Exception {
        // Create the network
        CloudEnvironmentDto cloudEnvironmentDto = cloudEnvironment.getCloudEnvironmentDto();
        LOG.info("cloudEnvironmentDto="+cloudEnvironmentDto);
        MontereyNetworkSummary networkSummary = newNetwork(cloudEnvironment);
        LOG.info("Created management-node: " + networkSummary);
        assertExpectedNetworks(cloudEnvironment, networkSummary);

        // Deploy empty app
        deployEmptyApplication(networkSummary);
        LOG.info("Deployed empty-app: " + networkSummary);
        assertApplicationDeployed(networkSummary);
        
        // Provision a node
        Collection<NodeId> nodes = provisionNodes(networkSummary, 1, preferredLocationAndAccountIds, TIMEOUT_CREATING_VM);
        LOG.info("Provisioned nodes: " + nodes);
        assertHasNumberOfNetworkNodes(networkSummary, 1);

        // Not allowed to shutdown network
        try {
            // With a node still provisioned, shutdownNetwork must throw IllegalStateException;
            // returning normally reaches Assert.fail.
            cloudEnvironment.getNetwork(networkSummary.getNetworkId()).shutdownNetwork();
            Assert.fail();
        } catch (IllegalStateException e) {
            // success
        }
        
        // Release the nodes
        PlumberWebProxy plumberWebProxy = new PlumberWebProxy(networkSummary.getManagementUrl()
                .toString(), gson, networkSummary.getWebApiAdminCredentials());
        
        // Release goes through the management node's plumber API; waitForDone bounds the wait to
        // TIMEOUT, and the emptiness is then checked separately.
        DmnFuture<Object> future = plumberWebProxy.release(nodes);
        LOG.info("Requested release of nodes: " + networkSummary);
        future.waitForDone(TIMEOUT, TimeUnit.MILLISECONDS);
        LOG.info("Released nodes: " + networkSummary);

        assertEventuallyHasNoNetworkNodes(networkSummary);

        // Shutdown the network
        cloudEnvironment.getNetwork(networkSummary.getNetworkId()).shutdownNetwork();
        LOG.info("Shutdown network: " + networkSummary);

        // Check that we can no longer ping it
        assertEventuallyCannotContactNetwork(networkSummary, TIMEOUT);
        // Called with no summaries, so it asserts that the environment now lists no networks.
        assertExpectedNetworks(cloudEnvironment);
    }

    @Test
    public void testCreateManyNetworks() throws Throwable {
        final int NUM_NETWORKS = 3;
        final Collection<MontereyNetworkSummary> networks = new CopyOnWriteArrayList<MontereyNetworkSummary>();
        final List<Throwable> exceptions = new CopyOnWriteArrayList<Throwable>();
        // Start failures whose IllegalStateException message is exactly "Instance in invalid
        // state: terminated" are counted here rather than collected. The assertion that this count
        // is zero still fails the test, but with a count instead of the exception.
        AtomicInteger failedToStartCount = new AtomicInteger();
        
        // Start all the networks
        final CountDownLatch startupLatch = new CountDownLatch(NUM_NETWORKS);
        for (int i = 0; i < NUM_NETWORKS; i++) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        networks.add(newNetwork(cloudEnvironment));
                    } catch (Throwable e) {
                        LOG.log(Level.SEVERE, "Error starting network", e);
                        if ((e instanceof IllegalStateException) && "Instance in invalid state: terminated".equals(e.getMessage())) {
                            failedToStartCount.incrementAndGet();
                        } else {
                            exceptions.add(e);
                        }
                    } finally {
                        // Counting down in finally means the latch reaches zero even when
                        // newNetwork throws, so the await below ends early instead of running out.
                        startupLatch.countDown();
                    }
                }});
        }
        
        long starttime = System.currentTimeMillis();
        // The await result is ignored; the getCount assertion below reports how many calls are
        // still outstanding, together with the elapsed time.
        startupLatch.await(TIMEOUT_CREATING_MANY_VMS, TimeUnit.MILLISECONDS);
        if (!exceptions.isEmpty()) {
            // Collected exceptions from all threads are combined into one runtime exception and
            // thrown before any assertion runs.
            throw ExceptionUtils.toRuntime(exceptions);
        }
        Assert.assertEquals(0, failedToStartCount.get());
        Assert.assertEquals("newNetwork calls outstanding after "+TimeUtils.makeTimeString(System.currentTimeMillis() - starttime), 0, startupLatch.getCount());
        // networks holds only successful starts, so the environment must list exactly those
        // networks, all distinct and pingable.
        assertExpectedNetworks(cloudEnvironment, networks.toArray(new MontereyNetworkSummary[0]));
        

        // Shutdown all the networks
        AtomicInteger failedToShutdownCount = new AtomicInteger();
        final CountDownLatch shutdownLatch = new CountDownLatch(NUM_NETWORKS);
        // Shutdown is attempted only for networks that started; the terminated-state message is
        // counted separately as in the startup phase.
        for (final MontereyNetworkSummary network : networks) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        cloudEnvironment.getNetwork(network.getNetworkId()).shutdownNetwork();
                        LOG.info("Shutdown network: " + network);
                    } catch (Throwable e) {
                        LOG.log(Level.WARNING, "Error shutting down network", e);
                        if ((e instanceof IllegalStateException) && "Instance in invalid state: terminated".equals(e.getMessage())) {
                            failedToShutdownCount.incrementAndGet();
                        } else {
                            exceptions.add(e);
                        }
                    } finally {
                        shutdownLatch.countDown();
                    }
                }
            });
        }
        
        long preShutdownTime = System.currentTimeMillis();
        shutdownLatch.await(TIMEOUT_SHUTTING_DOWN_MANY_VMS, TimeUnit.MILLISECONDS);
        // The exceptions list is reused from startup; it was empty at this point, so anything in
        // it now comes from shutdown.
        if (!exceptions.isEmpty()) {
            throw ExceptionUtils.toRuntime(exceptions);
        }
        Assert.assertEquals(0, failedToShutdownCount.get());
        Assert.assertEquals("shutdown calls outstanding after "+TimeUtils.makeTimeString(System.currentTimeMillis() - preShutdownTime), 0, shutdownLatch.getCount());

        // Check that we can no longer ping it
        for (MontereyNetworkSummary network : networks) {
            // Each network gets its own TIMEOUT window, so with three networks the total wait can
            // be up to three times TIMEOUT.
            assertEventuallyCannotContactNetwork(network, TIMEOUT);
        }
        assertExpectedNetworks(cloudEnvironment);
    }
    
    /**
     * Creates a network at the preferred location, then pushes the environment's current DTO to
     * its management node and returns the network's summary.
     */
    private MontereyNetworkSummary newNetwork(CloudEnvironment cloudEnvironment) throws Exception {
        LOG.info("Creating management-node in: " + preferredLocationAndAccountIds);
        CloudNetwork network = cloudEnvironment.newNetwork(preferredLocationAndAccountIds);
        CloudEnvironmentDto cloudEnv = cloudEnvironment.getCloudEnvironmentDto();
        
        LOG.info("Deploying cloud-environment to management-node: " + cloudEnv);
        network.deployCloudEnvironment(cloudEnv);
        
        return network.getNetworkSummary();
    }

    /**
     * Deploys an application descriptor with placeholder names and an empty bundle set;
     * assertApplicationDeployed then checks that it is undeployable.
     */
    protected void deployEmptyApplication(MontereyNetworkSummary network) {
        DeploymentWebProxy deploymentWebProxy = new DeploymentWebProxy(network.getManagementUrl().toString(), gson, network.getWebApiAdminCredentials());

        MontereyDeploymentDescriptor emptyDeploymentDescriptor = new MontereyDeploymentDescriptor.Builder()
                .appDescriptor(new MontereyApplicationDescriptor.Builder().name("dummy.appname")
                        .clientGateway("dummy.clientgateway").segmentService("dummy.segmentservice").build()).build();

        deploymentWebProxy.deployApplication(emptyDeploymentDescriptor, BundleSet.EMPTY);
    }

    /**
     * Asks the management node to create numNodes nodes at the given account and location and
     * waits up to timeout milliseconds.
     */
    protected Collection<NodeId> provisionNodes(
            MontereyNetworkSummary network,
            int numNodes, 
            CloudProviderAccountAndLocationId locationAndAccountId, 
            int timeout) throws Exception {
        ProvisionerWebProxy provisionerWebProxy = new ProvisionerWebProxy(network.getManagementUrl().toString(), gson, network.getWebApiAdminCredentials());
        DmnFuture<Collection<NodeId>> nodesFuture = provisionerWebProxy.createNodesAt(numNodes, locationAndAccountId);
        
        nodesFuture.waitForDone(timeout, TimeUnit.MILLISECONDS);
        // If the wait ran out, this assertion fails the test before get is called on an unfinished
        // future.
        Assert.assertTrue(nodesFuture.isDone());
        return nodesFuture.get();
    }
    
    /**
     * Builds its own Gson from whatever the default class-loading context is at call time, which
     * during a test is osgiContext, instead of using the gson field.
     */
    protected void deployCloudEnvironment(MontereyNetworkSummary networkSummary, CloudEnvironmentDto cloudEnvironmentState) throws Exception {
        ClassLoadingContext classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        GsonSerializer gsonSerializer = new GsonSerializer(classLoadingContext);
        DeploymentWebProxy deployer = new DeploymentWebProxy(networkSummary.getManagementUrl().toString(), 
                gsonSerializer.getGson(), networkSummary.getWebApiAdminCredentials());
        LOG.log(Level.INFO, "Deploying cloud environment state");
        deployer.deployCloudEnvironment(cloudEnvironmentState);
    }
    
    private void assertApplicationDeployed(MontereyNetworkSummary network) {
        DeploymentWebProxy deploymentWebProxy = new DeploymentWebProxy(network.getManagementUrl().toString(), gson, network.getWebApiAdminCredentials());
        // An application counts as deployed here when the management node reports that it can be
        // undeployed.
        Assert.assertTrue(deploymentWebProxy.isApplicationUndeployable());
    }

    private void assertHasNumberOfNetworkNodes(MontereyNetworkSummary network, int numExpected) {
        // Exact count: a network with more or fewer node summaries than numExpected fails, and the
        // map is printed as the message.
        Dmn1NetworkInfoWebProxy deploymentWebProxy = new Dmn1NetworkInfoWebProxy(network.getManagementUrl().toString(), gson, network.getWebApiAdminCredentials());
        Map<NodeId, NodeSummary> nodes = deploymentWebProxy.getNodeSummaries();
        Assert.assertEquals(""+nodes, numExpected, nodes.size());
    }

    private void assertEventuallyHasNoNetworkNodes(MontereyNetworkSummary network) {
        final Dmn1NetworkInfoWebProxy deploymentWebProxy = new Dmn1NetworkInfoWebProxy(network.getManagementUrl().toString(), gson, network.getWebApiAdminCredentials());
        // Passes the inherited waitUtils a condition that compares the node summaries with an
        // empty map, so it succeeds only once every node has gone within TIMEOUT.
        waitUtils.assertTrueWithin(
                TIMEOUT,
                Conditions.EQUALS(Collections.emptyMap(), new Functor<Map<NodeId, NodeSummary>>() {
                    @Override public Map<NodeId, NodeSummary> evaluate() {
                        return deploymentWebProxy.getNodeSummaries();
                    }}));
    }
    
    /**
     * Checks that the given summaries are pairwise distinct, that the environment's networks have
     * exactly those summaries, and that each one answers a ping; with no arguments it asserts that
     * the environment has no networks.
     */
    private void assertExpectedNetworks(CloudEnvironment cloudEnvironment, MontereyNetworkSummary... networkSummaries) {
        assertAllNetworksDifferent(networkSummaries);
        Collection<MontereyNetworkSummary> actuals = new ArrayList<MontereyNetworkSummary>();
        for (CloudNetwork network : cloudEnvironment.getNetworks()) {
            actuals.add(network.getNetworkSummary());
        }
        AssertUtils.assertCollectionsEquals(Arrays.asList(networkSummaries), actuals);
        for (MontereyNetworkSummary networkSummary : networkSummaries) {
            assertCanContactNetwork(networkSummary);
        }
    }
    
    /**
     * Example: two summaries with different ids but the same management URL pass the id check and
     * fail the URL check on the second one.
     */
    private void assertAllNetworksDifferent(MontereyNetworkSummary... networkSummaries) {
        Set<NetworkId> networkIds = new HashSet<NetworkId>();
        Set<URL> urls = new HashSet<URL>();
        for (MontereyNetworkSummary networkSummary : networkSummaries) {
            Assert.assertFalse(Arrays.toString(networkSummaries), networkIds.contains(networkSummary.getNetworkId()));
            Assert.assertFalse(Arrays.toString(networkSummaries), urls.contains(networkSummary.getManagementUrl()));
            networkIds.add(networkSummary.getNetworkId());
            urls.add(networkSummary.getManagementUrl());
        }
    }
    
    private void assertCanContactNetwork(MontereyNetworkSummary networkSummary) {
        pingManagementNode(networkSummary);
    }

    private void assertEventuallyCannotContactNetwork(final MontereyNetworkSummary networkSummary, int timeout) {
        // The condition returns false while the ping still succeeds, true once it fails in one of
        // the recognised ways, and rethrows any other failure, which ends the wait with an error.
        waitUtils.assertTrueWithin(timeout, new Conditions.ConditionWithMessage() { 
            public Boolean evaluate() {
                try {
                    pingManagementNode(networkSummary);
                    return false;
                } catch (Throwable e) {
                    // The unwrapped cause is what gets classified, so a wrapped connection failure
                    // still matches.
                    Throwable e1 = ExceptionUtils.unwrapThrowable(e);
                    if (e1 instanceof InvalidConnectionException) {
                        return true;
                    } else if (e1.toString().contains(UrlUnreachableException.class.getSimpleName())) {
                        // Matched by class name rather than by type
                        return true;
                    } else if (e1.toString().contains("Network is unreachable")) {
                        // An unreachable network also counts as not contactable
                        return true;
                    } if (e1 instanceof SocketTimeoutException) {
                        // A timeout also counts as not contactable
                        return true;
                    } else {
                        // Any unrecognised failure is rethrown as a runtime exception instead of
                        // being treated as unreachable.
                        throw ExceptionUtils.throwRuntime(e1);
                    }
                }
            }

            public String getMessage() {
                // Message shown if the network can still be reached when the timeout runs out.
                return "reach "+networkSummary;
            }
        });
    }
    
    private void pingManagementNode(MontereyNetworkSummary networkSummary) {
        // Uses only the management URL and admin credentials, with no Gson, since a ping needs no
        // payload.
        PingWebProxy pingWebProxy = new PingWebProxy(networkSummary.getManagementUrl()
                .toString(), networkSummary.getWebApiAdminCredentials());
        
        // Throws when the node cannot be reached; the assertions above rely on that exception
        // rather than on a return value.
        pingWebProxy.ping();
    }
}
