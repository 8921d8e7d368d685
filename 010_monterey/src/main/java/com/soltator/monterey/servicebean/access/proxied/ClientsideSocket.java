package com.soltator.monterey.servicebean.access.proxied;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.util.Loggers;
import com.soltator.util.proc.CloudsoftThreadFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A client's connection to a {@link ServersideSocket}: sends messages to the server, and passes
 * the messages from the server to its handler (on a thread of its own).
 */
public class ClientsideSocket {

    private static final Logger LOG = Loggers.getLogger(ClientsideSocket.class);

    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    private final Socket socket;
    private final OutputStream out;
    private final MessageHandler messageHandler;
    /**
     * Volatile because dispose may run on any thread while the reader thread reads it, to keep
     * quiet about the failure dispose itself causes.
     */
    private volatile boolean disposed;

    public ClientsideSocket(InetSocketAddress server, MessageHandler messageHandler) throws IOException {
        this.messageHandler = messageHandler;
        // Connects in the constructor; if connecting fails the IOException is thrown and no reader
        // thread starts.
        this.socket = new Socket(server.getAddress(), server.getPort());
        this.out = new BufferedOutputStream(socket.getOutputStream());
        CloudsoftThreadFactory.createThread("client socket reader for "+server, new Runnable() {
            @Override public void run() {
                readMessages();
            }}, true);
    }

    private void readMessages() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            while (true) {
                Message message = serialisation.readMessage(in, null);
                // Null means the stream ended.
                if (message == null) break;
                messageHandler.onMessage(message);
            }
        } catch (IOException e) {
            if (!disposed) LOG.log(Level.INFO, "Connection "+this+" failed", e);
        } finally {
            // Always runs when reading ends, whether the stream ended, failed or the handler
            // threw, so onDown is always called.
            dispose();
            messageHandler.onDown();
        }
    }

    public void send(Message message) throws IOException {
        // Locks the stream so concurrent senders do not interleave the bytes of their messages.
        synchronized (out) {
            serialisation.writeMessage(message, out);
            out.flush();
        }
    }

    public void dispose() {
        disposed = true;
        try {
            socket.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Error closing "+this, e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+socket.getLocalSocketAddress()+"->"+socket.getRemoteSocketAddress()+"]";
    }
}
