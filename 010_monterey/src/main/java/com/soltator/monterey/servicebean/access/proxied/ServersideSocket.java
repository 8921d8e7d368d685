package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A server socket that clients ({@link ClientsideSocket}s) connect to. Each connection gets a
 * client id; the callback is told of each client arriving, sending a message and going, and
 * messages can be sent to one client or to all.
 */
public class ServersideSocket {

    private static final Logger LOG = Loggers.getLogger(ServersideSocket.class);

    /**
     * Client ids are random strings of this length.
     */
    private static final int CLIENT_ID_LENGTH = 8;

    public interface SocketReceiverCallback {
        public void onNewClient(String clientId);

        public void onClientDown(String clientId);

        public void onMessage(String clientId, Message message);
    }

    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    private final SocketReceiverCallback callback;
    private final ServerSocket serverSocket;
    /**
     * Concurrent because the listener thread adds clients while reader threads, send and dispose
     * remove or iterate.
     */
    private final Map<String, ClientConnection> clients = new ConcurrentHashMap<String, ClientConnection>();
    private volatile boolean disposed;

    /**
     * @param address the address to listen on (or null for all of this machine's addresses)
     * @param port the port to listen on (or 0 for any free port)
     */
    public ServersideSocket(InetAddress address, int port, SocketReceiverCallback callback) {
        this.callback = callback;
        try {
            // Backlog 0 takes the default; a null address listens on all addresses.
            serverSocket = new ServerSocket(port, 0, address);
        } catch (IOException e) {
            // Construction fails with a runtime exception if the port cannot be bound.
            throw ExceptionUtils.throwRuntime(e);
        }
        // Listening starts in the constructor, so onNewClient can run on this thread before the
        // constructor returns.
        CloudsoftThreadFactory.createThread("server socket listener for "+getAddress(), new Runnable() {
            @Override public void run() {
                acceptClients();
            }}, true);
    }

    /** the address clients connect to */
    public InetSocketAddress getAddress() {
        InetAddress address = serverSocket.getInetAddress();
        // A wildcard bind is no address a client can connect to, so the local host's address is
        // given instead.
        if (address.isAnyLocalAddress()) {
            try {
                address = InetAddress.getLocalHost();
            } catch (IOException e) {
                throw ExceptionUtils.throwRuntime(e);
            }
        }
        return new InetSocketAddress(address, serverSocket.getLocalPort());
    }

    private void acceptClients() {
        try {
            while (!disposed) {
                // Blocks until a client connects; dispose closes the server socket, which ends
                // this wait with an IOException.
                Socket socket = serverSocket.accept();
                final ClientConnection client = new ClientConnection(StringUtils.makeRandomId(CLIENT_ID_LENGTH), socket);
                // Registered before onNewClient and before its reader starts, so the callback can
                // already send to it.
                clients.put(client.clientId, client);
                callback.onNewClient(client.clientId);
                CloudsoftThreadFactory.createThread("server socket reader for client "+client.clientId, new Runnable() {
                    @Override public void run() {
                        client.readMessages();
                    }}, true);
            }
        } catch (IOException e) {
            // A failure caused by dispose is not logged.
            if (!disposed) LOG.log(Level.WARNING, "Server socket "+this+" failed; no longer accepting clients", e);
        }
    }

    public void send(String clientId, Message message) throws IOException {
        ClientConnection client = clients.get(clientId);
        if (client == null) {
            throw new IOException("Unknown client "+clientId+" at "+this);
        }
        client.send(message);
    }

    /** sends the message to every client; a failed send is logged and the client dropped */
    public void sendToAllClients(Message message) {
        // The live view lets clients be added or dropped while sending.
        for (ClientConnection client : clients.values()) {
            try {
                client.send(message);
            } catch (IOException e) {
                LOG.log(Level.INFO, "Problem sending to client "+client.clientId+" at "+this+"; dropping client", e);
                // Closing also removes the client and tells the callback it went.
                client.close();
            }
        }
    }

    public void dispose() {
        disposed = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Error closing "+this, e);
        }
        // Each close removes the client and calls onClientDown for it.
        for (ClientConnection client : clients.values()) {
            client.close();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+serverSocket.getLocalSocketAddress()+"]";
    }

    private class ClientConnection {
        final String clientId;
        final Socket socket;
        final OutputStream out;

        ClientConnection(String clientId, Socket socket) throws IOException {
            this.clientId = clientId;
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        void readMessages() {
            try {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    Message message = serialisation.readMessage(in, null);
                    if (message == null) break;
                    callback.onMessage(clientId, message);
                }
            } catch (IOException e) {
                if (!disposed) LOG.log(Level.INFO, "Connection to client "+clientId+" at "+ServersideSocket.this+" failed", e);
            } finally {
                // A client whose stream ends or fails is removed and reported down.
                close();
            }
        }

        void send(Message message) throws IOException {
            // Locks the stream so concurrent senders to one client do not interleave their bytes.
            synchronized (out) {
                serialisation.writeMessage(message, out);
                out.flush();
            }
        }

        void close() {
            // Only the close that actually removes the client calls onClientDown, so it fires once
            // even though reader, sendToAllClients and dispose can each close.
            if (clients.remove(clientId) != null) {
                callback.onClientDown(clientId);
            }
            try {
                socket.close();
            } catch (IOException e) {
                LOG.log(Level.FINE, "Error closing connection to client "+clientId, e);
            }
        }
    }
}
