package com.soltator.monterey.network.control.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltator.monterey.example.noapisimple.HelloCloudServiceLocatorImpl;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A mediator in its own process, started as the README starts a network node, is killed: the
 * management node's node-down detector notices, and the resilience the descriptor selects decides
 * what becomes of its segments.
 */
public class NodeFailureTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningNetwork network;
    private Process mediatorProcess;
    private MontereyNetworkEndpointImpl endpoint;
    /**
     * Reports are drained by getNextErrors, so every poll's reports are kept here. A second wait
     * can then match a report the first wait already read, such as a loss reported in the same
     * batch as the node-down.
     */
    private final StringBuilder errors = new StringBuilder();

    @Before
    public void start() throws Exception {
        network = new RunningNetwork(tmp.newFolder("conf"));
    }

    @After
    public void stop() {
        if (endpoint != null) endpoint.kill();
        // The mediator runs in its own JVM; it is forcibly destroyed so it cannot outlive the
        // test.
        if (mediatorProcess != null) mediatorProcess.destroyForcibly();
        if (network != null) network.stop();
    }

    @Test
    public void checkpointBackupTakesOverTheSegmentsOfAKilledMediator() throws Exception {
        killMediatorOfRunningApp("resilience ResilienceMode.CHECKPOINT, replicas:1");
        waitForError("Control plane detected node-down for mediator");
        RunningNetwork.waitFor("segments recovered", new Callable<Boolean>() {
            public Boolean call() {
                // Recovery is complete when the backup mediator holds both example segments.
                return network.info.getSegmentsAtNode(backupMediator).size() == 2;
            }
        });
        HelloCloudServiceLocatorImpl locator = new HelloCloudServiceLocatorImpl(endpoint);
        assertEquals("hello, again", locator.getService("alice").hello("again"));
        assertEquals("hello, again", locator.getService("bob").hello("again"));
    }

    @Test
    public void losslessBackupTakesOverTheSegmentsOfAKilledMediator() throws Exception {
        killMediatorOfRunningApp("resilience ResilienceMode.LOSSLESS, replicas:1");
        waitForError("Control plane detected node-down for mediator");
        RunningNetwork.waitFor("segments recovered", new Callable<Boolean>() {
            public Boolean call() {
                return network.info.getSegmentsAtNode(backupMediator).size() == 2;
            }
        });
        assertEquals("hello, again", new HelloCloudServiceLocatorImpl(endpoint).getService("bob").hello("again"));
    }

    @Test
    public void withoutResilienceTheSegmentsStateIsReportedLost() throws Exception {
        killMediatorOfRunningApp("resilience ResilienceMode.NONE");
        waitForError("Control plane detected node-down for mediator");
        waitForError("segment-state entirely lost");
    }

    /**
     * This is set by killMediatorOfRunningApp and read by the wait conditions of the tests.
     */
    private NodeId backupMediator;

    /**
     * Deploys the example with the given resilience on a router, a TP and two mediators (the first,
     * holding both segments, in a process of its own), checks that a client is answered, and kills
     * that process.
     */
    private void killMediatorOfRunningApp(String resilience) throws Exception {
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(resilience), RunningNetwork.helloCloudBundle()));
        network.startNode("mr");
        network.startNode("tp");
        network.rollout(Dmn1NodeType.MR);
        network.rollout(Dmn1NodeType.TP);

        int port = RunningNetwork.freePort();
        // A child JVM with the same java, classpath and loopback hostname as this process, joined
        // with the same node properties. Its output goes to mediator.log in the temporary folder.
        mediatorProcess = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dcom.soltator.monterey.hostname=127.0.0.1", "-cp", System.getProperty("java.class.path"),
                NetworkNodeStarter.class.getName(), network.nodeArgument("m-process", port))
                .redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "mediator.log")).start();
        RunningNetwork.waitFor("mediator process joined", new Callable<Boolean>() {
            public Boolean call() {
                // The router and TP are already rolled out, so the child process is the only
                // spare.
                return network.info.getAllSpares().size() == 1;
            }
        });
        // The only spare is the child, so it becomes the first mediator and takes both segments.
        // The backup is started only after this.
        final NodeId doomed = network.rollout(Dmn1NodeType.M);
        network.startNode("m-backup");
        backupMediator = network.rollout(Dmn1NodeType.M);
        assertEquals(2, network.info.getSegmentsAtNode(doomed).size());

        endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(network.url);
        endpoint.setUsername("client");
        endpoint.setPassword("password");
        endpoint.start();
        // A client must be answered before the kill, so the later answers show recovery rather
        // than a first start.
        assertEquals("hello, first", new HelloCloudServiceLocatorImpl(endpoint).getService("alice").hello("first"));

        // Waits at most 10 seconds for the process to exit, then polls until the management node
        // drops the node.
        mediatorProcess.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        RunningNetwork.waitFor("killed mediator gone", new Callable<Boolean>() {
            public Boolean call() {
                return !network.info.getAllNodes().contains(doomed);
            }
        });
    }

    private void waitForError(final String text) throws Exception {
        RunningNetwork.waitFor("error " + text, new Callable<Boolean>() {
            public Boolean call() {
                Collection<Dmn1ErrorInfo.ControlSideErrorReport> reports = network.info.getNextErrors();
                for (Dmn1ErrorInfo.ControlSideErrorReport report : reports) errors.append(report).append('\n');
                return errors.toString().contains(text);
            }
        });
    }
}
