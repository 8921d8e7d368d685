package com.soltator.monterey.clouds.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.CloudEnvironmentFixture;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.provisioning.ssh.SshResourceProvisionerFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SpreadsheetStandIn;
import standin.TlsKeystore;

/**
 * The ssh deployment service takes a machine from the spreadsheet machine registry (its stand-in),
 * starts a management node there over ssh (this machine's sshd, on three loopback addresses), and
 * the management node's ssh provisioner takes two more machines for two network nodes, then gives
 * them back. Needs openssh-server installed and the USER environment variable (the registry owner).
 */
public class SshDeploymentServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private LocalSshd sshd;
    private SpreadsheetStandIn sheet;
    private SSLSocketFactory origSslFactory;
    private CloudEnvironmentFixture fixture;

    @Before
    public void setUp() throws Exception {
        // Nodes advertise loopback. This is not cleared in tearDown.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        // Each of the three loopback addresses is one registry machine, all reached through this
        // one sshd port.
        sshd = new LocalSshd(tmp.newFolder("sshd"), "127.0.0.1", "127.0.0.2", "127.0.0.3");
        TlsKeystore keystore = new TlsKeystore(new File(tmp.getRoot(), "standin.jks"), "www.google.com", "spreadsheets.google.com");
        File homesDir = tmp.newFolder("homes");
        // the stand-in's port is known only once it runs, so the homes are installed after it
        sheet = new SpreadsheetStandIn(0, "registry@example.com", "secret", "machines", "registry", Arrays.asList(
                "owner,lastChangeTime,publicAddress,privateAddress,managementNodeHomeDir,networkNodeHomeDir,sshPort",
                row("127.0.0.1", homesDir), row("127.0.0.2", homesDir), row("127.0.0.3", homesDir)), keystore);
        new NodeHomes(homesDir, sheet.clientJvmOptions());
        for (String proxy : new String[] {"http", "https"}) {
            System.setProperty(proxy + ".proxyHost", "127.0.0.1");
            System.setProperty(proxy + ".proxyPort", "" + sheet.getPort());
        }
        origSslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(keystore.clientSocketFactory());
    }

    @After
    public void tearDown() throws Exception {
        if (fixture != null) {
            // Kills any network a failed test left running, so its machines and processes do not
            // outlive the test.
            for (CloudNetwork network : fixture.environment.getNetworks()) network.killNetwork();
        }
        for (String proxy : new String[] {"http", "https"}) {
            System.clearProperty(proxy + ".proxyHost");
            System.clearProperty(proxy + ".proxyPort");
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(origSslFactory);
        if (sheet != null) sheet.stop();
        if (sshd != null) sshd.stop();
    }

    @Test
    public void deploysOverSshProvisionsAndReleasesTwoNodes() throws Exception {
        fixture = fixture("secret");
        CloudNetwork network = fixture.newNetwork();
        // The management node has taken the first machine for the current user, and the other two
        // are still free.
        assertEquals(Arrays.asList(System.getenv("USER"), "", ""), owners());
        fixture.provisionAndReleaseTwoNodes(network, fixture.locationIds.get(0), 60000);
        // After release, the network nodes' machines are given back, while the management node
        // still holds the first.
        CloudEnvironmentFixture.waitFor(10000, () -> owners().equals(Arrays.asList(System.getenv("USER"), "", "")));
        fixture.stop(network, false);
        assertEquals(Arrays.asList("", "", ""), owners());
    }

    @Test
    public void refusesBadRegistryCredential() throws Exception {
        fixture = fixture("wrong");
        try {
            fixture.environment.newNetwork(fixture.locationIds.get(0));
            fail("network created with a bad registry credential");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("Invalid credentials"));
        }
        // A refused credential must leave every machine free.
        assertEquals(Arrays.asList("", "", ""), owners());
    }

    private CloudEnvironmentFixture fixture(String registryPassword) throws Exception {
        Properties props = new Properties();
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_USERNAME_PROPERTY, "registry@example.com");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_PASSWORD_PROPERTY, registryPassword);
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_SPREADSHEET_NAME_PROPERTY, "machines");
        props.setProperty(SshAccountConfig.MACHINE_REGISTRY_WORKSHEET_NAME_PROPERTY, "registry");
        props.setProperty(SshAccountConfig.SSH_KEY_FILE_PROPERTY, sshd.clientKey.getPath());
        // The key is given both as a file path and as its content.
        props.setProperty(SshAccountConfig.SSH_KEY_PROPERTY, new String(Files.readAllBytes(sshd.clientKey.toPath()), "UTF-8"));
        props.setProperty(SshAccountConfig.SSH_USERNAME_PROPERTY, System.getProperty("user.name"));
        props.setProperty(SshAccountConfig.MONTEREY_WEB_API_PORT_PROPERTY, "" + freePort());
        String providerId = SshResourceProvisionerFactory.class.getName();
        MontereyLocation location = new MontereyLocationBuilder("ssh.local").withDisplayName("Local machines").withAbbr("loc")
                .withIso3166Codes("GB").withProvider("ssh-lab-mode").withMontereyProvisionerId(providerId).build();
        return new CloudEnvironmentFixture(providerId, props, Collections.singleton(location));
    }

    private String row(String address, File homesDir) {
        // Fields: blank owner and lastChangeTime, public address, blank private address, the two
        // homes, and the sshd port.
        return ",," + address + ",," + new File(homesDir, "monterey-management-node") + "," + new File(homesDir, "monterey-network-node") + "," + sshd.port;
    }

    private java.util.List<String> owners() {
        java.util.List<String> result = new java.util.ArrayList<String>();
        for (Map<String, String> row : sheet.getRows()) result.add(row.get("owner"));
        return result;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
