package com.soltator.monterey.jclouds.deploymentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.clouds.AccountConfig;
import com.soltator.monterey.clouds.CloudEnvironmentFixture;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.ssh.LocalSshd;
import com.soltator.monterey.clouds.ssh.NodeHomes;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Ec2StandIn;
import standin.TlsKeystore;

/**
 * The jclouds deployment service creates a node through jclouds (the stand-in provider
 * "standin-ec2", whose nodes are instances of the stand-in EC2 service: 127.0.0.5-6 of this
 * machine's sshd, package openssh-server, run as root), runs its user-setup and start scripts there
 * over jclouds' ssh (sshj) and waits for the management node; shutting the network down destroys
 * the node. Like the project's machine image, /home/monterey holds the node homes (installed by the
 * test, removed after); the setup script adds the user "monty", and the start script opens the
 * ports with iptables where it is installed (both undone after).
 */
public class JCloudsDeploymentServiceTest {

    private static final String REGION = "eu-west-1";
    private static final File MONTEREY_HOME = new File("/home/monterey");
    private static final File INSTALLED_MARK = new File(MONTEREY_HOME, ".installed-by-test");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Ec2StandIn ec2;
    private LocalSshd sshd;
    private File privateKey;
    private CloudEnvironmentFixture fixture;
    private boolean montyExisted;

    @Before
    public void setUp() throws Exception {
        // The management node's hostname must be loopback to match the 127.0.0.x addresses used
        // below.
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        Properties config = new Properties();
        // The only account the EC2 service accepts. A fixture built with "wrong-secret" fails its
        // request signature.
        config.setProperty("account.AKIDSTANDIN0000000002", "standin-secret");
        // Instance addresses; the sshd below listens on the same two.
        config.setProperty("addresses", "127.0.0.5,127.0.0.6");
        // Only eu-west-1 has images. us-east-1 is empty and ap-northeast-1 is absent, which
        // refusesBadCredentialAndUnknownLocation expects.
        config.setProperty("region." + REGION + ".images", "ami-0000000000000033a:com.soltator.monterey/3.3.1,ami-00000000000000ab1:other/3.3.1");
        config.setProperty("region.us-east-1.images", "");
        ec2 = new Ec2StandIn(0, new TlsKeystore(new File(tmp.getRoot(), "ec2.jks"), Ec2StandIn.hostNames(config)), config, 1000);
        File sshdDir = tmp.newFolder("sshd");
        // jclouds' ssh client (sshj 0.27) signs with ssh-rsa (SHA-1), which the sshd must accept
        sshd = new LocalSshd(sshdDir, Arrays.asList("127.0.0.5", "127.0.0.6"), "PubkeyAcceptedAlgorithms +ssh-rsa\n" + ec2.instanceSshdConfig());
        // jclouds logs in with an RSA key (PEM), authorized beside the sshd's own client key
        privateKey = new File(sshdDir, "jclouds_key");
        // Writes jclouds_key and jclouds_key.pub in PEM format; a non-zero exit fails setup.
        Process keygen = new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "", "-f", privateKey.getPath()).start();
        assertEquals(0, keygen.waitFor());
        // APPEND without CREATE adds to the existing authorized_keys, keeping the sshd's own
        // client key. It fails if the file is missing.
        Files.write(new File(sshdDir, "authorized_keys").toPath(), Files.readAllBytes(new File(sshdDir, "jclouds_key.pub").toPath()), StandardOpenOption.APPEND);

