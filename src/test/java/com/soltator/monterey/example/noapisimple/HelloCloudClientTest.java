package com.soltator.monterey.example.noapisimple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.plane.RunningNetwork;
import com.soltator.monterey.servicebean.access.api.InvalidNetworkStateException;
import com.soltator.monterey.servicebean.access.api.MontereyNetworkEndpointImpl;
import com.soltator.util.web.InvalidCredentialsException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The HelloCloud client joins the network as an external LPP and calls the segments' Helloees. */
public class HelloCloudClientTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private RunningNetwork network;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh network with its own temporary conf folder.
        network = new RunningNetwork(tmp.newFolder("conf"));
    }

    @After
    public void stop() {
        if (network != null) network.stop();
    }

    @Test
    public void clientGetsAnAnswerFromEachSegmentAndLeavesTheNetwork() throws Exception {
        // Four nodes cover the four rollouts that follow: MR, TP and M twice.
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null), RunningNetwork.helloCloudBundle()));
        for (int i = 0; i < 4; i++) network.startNode("node" + i);
        network.rollout(Dmn1NodeType.MR);
        network.rollout(Dmn1NodeType.TP);
        network.rollout(Dmn1NodeType.M);
        network.rollout(Dmn1NodeType.M);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The client prints its answers to System.out. Output is captured as UTF-8 with autoflush,
        // and System.out is restored in finally so later output is not lost.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // The arguments are the URL, user, password, then "world" and the names. Each name
            // should print "<name>: hello, world".
            HelloCloudClient.main(new String[] {network.url, "client", "password", "world", "alice", "bob"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("alice: hello, world"));
        assertTrue(text, text.contains("bob: hello, world"));
        // the client's external LPP has unregistered (the node list follows the LPP list)
        RunningNetwork.waitFor("external LPP gone", new Callable<Boolean>() {
            public Boolean call() {
                return network.info.getAllLpps().isEmpty() && network.info.getAllNodes().size() == 4;
            }
        });
        assertEquals(4, network.info.getAllNodes().size());
    }

    @Test
    public void clientIsRefusedWithWrongPasswordOrWithoutRouter() throws Exception {
        assertTrue(network.deployer.deployApplication(RunningNetwork.helloCloudDescriptor(null), RunningNetwork.helloCloudBundle()));
        // No node is running yet, so this failure can only come from the credentials check.
        try {
            newEndpoint("wrong").start();
            fail("joined with a wrong password");
        } catch (InvalidCredentialsException e) {
            // refused by the digest login
        }
        // The node is started but never rolled out, so the network has no router and the LPP is
        // refused.
        network.startNode("spare");
        try {
            newEndpoint("password").start();
            fail("joined a network with no router");
        } catch (InvalidNetworkStateException e) {
            // 503 from the management node
            assertTrue(e.getMessage(), e.getMessage().contains("No router available for LPP"));
        }
    }

    private MontereyNetworkEndpointImpl newEndpoint(String password) {
        MontereyNetworkEndpointImpl endpoint = new MontereyNetworkEndpointImpl();
        endpoint.setManagementNodeUrl(network.url);
        endpoint.setUsername("client");
        endpoint.setPassword(password);
        return endpoint;
    }
}
