package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.example.noapisimple.HelloCloudServiceLocatorImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.deployment.LocationConstraintFactory;
import com.soltator.monterey.network.control.plane.web.SenderWebProxy;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;
import com.soltator.util.web.HttpServerException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Migrating segments, switching routers, adding segments and setting location constraints through
 * /root/controller and /root/internalController, and sending raw messages through /root/sender.
 */
public class SegmentTransitionsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningNetwork network;
    private MontereyNetworkEndpointImpl endpoint;
    private NodeId mr1, mr2, m1, m2;

    @Before
    public void start() throws Exception {
        network = new RunningNetwork(tmp.newFolder("conf"));
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null), RunningNetwork.helloCloudBundle()));
        // Five nodes: two routers, a TP and two mediators.
        for (int i = 0; i < 5; i++) network.startNode("node" + i);
        mr1 = network.rollout(Dmn1NodeType.MR);
        network.rollout(Dmn1NodeType.TP);
        m1 = network.rollout(Dmn1NodeType.M);
        m2 = network.rollout(Dmn1NodeType.M);
        // The second router comes last, so the first router is the one clients can first join
        // through.
        mr2 = network.rollout(Dmn1NodeType.MR);
    }

    @After
    public void stop() {
        if (endpoint != null) endpoint.kill();
        if (network != null) network.stop();
    }

    @Test
    public void migratesSegmentsSwitchesRouterAndServesAddedSegments() throws Exception {
        // The first mediator rolled out takes both segments; the second starts empty.
        assertEquals(m1, network.info.getSegmentAllocation("alice"));
        assertEquals(m1, network.info.getSegmentAllocation("bob"));
        // Both segments move in one request. The allocation is checked as soon as the future
        // completes, without polling.
        network.plumber.migrateSegments(Arrays.asList("alice", "bob"), m2).get(20, TimeUnit.SECONDS);
        assertEquals(m2, network.info.getSegmentAllocation("alice"));
        assertEquals(m2, network.info.getSegmentAllocation("bob"));
        try {
            // A router as target is refused by the request itself.
            network.plumber.migrateSegment("alice", mr2);
            fail("migrated a segment to a router");
        } catch (HttpServerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("target is not a recognized mediator"));
        }

        List<SegmentSummary> added = new ArrayList<SegmentSummary>();
        added.add(new BasicSegmentRecord("carol"));
        added.add(new BasicSegmentRecord("dave"));
        // New segments are given by name only; both must be listed once the request completes.
        network.plumber.addSegments(added).get(20, TimeUnit.SECONDS);
        assertTrue(network.info.getAllSegments().containsAll(Arrays.asList("carol", "dave")));

        // a client joins through the first router, then is switched over to the second
        endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(network.url);
        endpoint.setUsername("client");
        endpoint.setPassword("password");
        endpoint.start();
        // No LPP was rolled out, so the only LPP listed is the client endpoint.
        final NodeId client = network.info.getAllLpps().iterator().next();
        final NodeId oldRouter = network.info.getTopology().getTargetsOf(client).iterator().next();
        // Whichever router the client joined, it is switched to the other one.
        final NodeId newRouter = oldRouter.equals(mr1) ? mr2 : mr1;
        network.plumber.routerSwitchover(client, newRouter).get(20, TimeUnit.SECONDS);
        RunningNetwork.waitFor("router switched", new Callable<Boolean>() {
            public Boolean call() {
                return network.info.getTopology().getTargetsOf(client).contains(newRouter);
            }
        });

        HelloCloudServiceLocatorImpl locator = new HelloCloudServiceLocatorImpl(endpoint);
        // The added segment "carol" is served, as well as the migrated "alice", through the new
        // router.
        assertEquals("hello, carol", locator.getService("carol").hello("carol"));
        assertEquals("hello, alice", locator.getService("alice").hello("alice"));
    }

    @Test
    public void setsLocationConstraintsAndWarnsOfViolations() throws Exception {
        Map<String, LocationConstraint> constraints = new LinkedHashMap<String, LocationConstraint>();
        // Both constraint kinds, a Groovy expression and a fixed location, are compared below by
        // full text.
        constraints.put("alice", LocationConstraintFactory.newGroovyConstraint("startsWith('/EU/')"));
        constraints.put("bob", LocationConstraintFactory.inLocation("simulator.tokyo"));
        network.plumber.setSegmentLocationConstraints(constraints).get(20, TimeUnit.SECONDS);
        assertEquals(constraints.get("alice").getFullText(), network.info.getSegmentSummary("alice").getLocationConstraint().getFullText());
        assertEquals(constraints.get("bob").getFullText(), network.info.getSegmentSummary("bob").getLocationConstraint().getFullText());

        // both segments sit at a mediator with no location, so both constraints are violated
        RunningNetwork.waitFor("violations reported", new Callable<Boolean>() {
            public Boolean call() {
                // warnings() is called twice per poll. Because it accumulates, the second call
                // still sees what the first drained.
                return warnings().contains("segment=alice") && warnings().contains("segment=bob");
            }
        });
    }

    @Test
    public void sendsRawMessagesToTheControlNodeAndToANetworkNode() throws Exception {
        SenderWebProxy sender = new SenderWebProxy(network.url, network.gson, RunningNetwork.admin());
        NodeId control = network.plumber.getControlNodeId();
        // Node-queue events are sent to the control node on behalf of the two mediators.
        sender.sendMessage(BasicControlMessageFactory.NodeQueue.newEventMessage("WARNING", m1, "queue filling"), control);
        sender.sendMessage(BasicControlMessageFactory.NodeQueue.newEventMessage("ERROR", m2, "queue full"), control);
        // Events are drained by each poll, so they are collected across polls.
        final List<String> events = new ArrayList<String>();
        RunningNetwork.waitFor("node-queue events", new Callable<Boolean>() {
            public Boolean call() {
                for (Dmn1ErrorInfo.NodeQueueEvent event : network.info.getNextNodeQueueEvents()) {
                    events.add(event.severity + " " + event.sender + " " + event.description);
                }
                return events.size() >= 2;
            }
        });
        // The events must arrive in the order sent, with severity, sender and description intact.
        assertEquals(Arrays.asList("WARNING " + m1 + " queue filling", "ERROR " + m2 + " queue full"), events);

        // a kill message sent to a router: it leaves the network
        sender.sendMessage(BasicControlMessageFactory.INSTANCE.newTypedControlMessage("node.kill"), mr2);
        RunningNetwork.waitFor("router gone", new Callable<Boolean>() {
            public Boolean call() {
                return !network.info.getAllNodes().contains(mr2);
            }
        });
    }

    private String warnings() {
        Collection<Dmn1ErrorInfo.ControlSideErrorReport> reports = network.info.getNextWarnings();
        // This starts from the warnings read earlier, because getNextWarnings returns each report
        // once.
        StringBuilder result = new StringBuilder(String.valueOf(allWarnings));
        for (Dmn1ErrorInfo.ControlSideErrorReport report : reports) result.append(report).append('\n');
        allWarnings = result.toString();
        return allWarnings;
    }

    /**
     * This starts empty, so the first call holds only the first batch.
     */
    private String allWarnings = "";
}
