package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AMQP 0-8 broker (the RabbitMQ server of the time) that the AMQP comms talk to
 * with their 0-8 client. Today's RabbitMQ no longer speaks 0-8, and the 0-8 of the embeddable
 * Java brokers differs on the wire (their basic.consume carries an extra arguments table).
 * <p>
 * It speaks the 0-8 frames the comms use: PLAIN login of one user, one virtual host, channels,
 * direct exchanges, queues, bindings and unbindings, consumers (round robin per queue, no acks)
 * and publishing; a message routed to a queue with no consumer waits there. Anything else closes
 * the channel with 540 (not implemented); unknown exchanges and queues close it with 404.
 * <p>
 * Run: java standin.AmqpBrokerStandIn port [user password]   (listens on 127.0.0.1; guest/guest
 * by default). The AMQP comms reach it with -Dcom.soltator.monterey.amqp.hosts=127.0.0.1:port.
 */
public class AmqpBrokerStandIn {

    private static final int FRAME_METHOD = 1, FRAME_HEADER = 2, FRAME_BODY = 3, FRAME_HEARTBEAT = 8;
    private static final int FRAME_END = 0xCE;
    private static final int FRAME_MAX = 131072;

    private final ServerSocket server;
    private final String user;
    private final String password;
    private final Map<String, Map<String, List<String>>> exchanges = new HashMap<String, Map<String, List<String>>>();
    private final Map<String, Queue> queues = new HashMap<String, Queue>();
    private final List<Socket> sockets = new ArrayList<Socket>();

