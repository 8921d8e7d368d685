/*
 * Accepts TCP connections on one server port and turns the byte stream from each connection into
 * Message objects for the comms layer. A listener thread loops on accept() and starts one child
 * reader per connection; each child decodes messages with the shared BasicMessageSerialisation and
 * passes each one to addMessage. addMessage offers a message first to a one-shot response
 * correlator, then to a persistent unqueued consumer, and otherwise queues it for nextMessage().
 * The volatile disposed flag is shared by all these threads: dispose() sets it before closing
 * sockets, so the I/O errors that the closing causes are ignored rather than rethrown.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicMessageSerialisation;
import com.soltator.monterey.comms.basic.MessageReader;
import com.soltator.monterey.comms.simlatency.AddressWithLocation;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ResourceUsageUtils;
import com.soltator.util.proc.ThreadStack;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server-side socket reader.
 * <p>
 * Binds to the given address and starts a new listener for that port.
 * <p>
 * When it gets a new incoming socket, it creates a thread to read from that socket.
 * The child-thread re-reads messages in a loop, and passes them to the comms layer.
 * The parent-thread continues to listen for accept on the given port, and creates more sockets for that. 
 */
public class SocketMessageReader implements MessageReader {

    private static final Logger LOG = Loggers.getLogger(SocketMessageReader.class);
    
    /** Whether to attach a SocketBackstamp (source and destination) to each message read. */
    public static boolean INCLUDE_BACKSTAMPS = false;
    
    /** Size of the buffer wrapping each socket input stream. */
    private static final int JAVA_BUFFER_SOCKET_INPUT_SIZE = 1024;

    public static final int MAX_READER_MESSAGE_QUEUE_LENGTH = 0;
    
    /** How often (in millis) nextMessage() wakes up to check whether this reader was disposed. */
    private static final int NEXT_MESSAGE_WAKEUP_PERIOD = 1000;
    
    /**
     * Bound to the wildcard address, so it accepts on every local interface whatever address was
     * passed to the constructor.
     */
    private final ServerSocket serverSocket;
    
    /**
     * A single instance, used by every child reader thread to decode its own connection's stream.
     */
    private final BasicMessageSerialisation serialisation = new BasicMessageSerialisation();

    /**
     * The address reported to others: the given or preferred local IPv4 address, with the port the
     * server socket actually bound.
     */
    private final SocketAddress socketAddress;
    
    /**
     * Unbounded FIFO of messages that no correlator or unqueued consumer claimed; drained by
     * nextMessage.
     */
    private final BlockingQueue<Message> incomingMessages = new LinkedBlockingQueue<Message>();
    
    /**
     * Used as a plain collection; compound find-and-remove steps synchronize on it, and its
     * iteration is in insertion order.
     */
    private final Collection<ResponseCorrelator> expectedResponses = new LinkedBlockingQueue<ResponseCorrelator>();

    /**
     * Never removed from in this class; it is iterated without a lock, which is allowed because
     * LinkedBlockingQueue iterators are weakly consistent and do not throw on concurrent adds.
     */
    private final Collection<FilteredMessageConsumer> unqueuedMessageConsumers = new LinkedBlockingQueue<FilteredMessageConsumer>();

    /**
     * Read by the listener and child threads after an I/O failure to tell whether the failure came
     * from dispose closing their socket.
     */
    private volatile boolean disposed = false;

    //  readers of accepted connections; disposed together with this reader
    private final List<SocketChildReader> children = new ArrayList<SocketChildReader>();
    
    /**
     * Listens to incoming connections on the given address:port.
     * Passes messages from that connection into this comms.
     * A non-positive port binds to any free port.
     */
    public SocketMessageReader(@Nullable("to use any address") InetAddress address, int port) {
        // Used only for the reported SocketAddress; it does not affect which interface the socket
        // binds.
        final InetAddress realAddress = (address != null) ? address : NetworkUtil.findPreferredLocalIp4();
        try {
            //  a backlog of 0 means the default backlog is used
            this.serverSocket = new ServerSocket((port > 0) ? port : 0, 0);
            
            this.socketAddress = new SocketAddress(realAddress, serverSocket.getLocalPort());
            if (LOG.isLoggable(Level.FINE)) LOG.fine("opening new SocketMessageReader on port "+port+", on "+socketAddress);
            // Started only after socketAddress is set, because the listener's log and thread name
            // read the bound port.
            new SocketServerReader().start();
        
        } catch (IOException e) {
            // Any bind failure, such as a port already in use, surfaces as an unchecked
            // CommsException.
            throw new CommsException("Failed to create reader on port "+port+": " + e, e);
        }
    }

