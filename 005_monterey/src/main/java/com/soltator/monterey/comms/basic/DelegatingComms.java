package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.socket.BasicMessageCounts;
import com.soltator.monterey.control.workrate.api.WorkrateContributor;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

import java.util.Collection;
import java.util.Collections;

/**
 * Communications that pass everything to a wrapped injectable comms; subclasses add other ways of
 * receiving, injecting what they receive into {@link #comms}.
 */
public class DelegatingComms implements Communications.InjectableCommunications {

    /**
     * Messages the subclass receives by its own means are injected here, so nextMessage and the
     * unqueued consumers see them.
     */
    protected final Communications.InjectableCommunications comms;

    /** Messages sent by the subclass's own means (e.g. published), not through {@link #comms}. */
    private int sentMessageCount = 0;

    public DelegatingComms(Communications.InjectableCommunications comms) {
        this.comms = comms;
    }

    @Override
    public Address getAddress() {
        return comms.getAddress();
    }

    @Override
    public Message nextMessage() {
        return comms.nextMessage();
    }

    @Override
    public void sendMessage(Message message, Address destination) {
        comms.sendMessage(message, destination);
    }

    @Override
    public void sendMessageExpectingResponse(Message m, Address destination, Filter<Message> responseFilter, CallbackWithResult<Message> callback) {
        comms.sendMessageExpectingResponse(m, destination, responseFilter, callback);
    }

    @Override
    public void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer) {
        comms.addUnqueuedMessageConsumer(filter, consumer);
    }

    @Override
    public void injectMessage(Message message) {
        comms.injectMessage(message);
    }

    @Override
    public int getIncomingQueueLength() {
        return comms.getIncomingQueueLength();
    }

    /**
     * Counts one message sent other than through the wrapped comms; the counts add it to theirs.
     */
    protected synchronized void noteMessageSent() {
        // Synchronized with the count methods so a message noted while counts are being read and
        // reset is not lost.
        sentMessageCount++;
    }

    @Override
    public synchronized MessageCounts getMessageCounts() {
        // Received counts come from the wrapped comms alone; only the sent count adds this class's
        // own.
        MessageCounts counts = comms.getMessageCounts();
        int sent = sentMessageCount;
        // Reset together with the wrapped comms' own reset, so both numbers cover the same span.
        sentMessageCount = 0;
        return new BasicMessageCounts(counts.getReceivedMessageCount(), counts.getSentMessageCount()+sent);
    }

    @Override
    public synchronized MessageCounts peekMessageCounts() {
        MessageCounts counts = comms.peekMessageCounts();
        // Leaves both this count and the wrapped comms' counts as they are.
        return new BasicMessageCounts(counts.getReceivedMessageCount(), counts.getSentMessageCount()+sentMessageCount);
    }

    public void contributeWorkrateItems(WorkrateReport report) {
        // A wrapped comms that is not a WorkrateContributor adds nothing to the report.
        if (comms instanceof WorkrateContributor) {
            ((WorkrateContributor)comms).contributeWorkrateItems(report);
        }
    }

    public Collection<WorkrateItem> peekWorkrateItems() {
        if (comms instanceof WorkrateContributor) {
            return ((WorkrateContributor)comms).peekWorkrateItems();
        } else {
            // Nothing to offer when the wrapped comms keeps no workrate.
            return Collections.emptySet();
        }
    }

    @Override
    public void dispose() {
        // Only the wrapped comms is disposed; anything a subclass opened is not touched here.
        comms.dispose();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()+"["+comms+"]";
    }
}
