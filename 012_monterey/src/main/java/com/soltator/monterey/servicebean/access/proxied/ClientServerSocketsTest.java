/*
 * Tests that a ServersideSocket and a ClientsideSocket exchange serialized messages in both
 * directions, that the server notices a client closing, and that one server can serve several
 * clients at once. Each test builds a server with a callback, connects a client to
 * server.getAddress(), and checks what arrived through recording callbacks. Those callbacks
 * deserialize each payload with the shared classloadingContext. Assertions wait up to TIMEOUT
 * milliseconds through the inherited waitUtils, since delivery happens on other threads. Every
 * socket is made through the two factory helpers, which record it so tearDown can dispose it even
 * when a test fails.
 */
package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.CloudsoftThreadMonitoringTestFixture;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessage;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.condition.Condition;
import com.soltator.util.condition.Conditions;
import com.soltator.util.condition.Functor;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ClientServerSocketsTest extends CloudsoftThreadMonitoringTestFixture {

    /**
     * Wait limit in milliseconds for every asynchronous assertion and for the ping-pong latch:
     * 10*1000 is ten seconds.
     */
    private static final long TIMEOUT = 10*1000;

    private ClassLoadingContext classloadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    /**
     * Filled only by newServersideSocket and newClientsideSocket; tearDown disposes every entry.
     */
    private Collection<ServersideSocket> servers = new ArrayList<ServersideSocket>();
    private Collection<ClientsideSocket> clients = new ArrayList<ClientsideSocket>();
    /**
     * Runs the client tasks of testMultipleClientsPingPong; a cached pool creates threads as
     * needed, so all five clients can run at the same time.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    
    @Before
    public void setUp() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        // Stops the executor first, interrupting any ping-pong task still waiting, before the
        // sockets it uses are disposed.
        executor.shutdownNow();
        // Failures are gathered rather than thrown at once, so one failing dispose does not leave
        // later sockets open; they are all rethrown together at the end.
        List<Throwable> exceptions = new ArrayList<Throwable>();
        
        for (ServersideSocket server : servers) {
            try {
                server.dispose();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        for (ClientsideSocket client : clients) {
            try {
                client.dispose();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        
        if (!exceptions.isEmpty()) throw ExceptionUtils.toRuntime(exceptions);
    }
    
    @Test
    public void testClientOpensThenServerSendsFirstMessage() throws Exception {
        RecordingSocketReceiverCallback serverCallback = new RecordingSocketReceiverCallback();
        ServersideSocket server = newServersideSocket(serverCallback);
        RecordingMessageHandler clientCallback = new RecordingMessageHandler();
        newClientsideSocket(server, clientCallback);

        // Client creates a new connection
        ClientConnectionOnServer clientOnServer = (ClientConnectionOnServer) serverCallback.waitForClient();
        
        // The server addresses the client by the id it received in onNewClient.
        server.send(clientOnServer.clientId, newMessage("abc"));
        clientCallback.assertReceivedPayloadsEquals("abc");
    }
    
    @Test
    public void testClientOpensThenSendsFirstMessage() throws Exception {
        RecordingSocketReceiverCallback serverCallback = new RecordingSocketReceiverCallback();
        ServersideSocket server = newServersideSocket(serverCallback);
        RecordingMessageHandler clientCallback = new RecordingMessageHandler();
        ClientsideSocket client = newClientsideSocket(server, clientCallback);
        
        client.send(newMessage("abc"));
        // waitForClient returns the single connection once onNewClient has run, then waits for the
        // payload "abc" to be recorded on it.
        serverCallback.waitForClient().assertReceivedPayloadsEquals("abc");
    }

    @Test
    public void testClientOpensThenCloses() throws Exception {
        RecordingSocketReceiverCallback serverCallback = new RecordingSocketReceiverCallback();
        ServersideSocket server = newServersideSocket(serverCallback);
        ClientsideSocket client = newClientsideSocket(server, new RecordingMessageHandler());
        // Disposing the client should make the server call onClientDown, which clears isUp for
        // that connection.
        client.dispose();
        serverCallback.waitForClient().assertClosed(TIMEOUT);
    }

    @Test
    public void testMultipleMessagesSentAndReceived() throws Exception {

        RecordingSocketReceiverCallback serverCallback = new RecordingSocketReceiverCallback();
        ServersideSocket server = newServersideSocket(serverCallback);
        RecordingMessageHandler clientCallback = new RecordingMessageHandler();
        ClientsideSocket client = newClientsideSocket(server, clientCallback);
        
        // Sent before waiting for the server side; the later check expects [0, 1, 2] in exactly
        // this order.
        for (int i = 0; i < 3; i++) client.send(newMessage(i));
        
        ClientConnectionOnServer clientOnServer = (ClientConnectionOnServer) serverCallback.waitForClient();

        for (int i = 3; i < 6; i++) server.send(clientOnServer.clientId, newMessage(i));
        
        serverCallback.waitForClient().assertReceivedPayloadsEquals(0, 1, 2);
        clientCallback.assertReceivedPayloadsEquals(3, 4, 5);
    }
    
    @Test
    public void testMultipleClientsPingPong() throws Exception {
        // The server callback is created before the server it must reply through, so the server
        // reaches it later through this reference.
        final AtomicReference<ServersideSocket> serverRef = new AtomicReference<ServersideSocket>();
        ServersideSocket.SocketReceiverCallback serverCallback = new ServersideSocket.SocketReceiverCallback() {
            @Override public void onMessage(String clientId, Message message) {
                try {
                    Object payload = classloadingContext.instantiate(message.getPayload().getAsNewStream());
                    // Replies only to the sending client: a payload "3" is answered with
                    // "3-response", addressed by clientId.
                    serverRef.get().send(clientId, newMessage(payload+"-response"));
                } catch (Exception e) {
                    throw ExceptionUtils.throwRuntime(e);
                }
            }
            @Override public void onNewClient(String clientId) {
            }
            @Override public void onClientDown(String clientId) {
            }
        };
        final ServersideSocket server = newServersideSocket(serverCallback);
        serverRef.set(server);
        
        int numRepetitions = 5;
        // Written from the worker threads, hence a copy-on-write list.
        final List<Throwable> exceptions = new CopyOnWriteArrayList<Throwable>();
        final CountDownLatch latch = new CountDownLatch(numRepetitions);
        // Each iteration starts one task that opens its own client, sends its index as a string
        // and waits for its own reply; for example, task 2 sends "2" and expects exactly
        // ["2-response"].
        for (int i = 0; i < numRepetitions; i++) {
            final String payloadToSend = ""+i;
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        RecordingMessageHandler clientCallback = new RecordingMessageHandler();
                        ClientsideSocket client = newClientsideSocket(server, clientCallback);
                        client.send(newMessage(payloadToSend));
                        clientCallback.assertReceivedPayloadsEquals(payloadToSend+"-response");
                    } catch (Exception e) {
                        exceptions.add(e);
                    } finally {
                        // Counting down in finally means a failed task still releases the latch,
                        // so the main thread waits only for the slowest task or for TIMEOUT.
                        latch.countDown();
                    }
                }});
        }

        // await returns false on timeout instead of throwing. The checks below turn both outcomes
        // into failures and report task exceptions before the count of unfinished tasks.
        latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
        if (!exceptions.isEmpty()) throw ExceptionUtils.toRuntime(exceptions);
        if (latch.getCount() > 0) Assert.fail(latch.getCount() + " did not complete");
    }
    
    private Message newMessage(Object payload) {
        // Serializes with the same context the receivers use to instantiate the payload, and
        // attaches no headers.
        return new BasicMessage(classloadingContext.serialize(payload), new StringKeyValuePair[0]);
    }
    
    private ServersideSocket newServersideSocket(ServersideSocket.SocketReceiverCallback serverCallback) {
        // Registered for disposal before returning; clients reach it only through getAddress,
        // never a fixed port.
        ServersideSocket server = new ServersideSocket(null, 0, serverCallback);
        servers.add(server);
        return server;
    }
    
    private ClientsideSocket newClientsideSocket(ServersideSocket server, MessageHandler messageHandler) throws Exception {
        ClientsideSocket client = new ClientsideSocket(server.getAddress(), messageHandler);
        clients.add(client);
        return client;
    }
    
    /**
     * Records each client connection by id as the server reports it, with one
     * ClientConnectionOnServer per id.
     */
    private class RecordingSocketReceiverCallback implements ServersideSocket.SocketReceiverCallback {
        final Map<String, ClientConnectionOnServer> connections = new HashMap<String, ClientConnectionOnServer>();

        @Override
        public void onNewClient(String clientId) {
            ClientConnectionOnServer state = new ClientConnectionOnServer(clientId);
            connections.put(clientId, state);
        }

        @Override
        public void onClientDown(String clientId) {
            // Relies on onNewClient having run for this id; for an unknown id, get returns null
            // and the call throws NullPointerException.
            connections.get(clientId).isUp = false;
        }

        @Override
        public void onMessage(String clientId, Message message) {
            connections.get(clientId).onMessage(message);
        }
        
        /**
         * Waits until at least one connection is recorded, then returns an arbitrary one. Tests
         * use it with a single client, so it is that client's connection.
         */
        ClientConnectionOnServer waitForClient() {
            waitUtils.assertTrueWithin(TIMEOUT, new Condition() {
                    @Override public Boolean evaluate() {
                        return (connections.size() > 0);
                    }});
            return connections.values().iterator().next();
        }
    }
    
    /**
     * Client-side recorder that keeps each raw message and its deserialized payload in arrival
     * order; isDown is set when the socket reports it is down.
     */
    private class RecordingMessageHandler implements MessageHandler {
        final List<Message> receivedMessages = new CopyOnWriteArrayList<Message>();
        final List<Object> receivedPayloads = new CopyOnWriteArrayList<Object>();
        boolean isDown;

        @Override
        public void onMessage(Message message) {
            receivedMessages.add(message);
            try {
                // A payload that cannot be instantiated is rethrown unchecked from the delivery
                // callback and is not recorded.
                receivedPayloads.add(classloadingContext.instantiate(message.getPayload().getAsNewStream()));
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }

        @Override
        public void onDown() {
            isDown = true;
        }

        void assertReceivedPayloadsEquals(Object ... expected) {
            // Compares with List equality, so order and count both matter: receiving [3, 4] when
            // [3, 4, 5] is expected keeps waiting until TIMEOUT. toString returns the current
            // payloads as text.
            waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Arrays.asList(expected), new Functor<List<Object>>() {
                    @Override
                    public List<Object> evaluate() {
                        return receivedPayloads;
                    }
                    @Override
                    public String toString() {
                        return receivedPayloads.toString();
                    }}));
        }
    }
    
    /**
     * Server-side record for one client: its id, the messages and payloads it sent, and whether
     * the server still considers it up.
     */
    private class ClientConnectionOnServer {
        final String clientId;
        final List<Message> receivedMessages = new CopyOnWriteArrayList<Message>();
        final List<Object> receivedPayloads = new CopyOnWriteArrayList<Object>();
        boolean isUp = true;
        
        ClientConnectionOnServer(String clientId) {
            this.clientId = clientId;
        }
        
        public void onMessage(Message message) {
            receivedMessages.add(message);
            try {
                receivedPayloads.add(classloadingContext.instantiate(message.getPayload().getAsNewStream()));
            } catch (Exception e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        
        /**
         * Waits up to the given timeout for onClientDown to have cleared isUp.
         */
        public void assertClosed(long timeout) {
            waitUtils.assertTrueWithin(timeout, new Condition() {
                    @Override public Boolean evaluate() {
                        return !isUp;
                    }});
        }
        
        void assertReceivedPayloadsEquals(Object ... expected) {
            waitUtils.assertTrueWithin(TIMEOUT, Conditions.EQUALS(Arrays.asList(expected), new Functor<List<Object>>() {
                    @Override
                    public List<Object> evaluate() {
                        return receivedPayloads;
                    }
                    @Override
                    public String toString() {
                        return receivedPayloads.toString();
                    }}));
        }
    }
}