    /**
     * Listens to incoming connections on the given address.
     * Passes messages from that connection into this comms.
     */
    public SocketMessageReader(@Nullable("to use any address") SocketAddress address) {
        // A null address gives a null InetAddress and port 0, meaning the preferred local IP and
        // any free port.
        this(address == null ? null : address.getInetSocketAddress().getAddress(), 
             address == null ? 0 : address.getInetSocketAddress().getPort());
    }

    @Override
    public SocketAddress getAddress() {
        return socketAddress;
    }
    
    /**
     * The number of messages currently in the queue for processing
     */
    public int getIncomingQueueLength() {
        return incomingMessages.size();
    }
    
    /**
     * Dispatch order: a matching response correlator is removed and its callback gets the message;
     * otherwise the first matching unqueued consumer gets it and stays registered; otherwise it is
     * queued. Each message reaches exactly one of these. For example, a reply that matches both a
     * correlator and a consumer goes only to the correlator. Runs on the calling child thread, so
     * callbacks and consumers block further reads from that connection until they return.
     */
    public void addMessage(Message msg) {
        ResponseCorrelator correlator = removeMatchingCorrelator(msg);
        if (correlator != null) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Inbound message matches response-correlator: msg="+msg+"; correlator="+correlator);
            correlator.callback.onSuccess(msg);
            return;
        }

