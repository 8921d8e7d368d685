package com.soltator.monterey.comms.api;

import com.soltator.util.io.StreamSource;

import java.io.Serializable;

/**
 * A message: named string headers in an envelope, and a payload of bytes (usually a serialized
 * object).
 */
public interface Message extends Serializable {

    /** The first value of the header, or null if the message has no such header. */
    String getHeader(String name);

    /** Adds a header at the end of the envelope. */
    void addHeader(String name, String value);

    /**
     * The headers in order, including any backstamp added on reading.
     */
    MessageEnvelope getEnvelope();

    /**
     * May be null; serialization writes that as a zero length.
     */
    StreamSource getPayload();

    /**
     * A message that also holds its own serialized form, so it can be written many times (or
     * later) without serializing again.
     */
    public interface PreSerializedMessage extends Message {
        /**
         * Written out as it stands, so it must already be in the serialized form.
         */
        byte[] getCachedSerialization();
    }
}
