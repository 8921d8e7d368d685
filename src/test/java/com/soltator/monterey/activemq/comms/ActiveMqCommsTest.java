/*
 * Three JUnit tests run ActiveMQ comms: a management node whose management bus is an embedded
 * broker, with two network nodes that join and exchange a message; a management start pointed at a
 * broker URL where nothing listens; and a plain JMS client sending object messages to a JmsComms
 * subscriber. startManagementNode copies the conf files into a temporary folder and rewrites ports
 * and the management bus entries before starting. The broker, management starter and node list are
 * set by the tests and shared with stop(), which shuts down nodes first, then management, then the
 * broker, each only if a test started it.
 */
package com.soltator.monterey.activemq.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.PubSubBroker;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.jms.comms.JmsComms;
import com.soltator.monterey.network.control.main.ManagementNodeStarter;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.monterey.network.control.plane.web.Dmn1NetworkInfoWebProxy;
import com.soltator.monterey.network.control.plane.web.PlumberWebProxy;
import com.soltator.monterey.network.control.plane.web.api.ControlPlaneWebConstants;
import com.soltator.monterey.node.api.MessageProcessor;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodePubSubCommunications;
import com.soltator.monterey.node.runtime.NetworkNodeStarter;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.io.StreamSource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.web.client.CredentialsConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A management node whose management bus is an embedded ActiveMQ broker, and two network nodes on
 * ActiveMQ comms: both join over the broker, and one publishes to the other there.
 */
public class ActiveMqCommsTest {

    /**
     * Given to each network node as commsClass and to the management node as
     * managementBusCommsFactory, so both sides of the management bus use the same ActiveMQ
     * factory.
     */
    private static final String FACTORY = ActiveMqPubSubCommsFactory.class.getName();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stays null in tests that never start a broker, and stop() checks for that.
     */
    private PubSubBroker broker;
    private ManagementNodeStarter management;
    private final List<NetworkNodeStarter> nodes = new ArrayList<NetworkNodeStarter>();

    @After
    public void stop() throws Exception {
        // Nodes are shut down first, while the management node and broker they are connected to
        // are still running.
        for (NetworkNodeStarter n : nodes) n.getNode().shutdown();
        if (management != null) management.stop();
        if (broker != null) broker.shutdown();
    }

    @Test
    public void nodesJoinAndExchangeMessagesOverTheBroker() throws Exception {
        // No broker is started on this port before newBroker, so the URL names a port nobody uses
        // yet.
        String brokerUrl = "tcp://127.0.0.1:" + freePort();
        broker = ActiveMqJmsComms.newBroker(brokerUrl);
        management = startManagementNode(brokerUrl);
        String url = management.getWebApiUrl().toString();
        Gson gson = new GsonSerializer(ClassLoadingContext.Defaults.getDefaultClassLoadingContext()).getGson();
        // The management node's web API reports the id of its control node, and the network nodes
        // are told to use that id as both Manager and Monitor address.
        NodeId bus = new PlumberWebProxy(url, gson, credentials()).getControlNodeId();
        String control = JarUrlUtils.toStringUsingDefaultClassloadingContext(bus);
        for (int i = 1; i <= 2; i++) {
            NetworkNodeStarter node = new NetworkNodeStarter(ClassLoadingContext.Defaults.getDefaultClassLoadingContext());
            // One properties text per node, with lines separated by "\n"; the uid differs per node
            // (amq1, amq2), so the two nodes are created as separate nodes.
            node.start("control.address.Manager=" + control + "\ncontrol.address.Monitor=" + control + "\ncdm.node.creation.uid=amq" + i + "\ncommsClass=" + FACTORY);
            nodes.add(node);
        }
        Dmn1NetworkInfoWebProxy info = new Dmn1NetworkInfoWebProxy(url, gson, credentials());
        // Polls every 200 ms for up to 20 s; the assert after the loop still runs on timeout and
        // reports the actual node count.
        long end = System.currentTimeMillis() + 20000;
        while (info.getAllNodes().size() < 2 && System.currentTimeMillis() < end) Thread.sleep(200);
        assertEquals(2, info.getAllNodes().size());

        final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        // Only messages carrying a "test" header are accepted, so other traffic reaching this node
        // never lands in the queue.
        nodes.get(1).getNode().addProcessor(new MessageProcessor() {
            public boolean acceptsMessage(Message msg) { return msg.getHeader("test") != null; }
            public void processMessage(Message msg) { received.add(msg); }
        });
        ((NodePubSubCommunications) nodes.get(1).getNode().getCommunications()).addSubscriptions(Collections.singleton("test.topic"), Collections.singleton(bus));
        // Gives the new subscription time to take effect before node 0 publishes.
        Thread.sleep(500);
        ((NodePubSubCommunications) nodes.get(0).getNode().getCommunications()).publish("test.topic", bus,
                new BasicMessage(new StreamSource.ArrayBasedStreamSource("hello".getBytes("UTF-8")), new StringKeyValuePair("test", "1")));
        // poll returns null after 10 s with nothing received, which the next assert reports.
        Message got = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("published message not received", got);
        assertEquals("hello", new String(got.getPayload().getBytes(), "UTF-8"));
    }

