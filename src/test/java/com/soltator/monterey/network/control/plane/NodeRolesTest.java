package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.web.HttpServerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rolling out, offloading, reverting, releasing and killing nodes in their roles through /root/controller. */
public class NodeRolesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningNetwork network;

    @Before
    public void start() throws Exception {
        network = new RunningNetwork(tmp.newFolder("conf"));
    }

    @After
    public void stop() {
        if (network != null) network.stop();
    }

    @Test
    public void rollsOutEveryRoleWithCheckpointBackupsAndReportsWorkrate() throws Exception {
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null), RunningNetwork.helloCloudBundle()));
        // Six nodes, one for each of the six roles below, so no spare remains afterwards.
        for (int i = 0; i < 6; i++) network.startNode("node" + i);

        final NodeId mr = network.rollout(Dmn1NodeType.MR);
        final NodeId tp = network.rollout(Dmn1NodeType.TP);
        final NodeId m1 = network.rollout(Dmn1NodeType.M);
        final NodeId m2 = network.rollout(Dmn1NodeType.M);
        final NodeId lpp = network.rollout(Dmn1NodeType.LPP);
        final NodeId lppBackup = network.rollout(Dmn1NodeType.LPP_BACKUP);
        // Compared as sets, so only membership is asserted, not order.
        assertEquals(Collections.singleton(mr), new HashSet<NodeId>(network.info.getAllMRs()));
        assertEquals(Collections.singleton(tp), new HashSet<NodeId>(network.info.getAllTPs()));
        assertEquals(new HashSet<NodeId>(Arrays.asList(m1, m2)), new HashSet<NodeId>(network.info.getAllMs()));
        assertEquals(Collections.singleton(lpp), new HashSet<NodeId>(network.info.getAllLpps()));
        assertEquals(Collections.singleton(lppBackup), new HashSet<NodeId>(network.info.getAllLppBackups()));
        assertTrue(network.info.getAllSpares().isEmpty());

        // checkpoint resilience with one replica: each mediator is the other's backup
        assertEquals(Collections.singletonList(m2), network.info.getBackups().get(m1));
        assertEquals(Collections.singletonList(m1), network.info.getBackups().get(m2));

        // The request is awaited for up to 10 seconds; reports then arrive asynchronously.
        network.plumber.setWorkrateReporting(200).get(10, TimeUnit.SECONDS);
        RunningNetwork.waitFor("workrate reports", new Callable<Boolean>() {
            public Boolean call() {
                // The LPP backup is not required to report a workrate.
                return network.info.getActivityModel().getAllWorkrateReports().keySet().containsAll(Arrays.asList(mr, tp, m1, m2, lpp));
            }
        });
    }

    @Test
    public void offloadsRevertsReleasesAndKillsNodes() throws Exception {
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor("resilience ResilienceMode.NONE"), RunningNetwork.helloCloudBundle()));
        // Five nodes: router, TP, two mediators and an LPP.
        for (int i = 0; i < 5; i++) network.startNode("node" + i);
        network.rollout(Dmn1NodeType.MR);
        network.rollout(Dmn1NodeType.TP);
        final NodeId m1 = network.rollout(Dmn1NodeType.M);
        final NodeId m2 = network.rollout(Dmn1NodeType.M);
        final NodeId lpp = network.rollout(Dmn1NodeType.LPP);
        // Without resilience, backups are either absent altogether or empty for the first
        // mediator.
        assertTrue(network.info.getBackups().isEmpty() || network.info.getBackups().get(m1).isEmpty());

        // the first mediator took both segments; offloading it moves them to the second
        assertEquals(new HashSet<String>(Arrays.asList("alice", "bob")), new HashSet<String>(network.info.getSegmentsAtNode(m1)));
        network.plumber.offload(m1).get(20, TimeUnit.SECONDS);
        RunningNetwork.waitFor("segments offloaded", new Callable<Boolean>() {
            public Boolean call() {
                return network.info.getSegmentsAtNode(m2).size() == 2;
            }
        });

        // reverting makes it a spare again, releasing takes it out of the network
        network.plumber.revert(m1).get(20, TimeUnit.SECONDS);
        RunningNetwork.waitFor("mediator reverted", new Callable<Boolean>() {
            public Boolean call() {
                return network.info.getAllSpares().contains(m1);
            }
        });
        network.plumber.release(m1).get(20, TimeUnit.SECONDS);
        RunningNetwork.waitFor("mediator released", new Callable<Boolean>() {
            public Boolean call() {
                return !network.info.getAllNodes().contains(m1);
            }
        });

        // the last mediator cannot be offloaded: there is nowhere for its segments to go
        try {
            // The refusal is thrown by the request itself, not by a returned future.
            network.plumber.offload(m2);
            fail("offloaded the last mediator");
        } catch (HttpServerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot offload nodes"));
        }

        network.plumber.kill(Collections.singleton(lpp)).get(20, TimeUnit.SECONDS);
        RunningNetwork.waitFor("LPP killed", new Callable<Boolean>() {
            public Boolean call() {
                return !network.info.getAllNodes().contains(lpp);
            }
        });
        Collection<NodeId> left = network.info.getAllNodes();
        // Five nodes were started, one mediator was released and the LPP was killed: 5 - 2 = 3
        // remain.
        assertEquals(3, left.size());
    }
}
