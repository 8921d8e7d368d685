/*
 * Socket-based message transport that pairs a SocketMessageReader for incoming traffic with a
 * SocketMessageWriter for outgoing traffic. Sends pass straight to the writer, while receives go
 * through a ThreadIdleMonitor wrapping the reader's nextMessage. Received and sent totals kept
 * here are reported, together with the writer's byte total, as workrate items. The contribute and
 * get methods reset these totals, while the peek methods leave them untouched. A remote failure
 * reported by the writer reaches the reader through the inner listener.
 */
package com.soltator.monterey.comms.socket;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.control.ThreadIdleMonitor;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicTotalMessageWorkrateItem;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;
import com.soltator.util.proc.ThreadStack;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BasicSocketCommunications implements Communications.InjectableCommunications, WorkrateContributor {

    private static final Logger LOG = Loggers.getLogger(BasicSocketCommunications.class);

    private final SocketAddress address;
    private final CommsDownListener commsDownListener;
    private final SocketMessageReader reader;
    private final SocketMessageWriter writer;
    
    /**
     * Running totals since the last resetting read: nextMessage and injectMessage raise the
     * received count, and sendMessage raises the sent count.
     */
    private int receivedMessageCount = 0;
    private int sentMessageCount = 0;
    
    ThreadIdleMonitor<Message> idleMonitor;

    /**
     * Handed to the writer so that a remote comms it reports as down is passed on to the reader.
     */
    class CommsDownListener {
        void commsDown(Address remoteComms) {
            reader.onRemoteCommsDown(remoteComms);
        }
    }
    
    public BasicSocketCommunications() {
        this(null);
    }
    
    public BasicSocketCommunications(@Nullable("to use any address") SocketAddress address) {
        commsDownListener = new CommsDownListener();
        reader = new SocketMessageReader(address);
        // The exposed address is the reader's, so when the argument is null this holds whatever
        // address the reader ended up with rather than null.
        this.address = reader.getAddress();
        writer = new SocketMessageWriter(address, commsDownListener);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(this+" created reader "+reader+" and writer "+writer);
        }
        // Each call to nextMessage runs reader.nextMessage through this monitor instead of calling
        // the reader directly.
        idleMonitor = new ThreadIdleMonitor<Message>(new Callable<Message>() {
            public Message call() throws Exception {
                return reader.nextMessage();
            }
        });
    }

    public @Override String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+address+"]";
    }

    public SocketAddress getAddress() {
        return address;
    }

    public Message nextMessage() {
        Message message = idleMonitor.call();
        receivedMessageCount++;
        return message;
    }

    public void sendMessage(Message message, Address destination) {
        writer.sendMessage(message, destination);
        
        sentMessageCount++;
    }

    public void sendMessageExpectingResponse(Message m, Address dest, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        // The expectation is registered before sending, so the reader already holds the filter and
        // callback if a reply comes back quickly.
        reader.expectResponse(dest, responseFilter, callback);
        sendMessage(m, dest);
    }
    
    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        reader.addUnqueuedMessageConsumer(filter, consumer);
    }

    public void injectMessage(Message message) {
        // Injected messages join the reader's incoming queue and count as received, just like
        // messages read off the socket.
        reader.addMessage(message);
        receivedMessageCount++;
    }

    public Communications.MessageCounts getMessageCounts() {
        return getMessageCounts(true);
    }
    
    public Communications.MessageCounts peekMessageCounts() {
        return getMessageCounts(false);
    }

    public void dispose() {
        LOG.info("Shutting down comms "+address);
        writer.dispose();
        reader.dispose();
    }

    /**
     * Builds the counts from both totals and, when reset is true, zeroes them in the same
     * synchronized block; for example 5 received and 3 sent returns (5, 3), and the next call
     * starts again from 0.
     */
    private synchronized Communications.MessageCounts getMessageCounts(boolean reset) {
        Communications.MessageCounts result = new BasicMessageCounts(receivedMessageCount, sentMessageCount);
        if (reset) {
            receivedMessageCount = 0;
            sentMessageCount = 0;
        }
        return result;
    }

    public void contributeWorkrateItems(WorkrateReport report) {
        Communications.MessageCounts m = getMessageCounts();
        // Resets both message counts and the byte total, so each report covers only activity since
        // the previous one.
        report.addItem(new BasicTotalMessageWorkrateItem(m.getReceivedMessageCount(), m.getSentMessageCount(), getBytesWritten(true)));
    }

    public Collection<WorkrateItem> peekWorkrateItems() {
        Communications.MessageCounts m = getMessageCounts(false);
        return Collections.singleton((WorkrateItem)new BasicTotalMessageWorkrateItem(m.getReceivedMessageCount(), m.getSentMessageCount(), getBytesWritten(false)));
    }
    
    public int getIncomingQueueLength() {
        return reader.getIncomingQueueLength();
    }

    /**
     * With reset, getAndSet swaps the writer's byte total for 0 in one step and returns the old
     * value, so bytes written in between are not lost; without reset the total is only read.
     */
    public long getBytesWritten(boolean reset) {
        if (reset) {
            return writer.bytesOut.getAndSet(0);
        } else {
            return writer.bytesOut.get();
        }
    }
}