    @Test
    public void managementBusAtABrokerNobodyListensOnFailsTheStart() throws Exception {
        // Nothing is started on this port, so connecting to the management bus has to fail.
        String brokerUrl = "tcp://127.0.0.1:" + freePort();
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The failure shows up only as text on stderr, so stderr is captured with autoflush on.
        System.setErr(new PrintStream(captured, true));
        try {
            management = startManagementNode(brokerUrl);
        } finally {
            // Restored in finally, so stderr is back even if start throws.
            System.setErr(err);
        }
        String text = captured.toString();
        // Passing the captured text as the message shows what was printed when the expected line
        // is absent.
        assertTrue(text, text.contains("Failed to start control node: javax.jms.JMSException: Could not connect to broker URL: " + brokerUrl));
    }

    @Test
    public void objectMessagesOfOtherClassesAreNotRead() throws Exception {
        String brokerUrl = "tcp://127.0.0.1:" + freePort();
        broker = ActiveMqJmsComms.newBroker(brokerUrl);
        // Port 0 on the socket comms lets the system pick any free port.
        JmsComms comms = ActiveMqJmsComms.newInstance(new BasicSocketCommunications(new SocketAddress(new InetSocketAddress("127.0.0.1", 0))));
        try {
            comms.addSubscriptions(Collections.singleton("t"), Collections.singleton(broker.getAddress()));
            // A plain ActiveMQ client outside the comms layer, so any Serializable object can be
            // put on the topic.
            Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
            try {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                MessageProducer producer = session.createProducer(session.createTopic("t"));
                // The foreign object is sent first and the BasicMessage second, so the test sees
                // whether the first is skipped rather than delivered or blocking.
                producer.send(session.createObjectMessage(new NotAMessage()));
                producer.send(session.createObjectMessage(new BasicMessage(new StreamSource.ArrayBasedStreamSource("hello".getBytes("UTF-8")))));
            } finally {
                connection.close();
            }
            long end = System.currentTimeMillis() + 30000;
            while (comms.getIncomingQueueLength() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
            // The first queued message must be the "hello" one, so the NotAMessage was not queued
            // ahead of it.
            assertEquals("hello", new String(comms.nextMessage().getPayload().getBytes(), "UTF-8"));
            // The flag is set only by NotAMessage.readObject, so false means no NotAMessage
            // instance was deserialized at all.
            assertFalse("object of another class was read", NotAMessage.read);
        } finally {
            comms.dispose();
        }
    }

    /** Serializable, but not a node's message; reading one sets {@link #read}. */
    private static class NotAMessage implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Static, as readObject runs on an instance the test never gets; volatile, as it may be
         * set on the thread that reads messages and checked on the test thread.
         */
        static volatile boolean read;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Fields are restored first, as a custom readObject must do; the flag is set only once
            // reading has really happened.
            in.defaultReadObject();
            read = true;
        }
    }

    private ManagementNodeStarter startManagementNode(String brokerUrl) throws Exception {
        // Each start gets a fresh temporary conf folder, so rewritten ports never leak between
        // tests.
        File conf = tmp.newFolder();
        for (String name : new String[] {"web.conf", "jmx.conf", "management.conf", "web-users.conf"}) {
            // The source path is relative to the working directory, so the test must run where
            // 010_monterey is a subfolder.
            Files.copy(new File("010_monterey/src/main/resources/conf", name).toPath(), conf.toPath().resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        // Web and JMX ports get free ports, so a run does not clash with ports fixed in the
        // shipped conf files.
        setPort(conf.toPath().resolve("web.conf"), "port");
        setPort(conf.toPath().resolve("jmx.conf"), "jmx.port");
        // management.conf is replaced outright by three lines: factory class, bundle name and
        // broker URL.
        Files.write(conf.toPath().resolve("management.conf"), ("managementBusCommsFactory=" + FACTORY
                + "\nmanagementBusBundle=com.soltator.monterey.activemq\nmanagementBusAddress=" + brokerUrl + "\n").getBytes("UTF-8"));
        // The node's own socket address gets yet another free port on loopback.
        ManagementNodeStarter result = new ManagementNodeStarter(new String[] {"confdir=" + conf, "preferredSocketAddress=127.0.0.1:" + freePort()});
        result.start();
        return result;
    }

    private static CredentialsConfig credentials() {
        // Uses the realm name and auth method the control plane web API declares, with the admin
        // login it expects.
        return new CredentialsConfig("admin", "password", ControlPlaneWebConstants.HTTP_AUTH.REALM, ControlPlaneWebConstants.HTTP_AUTH.METHOD);
    }

    private static void setPort(Path file, String key) throws Exception {
        // (?m) makes ^ and $ match at each line, and the key's dots are escaped so they match only
        // dots; e.g. "jmx.port=1099" becomes "jmx.port=51234". A missing key leaves the file
        // unchanged.
        String text = new String(Files.readAllBytes(file), "UTF-8").replaceAll("(?m)^" + key.replace(".", "\\.") + "=.*$", key + "=" + freePort());
        Files.write(file, text.getBytes("UTF-8"));
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is closed before returning,
        // and each call may give a different port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
