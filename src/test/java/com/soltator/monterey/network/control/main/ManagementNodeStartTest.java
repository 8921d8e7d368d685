package com.soltator.monterey.network.control.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.control.plane.web.PingWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.web.InvalidCredentialsException;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The management node starts from its conf files, answers with digest login, and a network node joins it. */
public class ManagementNodeStartTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ManagementNodeStarter management;
    private NetworkNodeStarter network;

    @Before
    public void startManagementNode() throws Exception {
        File conf = tmp.newFolder("conf");
        // The shipped conf files are copied so the port edits never touch the sources. The paths
        // are relative to the working directory.
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Both listeners get free ports, so runs do not clash with each other or with a running
        // node.
        setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        management = new ManagementNodeStarter(new String[] {"confdir=" + conf, "preferredSocketAddress=127.0.0.1:" + freePort()});
        management.start();
    }

    @After
    public void stop() {
        // The network node is shut down before the management node it joined.
        if (network != null) network.getNode().shutdown();
        if (management != null) management.stop();
    }

    @Test
    public void answersPingWithDigestLoginAndListsJoinedNode() throws Exception {
        String url = management.getWebApiUrl().toString();
        assertTrue(new PingWebProxy(url, credentials("password")).ping());
        try {
            // A wrong password must throw. A ping that merely returned false would reach fail.
            new PingWebProxy(url, credentials("wrong")).ping();
            fail("wrong password accepted");
        } catch (InvalidCredentialsException e) {
            // refused, as it should be
        }

        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, credentials("password"));
        // No network node has joined yet.
        assertEquals(0, info.getAllNodes().size());

        String control = JarUrlUtils.toStringUsingDefaultClassloadingContext(new PlumberWebProxy(url, gson, credentials("password")).getControlNodeId());
        network = new NetworkNodeStarter(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
        // Newline-separated settings. Manager and Monitor both point at the management node's
        // control node.
        network.start("control.address.Manager=" + control + "\ncontrol.address.Monitor=" + control + "\ncdm.node.creation.uid=node1");
        // Joining is not immediate, so the node list is polled every 200 ms for up to 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (info.getAllNodes().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(1, info.getAllNodes().size());
    }

    @Test
    public void takesTheJmxConfigFileGivenOnTheCommandLine() throws Exception {
        // The conf folder filled by startManagementNode.
        File conf = new File(tmp.getRoot(), "conf");
        File jmx = tmp.newFile("other-jmx.conf");
        Files.copy(new File(conf, "jmx.conf").toPath(), jmx.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MainArguments args = new MainArguments(new String[] {"confdir=" + conf, "jmxConfig=" + jmx});
        // The jmxConfig argument wins over the jmx.conf in confdir.
        assertEquals(jmx, args.jmxConfigFile);
    }

    private static CredentialsConfig credentials(String password) {
        return new CredentialsConfig("admin", password, ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    private static void setPort(Path file, String key) throws Exception {
        // Replaces only the whole line for the key. For "jmx.port" the pattern is
        // "(?m)^jmx\.port=.*$", so "jmx.port=1099" becomes "jmx.port=54321". The dot is escaped so
        // it matches only a literal dot. Without the key, the file is left unchanged.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + freePort());
        Files.write(file, text.getBytes("UTF-8"));
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. It is released when the socket closes, so the
        // caller can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
