/*
 * These tests run a management network that is rebuilt for each test in a fresh config folder, and
 * they drive its deployer through deploying, refusing and undeploying the HelloCloud example. The
 * main test deploys a descriptor with its bundle and starts a node whose class-loading context
 * records each bundle the node installs. It then checks that a second deploy and an early undeploy
 * are both refused, releases every node, and undeploys. The other tests check that faulty files
 * and descriptors are rejected before anything is deployed, that a descriptor without a client
 * gateway gives exclusive external mode, and that a posted object of the wrong class is refused
 * without being read. The network and any running node are held in fields so that the @After
 * method can shut them down even when a test fails partway through.
 */
package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.basic.DeploymentException;
import com.soltator.monterey.network.control.deployment.DescriptorLoader;
import com.soltator.monterey.network.control.deployment.DescriptorParser;
import com.soltator.monterey.network.deployment.ExternalLppsMode;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.util.io.StreamUtils;
import com.soltator.util.javalang.JavaClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.AuthenticationMethod;
import com.soltator.util.web.client.WebApiClient;
import com.soltator.util.web.client.WebProxyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;

/** Deploying and undeploying the HelloCloud example through /root/deployment, and nodes fetching its bundle. */
public class DeployApplicationTest {

    /**
     * Gives each test its own directory, which is deleted afterwards, so no configuration is
     * carried from one test to the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningNetwork network;
    /**
     * This stays null unless the main test has started a node; the test sets it back to null once
     * it has killed the node itself.
     */
    private NetworkNodeStarter osgiNode;

    @Before
    public void start() throws Exception {
        network = new RunningNetwork(tmp.newFolder("conf"));
    }

    @After
    public void stop() {
        // Each field is checked for null because the constructor in start() may have thrown, or
        // the test may already have killed the node.
        if (osgiNode != null) osgiNode.getNode().kill();
        if (network != null) network.stop();
    }

