package com.soltator.monterey.management.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The OSGi starts, as bin/osgi runs them: in one Equinox framework the management-node bundle starts a
 * management node from its system properties, and the network-node bundle starts a network node that
 * joins it.
 */
public class OsgiStartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Process osgi;
    private File log;
    private String url;

    @Before
    public void startFramework() throws Exception {
        // The shipped conf files are copied because setPort rewrites them, and the originals must
        // stay unchanged.
        File conf = tmp.newFolder("conf");
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Free web and JMX ports keep the framework from clashing with anything already listening.
        int webPort = setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        int socketPort = freePort();
        url = "http://127.0.0.1:" + webPort;
        // The management node's own socket address is given as both Manager and Monitor, so the
        // network node started in the same framework joins it.
        String control = JarUrlUtils.toStringUsingDefaultClassloadingContext(new BasicNodeId(new SocketAddress("127.0.0.1", socketPort)));

        log = tmp.newFile("osgi.log");
        // bin/osgi is relative to the working directory. Stderr is merged into the log that a
        // failed assertion prints.
        osgi = new ProcessBuilder("bin/osgi", "management", "network",
                "-Dconfdir=" + conf, "-DpreferredSocketAddress=127.0.0.1:" + socketPort, "-Dcom.soltator.monterey.hostname=127.0.0.1",
                "-Dcontrol.address.Manager=" + control, "-Dcontrol.address.Monitor=" + control, "-Dcdm.node.creation.uid=node1")
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    @After
    public void stopFramework() throws Exception {
        if (osgi != null) {
            // destroy asks the process to stop; only if it has not exited within 10 s is it
            // killed.
            osgi.destroy();
            if (!osgi.waitFor(10, TimeUnit.SECONDS)) osgi.destroyForcibly();
        }
    }

    @Test
    public void managementBundleAnswersPingAndNetworkBundleJoinsIt() throws Exception {
        PingWebProxy ping = new PingWebProxy(url, credentials());
        long end = System.currentTimeMillis() + 60000;
        boolean answered = false;
        // The loop waits up to 60 s for the framework to start. It also stops as soon as the
        // process exits, so an early crash fails with the log.
        while (!answered && osgi.isAlive() && System.currentTimeMillis() < end) {
            try {
                answered = ping.ping();
            } catch (RuntimeException e) {
                Thread.sleep(500);
            }
        }
        assertTrue("no ping answer; log: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"), answered);

        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, credentials());
        // The network node joins after the ping answers, so its arrival is polled for up to 15 s.
        end = System.currentTimeMillis() + 15000;
        while (info.getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(1, info.getAllNodes().size());
    }

    private static CredentialsConfig credentials() {
        return new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    private static int setPort(Path file, String key) throws Exception {
        int port = freePort();
        // (?m) makes ^ and $ match at each line, and the dots are escaped so only a literal key
        // matches. For example, "jmx.port=9999" becomes "jmx.port=51234". If the key is absent,
        // the file is left unchanged.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + port);
        Files.write(file, text.getBytes("UTF-8"));
        return port;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
