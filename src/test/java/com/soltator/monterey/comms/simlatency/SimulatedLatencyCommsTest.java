package com.soltator.monterey.comms.simlatency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two network nodes on simulated-latency comms in two locations join a management node; a message
 * between the locations is held back by the latency set between them, one within a location is not.
 */
public class SimulatedLatencyCommsTest {

    /**
     * Milliseconds set between London and NewYork; the cross-location send must take at least this
     * long and the same-location send less.
     */
    private static final int LATENCY = 800;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ManagementNodeStarter management;
    private final List<NetworkNodeStarter> nodes = new ArrayList<NetworkNodeStarter>();

    @After
    public void stop() {
        // Runs even when the test fails part way: only nodes already added are shut down, and
        // management is still null if setup failed before creating it.
        for (NetworkNodeStarter n : nodes) n.getNode().shutdown();
        if (management != null) management.stop();
    }

    @Test
    public void messagesBetweenLocationsAreDelayed() throws Exception {
        // The conf files are copied to a temporary folder so their ports can be rewritten without
        // touching the sources. The path is relative, so the test must run from the folder that
        // holds 010_monterey.
        File conf = tmp.newFolder();
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // The web and JMX ports get free ports, so the test does not clash with another server
        // already on the configured ones.
        setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        management = new ManagementNodeStarter(new String[] {"confdir=" + conf, "preferredSocketAddress=127.0.0.1:" + freePort()});
        management.start();
        String url = management.getWebApiUrl().toString();
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        // The control node's id as a construction string; every node gets it as both its Manager
        // and Monitor address.
        String control = JarUrlUtils.toStringUsingDefaultClassloadingContext(new PlumberWebProxy(url, gson, credentials()).getControlNodeId());
        // Nodes 0 and 2 share London, and node 1 is the only one in NewYork; the two timed sends
        // below depend on this order.
        String[] locations = {"London", "NewYork", "London"};
        for (int i = 0; i < locations.length; i++) {
            NetworkNodeStarter node = new NetworkNodeStarter(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
            // Each node needs its own uid (lat0, lat1, lat2). One record "London:NewYork:800;" is
            // enough, because a record applies in both directions.
            node.start("control.address.Manager=" + control + "\ncontrol.address.Monitor=" + control + "\ncdm.node.creation.uid=lat" + i
                    + "\ncomms.preferredHostname=127.0.0.1"
                    + "\ncommsClass=" + CommunicationsFactory.SimulatedLatencyCommsFactory.class.getName()
                    // the New York node names its wrapped comms; the others take the default
                    + (i == 1 ? "\ndelegateCommsClass=" + CommunicationsFactory.SocketCommsFactory.class.getName() : "")
                    + "\ncdm.node.location=" + locations[i] + "\ncdm.node.location.latencies=London:NewYork:" + LATENCY + ";");
            nodes.add(node);
        }
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, credentials());
        // Polls every 200 ms for up to 20 s until all three nodes have registered. The assertion
        // after the loop reports a timeout as a clear count mismatch.
        long end = System.currentTimeMillis() + 20000;
        while (info.getAllNodes().size() < 3 && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(3, info.getAllNodes().size());

        // Node 0 to node 1 crosses from London to NewYork, so it takes at least 800 ms. Node 0 to
        // node 2 stays in London, so it takes less.
        assertTrue(sendAndTime(nodes.get(0), nodes.get(1)) >= LATENCY);
        assertTrue(sendAndTime(nodes.get(0), nodes.get(2)) < LATENCY);
    }

    /**
     * Returns the milliseconds from sending one message with header "test" until `to`'s processor
     * sees it. Fails if nothing arrives within 10 s.
     */
    private static long sendAndTime(NetworkNodeStarter from, NetworkNodeStarter to) throws Exception {
        final LinkedBlockingQueue<Long> received = new LinkedBlockingQueue<Long>();
        MessageProcessor processor = new MessageProcessor() {
            // Only the test message is claimed; any other traffic is left to the node's other
            // processors.
            public boolean acceptsMessage(Message msg) { return msg.getHeader("test") != null; }
            // The time is taken on the receiving thread and handed to the test thread through the
            // queue.
            public void processMessage(Message msg) { received.add(System.currentTimeMillis()); }
        };
        // The processor is added before the send, so the message cannot arrive with nothing to
        // take it.
        to.getNode().addProcessor(processor);
        long start = System.currentTimeMillis();
        from.getNode().getCommunications().sendMessage(new BasicMessage(StreamSource.ArrayBasedStreamSource.EMPTY, new StringKeyValuePair("test", "1")), to.getNode().getAddress());
        Long at = received.poll(10, TimeUnit.SECONDS);
        // Removed so that a later call's message is not also taken by this processor.
        to.getNode().removeProcessor(processor);
        assertNotNull("message not received", at);
        return at - start;
    }

    @Test
    public void latenciesApplyInBothDirectionsAndBadRecordsAreSkipped() {
        // "London:NewYork:80" is read in reverse for NewYork. "Tokyo:NewYork:x" is skipped because
        // its latency is not a number. "broken" is skipped because it is not three fields. That
        // leaves two entries.
        Map<String, Integer> fromNewYork = LatencyPreference.extractLatenciesForLocation("NewYork", "London:NewYork:80;Tokyo:NewYork:x;NewYork:Tokyo:150;broken;");
        assertEquals(Integer.valueOf(80), fromNewYork.get("London"));
        assertEquals(Integer.valueOf(150), fromNewYork.get("Tokyo"));
        assertEquals(2, fromNewYork.size());
    }

    @Test
    public void addressWithLocationSurvivesItsConstructionString() throws Exception {
        AddressWithLocation address = new AddressWithLocation("NewYork", new SocketAddress(new InetSocketAddress("127.0.0.1", 4000)));
        // The construction string must rebuild an equal address that keeps its location.
        Object copy = ClassLoadingContext.Defaults.getDefaultClassLoadingContext().instantiate(JarUrlUtils.toStringUsingDefaultClassloadingContext(address));
        assertEquals(address, copy);
        assertEquals("NewYork", ((AddressWithLocation) copy).getLocation());
    }

    @Test
    public void requestGoesToTheWrappedAddressLikeAPlainSend() throws Exception {
        final SocketAddress own = new SocketAddress(new InetSocketAddress("127.0.0.1", 4001));
        final List<Object> destinations = new ArrayList<Object>();
        // The delegate records the second argument of every sendMessage* call, which is the
        // destination. It answers getAddress with `own` and returns null for everything else.
        Communications delegate = (Communications) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Communications.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("getAddress")) return own;
                if (m.getName().startsWith("sendMessage")) destinations.add(args[1]);
                return null;
            }
        });
        // The assertions run right after the sends, so they rely on a send within London reaching
        // the delegate without a delay.
        SimulatedLatencyCommunications comms = SimulatedLatencyCommunications.newInstanceWithLatency("London", delegate);
        try {
            SocketAddress target = new SocketAddress(new InetSocketAddress("127.0.0.1", 4002));
            Address wrapped = new AddressWithLocation("London", target);
            // A null message is enough because the delegate never reads it.
            comms.sendMessage(null, wrapped);
            comms.sendMessageExpectingResponse(null, wrapped, null, null);
            assertEquals(2, destinations.size());
            // The delegate receives the plain SocketAddress, not the AddressWithLocation that
            // wraps it.
            assertEquals(target, destinations.get(0));
            assertEquals(target, destinations.get(1));
        } finally {
            comms.dispose();
        }
    }

    private static CredentialsConfig credentials() {
        return new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    private static void setPort(Path file, String key) throws Exception {
        // (?m) lets ^ and $ match at every line, and the dots are escaped so "jmx.port" matches
        // literally. Only the line "key=..." is replaced: jmx.port=N becomes jmx.port=<free port>.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + freePort());
        Files.write(file, text.getBytes("UTF-8"));
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a port. The socket is closed before returning, so the port is
        // free, but another process could take it before it is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
