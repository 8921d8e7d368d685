package com.soltator.monterey.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.amazon.deploymentservice.AmazonAccountConfig;
import com.soltator.monterey.clouds.CloudEnvironmentFixture;
import com.soltator.monterey.clouds.CloudNetwork;
import com.soltator.monterey.clouds.MontereyNetworkSummary;
import com.soltator.monterey.clouds.ssh.LocalSshd;
import com.soltator.monterey.clouds.ssh.NodeHomes;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.impl.MontereyLocationBuilder;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.ProvisionerWebProxy;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Ec2StandIn;
import standin.TlsKeystore;

/**
 * The EC2 deployment service launches an instance from the stand-in EC2 service (the AWS SDK
 * reaches it as its HTTPS proxy), waits for it to run, to have a DNS name and to answer ssh as
 * root, fetches its user data from the metadata address and starts a management node there; the
 * management node's EC2 provisioner launches one instance per network node and terminates them on
 * release. The instances are 127.0.0.2-4 of this machine's sshd (package openssh-server), which
 * the test runs as root; like the project's machine image, /home/monterey holds the node homes
 * (installed by the test, removed after) and the user data is appended to /root/.bash_profile
 * (restored after).
 */
public class AmazonDeploymentServiceTest {

    private static final String REGION = "eu-west-1";
    private static final File MONTEREY_HOME = new File("/home/monterey");
    private static final File INSTALLED_MARK = new File(MONTEREY_HOME, ".installed-by-test");
    private static final File BASH_PROFILE = new File("/root/.bash_profile");
    private static final String[] CLIENT_PROPERTIES = {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Ec2StandIn ec2;
    private LocalSshd sshd;
    private CloudEnvironmentFixture fixture;
    private byte[] bashProfile;

    @Before
    public void setUp() throws Exception {
        System.setProperty("com.soltator.monterey.hostname", "127.0.0.1");
        Properties config = new Properties();
        config.setProperty("account.AKIDSTANDIN0000000001", "standin-secret");
        config.setProperty("imageOwner", "210987654321");
        config.setProperty("addresses", "127.0.0.2,127.0.0.3,127.0.0.4");
        // Two images carry the name the fixture asks for, at different versions, and one carries
        // another name.
        config.setProperty("region." + REGION + ".images", "ami-0000000000000033a:com.soltator.monterey/3.3.1,ami-0000000000000032a:com.soltator.monterey/3.2.0,ami-00000000000000ab1:other/3.3.1");
        config.setProperty("region." + REGION + ".keyPairs", "monterey." + REGION);
        config.setProperty("region." + REGION + ".securityGroups", "monterey");
        // us-east-1 is known but has no images; ap-northeast-1, the second location, is not
        // configured at all.
        config.setProperty("region.us-east-1.images", "");
        TlsKeystore keystore = new TlsKeystore(new File(tmp.getRoot(), "ec2.jks"), Ec2StandIn.hostNames(config));
        ec2 = new Ec2StandIn(0, keystore, config, 1000);
        // The same three loopback addresses as "addresses" above: each launched instance is one of
        // them.
        sshd = new LocalSshd(tmp.newFolder("sshd"), Arrays.asList("127.0.0.2", "127.0.0.3", "127.0.0.4"), ec2.instanceSshdConfig());

        // the machine image: node homes under /home/monterey, the launch log folder
        if (MONTEREY_HOME.exists() && !INSTALLED_MARK.exists()) {
            // tearDown removes the folder only when the mark exists, so a folder without it is
            // never deleted.
            fail(MONTEREY_HOME + " exists and was not made by this test; not touching it");
        }
        // Clears what an earlier run left, which is known by its mark.
        removeMontereyHome();
        new NodeHomes(MONTEREY_HOME, ec2.clientJvmOptions());
        new File(MONTEREY_HOME, "monterey-management-node/log").mkdirs();
        INSTALLED_MARK.createNewFile();
        // Null records that no profile existed, so tearDown deletes the one the deployment
        // creates.
        bashProfile = BASH_PROFILE.exists() ? Files.readAllBytes(BASH_PROFILE.toPath()) : null;

        // In the order of CLIENT_PROPERTIES.
        String[] values = {"127.0.0.1", "" + ec2.getPort(), keystore.file.getAbsolutePath(), TlsKeystore.PASSWORD};
        for (int i = 0; i < CLIENT_PROPERTIES.length; i++) System.setProperty(CLIENT_PROPERTIES[i], values[i]);
    }

    @After
    public void tearDown() throws Exception {
        if (fixture != null) {
            for (CloudNetwork network : fixture.environment.getNetworks()) network.killNetwork();
        }
        for (String property : CLIENT_PROPERTIES) System.clearProperty(property);
        if (ec2 != null) ec2.stop();
        if (sshd != null) sshd.stop();
        if (bashProfile != null) {
            Files.write(BASH_PROFILE.toPath(), bashProfile);
        } else {
            BASH_PROFILE.delete();
        }
        if (INSTALLED_MARK.exists()) removeMontereyHome();
    }

    @Test
    public void deploysToInstancesProvisionsAndReleasesTwoNodes() throws Exception {
        fixture = fixture("standin-secret");
        CloudNetwork network = fixture.newNetwork();
        // After the network starts, the only instance is the management node's, and it is running.
        assertEquals(Arrays.asList("running"), new ArrayList<String>(ec2.getInstanceStates().values()));
        String profile = new String(Files.readAllBytes(BASH_PROFILE.toPath()), "UTF-8");
        // The appended user data exports the account's key id and secret.
        assertTrue(profile, profile.contains("export AWS_ACCESS_KEY_ID=AKIDSTANDIN0000000001\nexport AWS_SECRET_ACCESS_KEY=standin-secret\n"));

        // a location whose region the service does not have is refused, and nothing is launched
        MontereyNetworkSummary summary = network.getNetworkSummary();
        try {
            new ProvisionerWebProxy(summary.getManagementUrl().toString(), new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson(),
                    summary.getWebApiAdminCredentials()).createNodesAt(1, fixture.locationIds.get(1)).get(60, TimeUnit.SECONDS);
            fail("node created in a region the service does not have");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().toString(), e.getCause().toString().contains("Provisioning failed for 1 node"));
        }
        // The refused request launched nothing: still only the management instance.
        assertEquals(1, ec2.getInstanceStates().size());

        fixture.provisionAndReleaseTwoNodes(network, fixture.locationIds.get(0), 90000);
        // Releasing the two nodes terminates their two instances.
        CloudEnvironmentFixture.waitFor(10000, () -> Collections.frequency(ec2.getInstanceStates().values(), "terminated") == 2);
        fixture.stop(network, false);
        // Stopping the network also terminates the management instance, making three.
        CloudEnvironmentFixture.waitFor(10000, () -> Collections.frequency(ec2.getInstanceStates().values(), "terminated") == 3);
    }

