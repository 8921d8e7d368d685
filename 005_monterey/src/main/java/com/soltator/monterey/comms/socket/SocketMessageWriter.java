/*
 * Sends messages to TCP destinations, either opening the connection on the calling thread or, by
 * default, handing each new destination to its own opener thread. While an opener is running,
 * later messages for that destination are queued on it in pre-serialized form. Once connected, the
 * opener drains its queue, moves its socket into the shared connections map and removes itself
 * from the openings map, all under the openings lock. Dispose waits on that same lock for up to
 * five seconds for pending openers before the base class closes the registered sockets.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.basic.BasicPreSerializedMessage;
import com.soltator.util.Loggers;
import com.soltator.util.TimeUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketMessageWriter extends SocketMessageWriterAbstract {

    private static final Logger LOG = Loggers.getLogger(SocketMessageWriter.class);

    /*
     * When true, connections are opened on the sending thread; otherwise a SocketOpenerThread
     * opens the connection and flushes the messages queued for that destination in the meantime.
     */
    public static boolean BLOCK_WHILE_OPENING_CONNECTIONS = false;

    /**
     * Openers still in progress, keyed by destination; at most one per destination, because a new
     * one is only started after a lookup under this map's monitor finds none. The monitor is also
     * used for wait/notify between dispose and finishing openers.
     */
    private final Map<Address, SocketOpenerThread> openings = new LinkedHashMap<Address, SocketOpenerThread>();

    /**
     * Used only in toString and log text; null when built with the no-argument constructor.
     */
    private final Address source;

    public SocketMessageWriter() {
        // With a null listener, failures notify nobody.
        this(null, null);
    }

    public SocketMessageWriter(Address source, BasicSocketCommunications.CommsDownListener commsDownListener) {
        super(commsDownListener);
        this.source = source;
    }

    @Override
    public String toString() {
        return "MessageWriter" + (source != null ? "(" + source + ")" : "");
    }

    @Override
    protected void openSocketAndSend(Message message, Address destination, int previousAttempts) throws IOException {
        // The static flag is read on every send, and dispose reads it again to decide whether to
        // wait for openers.
        if (BLOCK_WHILE_OPENING_CONNECTIONS) {
            openSocketAndSendBlocking(message, destination, previousAttempts);
        } else {
            openSocketAndSendNonBlocking(message, destination, previousAttempts);
        }
    }

    @Override
    public void dispose() {
        if (!BLOCK_WHILE_OPENING_CONNECTIONS) {
            synchronized (openings) {
                // Deadline of 5000 ms; if a wakeup comes after 1200 ms with openers still pending,
                // the loop waits again for the remaining 3800 ms.
                long starttime = System.currentTimeMillis();
                long endtime = starttime + 5000;
                long timeremaining = endtime - starttime;
                try {
                    while (!openings.isEmpty() && timeremaining > 0) {
                        openings.wait(timeremaining);
                        timeremaining = endtime - System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which the warning below also reports as
                    // "(interrupted)".
                    Thread.currentThread().interrupt();
                }
                if (!openings.isEmpty()) {
                    LOG.warning("Connections (and messages) aborted after " + TimeUtils.makeTimeString(System.currentTimeMillis() - starttime)
                            + (Thread.currentThread().isInterrupted() ? " (interrupted)" : "") + " when SocketMessageWriter"
                            + (source != null ? "(" + source + ")" : "") + " disposed: " + openings);
                    // Each remaining opener is interrupted; if one later reaches registration, the
                    // base dispose has already nulled the connections map, so the put fails and
                    // the opener exits quietly because disposed is set.
                    for (Map.Entry<Address, SocketOpenerThread> entry : openings.entrySet()) {
                        entry.getValue().interrupt();
                    }
                }
            }
        }
        // Closes only sockets already registered in connections.
        super.dispose();
    }

    private void openSocketAndSendBlocking(Message message, Address destination, int previousAttempts) throws IOException {
        Socket socket = openSocket(message, destination);
        sendViaSocket(message, destination, socket, previousAttempts);
    }

    private void openSocketAndSendNonBlocking(Message message, Address destination, int previousAttempts) throws IOException {
        // The lookup and registration happen in one critical section, so two threads sending to
        // the same new destination cannot both start openers; the second finds the first and
        // queues.
        synchronized (openings) {
            SocketOpenerThread opener = openings.get(destination);
            if (opener == null) {
                // An opener removes itself and registers its socket inside this same lock, so a
                // miss in openings here means any completed connection is already in connections.
                Socket socket = findExistingValidSocket(destination);
                if (socket == null) {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer(Thread.currentThread().getName() + " spawning new thread to connect to " + destination);
                    }
                    opener = startOpenerThread(destination, message, previousAttempts);
                    SocketOpenerThread lastOpener = openings.put(destination, opener);
                    // Holds because the get above returned null under the same lock.
                    assert lastOpener == null;
                } else {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer(Thread.currentThread().getName() + " sending via newly opened socket to " + destination);
                    }

                    // The write happens while holding the openings lock, so other senders to new
                    // destinations wait until it finishes.
                    sendViaSocket(message, destination, socket, previousAttempts);
                }
            } else {
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer(Thread.currentThread().getName() + " queueing message to send post-connection to " + destination);
                }
                // Throws IOException if this opener already failed, which sendMessage turns into a
                // CommsException.
                opener.add(message);
            }
        }
    }

    private class SocketOpenerThread extends Thread {

        /**
         * Drained by the opener without holding the openings lock while senders add under it,
         * hence a thread-safe queue.
         */
        private final Queue<Message.PreSerializedMessage> queue = new LinkedBlockingQueue<Message.PreSerializedMessage>();
        private final Address destination;
        private Socket socket;
        private int previousAttempts;
        /**
         * Set when opening or flushing fails; the failed opener stays in openings, so every later
         * add for this destination throws with this error.
         */
        private Throwable error = null;
        
        
        long startTime;

        public SocketOpenerThread(Address destination, Message message, int previousAttempts) throws IOException {
            super("SocketOpener-to-" + destination);
            this.destination = destination;
            this.previousAttempts = previousAttempts;
            // The triggering message is queued before the thread starts, so the first flush always
            // has at least one message.
            add(message);
        }

        void add(Message message) throws IOException {
            assert Thread.holdsLock(openings);
            if (error != null) {
                throw new IOException("Previous failure sending to " + destination + ", not sending any more (" + queue.size() + " queued): " + error);
            }
            Message.PreSerializedMessage psm = null;
            // Messages already pre-serialized are queued as they are; others are wrapped using the
            // writer's shared serialisation.
            if (message instanceof Message.PreSerializedMessage) {
                psm = (Message.PreSerializedMessage) message;
            } else {
                psm = new BasicPreSerializedMessage(message, getSerialisation());
            }
            queue.add(psm);
        }

        @Override
        public void run() {
            try {
                startTime = System.currentTimeMillis();
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer(Thread.currentThread().getName() + " creating socket to " + destination);
                }
                socket = createSocket(destination);
                int numFlushed = 0;
                // The queue is drained without the lock, then checked again under it. A message
                // added during the drain makes the check fail and loops again, so no message is
                // stranded once the opener deregisters and later senders switch to the socket.
                while (true) {
                    if (LOG.isLoggable(Level.FINER)) {
                        LOG.finer(Thread.currentThread().getName() + " flushing queue (size " + queue.size() + ") to " + destination);
                    }
                    while (!queue.isEmpty()) {
                        numFlushed++;
                        sendViaSocket(queue.remove(), destination, socket, previousAttempts);
                    }
                    synchronized (openings) {
                        if (queue.isEmpty()) {
                            if (numFlushed > 0 && LOG.isLoggable(Level.FINE)) {
                                LOG.fine("created socket to " + destination + " and flushed " + numFlushed + " messages accepted for sending, in "
                                        + (System.currentTimeMillis() - startTime) + "ms");
                            }
                            openings.remove(destination);
                            getConnections().put(destination, socket);
                            if (LOG.isLoggable(Level.FINER)) {
                                LOG.finer(Thread.currentThread().getName() + " completed, registered " + destination + " socket as " + socket);
                            }
                            // Dispose is woken only when the last opener finishes.
                            if (openings.isEmpty()) {
                                openings.notifyAll();
                            }
                            return;
                        }
                    }
                }
            } catch (Throwable t) {
                // errors after disposal are not reported
                if (disposed) {
                    return;
                }
                
                // The original send already returned, so failure reaches callers only through this
                // listener and the recorded error.
                if (commsDownListener != null) { 
                    commsDownListener.commsDown(destination);
                }
                String route = (source == null ? "local" : source.toString()) + "->" + destination;
                // A null socket means createSocket failed; otherwise a queued send failed.
                LOG.log(Level.SEVERE, "Error " + (socket != null ? "sending " : "opening connection ") + route + ": " + t, t);
                error = t;
            }
        }
    }

    /**
     * Called under the openings lock, which the thread must take before removing itself, so it
     * cannot deregister before the caller has put it into openings.
     */
    private SocketOpenerThread startOpenerThread(Address destination, Message message, int previousAttempts) throws IOException {
        SocketOpenerThread result = new SocketOpenerThread(destination, message, previousAttempts);
        result.start();
        return result;
    }

}
