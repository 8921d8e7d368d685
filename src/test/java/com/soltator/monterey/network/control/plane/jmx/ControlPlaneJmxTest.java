package com.soltator.monterey.network.control.plane.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.network.control.main.RunningManagementNode;
import com.soltator.monterey.network.control.plane.jmx.api.ControlPlaneJmx;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.util.jmx.client.JmxClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A management node started with jmx.conf serves its status and policies over JMX, to a client
 * that logs in with the jmx.conf credentials.
 */
public class ControlPlaneJmxTest {

    private static final String DOMAIN = "com.soltator.monterey.controlplane";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningManagementNode management;
    private JmxClient client;

    @Before
    public void start() throws Exception {
        management = new RunningManagementNode(tmp.newFolder("conf"));
        management.deployEnvironmentAndApp();
    }

    @After
    public void stop() {
        // The client is closed before the node stops, and each step is skipped if its setup never
        // ran.
        if (client != null) client.close();
        if (management != null) management.stop();
    }

    @Test
    public void readsStatusAndManagesPoliciesWithTheConfiguredLogin() throws Exception {
        // These are the jmx.conf login and the port the node reads from its conf folder.
        client = new JmxClient("127.0.0.1", management.jmxPort, "admin", "password");
        // This bounds how long client calls may wait, so a silent node fails the test instead of
        // hanging it.
        client.setTimeout(10000);
        client.open();
        assertTrue(client.getManagedObject(ControlPlaneJmx.PingManager.class, DOMAIN + ":type=ping").ping().startsWith("ok"));
        ControlPlaneJmx.NetworkInfoManager info = client.getManagedObject(ControlPlaneJmx.NetworkInfoManager.class, DOMAIN + ":type=networkInfo");
        // The deployed environment offers three locations, sent over JMX as a JSON array.
        assertEquals(3, JsonParser.parseString(info.getLocations()).getAsJsonArray().size());

        ControlPlaneJmx.PolicyManager policies = client.getManagedObject(ControlPlaneJmx.PolicyManager.class, DOMAIN + ":type=policy");
        DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration watermark = new DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration();
        watermark.nameSuffix = "";
        watermark.locationConstraint = LocationConstraintFactory.ANYWHERE;
        watermark.basicConfiguration = new SimplifiedWatermarkPolicyConfiguration().toBasicConfiguration();
        // Both kinds of policy go through one instantiate call as JSON, written against the
        // PolicyConfiguration base type.
        String watermarkId = policies.instantiate(management.gson.toJson(watermark, DmnPolicyManager.PolicyConfiguration.class));
        DmnPolicyManager.NodePoolElasticityPolicyConfiguration pool = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
        // The pool needs a real location, so the first one listed over JMX is decoded back into an
        // object.
        pool.location = management.gson.fromJson(JsonParser.parseString(info.getLocations()).getAsJsonArray().get(0), com.soltator.monterey.location.api.MontereyActiveLocation.class);
        pool.params = NodePoolElasticityParameters.newDefault();
        String poolId = policies.instantiate(management.gson.toJson(pool, DmnPolicyManager.PolicyConfiguration.class));
        // Each instantiate call returns its own id.
        assertFalse(watermarkId.equals(poolId));

        policies.suspend(watermarkId);
        JsonArray extant = JsonParser.parseString(policies.getExtantPolicies()).getAsJsonArray();
        // A suspended policy stays listed, with its status shown as suspended.
        assertEquals(2, extant.size());
        assertTrue(extant.toString(), extant.toString().contains("suspended"));
        policies.dispose(watermarkId);
        policies.dispose(poolId);
        // Disposing both policies leaves the list empty.
        assertEquals(0, JsonParser.parseString(policies.getExtantPolicies()).getAsJsonArray().size());
        try {
            // A disposed id is unknown, and the IllegalArgumentException reaches the JMX client
            // with its message.
            policies.resume(poolId);
            fail("resumed a disposed policy");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown policy"));
        }
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        client = new JmxClient("127.0.0.1", management.jmxPort, "admin", "wrong");
        client.setTimeout(10000);
        try {
            client.open();
            fail("wrong password accepted");
        } catch (RuntimeException e) {
            // A refused login comes back as a RuntimeException wrapping a SecurityException.
            assertTrue(e.toString(), e.getCause() instanceof SecurityException);
        }
    }
}
