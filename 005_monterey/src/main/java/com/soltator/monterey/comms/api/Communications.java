package com.soltator.monterey.comms.api;

import com.soltator.monterey.comms.basic.MessageReader;
import com.soltator.monterey.comms.basic.MessageWriter;
import com.soltator.util.condition.Consumer;
import com.soltator.util.condition.Filter;
import com.soltator.util.executors.CallbackWithResult;

/**
 * Inbound and outbound messaging of one endpoint, at {@link #getAddress()}.
 */
public interface Communications extends MessageReader, MessageWriter {

    /**
     * Sends the message; the first inbound message accepted by the filter is passed to the
     * callback instead of being queued, and a failure to reach the destination fails the callback.
     */
    void sendMessageExpectingResponse(Message m, Address destination, Filter<Message> responseFilter, CallbackWithResult<Message> callback);

    /**
     * Inbound messages accepted by the filter are given to the consumer on the receiving thread,
     * without going through the queue read by {@link #nextMessage()}.
     */
    void addUnqueuedMessageConsumer(Filter<Message> filter, Consumer<Message> consumer);

    /** The number of inbound messages waiting to be read. */
    int getIncomingQueueLength();

    /** The counts since the last call, resetting them. */
    MessageCounts getMessageCounts();

    /** The counts since the last reset, leaving them as they are. */
    MessageCounts peekMessageCounts();

    /**
     * Communications into which messages can also be put locally, as if they had been received.
     */
    public interface InjectableCommunications extends Communications {
        /**
         * Handled as if it had been received, so a response callback or unqueued consumer may take
         * it instead of the queue.
         */
        void injectMessage(Message message);
    }

    /**
     * A snapshot of how many messages were received and sent.
     */
    public interface MessageCounts {
        /**
         * Counted over the same span as the sent count in this snapshot.
         */
        int getReceivedMessageCount();
        /**
         * Through DelegatingComms this also includes messages the subclass sent by its own means.
         */
        int getSentMessageCount();
    }
}