        // An existing /home/monterey is only ever deleted when it carries the mark this setup
        // writes.
        if (MONTEREY_HOME.exists() && !INSTALLED_MARK.exists()) {
            fail(MONTEREY_HOME + " exists and was not made by this test; not touching it");
        }
        // Clears anything a previous run left behind.
        run("rm", "-rf", MONTEREY_HOME.getPath());
        new NodeHomes(MONTEREY_HOME, "");
        new File(MONTEREY_HOME, "monterey-management-node/log").mkdirs();
        INSTALLED_MARK.createNewFile();
        // Recorded so that tearDown deletes "monty" only if this run created the user.
        montyExisted = new ProcessBuilder("id", "monty").start().waitFor() == 0;
    }

    @After
    public void tearDown() throws Exception {
        // Networks are killed first, while the EC2 service and sshd are still running.
        if (fixture != null) {
            for (CloudNetwork network : fixture.environment.getNetworks()) network.killNetwork();
        }
        if (ec2 != null) ec2.stop();
        if (sshd != null) sshd.stop();
        // what the scripts left on the "instance": the user, jclouds' script folders, firewall rules
        if (!montyExisted && new ProcessBuilder("id", "monty").start().waitFor() == 0) run("userdel", "-r", "monty");
        new File("/home/users").delete();
        for (String task : new String[] {"bootstrap", "start-monterey-management-node"}) {
            run("rm", "-rf", "/tmp/" + task, "/tmp/init-" + task);
        }
        // Removes one ACCEPT rule per port the fixture chose. The exit status is ignored, since a
        // rule may never have been added.
        if (fixture != null && new File("/usr/sbin/iptables").exists()) {
            Properties props = fixture.account.getCloudAccountMemento().getProviderProperties();
            for (String port : new String[] {AccountConfig.MONTEREY_WEB_API_PORT_PROPERTY, AccountConfig.MONTEREY_NODE_PORT_PROPERTY, AccountConfig.MONTEREY_HUB_LPP_PORT_PROPERTY}) {
                new ProcessBuilder("iptables", "-D", "INPUT", "-p", "tcp", "--dport", props.getProperty(port), "-j", "ACCEPT").start().waitFor();
            }
        }
        // Removed only if this run installed it.
        if (INSTALLED_MARK.exists()) run("rm", "-rf", MONTEREY_HOME.getPath());
    }

    @Test
    public void createsNodeStartsManagementNodeAndDestroysIt() throws Exception {
        fixture = fixture("standin-secret");
        CloudNetwork network = fixture.environment.newNetwork(fixture.locationIds.get(0));
        assertTrue(network.getCachedStatus(), network.getCachedIsReachable());
        assertEquals("http://127.0.0.5:" + fixture.account.getCloudAccountMemento().getProviderProperties().getProperty(AccountConfig.MONTEREY_WEB_API_PORT_PROPERTY),
                network.getNetworkSummary().getManagementUrl().toString());
        // Exactly one instance exists, and it is running.
        assertEquals(Arrays.asList("running"), new ArrayList<String>(ec2.getInstanceStates().values()));
        assertEquals(0, new ProcessBuilder("id", "monty").start().waitFor());

        fixture.stop(network, false);
        // Waits up to 10 s for the single instance to read as terminated.
        CloudEnvironmentFixture.waitFor(10000, () -> new ArrayList<String>(ec2.getInstanceStates().values()).equals(Arrays.asList("terminated")));
    }

    @Test
    public void refusesBadCredentialAndUnknownLocation() throws Exception {
        fixture = fixture("wrong-secret");
        try {
            fixture.environment.newNetwork(fixture.locationIds.get(0));
            fail("network created with a bad credential");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("SignatureDoesNotMatch"));
        }
        fixture = fixture("standin-secret");
        try {
            // Index 1 is Tokyo (ap-northeast-1), which has no entry in the service's config.
            fixture.environment.newNetwork(fixture.locationIds.get(1));
            fail("network created in a region the service does not have");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("ap-northeast-1"));
        }
        // Neither refused attempt created an instance.
        assertTrue(ec2.getInstanceStates().isEmpty());
    }

    private CloudEnvironmentFixture fixture(String secretKey) throws Exception {
        Properties props = new Properties();
        props.setProperty("PROVIDER", "standin-ec2");
        props.setProperty("IDENTITY", "AKIDSTANDIN0000000002");
        props.setProperty("CREDENTIAL", secretKey);
        props.setProperty("INSTANCE_TYPE", "m1.small");
        props.setProperty("SSH_PRIVATE_KEY_FILE", privateKey.getPath());
        props.setProperty("SSH_PUBLIC_KEY_FILE", privateKey.getPath() + ".pub");
        // jclouds reaches the EC2 service over plain HTTP on its local port and logs in through
        // the sshd's port.
        props.setProperty(JCloudsAccountConfig.JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX + "jclouds.endpoint", "http://127.0.0.1:" + ec2.getPort());
        props.setProperty(JCloudsAccountConfig.JCLOUD_PROP_OVERRIDES_PROPERTY_PREFIX + "jclouds.standin-ec2.login-port", "" + sshd.port);
        props.setProperty(AccountConfig.SSH_PORT_PROPERTY, "" + sshd.port);
        // Each port is free when picked, and the three are distinct because each socket stays
        // bound until it is read.
        props.setProperty(AccountConfig.MONTEREY_WEB_API_PORT_PROPERTY, "" + freePort());
        props.setProperty(AccountConfig.MONTEREY_NODE_PORT_PROPERTY, "" + freePort());
        props.setProperty(AccountConfig.MONTEREY_HUB_LPP_PORT_PROPERTY, "" + freePort());
        String providerId = JCloudsDeploymentServiceFactory.class.getName();
        List<MontereyLocation> locations = Arrays.asList(
                new MontereyLocationBuilder("jclouds." + REGION).withDisplayName("Ireland").withAbbr("ie").withIso3166Codes("IE")
                        .withProvider("standin-ec2").withProviderLocationId(REGION).withMontereyProvisionerId(providerId).build(),
                new MontereyLocationBuilder("jclouds.ap-northeast-1").withDisplayName("Tokyo").withAbbr("jp").withIso3166Codes("JP")
                        .withProvider("standin-ec2").withProviderLocationId("ap-northeast-1").withMontereyProvisionerId(providerId).build());
        return new CloudEnvironmentFixture(providerId, props, locations);
    }

    private static void run(String... command) throws Exception {
        // The failure message is the command line; inheritIO shows the command's output.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
