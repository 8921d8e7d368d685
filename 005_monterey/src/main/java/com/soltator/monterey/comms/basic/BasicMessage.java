package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.io.StreamSource;
import com.soltator.util.proc.ThreadStack;

/**
 * A message with its headers in an envelope and a payload held as a {@link StreamSource}.
 */
public class BasicMessage implements Message {

    private static final long serialVersionUID = 6386207458306384592L;

    /**
     * Created here and handed out by getEnvelope, so changes made through it change this message.
     */
    private final MessageEnvelope envelope = new MessageEnvelope();
    private final StreamSource payload;

    public BasicMessage(StreamSource payload, StringKeyValuePair... headers) {
        this.payload = payload;
        // Headers keep the order given; none given leaves the envelope empty.
        for (StringKeyValuePair header : headers) {
            envelope.add(header.getKey(), header.getValue());
        }
    }

    @Override
    public String getHeader(String name) {
        return envelope.getFirst(name);
    }

    @Override
    public void addHeader(String name, String value) {
        envelope.add(name, value);
    }

    @Override
    public MessageEnvelope getEnvelope() {
        return envelope;
    }

    @Override
    public StreamSource getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Shows the headers but not the payload.
        return ThreadStack.getSimpleClassName(getClass())+envelope;
    }
}
