package com.soltator.monterey.network.control.plane.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.main.RunningManagementNode;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.NodePoolElasticityParameters;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.policy.SimplifiedWatermarkPolicyConfiguration;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.web.HttpServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The web proxies that the console and the studio use answer through a management node's real web
 * API: policies, the bots' clock, and raw messages to nodes.
 */
public class ControlPlaneWebProxiesTest {

    /**
     * This is in milliseconds. It is used both for waiting on provisioning futures and for polling
     * the node count.
     */
    private static final long TIMEOUT = 20000;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningManagementNode management;
    private Dmn1NetworkInfoWebProxy info;

    @Before
    public void start() throws Exception {
        management = new RunningManagementNode(tmp.newFolder("conf"));
        management.deployEnvironmentAndApp();
        // This proxy is shared by the location and node-count helpers below.
        info = new Dmn1NetworkInfoWebProxy(management.url, management.gson, management.admin());
    }

    @After
    public void stop() {
        if (management != null) management.stop();
    }

    @Test
    public void policiesAreCreatedSuspendedResumedAndDisposed() throws Exception {
        PolicyManagerWebProxy policies = new PolicyManagerWebProxy(management.url, management.gson, management.admin());
        // A fresh node offers no user policies.
        assertEquals(0, policies.getAvailableUserPolicies().size());

        DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration watermark = new DmnPolicyManager.WatermarkElasticityPolicyAllConfiguration();
        // The suffix shows up in the policy name, as in "Watermark Elasticity (London)".
        watermark.nameSuffix = " (London)";
        watermark.locationAbbr = "ldn";
        watermark.locationConstraint = LocationConstraintFactory.ANYWHERE;
        watermark.basicConfiguration = new SimplifiedWatermarkPolicyConfiguration().toBasicConfiguration();
        DmnPolicyManager.PolicyId watermarkId = policies.create(watermark);

        DmnPolicyManager.NodePoolElasticityPolicyConfiguration pool = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
        pool.location = location("simulator.tokyo");
        pool.params = NodePoolElasticityParameters.newDefault();
        DmnPolicyManager.PolicyId poolId = policies.create(pool);

        // Policies are listed in the order they were created, each as "name: status".
        assertEquals("[Watermark Elasticity (London): active, Node pool elasticity (ActiveLocation[simulator.tokyo]): active]", describe(policies.getExtantPolicies()));

        policies.suspend(poolId);
        assertEquals("[Watermark Elasticity (London): active, Node pool elasticity (ActiveLocation[simulator.tokyo]): suspended]", describe(policies.getExtantPolicies()));
        // The configuration is changed while the policy is suspended. The update is pushed before
        // the resume.
        pool.params.minHotSpares = 3;
        policies.updateConfiguration(poolId, pool);
        policies.resume(poolId);
        policies.dispose(watermarkId);
        // The watermark policy is gone, and the resumed pool policy is active again.
        assertEquals("[Node pool elasticity (ActiveLocation[simulator.tokyo]): active]", describe(policies.getExtantPolicies()));

        try {
            // A second dispose of the same id fails on the server with an "unknown" error.
            policies.dispose(watermarkId);
            fail("disposed twice");
        } catch (HttpServerException e) {
            assertTrue(e.toString(), e.toString().contains("unknown"));
        }
    }

    @Test
    public void nodePoolPolicyReleasesSparesAboveItsMinimum() throws Exception {
        ProvisionerWebProxy provisioner = new ProvisionerWebProxy(management.url, management.gson, management.admin());
        // The three nodes are waited for twice: first the provisioning future, then until network
        // info shows them.
        Collection<NodeId> nodes = provisioner.createNodesAt(3, LocationUtils.toAccountAndLocationId("simulator.london")).get(TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals(3, nodes.size());
        waitForNodeCount(3);

        DmnPolicyManager.NodePoolElasticityPolicyConfiguration pool = new DmnPolicyManager.NodePoolElasticityPolicyConfiguration();
        pool.location = location("simulator.london");
        pool.params = NodePoolElasticityParameters.newDefault();
        // With a minimum of one, the two nodes above it may be released.
        pool.params.minHotSpares = 1;
        // No inactivity period, so spares can be released at once.
        pool.params.minInactivityPeriodMillis = 0;
        // At 10 a second, releasing two nodes fits well inside the timeout.
        pool.params.releaseRatePerSec = 10;
        new PolicyManagerWebProxy(management.url, management.gson, management.admin()).create(pool);
        waitForNodeCount(1);
    }

    @Test
    public void botPlumberKeepsTheDemoClock() throws Exception {
        BotPlumberWebProxy bots = new BotPlumberWebProxy(management.url, management.gson, management.admin());
        CdmClock clock = new CdmClock();
        // The rate is set and read back exactly, so the assert uses a delta of 0.
        clock.setRate(60);
        bots.setTime(clock);
        assertEquals(60, bots.getTime().getRate(), 0);
    }

    @Test
    public void senderDeliversAMessageToANode() throws Exception {
        ProvisionerWebProxy provisioner = new ProvisionerWebProxy(management.url, management.gson, management.admin());
        NodeId node = provisioner.createNodesAt(1, LocationUtils.toAccountAndLocationId("simulator.tokyo")).get(TIMEOUT, TimeUnit.MILLISECONDS).iterator().next();
        waitForNodeCount(1);

        // NODE_SHUTDOWN is sent as a raw message. The node count dropping to 0 is what shows it
        // arrived.
        Message shutdown = BasicControlMessageFactory.INSTANCE.newTypedMessage("NODE_SHUTDOWN");
        new SenderWebProxy(management.url, management.gson, management.admin()).sendMessage(shutdown, node);
        waitForNodeCount(0);
    }

    private MontereyActiveLocation location(String id) {
        // The id must name an active location, for example "simulator.tokyo".
        return LocationUtils.findLocationById(info.getActiveLocations(), id);
    }

    private void waitForNodeCount(int count) throws InterruptedException {
        // This polls every 200 ms until the deadline. The assert then fails with the count
        // actually seen.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (info.getAllNodes().size() != count && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(count, info.getAllNodes().size());
    }

    /**
     * Each entry is "name: status", for example "Node pool elasticity
     * (ActiveLocation[simulator.tokyo]): active".
     */
    private static String describe(List<PolicySummary> policies) {
        List<String> result = new ArrayList<String>();
        for (PolicySummary policy : policies) result.add(policy.getName() + ": " + policy.getStatus());
        return result.toString();
    }
}
