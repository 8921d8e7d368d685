package com.soltator.monterey.management.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.util.javalang.ClassLoadingContext;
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

/** The console's headless deploy and undeploy (no display, no OSGi) against a management node. */
public class HeadlessDeployerTest {

    /**
     * The path is resolved against the working directory once, when the class loads.
     */
    private static final String DESCRIPTOR = new File("016_noapisimple/src/main/resources/HelloCloudAppDescriptor.conf").getAbsolutePath();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ManagementNodeStarter management;
    private String url;
    private DeploymentWebProxy deployment;

    @Before
    public void startManagementNode() throws Exception {
        // The shipped conf files are copied because setPort rewrites them in place.
        File conf = tmp.newFolder("conf");
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        management = new ManagementNodeStarter(new String[] {"confdir=" + conf, "preferredSocketAddress=127.0.0.1:" + freePort()});
        management.start();
        url = management.getWebApiUrl().toString();
        // This proxy reads the deployment state directly, independent of what runHeadless reports.
        deployment = new DeploymentWebProxy(url, new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson(),
                new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD));
    }

    @After
    public void stop() {
        if (management != null) management.stop();
    }

    @Test
    public void deploysThenUndeploys() {
        // runHeadless returns the exit code: 0 on success, 1 on failure.
        assertEquals(0, HeadlessDeployer.runHeadless(new String[] {"-deploy", "application=" + DESCRIPTOR,
                "management.url=" + url, "management.user=admin", "management.password=password"}));
        assertEquals("HelloCloud", deployment.getApplicationDeploymentDescriptor().getName());

        assertEquals(0, HeadlessDeployer.runHeadless(new String[] {"-undeploy",
                "management.url=" + url, "management.user=admin", "management.password=password"}));
        assertNull(deployment.getApplicationDeploymentDescriptor());
    }

    @Test
    public void refusesBadArgumentsAndLoginWithExitCodeOne() {
        // a required argument missing, an argument the operation does not take, a wrong password,
        // and undeploying with nothing deployed: each fails and leaves nothing deployed
        assertEquals(1, HeadlessDeployer.runHeadless(new String[] {"-deploy", "application=" + DESCRIPTOR,
                "management.url=" + url, "management.user=admin"}));
        // undeploy takes no application argument, so passing one is refused.
        assertEquals(1, HeadlessDeployer.runHeadless(new String[] {"-undeploy", "application=" + DESCRIPTOR,
                "management.url=" + url, "management.user=admin", "management.password=password"}));
        assertEquals(1, HeadlessDeployer.runHeadless(new String[] {"-deploy", "application=" + DESCRIPTOR,
                "management.url=" + url, "management.user=admin", "management.password=wrong"}));
        // None of the three failed calls may have deployed anything.
        assertNull(deployment.getApplicationDeploymentDescriptor());
        // With nothing deployed, undeploy itself fails.
        assertEquals(1, HeadlessDeployer.runHeadless(new String[] {"-undeploy",
                "management.url=" + url, "management.user=admin", "management.password=password"}));
    }

    private static void setPort(Path file, String key) throws Exception {
        // The same per-line key rewrite as in OsgiStartTest. No port is returned because the URL
        // comes from getWebApiUrl.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + freePort());
        Files.write(file, text.getBytes("UTF-8"));
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
