package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.io.StreamSource;

import java.io.IOException;

/**
 * Wraps a message together with its serialized form, taken once at construction; the serialization
 * is what gets written, so later changes to the wrapped message are not sent.
 */
public class BasicPreSerializedMessage implements Message.PreSerializedMessage {

    private static final long serialVersionUID = -2418075564713290645L;

    private final Message message;
    private final byte[] serialization;

    public BasicPreSerializedMessage(Message message, BasicMessageSerialisation serialisation) throws IOException {
        this.message = message;
        // Serialized once, here; an IOException from toBytes fails construction.
        this.serialization = serialisation.toBytes(message);
    }

    @Override
    public byte[] getCachedSerialization() {
        // The array itself is returned, not a copy.
        return serialization;
    }

    @Override
    public String getHeader(String name) {
        return message.getHeader(name);
    }

    @Override
    public void addHeader(String name, String value) {
        // The header reaches the wrapped message and shows in getHeader and getEnvelope, but not
        // in the cached bytes that get written.
        message.addHeader(name, value);
    }

    @Override
    public MessageEnvelope getEnvelope() {
        return message.getEnvelope();
    }

    @Override
    public StreamSource getPayload() {
        return message.getPayload();
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