    @Test
    public void refusesBadCredential() throws Exception {
        fixture = fixture("wrong-secret");
        try {
            fixture.environment.newNetwork(fixture.locationIds.get(0));
            fail("network created with a bad credential");
        } catch (RuntimeException e) {
            assertTrue(e.toString(), e.toString().contains("SignatureDoesNotMatch"));
        }
        assertTrue(ec2.getInstanceStates().isEmpty());
        // No profile is left behind where none existed before.
        assertFalse(BASH_PROFILE.exists() && bashProfile == null);
    }

    private CloudEnvironmentFixture fixture(String secretKey) throws Exception {
        // The client key sits in the folder handed to LocalSshd in setUp.
        File key = new File(tmp.getRoot(), "sshd/client_key");
        Properties props = new Properties();
        props.setProperty("IDENTITY", "AKIDSTANDIN0000000001");
        props.setProperty("CREDENTIAL", secretKey);
        props.setProperty(AmazonAccountConfig.MONTEREY_IMAGE_NAME_PROPERTY, "com.soltator.monterey");
        props.setProperty(AmazonAccountConfig.MONTEREY_IMAGE_OWNER_PROPERTY, "210987654321");
        props.setProperty(AmazonAccountConfig.INSTANCE_TYPE_PROPERTY, "m1.small");
        props.setProperty(AmazonAccountConfig.SECURITY_GROUP_PROPERTY, "monterey");
        props.setProperty("SSH_KEY_FILE." + REGION, key.getPath());
        props.setProperty(AmazonAccountConfig.SSH_PORT_PROPERTY, "" + sshd.port);
        props.setProperty(AmazonAccountConfig.MONTEREY_WEB_API_PORT_PROPERTY, "" + freePort());
        // the instances share this machine: nodes listen on any free port
        props.setProperty(AmazonAccountConfig.MONTEREY_NODE_PORT_PROPERTY, "0");
        // Free ports, since the management node and nodes share this machine.
        props.setProperty(AmazonAccountConfig.MONTEREY_HUB_LPP_PORT_PROPERTY, "" + freePort());
        String providerId = AmazonResourceProvisionerFactory.class.getName();
        List<MontereyLocation> locations = Arrays.asList(
                new MontereyLocationBuilder("aws-ec2." + REGION).withDisplayName("EC2 Ireland").withAbbr("ie").withIso3166Codes("IE")
                        .withProvider("aws-ec2").withProviderLocationId(REGION).withMontereyProvisionerId(providerId).build(),
                new MontereyLocationBuilder("aws-ec2.ap-northeast-1").withDisplayName("EC2 Tokyo").withAbbr("jp").withIso3166Codes("JP")
                        .withProvider("aws-ec2").withProviderLocationId("ap-northeast-1").withMontereyProvisionerId(providerId).build());
        return new CloudEnvironmentFixture(providerId, props, locations);
    }

    private static void removeMontereyHome() throws Exception {
        if (MONTEREY_HOME.exists()) {
            // A non-zero exit code fails setUp or tearDown rather than leaving a partial folder
            // unnoticed.
            Process rm = new ProcessBuilder("rm", "-rf", MONTEREY_HOME.getPath()).inheritIO().start();
            assertEquals(0, rm.waitFor());
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