        FilteredMessageConsumer consumer = findMatchingUnqueuedConsumer(msg);
        if (consumer != null) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Inbound message matches unqueued-consumer: msg="+msg+"; correlator="+correlator);
            consumer.consumer.consume(msg);
            return;
        }
        
        // LinkedBlockingQueue.add on an unbounded queue does not fail for lack of space.
        incomingMessages.add(msg);
    }
    
    @Override
    public String toString() {
        return SocketMessageReader.class.getSimpleName()+"["+getAddress()+"]";
    }
    
    private class SocketServerReader implements Runnable {
        
        @Override
        public void run() {
            try {
                // Closing the server socket in dispose ends this loop, since accept() then throws
                // and the outer catch runs.
                while (serverSocket.isBound() && !serverSocket.isClosed()) {
                    
                    //  accept() blocks until a connection arrives; each new connection
                    //  gets its own child reader thread, then we go back to accepting.
                    Socket newConnection = serverSocket.accept();
                    
                    if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" spawning new reader for new connection on "+newConnection);  
                    try {
                        // The child constructor's IOException, thrown when this reader is already
                        // disposed, is not caught here; it leaves the loop through the outer
                        // catch, which returns quietly because disposed is set.
                        new SocketChildReader(newConnection).start();
                    } catch (CommsException e) {
                        // one bad connection does not stop this listener accepting others
                        LOG.log(Level.WARNING, this+" failed to set up reader for new connection on "+newConnection+": "+e, e);
                    }
                }
            } catch (IOException e) {
                // A failure after dispose is the expected result of closing the server socket; any
                // other failure ends the listener with a CommsException on its own thread.
                if (disposed) {
                    return;
                } else {
                    throw new CommsException("Failed to start socket connection: "+e, e);
                }
            }
        }
        
        public void start() {
            // Named after the bound port so the listener can be told apart in thread dumps.
            CloudsoftThreadFactory.createThread("main socket listener for port "+serverSocket.getLocalPort(), this, true);
        }
    }
    
    /**
     * Reads messages from one accepted connection, on its own thread.
     */
    private class SocketChildReader implements Runnable {
        /**
         * Set once under the children lock and read by both this reader's thread and dispose.
         */
        Socket clientSocket; 
        /**
         * Null until start(); dispose interrupts it only when set.
         */
        Thread t;
        
        /**
         * @param clientSocket the socket from which to read messages
         * @throws IOException if this reader is already disposed
         */
        public SocketChildReader(Socket clientSocket) throws IOException {
            // Registration and the disposed check share the lock that dispose holds while closing
            // children, so a connection accepted during dispose is either added in time to be
            // closed or rejected here.
            synchronized (children) {
                if (disposed) {
                    throw new IOException("server is shutdown");
                }
                
                this.clientSocket = clientSocket;
                children.add(this);
            }

            try {
                // disable nagel's algorithm so that effectively flush is called after every message
                clientSocket.setTcpNoDelay(true);
                // Keep-alive lets the OS detect a silently dead peer, so a blocked read eventually
                // fails instead of waiting forever.
                clientSocket.setKeepAlive(true);
                
                // prefer low latency, then high bandwidth, over short connection time
                clientSocket.setPerformancePreferences(0, 2, 1);
            } catch (SocketException e) {
                // This child stays in children and its socket is not closed here; dispose is
                // closing the registered children anyway.
                if (disposed) {
                    throw new IOException("server is shutdown", e);
                }
                // Deregistered before closing so a later dispose does not try to close it again.
                synchronized (children) {
                    children.remove(this);
                }
                try {
                    clientSocket.close();
                } catch (IOException e2) {
                    // the configuration failure is reported below
                }
                // Unlike the disposed case, this is a CommsException, which the accept loop
                // catches and logs before accepting the next connection.
                throw new CommsException("Failed to configure socket", e);
            }
        }
        
        public void start() {
            assert t==null : "already started";
            // The thread name records the server port, so all children of one reader share a
            // naming prefix.
            t = CloudsoftThreadFactory.createThread("child socket listener spawned from "+serverSocket.getLocalPort(), this, true);
        }
        
        @Override
        public void run() {
            // Both endpoints are captured before reading, so the peer address is still available
            // for error reports after the socket is closed.
            InetSocketAddress socketSource = new InetSocketAddress(clientSocket.getInetAddress(), clientSocket.getPort());
            InetSocketAddress socketDestination = new InetSocketAddress(clientSocket.getLocalAddress(), clientSocket.getLocalPort());
            Exception problem = null;
            try {
                InputStream clientIn = clientSocket.getInputStream();
                // Buffering lets the deserialiser read small fields without a socket call for each
                // one.
                clientIn = new BufferedInputStream(clientIn, JAVA_BUFFER_SOCKET_INPUT_SIZE);

                while (true) {
                    // A backstamp with peer and local endpoints is built per message only when the
                    // static flag is on; otherwise null is passed.
                    Message m = serialisation.readMessage(clientIn, 
                            (INCLUDE_BACKSTAMPS) ? new SocketBackstamp(new SocketAddress(socketSource), new SocketAddress(socketDestination)) : null);
                    
                    // A null from readMessage is treated as the peer closing the stream cleanly,
                    // which ends the loop and goes to the normal-close path below.
                    if (m == null) {
                        if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" detected normal termination (null message)");
                        break;
                        
                    } else {
                        if (LOG.isLoggable(Level.FINER)) {
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.finest(this+" read message "+m+", "
                                        + "mem "+ResourceUsageUtils.getMemoryUsageString()+", "
                                        + "total gc "+ResourceUsageUtils.getGarbageCollectionInfo());
                            } else {
                                LOG.finer(this+" read message "+m);
                            }
                        }
                        addMessage(m);
                    }
                }
                
            } catch (Exception e) {
                // Here problem is set before close, so a failing close never replaces the original
                // exception and problemSetDuringClose stays false.
                boolean problemSetDuringClose = false;
                try {
                    problem = e;
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine(this + " closing" + (problem != null ? " (problem " + problem + ")" : ""));
                    // TODO Not waiting until outstanding reads are complete before closing the socket
                    clientSocket.close();
                } catch (IOException e2) {
                    if (problem == null) {
                        problemSetDuringClose = true;
                        problem = e2;
                    }
                }

                // After dispose, a read failure is what closing the socket is expected to cause,
                // so it is swallowed instead of being reported as a connection fault.
                if (disposed) {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine(this + " after closing had problems (ignoring because disposed): " + problem);
                    return;
                } else if (problem != null) {
                    if (LOG.isLoggable(Level.FINE))
                        LOG.fine(this + " had problems " + (problemSetDuringClose ? "during close " : "")
                                + "(closed and rethrowing): " + problem);
                    // Wrapping with the peer address lets whoever handles this thread's uncaught
                    // exceptions see which connection failed.
                    throw new CommsException(new SocketAddress(socketSource), problem);
                }
                return;

            } catch (Throwable t) {
                boolean problemSetDuringClose = false;
                try {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" closing" + (problem != null ? " (problem "+problem+")" : ""));
                    // TODO Not waiting until outstanding reads are complete before closing the socket
                    clientSocket.close();
                } catch (IOException e2) {
                    if (problem == null) {
                        problemSetDuringClose = true;
                        problem = e2;
                    }
                }
    
                if (disposed) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" after closing had problems (ignoring because disposed): "+problem);
                    return;
                } else if (problem != null) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine(this+" had problems " + (problemSetDuringClose ? "during close " : "") + "(closed and rethrowing): "+problem);
                    throw new CommsException(new SocketAddress(socketSource), problem);
                }
                throw t;
            }

            // read returned null: the connection was ended normally, so close our side too

            boolean problemSetDuringClose = false;
            try {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine(this + " closing" + (problem != null ? " (problem " + problem + ")" : ""));
                // TODO Not waiting until outstanding reads are complete before closing the socket
                clientSocket.close();
            } catch (IOException e2) {
                if (problem == null) {
                    problemSetDuringClose = true;
                    problem = e2;
                }
            }

            // If dispose ran while the stream was ending, any close failure is ignored.
            if (disposed) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine(this + " after closing had problems (ignoring because disposed): " + problem);
                return;
            } else if (problem != null) {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine(this + " had problems " + (problemSetDuringClose ? "during close " : "")
                            + "(closed and rethrowing): " + problem);

                throw new CommsException(new SocketAddress(socketSource), problem);
            }
        }
        
        /**
         * Closing the socket makes a read blocked in readMessage throw, which ends this child's
         * loop; the interrupt runs in finally so it happens even if close fails.
         */
        public void dispose() {
            try {
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("disposing " + this);
                clientSocket.close();
            } catch (IOException e) {
                // A close failure escapes as an unchecked exception, which the outer dispose loop
                // catches and logs per child.
                ExceptionUtils.throwRuntime(e);
            } finally {
                if (t != null) t.interrupt();
            }
        }

        @Override
        public String toString() {
            return ThreadStack.getSimpleClassName(getClass())+"["+clientSocket+", via "+getAddress()+"]";
        }
    }

    @Override
    public Message nextMessage() {
        // Messages queued before dispose can still be drained; only an empty queue after dispose
        // is an error.
        if (disposed && incomingMessages.isEmpty()) {
            throw new IllegalStateException("reader is disposed and no messages available");
        }
        try {
            while (true) {
                // Polling in slices of NEXT_MESSAGE_WAKEUP_PERIOD lets a caller blocked here
                // notice dispose within about one second. For example, dispose with two messages
                // queued: the next two calls return them, and the third throws.
                Message result = incomingMessages.poll(NEXT_MESSAGE_WAKEUP_PERIOD, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                } else {
                    if (disposed) {
                        // no more messages will be returned so we will never now exit - don't just wait forever
                        assert disposed;
                        throw new IllegalStateException("reader is disposed and no messages available");
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked exception is thrown, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException("Interrupted while waiting for message on " + this, e);
        }
    }

    @Nullable("if no message available within the time")
    public Message nextMessage(long timeoutMillis) {
        // disposed is checked only on entry; if dispose happens during the wait, this returns null
        // after the timeout instead of throwing.
        if (disposed && incomingMessages.isEmpty()) {
            throw new IllegalStateException("reader is disposed and no messages available");
        }
        try {
            return incomingMessages.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeInterruptedException("Interrupted while waiting for message on " + this, e);
        }
    }

    /**
     * Adds a new response-correlator; fails the callback straight away if this reader is disposed.
     */
    public void expectResponse(Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        // Added before the disposed check; if this reader is already disposed, the callback is
        // failed at once, and it may still be removed later by a matching message.
        expectedResponses.add(new ResponseCorrelator(dest, responseFilter, callback));
        if (disposed) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Failing send-receive callback because comms is disposed: comms="+getAddress()+"; callback="+callback);
            callback.onFailure(new CommsException("Local comms "+getAddress()+" is disposed"));
        }
    }

    /**
     * Consumers persist and are tried in the order they were added, but only after every response
     * correlator.
     */
    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        unqueuedMessageConsumers.add(new FilteredMessageConsumer(filter, consumer));
    }

    /** 
     * Closes all child sockets and the server socket, and fails any outstanding response callbacks.
     */
    @Override
    public void dispose() {
        // A second call returns at once; disposed is set before any socket is closed, so every
        // thread that fails because of the closing sees the flag set.
        if (disposed) return;
        disposed = true;

        if (LOG.isLoggable(Level.FINE)) LOG.fine("disposing "+this+", "+children.size()+" active children first");

        // Holding this lock makes child constructors running concurrently wait, then see disposed
        // and refuse to register.
        synchronized (children) {
            for (SocketChildReader r : children) {
                try {
                    // child threads are interrupted but not waited for
                    r.dispose();
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Error closing child socket "+r.clientSocket.getLocalPort()+" (from "+r.clientSocket.getRemoteSocketAddress()+") on dispose, for "+this+": "+e, e);
                }
            }
            try {
                if (LOG.isLoggable(Level.FINE)) LOG.fine("disposing "+this+", main server socket now");
                // Closing the server socket makes the listener's blocked accept() throw, and the
                // listener then returns because disposed is set.
                serverSocket.close();
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Error closing socket on dispose, for "+this+": "+e, e);
            }
        }
        // Runs after the lock is released, once every registered child has been told to close.
        children.clear();

        // Any outstanding response-callbacks should receive failure
        for (ResponseCorrelator correlator : removeAllCorrelators()) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Failing exisiting send-receive callback because comms is disposed: comms="+getAddress()+"; callback="+correlator.callback);
            correlator.callback.onFailure(new CommsException("Local comms "+getAddress()+" is disposed"));
        }
    }

    /**
     * Notification that the remote comms is down.
     * Fails the response-correlators whose destination is that remote comms.
     */
    void onRemoteCommsDown(Address address) {
        // Only correlators whose destination matches are removed; the rest keep waiting for
        // responses.
        for (ResponseCorrelator correlator : removeAllCorrelatorsForNode(address)) {
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Failing exisiting send-receive callback because remote-comms down: comms="+getAddress()+"; callback="+correlator.callback);
            // Each callback is guarded separately, so one failing callback does not stop the
            // others from being notified.
            try {
                correlator.callback.onFailure(new CommsException("Connection to remote comms "+getAddress()+" is down"));
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Exception e) {
                if (e instanceof InterruptedException) throw ExceptionUtils.throwRuntime(e);
                LOG.log(Level.WARNING, "Error notifying callbacks of request-response failure", e);
            }
        }
    }

    /**
     * Returns the first match in insertion order, or null; runs without a lock on the weakly
     * consistent queue.
     */
    private FilteredMessageConsumer findMatchingUnqueuedConsumer(Message msg) {
        for (FilteredMessageConsumer contender : unqueuedMessageConsumers) {
            if (contender.filter.accept(msg)) {
                return contender;
            }
        }
        return null;
    }

    /**
     * The scan and removal share one lock, so two child threads receiving replies at once cannot
     * both claim the same correlator.
     */
    private ResponseCorrelator removeMatchingCorrelator(Message msg) {
        synchronized (expectedResponses) {
            for (ResponseCorrelator contender : expectedResponses) {
                if (contender.responseFilter.accept(msg)) {
                    expectedResponses.remove(contender);
                    return contender;
                }
            }
        }
        return null;
    }

    private Collection<ResponseCorrelator> removeAllCorrelators() {
        Collection<ResponseCorrelator> result;
        synchronized (expectedResponses) {
            result = new ArrayList<ResponseCorrelator>(expectedResponses);
            expectedResponses.clear();
        }
        return result;
    }

    /**
     * Unlike the other helpers, this one keeps the lock until the result is built, because it
     * removes entries while iterating.
     */
    private Collection<ResponseCorrelator> removeAllCorrelatorsForNode(Address address) {
        synchronized (expectedResponses) {
            Collection<ResponseCorrelator> result = new ArrayList<ResponseCorrelator>();
            
            for (Iterator<ResponseCorrelator> iter = expectedResponses.iterator(); iter.hasNext();) {
                ResponseCorrelator correlator = iter.next();
                // A destination registered with location data is unwrapped, so it matches the
                // plain address passed to onRemoteCommsDown.
                Address dest = (correlator.dest instanceof AddressWithLocation) ? ((AddressWithLocation)correlator.dest).getWrappedAddress() : correlator.dest;
                if (dest.equals(address)) {
                    result.add(correlator);
                    iter.remove();
                }
            }
                
            return result;
        }
    }

    /**
     * The callback to be notified as soon as the given filtered response is detected.
     */
    private static class ResponseCorrelator {

        /** the expected destination */
        final Address dest;
        
        /**
         * Chooses which inbound message completes this correlator; the first correlator whose
         * filter accepts a message takes it and is removed.
         */
        final Filter<Message> responseFilter; 
        
        /**
         * Receives the matched message through onSuccess, or a CommsException through onFailure on
         * dispose or when the remote comms goes down.
         */
        final CallbackWithResult<Message> callback;
        
        public ResponseCorrelator(Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
            this.dest = dest;
            this.responseFilter = responseFilter;
            this.callback = callback;
        }
    }
    
    private static class FilteredMessageConsumer {

        /**
         * Tested for each inbound message that no correlator claimed.
         */
        final Filter<Message> filter;
        
        /**
         * Called on the child reader thread that decoded the message.
         */
        final Consumer<Message> consumer;
        
        public FilteredMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
            this.filter = filter;
            this.consumer = consumer;
        }
    }
}
