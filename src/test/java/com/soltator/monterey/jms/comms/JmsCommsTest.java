package com.soltator.monterey.jms.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.io.StreamSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.state.ConnectionState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Generic JMS pub-sub comms over a real broker (an embedded ActiveMQ on a loopback port), reached
 * through an {@link AddressConnectionFactory}: topics, queues, subscription removal and disposal.
 */
public class JmsCommsTest {

    /**
     * Only a key: nothing connects to port 1. newComms asserts every lookup uses it and maps it to
     * the real broker URL.
     */
    private static final Address BROKER = new SocketAddress(new InetSocketAddress("127.0.0.1", 1));

    private BrokerService broker;
    private String brokerUrl;
    private final List<JmsComms> all = new ArrayList<JmsComms>();

    @Before
    public void startBroker() throws Exception {
        // The socket is closed before the broker binds, so the port could be taken in between.
        try (ServerSocket s = new ServerSocket(0)) {
            brokerUrl = "tcp://127.0.0.1:" + s.getLocalPort();
        }
        broker = new BrokerService();
        // Runs keep no stored messages and need no JMX port.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(brokerUrl);
        broker.start();
    }

    @After
    public void stop() throws Exception {
        // All comms are disposed while the broker is still up.
        for (JmsComms c : all) c.dispose();
        broker.stop();
    }

    @Test
    public void topicReachesEverySubscriberUntilUnsubscribed() throws Exception {
        JmsComms publisher = newComms(JmsComms.FACTORY);
        JmsComms a = newComms(JmsComms.FACTORY);
        JmsComms b = newComms(JmsComms.FACTORY);
        a.addSubscriptions(Collections.singleton("t"), Collections.singleton(BROKER));
        b.addSubscriptions(Collections.singleton("t"), Collections.singleton(BROKER));

        publisher.publish("t", BROKER, message("one"));
        assertEquals("one", text(receive(a)));
        assertEquals("one", text(receive(b)));
        // One publish counts as one sent message, even with two subscribers.
        assertEquals(1, publisher.peekMessageCounts().getSentMessageCount());

        b.removeSubscriptions(Collections.singleton("t"), Collections.singleton(BROKER));
        publisher.publish("t", BROKER, message("two"));
        assertEquals("two", text(receive(a)));
        // Checks that nothing arrives: waits 500 ms, then expects b's queue to still be empty.
        Thread.sleep(500);
        assertEquals(0, b.getIncomingQueueLength());
    }

    @Test
    public void queueKeepsWhatIsPublishedBeforeTheSubscription() throws Exception {
        // A queue holds the message until a consumer subscribes; a topic would drop it.
        JmsComms publisher = newComms(JmsComms.FACTORY_USING_QUEUES);
        JmsComms subscriber = newComms(JmsComms.FACTORY_USING_QUEUES);
        publisher.publish("q", BROKER, message("early"));
        subscriber.addSubscriptions(Collections.singleton("q"), Collections.singleton(BROKER));
        assertEquals("early", text(receive(subscriber)));
    }

    @Test
    public void subscriptionsShareOneSessionPerBroker() throws Exception {
        JmsComms comms = newComms(JmsComms.FACTORY);
        comms.addSubscriptions(Collections.singleton("a"), Collections.singleton(BROKER));
        // Baseline taken after the first subscription; later subscriptions to the same broker must
        // open no new session.
        int sessions = brokerSessions();
        comms.addSubscriptions(Collections.singleton("b"), Collections.singleton(BROKER));
        comms.addSubscriptions(Collections.singleton("c"), Collections.singleton(BROKER));
        assertEquals(sessions, brokerSessions());
    }

    @Test
    public void disposedCommsRefusePublishing() throws Exception {
        JmsComms comms = newComms(JmsComms.FACTORY);
        comms.dispose();
        try {
            comms.publish("t", BROKER, message("late"));
            fail("published after dispose");
        } catch (IllegalStateException e) {
            // The exact text of the exception is asserted.
            assertEquals("JmsComms is Disposed", e.getMessage());
        }
    }

    private JmsComms newComms(JmsComms.JmsCommsFactory factory) {
        JmsComms result = factory.newInstance(new BasicSocketCommunications(new SocketAddress(new InetSocketAddress("127.0.0.1", 0))), new AddressConnectionFactory() {
            public ConnectionFactory getConnectionFactoryForAddress(Address address) {
                assertEquals(BROKER, address);
                ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(brokerUrl);
                // Lets ActiveMQ deserialize object messages of any class.
                cf.setTrustAllPackages(true);
                return cf;
            }
        });
        all.add(result);
        return result;
    }

    private int brokerSessions() throws Exception {
        int result = 0;
        // Sums the session ids over every connection the broker holds.
        for (ConnectionState state : ((RegionBroker) broker.getRegionBroker()).getConnectionStates().values()) result += state.getSessionIds().size();
        return result;
    }

    private static Message receive(JmsComms comms) throws Exception {
        // Polls every 50 ms for up to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (comms.getIncomingQueueLength() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
        if (comms.getIncomingQueueLength() == 0) fail("nothing received");
        return comms.nextMessage();
    }

    private static Message message(String text) throws Exception {
        return new BasicMessage(new StreamSource.ArrayBasedStreamSource(text.getBytes("UTF-8")), new StringKeyValuePair("test", "1"));
    }

    private static String text(Message m) throws Exception {
        return new String(m.getPayload().getBytes(), "UTF-8");
    }
}