    @Test
    public void deploysDescriptorAndBundleThatNodesFetchThenUndeploysOnceNodesAreReleased() throws Exception {
        assertTrue(network.deployer.isApplicationDeployable());
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null), RunningNetwork.helloCloudBundle()));
        assertEquals("HelloCloud", network.deployer.getApplicationDeploymentDescriptor().getName());
        // The list is sorted first so the check does not depend on the order in which
        // getAllSegments returns the segments.
        assertEquals(Arrays.asList("alice", "bob"), sorted(network.info.getAllSegments()));

        // A node that can install bundles fetches the example's bundle from /root/bundles/fetch
        // with the credentials the management node sends it.
        RecordingBundleContext context = new RecordingBundleContext();
        // Every bundle the node installs passes through this context, so the recorded map shows
        // what the node fetched.
        osgiNode = new NetworkNodeStarter(context);
        osgiNode.start(network.nodeArgument("fetcher", RunningNetwork.freePort()));
        final RecordingBundleContext installs = context;
        // The fetch happens in the node after it starts, so the test polls until the bundle
        // appears in the map instead of checking once.
        RunningNetwork.waitFor("bundle fetched", new Callable<Boolean>() {
            public Boolean call() {
                return installs.installed.containsKey("com.soltator.monterey.example.noapisimple");
            }
        });
        // The installed bytes must match the bundle file on disk byte for byte, not just appear
        // under the expected name.
        assertArrayEquals(Files.readAllBytes(RunningNetwork.HELLO_CLOUD_BUNDLE.toPath()), installs.installed.get("com.soltator.monterey.example.noapisimple"));

        // Deploying over a deployed application is refused, and so is undeploying while nodes are active.
        try {
            // The overload that takes only a descriptor is refused in the same way as the one that
            // also takes bundles.
            network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null));
            fail("second deploy accepted");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("application already exists"));
        }
        try {
            network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null), RunningNetwork.helloCloudBundle());
            fail("second deploy with bundles accepted");
        } catch (DeploymentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("application already exists"));
        }
        NodeId router = network.startNode("mr1");
        // After this rollout the network has an active node, which is what makes undeploying
        // refused until the node is released.
        network.rollout(Dmn1NodeType.MR);
        assertFalse(network.deployer.isApplicationUndeployable());
        assertEquals("There are active nodes in the network.", network.deployer.getReasonCannotUndeployApplication());

        // Releasing the nodes is asynchronous, so the router's absence from getAllNodes is what
        // the test waits for.
        network.plumber.releaseAllNodes();
        final NodeId released = router;
        RunningNetwork.waitFor("nodes released", new Callable<Boolean>() {
            public Boolean call() {
                return !network.info.getAllNodes().contains(released);
            }
        });
        osgiNode.getNode().kill();
        // Cleared so that stop() does not kill the same node a second time.
        osgiNode = null;
        // The test waits for undeploy to become possible rather than assuming it is allowed as
        // soon as both nodes are gone.
        RunningNetwork.waitFor("undeployable", new Callable<Boolean>() {
            public Boolean call() {
                return network.deployer.isApplicationUndeployable();
            }
        });
        network.deployer.undeployApplication();
        assertNull(network.deployer.getApplicationDeploymentDescriptor());
        assertTrue(network.deployer.isApplicationDeployable());
        assertTrue(network.info.getAllSegments().isEmpty());
        // After undeploying, fetching the bundle returns an empty body rather than the old bytes
        // or an error.
        try (InputStream in = fetch("com.soltator.monterey.example.noapisimple")) {
            assertEquals(0, StreamUtils.getBytesFromStream(in).length);
        }
    }

    /**
     * Each bad input fails in the loader or parser, so the final checks confirm that the
     * deployer's state has not changed.
     */
    @Test
    public void refusesMistakenDescriptorsAndBundlesBeforeDeploying() throws Exception {
        try {
            BundleSet.fromFiles(Collections.singleton(new File(tmp.getRoot(), "missing-bundle.jar")));
            fail("missing bundle accepted");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bundle does not exist"));
        }
        try {
            DescriptorLoader.loadDescriptor(new File(tmp.getRoot(), "missing.conf").getPath());
            fail("missing descriptor accepted");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
        try {
            // The descriptor has a segment service but neither a clientGateway nor
            // allowExternalLpps, and it is refused.
            DescriptorParser.parseDeploymentDescriptor(new StringReader("MontereyApplication {\n  segmentService \"x.Factory\"\n}\n"), "noGateway.conf");
            fail("descriptor with no client gateway accepted");
        } catch (DescriptorParser.DescriptorInitializationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no clientGateway given"));
        }
        try {
            DescriptorParser.parseDeploymentDescriptor(new StringReader("MontereyApplication {\n  allowExternalLpps true\n  resilience ResilienceMode.SOMETIMES\n}\n"), "badMode.conf");
            fail("unknown resilience mode accepted");
        } catch (DescriptorParser.DescriptorInitializationException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("badMode.conf line 3"));
        }
        assertTrue(network.deployer.isApplicationDeployable());
        assertNull(network.deployer.getApplicationDeploymentDescriptor());
    }

    @Test
    public void deploysAnApplicationServedOnlyToExternalClients() throws Exception {
        // With (?m), ^ and $ match at each line, so every line whose first word is clientGateway
        // is blanked and the rest of the example descriptor is kept.
        String text = new String(Files.readAllBytes(RunningNetwork.HELLO_CLOUD_DESCRIPTOR.toPath()), "UTF-8").replaceAll("(?m)^\\s*clientGateway .*$", "");
        assertTrue(network.deployer.deployApplication(DescriptorParser.parseDeploymentDescriptor(new StringReader(text), "externalOnly.conf"), RunningNetwork.helloCloudBundle()));
        // A descriptor left with no client gateway is deployed with EXCLUSIVE external mode.
        assertEquals(ExternalLppsMode.EXCLUSIVE, network.deployer.getApplicationDeploymentDescriptor().getExternalLppsMode());
    }

    @Test
    public void refusesBundlesOfAnotherClassWithoutReadingThem() throws Exception {
        // The multipart request is built by hand so that the bundles part can hold a serialized
        // object of another class, which the deployer's own calls could not send.
        ByteArrayOutputStream bundles = new ByteArrayOutputStream();
        StreamUtils.writeObject(new NotABundleSet(), bundles);
        WebApiClient.WebApiMultiPartRequest request = new WebApiClient.WebApiMultiPartRequest("/root/deployment/deployApplicationAndBundles");
        request.addParameter("descriptor", network.gson.toJson(RunningNetwork.helloCloudDescriptor(null)));
        request.addParameter("bundles", bundles);
        try {
            new WebProxyUtil(network.url, network.gson, RunningNetwork.admin()).post(request, Boolean.class);
            fail("bundles of another class accepted");
        } catch (RuntimeException e) {
            // refused
        }
        // The flag shows whether the server deserialized the object at all, not only whether it
        // refused the deploy.
        assertFalse("object of another class was read", NotABundleSet.read);
        assertNull(network.deployer.getApplicationDeploymentDescriptor());
    }

    /** Serializable, but not what a bundle set holds; reading one sets {@link #read}. */
    private static class NotABundleSet implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The flag is static because any instance the server deserializes is its own copy; it is
         * volatile so a write on another thread is visible to this test.
         */
        static volatile boolean read;

        /**
         * Java serialization calls this hook while reading the object back, so the flag is set
         * only if the object's data was actually read.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    private InputStream fetch(String bundle) throws IOException {
        URL url = new URL(network.url + "/root/bundles/fetch?id=" + bundle);
        // Only the scheme, host and port are kept as the client's base, and the full URL with its
        // query is passed to query.
        String base = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort();
        // Uses the management node's admin credentials with digest authentication.
        return new WebApiClient(base, "admin", "password", "monterey-management", AuthenticationMethod.DIGEST, 10000).query(url);
    }

    private static List<String> sorted(Collection<String> values) {
        // The values are copied so the caller's collection is never sorted in place.
        List<String> result = new java.util.ArrayList<String>(values);
        Collections.sort(result);
        return result;
    }

    /** A node's class loading as inside an OSGi framework, recording the bundles installed through it. */
    private static class RecordingBundleContext extends JavaClassLoadingContext implements OsgiAwareClassLoadingContext {
        /**
         * The node writes to this map while the test thread polls it, so a concurrent map is used.
         */
        final Map<String, byte[]> installed = new ConcurrentHashMap<String, byte[]>();

        RecordingBundleContext() {
            super(DeployApplicationTest.class.getClassLoader());
        }

        /**
         * Answering true makes the context behave as if inside OSGi, which the test relies on for
         * the node to fetch and install bundles.
         */
        public boolean isOsgi() {
            return true;
        }

        public boolean hasOsgiServiceRegistry() {
            return false;
        }

        /**
         * Records the whole stream under its symbolic name and returns no Bundle; a read failure
         * is rethrown unchecked.
         */
        public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) {
            try {
                installed.put(bundleSymbolicName, StreamUtils.getBytesFromStream(bundleStream));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return null;
        }

        /**
         * Starts nothing, since the recorded bytes are only checked and never loaded.
         */
        public Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames) {
            return Collections.emptyList();
        }

        public void stopBundles(Collection<Bundle> bundles) {
        }

        public <T> List<T> getServices(String clazz, String filter) {
            return Collections.emptyList();
        }

        /**
         * Loads through the ordinary parent class loader given in the constructor.
         */
        public Class<?> loadClassNonOsgi(String className) throws ClassNotFoundException {
            return loadClass(className);
        }
    }
}
