package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertTrue;

import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.deployment.DescriptorParser;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationIdImpl;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.client.CredentialsConfig;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A management node started as the README starts it (ManagementNodeStarter over a copy of the
 * shipped conf folder, free loopback ports), network nodes joined to it as the README joins them,
 * and the web proxies that drive it.
 */
public class RunningNetwork {

    /** the example descriptor and the bundle that mvn process-classes cuts from the 016 classes */
    public static final File HELLO_CLOUD_DESCRIPTOR = new File("016_noapisimple/src/main/resources/HelloCloudAppDescriptor.conf");
    /**
     * This is produced by the build. BundleSet.fromFiles rejects it with "Bundle does not exist"
     * when it is absent.
     */
    public static final File HELLO_CLOUD_BUNDLE = new File("target/project-1.0.0-SNAPSHOT-hellocloud.jar");

    public final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
    public final String url;
    public final DeploymentWebProxy deployer;
    public final PlumberWebProxy plumber;
    public final Dmn1NetworkInfoWebProxy info;
    public final String controlNode;
    private final ManagementNodeStarter management;
    private final List<NetworkNodeStarter> nodes = new ArrayList<NetworkNodeStarter>();

    public RunningNetwork(File confDir) throws Exception {
        // This is set before the management node starts, so it and the in-process nodes use the
        // loopback address. The child mediator process gets the same value through -D.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        // The shipped files are copied, so the port edits below never touch them. REPLACE_EXISTING
        // lets a folder be reused.
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), confDir.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Each port comes from freePort, so parallel networks do not collide on fixed configured
        // ports.
        setValue(confDir.toPath().resolve("web.conf"), "port", freePort());
        setValue(confDir.toPath().resolve("jmx.conf"), "jmx.port", freePort());
        management = new ManagementNodeStarter(new String[] {"confdir=" + confDir, "preferredSocketAddress=127.0.0.1:" + freePort()});
        management.start();
        url = management.getWebApiUrl().toString();
        deployer = new DeploymentWebProxy(url, gson, admin());
        plumber = new PlumberWebProxy(url, gson, admin());
        info = new Dmn1NetworkInfoWebProxy(url, gson, admin());
        // The control node's id as a string, which nodeArgument gives to every joining node.
        controlNode = JarUrlUtils.toStringUsingDefaultClassloadingContext(plumber.getControlNodeId());
    }

    public static CredentialsConfig login(String user, String password) {
        return new CredentialsConfig(user, password, ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    public static CredentialsConfig admin() {
        return login("admin", "password");
    }

    /** the example descriptor, with its resilience line replaced by the given one (if not null) */
    public static MontereyDeploymentDescriptor helloCloudDescriptor(String resilience) throws IOException {
        String text = new String(Files.readAllBytes(HELLO_CLOUD_DESCRIPTOR.toPath()), "UTF-8");
        // Multiline regex: every line that starts with optional whitespace and "resilience " is
        // replaced, keeping its indentation. For example, "  resilience X" becomes "  resilience
        // ResilienceMode.NONE". The given text is a regex replacement, so it must not contain '$'
        // or '\'. If no line matches, the descriptor is unchanged.
        if (resilience != null) text = text.replaceAll("(?m)^(\\s*)resilience .*$", "$1" + resilience);
        // The file name is passed for error messages only; the text parsed is the edited one.
        return DescriptorParser.parseDeploymentDescriptor(new StringReader(text), HELLO_CLOUD_DESCRIPTOR.getName());
    }

    public static BundleSet helloCloudBundle() throws IOException {
        return BundleSet.fromFiles(Collections.singleton(HELLO_CLOUD_BUNDLE));
    }

    /** the network-node properties of the README's start, for a node listening on the given port */
    public String nodeArgument(String creationUid, int port) {
        // Newline-separated properties: manager and monitor addresses, the node's creation uid,
        // and its loopback listening address.
        return "control.address.Manager=" + controlNode + "\ncontrol.address.Monitor=" + controlNode
                + "\ncdm.node.creation.uid=" + creationUid + "\nnetworkNode.preferredSocketAddress=127.0.0.1:" + port;
    }

    /** starts a network node in this process and waits until the management node lists it */
    public NodeId startNode(String creationUid) throws Exception {
        NetworkNodeStarter starter = new NetworkNodeStarter(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        starter.start(nodeArgument(creationUid, freePort()));
        // Recorded so stop() kills it.
        nodes.add(starter);
        final NodeId node = starter.getNode().getAddress();
        waitFor("node " + node + " listed", new Callable<Boolean>() {
            public Boolean call() {
                return info.getAllNodes().contains(node);
            }
        });
        return node;
    }

    /** rolls out one spare node in the given role (no location) and returns it once it has the role */
    public NodeId rollout(final Dmn1NodeType type) throws Exception {
        // A snapshot of the role's current holders; the new node is whichever appears beyond
        // these.
        final Collection<NodeId> before = new LinkedHashSet<NodeId>(info.getAllOfType(type));
        DmnFuture<?> future;
        // Null account and location: the node is rolled out with no location.
        CloudProviderAccountAndLocationIdImpl anywhere = new CloudProviderAccountAndLocationIdImpl(null, null);
        switch (type) {
            case LPP: future = plumber.newLpp(1, anywhere); break;
            case LPP_BACKUP: future = plumber.newLppBackup(1, anywhere); break;
            case M: future = plumber.newM(1, anywhere); break;
            case MR: future = plumber.newMr(1, anywhere); break;
            case TP: future = plumber.newTp(1, anywhere); break;
            // Only these five roles can be rolled out from a spare.
            default: throw new IllegalArgumentException("" + type);
        }
        // The future may complete before the listing shows the role, so the listing is polled
        // afterwards.
        future.get(30, TimeUnit.SECONDS);
        waitFor(type + " rolled out", new Callable<Boolean>() {
            public Boolean call() {
                return info.getAllOfType(type).size() > before.size();
            }
        });
        Collection<NodeId> added = new ArrayList<NodeId>(info.getAllOfType(type));
        added.removeAll(before);
        // If several nodes gained the role meanwhile, the first in listing order is returned.
        return added.iterator().next();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds, polled every 100 ms. A condition that holds returns at once
        // even past the deadline. Exceptions from the condition propagate.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    public void stop() {
        for (NetworkNodeStarter node : nodes) {
            // Nodes a test already killed are skipped.
            if (!node.getNode().isDisposed()) node.getNode().kill();
        }
        management.stop();
    }

    private static void setValue(Path file, String key, int value) throws IOException {
        // Dots in the key are escaped, so "jmx.port" matches only a line starting "jmx.port=",
        // which becomes "jmx.port=" plus the value. If no line matches, the file is written back
        // unchanged.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + value);
        Files.write(file, text.getBytes("UTF-8"));
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS choose. The socket is closed before the port is used, so it is only
        // likely to be free.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
