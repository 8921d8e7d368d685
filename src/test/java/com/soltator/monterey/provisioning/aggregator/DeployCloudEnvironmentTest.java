package com.soltator.monterey.provisioning.aggregator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.CloudEnvironmentFixture;
import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.basic.DeploymentException;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.HttpServerException;
import com.soltator.util.web.client.CredentialsConfig;

import com.google.gson.Gson;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A management node started from its conf files takes the shipped cloud environment (simulator
 * locations with simulated latency, plus a noop location): its provisioner factories are found by
 * component name, i.e. by class name in plain Java, and nodes are provisioned and released.
 */
public class DeployCloudEnvironmentTest {

    /**
     * The shipped examples, read relative to the working directory.
     */
    private static final String EXAMPLES = "007_monterey/src/main/resources/conf/";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ManagementNodeStarter management;
    private String url;
    /**
     * This decodes the environment and app descriptors the same way the test writes them to the
     * proxies.
     */
    private final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
    /**
     * This login must match the copied web-users.conf, using the realm and method the web API
     * expects.
     */
    private final CredentialsConfig admin = new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);

    @Before
    public void startManagementNode() throws Exception {
        // This is set before the node starts, so it binds and advertises the loopback address.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        File conf = tmp.newFolder("conf");
        // The shipped conf files are copied to a temporary folder so their ports can be rewritten
        // without touching the originals.
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Fresh free ports for the web and JMX servers keep test runs from clashing on fixed
        // ports.
        setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        // The node's own socket address gets a third free port.
        management = new ManagementNodeStarter(new String[] {"confdir=" + conf, "preferredSocketAddress=127.0.0.1:" + freePort()});
        management.start();
        // The URL is read after start, since it comes from the running node.
        url = management.getWebApiUrl().toString();
    }

    @After
    public void stop() {
        if (management != null) management.stop();
    }

    @Test
    public void provisionsAndReleasesTwoLocalhostNodesAtASimulatorLocation() throws Exception {
        DeploymentWebProxy deployer = deployEnvironmentAndApp(EXAMPLES + "simulator-cloud-environment.json");
        List<String> locations = new ArrayList<String>();
        for (MontereyActiveLocation location : new Dmn1NetworkInfoWebProxy(url, gson, admin).getActiveLocations()) {
            locations.add(location.getLocation().getId());
        }
        // The order of the active locations is part of the assertion: london, tokyo, then
        // noop.paris.
        assertEquals("[simulator.london, simulator.tokyo, noop.paris]", locations.toString());

        Collection<NodeId> nodes = createNodes(2, "simulator.london").get();
        assertEquals(2, nodes.size());
        final Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, admin);
        // Provisioning is done, but the nodes can appear in network info later, so this waits up
        // to 20 s.
        CloudEnvironmentFixture.waitFor(20000, () -> info.getAllNodes().size() == 2);
        // The release is waited for up to 20 s, but only the empty node list below is asserted.
        new PlumberWebProxy(url, gson, admin).release(nodes).waitForDone(20, TimeUnit.SECONDS);
        CloudEnvironmentFixture.waitFor(20000, () -> info.getAllNodes().isEmpty());

        try {
            // Only one cloud environment may be deployed; here the refusal arrives as a
            // DeploymentException.
            deployer.deployCloudEnvironment(environment(EXAMPLES + "simulator-cloud-environment.json"));
            fail("second cloud environment accepted");
        } catch (DeploymentException e) {
            assertTrue(e.toString(), e.toString().contains("already a cloud-environment deployed"));
        }
    }

    @Test
    public void refusesNodesAtNoopOrUnknownLocation() throws Exception {
        deployEnvironmentAndApp(EXAMPLES + "simulator-cloud-environment.json");
        // noop.paris is an active location that cannot provision, and "nowhere" is unknown. Both
        // fail through the future.
        for (String location : new String[] {"noop.paris", "nowhere"}) {
            try {
                createNodes(1, location).get();
                fail("node created at " + location);
            } catch (ExecutionException e) {
                // get() wraps the provisioning failure, so the message is checked on the cause.
                assertTrue(e.getCause().toString(), e.getCause().toString().contains("Provisioning failed for 1 node"));
            }
        }
    }

    @Test
    public void refusesEnvironmentWhoseProvisionerCannotBeFound() throws Exception {
        // Renaming the factory class makes the lookup by component name fail.
        String json = new String(Files.readAllBytes(new File(EXAMPLES + "simulator-cloud-environment.json").toPath()), "UTF-8")
                .replace("provisioning.noop.NoopResourceProvisionerFactory", "provisioning.noop.NoSuchFactory");
        try {
            new DeploymentWebProxy(url, gson, admin).deployCloudEnvironment(gson.fromJson(json, CloudEnvironmentDto.class));
            fail("environment with unknown provisioner accepted");
        } catch (HttpServerException e) {
            // The server error names the factory it could not find.
            assertTrue(e.toString(), e.toString().contains("NoSuchFactory"));
        }
        // the refused environment is not kept: a good one deploys and nodes are created at its locations
        deployEnvironmentAndApp(EXAMPLES + "simulator-cloud-environment.json");
        assertEquals(1, createNodes(1, "simulator.london").get().size());
    }

    private DeploymentWebProxy deployEnvironmentAndApp(String environmentFile) throws Exception {
        DeploymentWebProxy deployer = new DeploymentWebProxy(url, gson, admin);
        // Both deploys must report true. The app descriptor is empty, so only the environment
        // matters.
        assertTrue(deployer.deployCloudEnvironment(environment(environmentFile)));
        MontereyDeploymentDescriptor app = gson.fromJson(new String(Files.readAllBytes(new File(EXAMPLES + "empty-app-descriptor.json").toPath()), "UTF-8"), MontereyDeploymentDescriptor.class);
        assertTrue(deployer.deployApplication(app, BundleSet.EMPTY));
        return deployer;
    }

    private CloudEnvironmentDto environment(String file) throws Exception {
        return gson.fromJson(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"), CloudEnvironmentDto.class);
    }

    private DmnFuture<Collection<NodeId>> createNodes(int count, String location) throws Exception {
        DmnFuture<Collection<NodeId>> future = new ProvisionerWebProxy(url, gson, admin).createNodesAt(count, LocationUtils.toAccountAndLocationId(location));
        // The future is returned already done, so get() does not block and failures show up there.
        assertTrue(future.waitForDone(20, TimeUnit.SECONDS));
        return future;
    }

    private static void setPort(Path file, String key) throws Exception {
        // This replaces the whole "key=..." line, with dots escaped so "jmx.port" matches
        // literally and "port" does not match "jmx.port". A file without the key is left
        // unchanged.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + freePort());
        Files.write(file, text.getBytes("UTF-8"));
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for a free port, and the socket is closed so the node can bind to it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