    public AmqpBrokerStandIn(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "amqp-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        synchronized (sockets) {
            for (Socket s : sockets) s.close();
        }
    }

    public static void main(String[] args) throws Exception {
        AmqpBrokerStandIn broker = new AmqpBrokerStandIn(Integer.parseInt(args[0]), args.length > 2 ? args[1] : "guest", args.length > 2 ? args[2] : "guest");
        System.out.println("AMQP 0-8 broker listening on 127.0.0.1:" + broker.getPort());
        Thread.sleep(Long.MAX_VALUE);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                synchronized (sockets) {
                    sockets.add(socket);
                }
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        new Connection(socket).run();
                    }
                }, "amqp-stand-in-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** A queue: waiting messages, and its consumers served in turn. */
    private static class Queue {
        final LinkedList<byte[][]> messages = new LinkedList<byte[][]>();
        final List<Consumer> consumers = new ArrayList<Consumer>();
        int next = 0;
    }

    private static class Consumer {
        final Connection connection;
        final int channel;
        final String tag;
        long deliveryTag = 0;
        Consumer(Connection connection, int channel, String tag) {
            this.connection = connection;
            this.channel = channel;
            this.tag = tag;
        }
    }

    /** One client connection; its thread reads the frames, and deliveries write to it from any thread. */
    private class Connection {
        private final Socket socket;
        private final DataOutputStream out;
        private final List<Consumer> myConsumers = new ArrayList<Consumer>();
        private int consumerCount = 0;
        // a publish waiting for its header and body: channel -> {exchange, routing key}
        private final Map<Integer, String[]> publishing = new HashMap<Integer, String[]>();
        private final Map<Integer, byte[]> headers = new HashMap<Integer, byte[]>();
        private final Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
        private final Map<Integer, Long> bodySizes = new HashMap<Integer, Long>();

        Connection(Socket socket) {
            this.socket = socket;
            DataOutputStream o = null;
            try {
                o = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                // reported when reading
            }
            this.out = o;
        }

        void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[8];
                in.readFully(header);
                if (!new String(header, 0, 4, StandardCharsets.US_ASCII).equals("AMQP") || header[6] != 8 || header[7] != 0) {
                    out.write(new byte[] {'A', 'M', 'Q', 'P', 1, 1, 8, 0});
                    return;
                }
                Args start = new Args();
                start.octet(8).octet(0).table().longstr("PLAIN").longstr("en_US");
                sendMethod(0, 10, 10, start);
                while (true) {
                    int type = in.readUnsignedByte();
                    int channel = in.readUnsignedShort();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    if (in.readUnsignedByte() != FRAME_END) throw new IOException("bad frame end");
                    if (type == FRAME_METHOD) {
                        if (!method(channel, new Reader(payload))) return;
                    } else if (type == FRAME_HEADER) {
                        Reader r = new Reader(payload);
                        r.shortInt();
                        r.shortInt();
                        long size = r.longlong();
                        headers.put(channel, payload);
                        bodySizes.put(channel, size);
                        bodies.put(channel, new ByteArrayOutputStream());
                        if (size == 0) published(channel);
                    } else if (type == FRAME_BODY) {
                        bodies.get(channel).write(payload);
                        if (bodies.get(channel).size() >= bodySizes.get(channel)) published(channel);
                    } else if (type != FRAME_HEARTBEAT) {
                        throw new IOException("unknown frame type " + type);
                    }
                }
            } catch (EOFException e) {
                // client went away
            } catch (IOException e) {
                // client went away or sent garbage
            } finally {
                synchronized (AmqpBrokerStandIn.this) {
                    for (Queue q : queues.values()) q.consumers.removeAll(myConsumers);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }

        /** Handles one method; false when the connection is to end. */
        private boolean method(int channel, Reader r) throws IOException {
            int classId = r.shortInt();
            int methodId = r.shortInt();
            int id = classId * 1000 + methodId;
            switch (id) {
            case 10011: { // connection.start-ok
                r.table();
                String mechanism = r.shortstr();
                String[] response = r.longstr().split("\u0000", -1);
                if (!"PLAIN".equals(mechanism) || response.length != 3 || !response[1].equals(user) || !response[2].equals(password)) {
                    sendMethod(0, 10, 60, new Args().shortInt(403).shortstr("ACCESS_REFUSED - login refused").shortInt(10).shortInt(11));
                    return false;
                }
                sendMethod(0, 10, 30, new Args().shortInt(0).longInt(FRAME_MAX).shortInt(0));
                return true;
            }
            case 10031: // connection.tune-ok
                return true;
            case 10040: // connection.open
                sendMethod(0, 10, 41, new Args().shortstr(""));
                return true;
            case 10060: // connection.close
                sendMethod(0, 10, 61, new Args());
                return false;
            case 10061: // connection.close-ok
                return false;
            case 20010: // channel.open
                sendMethod(channel, 20, 11, new Args());
                return true;
            case 20040: // channel.close
                closeChannel(channel);
                sendMethod(channel, 20, 41, new Args());
                return true;
            case 20041: // channel.close-ok
                return true;
            case 40010: { // exchange.declare
                r.shortInt();
                String exchange = r.shortstr();
                String type = r.shortstr();
                boolean nowait = (r.octet() & 16) != 0;
                if (!"direct".equals(type)) {
                    channelError(channel, 540, "NOT_IMPLEMENTED - exchange type " + type, classId, methodId);
                    return true;
                }
                synchronized (AmqpBrokerStandIn.this) {
                    if (!exchanges.containsKey(exchange)) exchanges.put(exchange, new HashMap<String, List<String>>());
                }
                if (!nowait) sendMethod(channel, 40, 11, new Args());
                return true;
            }
            case 50010: { // queue.declare
                r.shortInt();
                String queue = r.shortstr();
                boolean nowait = (r.octet() & 16) != 0;
                int messages, consumers;
                synchronized (AmqpBrokerStandIn.this) {
                    Queue q = queues.get(queue);
                    if (q == null) queues.put(queue, q = new Queue());
                    messages = q.messages.size();
                    consumers = q.consumers.size();
                }
                if (!nowait) sendMethod(channel, 50, 11, new Args().shortstr(queue).longInt(messages).longInt(consumers));
                return true;
            }
            case 50020: // queue.bind
            case 50050: { // queue.unbind
                r.shortInt();
                String queue = r.shortstr();
                String exchange = r.shortstr();
                String key = r.shortstr();
                boolean nowait = id == 50020 && (r.octet() & 1) != 0;
                synchronized (AmqpBrokerStandIn.this) {
                    Map<String, List<String>> bindings = exchanges.get(exchange);
                    if (bindings == null || !queues.containsKey(queue)) {
                        channelError(channel, 404, "NOT_FOUND - no exchange '" + exchange + "' or queue '" + queue + "'", classId, methodId);
                        return true;
                    }
                    List<String> bound = bindings.get(key);
                    if (bound == null) bindings.put(key, bound = new ArrayList<String>());
                    if (id == 50020) {
                        if (!bound.contains(queue)) bound.add(queue);
                    } else {
                        bound.remove(queue);
                    }
                }
                if (!nowait) sendMethod(channel, 50, methodId + 1, new Args());
                return true;
            }
            case 60020: { // basic.consume
                r.shortInt();
                String queue = r.shortstr();
                String tag = r.shortstr();
                boolean nowait = (r.octet() & 8) != 0;
                if (tag.length() == 0) tag = "amq.ctag-" + (++consumerCount);
                Consumer consumer = new Consumer(this, channel, tag);
                synchronized (AmqpBrokerStandIn.this) {
                    Queue q = queues.get(queue);
                    if (q == null) {
                        channelError(channel, 404, "NOT_FOUND - no queue '" + queue + "'", classId, methodId);
                        return true;
                    }
                    myConsumers.add(consumer);
                    if (!nowait) sendMethod(channel, 60, 21, new Args().shortstr(tag));
                    q.consumers.add(consumer);
                    while (!q.messages.isEmpty()) deliver(q, q.messages.removeFirst());
                }
                return true;
            }
            case 60040: { // basic.publish
                r.shortInt();
                String exchange = r.shortstr();
                String key = r.shortstr();
                publishing.put(channel, new String[] {exchange, key});
                return true;
            }
            default:
                channelError(channel, 540, "NOT_IMPLEMENTED - method " + classId + "." + methodId, classId, methodId);
                return true;
            }
        }

        private void published(int channel) throws IOException {
            String[] target = publishing.remove(channel);
            byte[][] message = {target[0].getBytes(StandardCharsets.UTF_8), target[1].getBytes(StandardCharsets.UTF_8), headers.remove(channel), bodies.remove(channel).toByteArray()};
            synchronized (AmqpBrokerStandIn.this) {
                Map<String, List<String>> bindings = exchanges.get(target[0]);
                if (bindings == null) {
                    channelError(channel, 404, "NOT_FOUND - no exchange '" + target[0] + "'", 60, 40);
                    return;
                }
                List<String> bound = bindings.get(target[1]);
                if (bound == null) return;
                for (String queue : bound) {
                    Queue q = queues.get(queue);
                    if (q.consumers.isEmpty()) {
                        q.messages.add(message);
                    } else {
                        deliver(q, message);
                    }
                }
            }
        }

        private void closeChannel(int channel) {
            synchronized (AmqpBrokerStandIn.this) {
                for (Queue q : queues.values()) {
                    for (Consumer c : new ArrayList<Consumer>(q.consumers)) {
                        if (c.connection == this && c.channel == channel) q.consumers.remove(c);
                    }
                }
            }
        }

        private void channelError(int channel, int code, String text, int classId, int methodId) throws IOException {
            closeChannel(channel);
            sendMethod(channel, 20, 40, new Args().shortInt(code).shortstr(text).shortInt(classId).shortInt(methodId));
        }

        void sendMethod(int channel, int classId, int methodId, Args args) throws IOException {
            Args payload = new Args().shortInt(classId).shortInt(methodId);
            payload.out.write(args.bytes.toByteArray());
            synchronized (this) {
                frame(FRAME_METHOD, channel, payload.bytes.toByteArray());
                out.flush();
            }
        }

        /** Sends the message to the consumer: deliver method, the publisher's content header, the body. */
        void send(Consumer c, byte[][] message) throws IOException {
            Args deliver = new Args().shortInt(60).shortInt(60).shortstr(c.tag).longlong(++c.deliveryTag).octet(0)
                    .shortstr(new String(message[0], StandardCharsets.UTF_8)).shortstr(new String(message[1], StandardCharsets.UTF_8));
            synchronized (this) {
                frame(FRAME_METHOD, c.channel, deliver.bytes.toByteArray());
                frame(FRAME_HEADER, c.channel, message[2]);
                byte[] body = message[3];
                for (int i = 0; i < body.length; i += FRAME_MAX - 8) {
                    byte[] part = new byte[Math.min(FRAME_MAX - 8, body.length - i)];
                    System.arraycopy(body, i, part, 0, part.length);
                    frame(FRAME_BODY, c.channel, part);
                }
                out.flush();
            }
        }

        private void frame(int type, int channel, byte[] payload) throws IOException {
            out.writeByte(type);
            out.writeShort(channel);
            out.writeInt(payload.length);
            out.write(payload);
            out.writeByte(FRAME_END);
        }
    }

    /** Gives the message to the queue's next consumer; one whose connection is gone is dropped. */
    private void deliver(Queue q, byte[][] message) {
        while (!q.consumers.isEmpty()) {
            Consumer c = q.consumers.get(q.next++ % q.consumers.size());
            try {
                c.connection.send(c, message);
                return;
            } catch (IOException e) {
                q.consumers.remove(c);
            }
        }
        q.messages.add(message);
    }

    /** Writes method arguments in AMQP 0-8 encoding (bits are written by the caller as one octet). */
    private static class Args {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Args octet(int v) throws IOException { out.writeByte(v); return this; }
        Args shortInt(int v) throws IOException { out.writeShort(v); return this; }
        Args longInt(int v) throws IOException { out.writeInt(v); return this; }
        Args longlong(long v) throws IOException { out.writeLong(v); return this; }
        Args shortstr(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeByte(b.length);
            out.write(b);
            return this;
        }
        Args longstr(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
            return this;
        }
        Args table() throws IOException { out.writeInt(0); return this; }
    }

    /** Reads method arguments in AMQP 0-8 encoding. */
    private static class Reader {
        final DataInputStream in;
        Reader(byte[] payload) {
            in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
        }
        int octet() throws IOException { return in.readUnsignedByte(); }
        int shortInt() throws IOException { return in.readUnsignedShort(); }
        long longlong() throws IOException { return in.readLong(); }
        String shortstr() throws IOException {
            byte[] b = new byte[in.readUnsignedByte()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
        String longstr() throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
        void table() throws IOException {
            in.skipBytes(in.readInt());
        }
    }
}
