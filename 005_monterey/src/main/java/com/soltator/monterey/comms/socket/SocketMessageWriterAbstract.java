/*
 * Base for writers that send messages over TCP sockets, caching one socket per destination. A send
 * validates and unwraps the destination, reuses a cached socket if it is still usable, and
 * otherwise hands off to the subclass's openSocketAndSend. Writes serialize the message onto the
 * socket while holding the socket's monitor and count the bytes. On a SocketException the cached
 * socket is dropped and the send is retried with the attempt count raised by one. Dispose marks
 * the writer disposed, nulls the connections map and flushes and closes every cached socket.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.MessageWriter;
import com.soltator.monterey.comms.basic.NowhereAddress;
import com.soltator.monterey.comms.simlatency.AddressWithLocation;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.proc.ResourceUsageUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SocketMessageWriterAbstract implements MessageWriter {

    private static final Logger LOG = Loggers.getLogger(SocketMessageWriterAbstract.class);
    /**
     * A buffer of this size wraps the socket stream for each message, so small serialized pieces
     * are combined into fewer socket writes.
     */
    private static final int JAVA_SOCKET_WRITE_BUFFER_SIZE = 1024;

    /**
     * Slow-write warnings are on only when the debug property is enabled; the 50 ms threshold
     * covers the whole send, including any connection opened on the calling thread.
     */
    private static boolean WARN_ON_SLOW_WRITES = CloudsoftSystemProperties.DEBUG.isEnabled();
    private static int SLOW_WRITE_TIME_MILLIS = 50;

    protected final BasicSocketCommunications.CommsDownListener commsDownListener;

    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();
    /**
     * Running total of bytes written across all destinations.
     */
    final AtomicLong bytesOut = new AtomicLong();
    /**
     * Volatile because dispose replaces it with null; concurrent because opener threads and
     * senders access it at the same time.
     */
    private volatile Map<Address, Socket> connections = new ConcurrentHashMap<Address, Socket>();

    SocketMessageWriterAbstract(BasicSocketCommunications.CommsDownListener commsDownListener) {
        this.commsDownListener = commsDownListener;
    }

    protected Map<Address, Socket> getConnections() {
        return connections;
    }

    protected BasicMessageSerialisation getSerialisation() {
        return serialisation;
    }

    @Override
    public void sendMessage(Message message, Address destination) {
        // Kept so the listener is told the address exactly as the caller gave it, including any
        // location wrapper.
        Address origDestination = destination;
        if (disposed) {
            throw new IllegalStateException("writer is disposed");
        }

        if (destination instanceof AddressWithLocation) {
            destination = ((AddressWithLocation)destination).getWrappedAddress();
        }
        if (!(destination instanceof SocketAddress)) {
            if (destination instanceof NowhereAddress) {
                // destination is just telling us to go to /dev/null
                // pretend this is not an error; return silently 
                return;
            } else {
                throw new IllegalArgumentException("Specified address is not a valid TCP/IP address: "+destination);
            }
        }
        
        // Zero when warnings are off; the later check is guarded by the same flag.
        long sendStartTime = WARN_ON_SLOW_WRITES ? System.currentTimeMillis() : 0;
        try {
            sendInternal(message, destination, 0);
        } catch (IOException e) {
            // Only IOExceptions notify the listener here; other failures are wrapped without
            // notification.
            if (commsDownListener != null) commsDownListener.commsDown(origDestination);
            throw new CommsException(this+" failed to send message "+message+" to destination "+destination+": "+e, destination, e);
        } catch (NullPointerException e) {
            // After dispose the connections map is null, so a lookup racing with dispose throws
            // NullPointerException; that case is reported as disposal.
            if (disposed) {
                throw new IllegalStateException(this+" writer is disposed");
            } else {
                throw e;
            }
        } catch (Throwable t) {
            throw new CommsException(this+" failed to send message "+message+" to destination "+destination, destination, t);
        }

        if (WARN_ON_SLOW_WRITES && System.currentTimeMillis() - sendStartTime > SLOW_WRITE_TIME_MILLIS) {
            LOG.warning("took "+TimeUtils.makeTimeString(System.currentTimeMillis() - sendStartTime)+" to send to "+destination);
        }
    }
    
    private void sendInternal(Message message, Address destination, int previousAttempts) throws IOException {
        if (previousAttempts > 0) {
            // Each tenth retry is logged at INFO: previousAttempts 10 logs "attempt #11" at INFO,
            // while 11 logs at FINE.
            LOG.log(previousAttempts % 10 == 0 ? Level.INFO : Level.FINE, "attempt #" + (previousAttempts+1) + " sending to " + destination);
        }

        Socket socket = findExistingValidSocket(destination);
        if (socket == null) {
            openSocketAndSend(message, destination, previousAttempts);
        } else {
            sendViaSocket(message, destination, socket, previousAttempts);
        }
    }

    protected Socket findExistingValidSocket(Address destination) {
        // An unusable socket is ignored rather than removed; it stays in the map until a new
        // socket for the destination replaces it.
        Socket socket = connections.get(destination);
        socket = resetSocketIfInvalid(socket);
        return socket;
    }

    protected abstract void openSocketAndSend(Message message, Address destination, int previousAttempts) throws IOException;

    /**
     * Transmits messages over sockets.
     * 
     * On a {@link SocketException}, will renew and try again.
     */
    protected void sendViaSocket(Message message, Address destination, Socket socket, int previousAttempts) throws IOException {
        if (LOG.isLoggable(Level.FINER)) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.finest(this+" sending message to "+destination+", message "+message+", "+
                        "mem "+ResourceUsageUtils.getMemoryUsageString()+", "+
                        "total gc "+ResourceUsageUtils.getGarbageCollectionInfo());
            } else {
                LOG.finer(this+" sending message to "+destination+", payload size "+message.getPayload().getLength());
            }
        }
        // After dispose the message is dropped without error.
        if (disposed) {
            return;
        }
        try {
            // Locking on the socket stops concurrent senders to one destination from interleaving
            // their message bytes.
            synchronized(socket) {
                if (LOG.isLoggable(Level.FINEST)) {
                    // write fully to a buffer first so the total size can be logged
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); 
                    serialisation.writeMessage(message, out);
                    socket.getOutputStream().write(out.toByteArray());
                    socket.getOutputStream().flush();
                    bytesOut.addAndGet(out.size());

                    Object obj;
                    // An empty payload is logged as null; otherwise the payload is deserialized
                    // only for the log line, with failures shown as text.
                    if (message.getPayload().getLength() == 0) {
                        obj = null;
                    } else {
                        try {
                            obj = ClassLoadingContext.Defaults.getDefaultClassLoadingContext().instantiate(message.getPayload().getAsNewStream());
                        } catch (Exception e) {
                            obj = "(UNLOADABLE; reason: "+e+")";
                        }
                    }
                    
                    LOG.finest(this+" sent message "+message+" to "+destination+", total size "+out.toByteArray().length+" object "+obj);
                } else {
                    OutputStream bout = socket.getOutputStream();
                    // The wrapper is flushed but never closed, so the underlying socket stays open
                    // for later messages.
                    bout = new BufferedOutputStream(bout, JAVA_SOCKET_WRITE_BUFFER_SIZE);
                    bytesOut.addAndGet(serialisation.writeMessage(message, bout));
                    bout.flush();
                    
                    if (LOG.isLoggable(Level.FINER)) LOG.finer(this+" sent message "+message+" to "+destination);
                }
            }
        } catch (SocketException f) {
            LOG.log(Level.WARNING, "SocketException received, sending to "+destination + "; will renew.  Error: "+f.getMessage(), f);
            try {
                // Removing the cached socket makes the retried lookup miss, so sendInternal opens
                // a fresh connection.
                connections.remove(destination);
                sendInternal(message, destination, previousAttempts+1);
            } catch (IOException e) {
                // A failed retry is rethrown as an unchecked CommsException, which sendMessage
                // wraps again without notifying the listener.
                throw new CommsException(this+" failed to create socket to  destination "+destination+" for message "+message+": "+e, destination, e);
            }
        }
    }

    /**
     * Used by the blocking path; the socket is registered before the message is sent.
     */
    protected Socket openSocket(Message message, Address destination) {
        try {
            Socket socket = createSocket(destination);
            connections.put(destination, socket);
            return socket;
        } catch (IOException e) {
            throw new CommsException(this+" failed to create socket to  destination "+destination+" for message "+message+": "+e, destination, e);
        }
    }

    private Socket resetSocketIfInvalid(Socket socket) {
        if (socket != null) {
            // A socket is usable only if it is connected, not closed and neither direction is shut
            // down; otherwise null tells the caller to open a new one.
            if (!(socket.isConnected() && !socket.isClosed() && !socket.isOutputShutdown() && !socket.isInputShutdown())) {
                // socket needs to be renewed
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.info(this+" resetting disconnected socket "+socket+
                            "; connected="+socket.isConnected()+
                            "; closed="+socket.isClosed()+
                            "; outputShutdown="+socket.isOutputShutdown()+
                            "; inputShutdown="+socket.isInputShutdown());
                }
                return null;
            }
        }
        return socket;
    }

    protected Socket createSocket(Address destination) throws IOException {
        // Relies on sendMessage having already checked and unwrapped the address; any other
        // address type fails with ClassCastException.
        SocketAddress tcpIpAddress = (SocketAddress) destination;
        InetSocketAddress socketAddress = tcpIpAddress.getInetSocketAddress();
        Socket socket = new Socket(socketAddress.getAddress(), socketAddress.getPort());
        
        LOG.fine(this+" opened new socket "+socket);

        // disable Nagle's algorithm, which buffers on the client, for minimising latency
        socket.setTcpNoDelay(true);
        
        // aim to keep the socket alive
        socket.setKeepAlive(true);

        // prefer low latency, then bandwidth, over short connection time
        socket.setPerformancePreferences(0, 2, 1);
        
        return socket;
    }

    @Override
    public String toString() {
        Map<Address, Socket> conn = connections;
        // The local copy lets a dispose racing with this call show "disposed" instead of failing.
        return ThreadStack.getSimpleClassName(getClass())+"@"+hashCode()+"["+(conn == null ? "disposed" : conn.size()+" connections")+"]";
    }

    /**
     * Volatile so sending and opener threads see disposal promptly.
     */
    protected volatile boolean disposed = false;

    @Override
    public void dispose() {
        // Repeat calls return without doing anything.
        if (disposed) {
            return;
        } else {
            disposed = true;
        }
        
        // Nulling the field first makes new lookups fail, while the loop closes the snapshot taken
        // just before.
        Map<Address, Socket> conn = connections;
        connections = null;
        for (Socket s : conn.values()) {
            try {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("disposing "+this+" connection to "+s);
                s.getOutputStream().flush();
                s.getOutputStream().close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error flushing socket "+s+" in "+this+": "+e, e);
            } finally {
                // Runs even when flushing fails, so every socket is closed.
                try {
                    s.close();
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("disposed "+this+" connection to "+s);
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Error closing socket "+s+" in "+this+": "+e, e);
                }
            }            
        }
    }
}
