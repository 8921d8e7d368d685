package com.soltator.monterey.network.control.main;

import static org.junit.Assert.assertTrue;

import com.soltator.monterey.clouds.dto.CloudEnvironmentDto;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.DeploymentWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.network.deployment.MontereyDeploymentDescriptor;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.osgi.BundleSet;
import com.soltator.util.web.client.CredentialsConfig;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A management node started as the README starts it (ManagementNodeStarter over a copy of the
 * shipped conf folder), on free loopback ports.
 */
public class RunningManagementNode {

    /**
     * Built with the default class-loading context as it is when this node is constructed.
     */
    public final Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
    public final int jmxPort;
    public final String url;
    private final ManagementNodeStarter starter;

    public RunningManagementNode(File confDir) throws Exception {
        // Process-wide, and left set after this node stops.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), confDir.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        setValue(confDir.toPath().resolve("web.conf"), "port", freePort());
        // Kept so callers can reach this node's JMX listener.
        jmxPort = freePort();
        setValue(confDir.toPath().resolve("jmx.conf"), "jmx.port", jmxPort);
        starter = new ManagementNodeStarter(new String[] {"confdir=" + confDir, "preferredSocketAddress=127.0.0.1:" + freePort()});
        starter.start();
        // Only known once the starter has started.
        url = starter.getWebApiUrl().toString();
    }

    public CredentialsConfig login(String user, String password) {
        return new CredentialsConfig(user, password, ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    public CredentialsConfig admin() {
        return login("admin", "password");
    }

    /** the shipped example cloud environment (simulator London and Tokyo, noop Paris) and an application without bundles */
    public void deployEnvironmentAndApp() throws IOException {
        // Deploys as admin. Each step must report success or the calling test fails here.
        DeploymentWebProxy deployer = new DeploymentWebProxy(url, gson, admin());
        assertTrue(deployer.deployCloudEnvironment(gson.fromJson(read("007_monterey/src/main/resources/conf/simulator-cloud-environment.json"), CloudEnvironmentDto.class)));
        // An application with no bundles, so nothing needs to be built for it.
        assertTrue(deployer.deployApplication(gson.fromJson(read("007_monterey/src/main/resources/conf/empty-app-descriptor.json"), MontereyDeploymentDescriptor.class), BundleSet.EMPTY));
    }

    public void stop() {
        starter.stop();
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
    }

    private static void setValue(Path file, String key, int value) throws IOException {
        // Same whole-line replacement as in ManagementNodeStartTest. A key absent from the file
        // leaves it unchanged.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + value);
        Files.write(file, text.getBytes("UTF-8"));
    }

    /**
     * Public so that tests can choose ports for their own properties, such as the preferred web
     * API port.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
