package com.soltator.monterey.comms.basic;

import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.comms.api.MessageEnvelope;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.collections.KeyValuePair;
import com.soltator.util.collections.StringKeyValuePair;
import com.soltator.util.io.StreamSource;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes messages to, and reads them from, a byte stream, one after another.
 * <p>
 * The form of one message: the number of headers (int), then for each header its name and value
 * (each an int byte-length, -1 for null, then UTF-8 bytes), then the payload length (int) and the
 * payload bytes.
 */
public class BasicMessageSerialisation {

    /**
     * Writes the message; a pre-serialized message is written from its cached bytes.
     * 
     * @return the number of bytes written
     */
    public int writeMessage(Message message, OutputStream out) throws IOException {
        // Pre-serialized messages go out from their cached bytes, so headers added after wrapping
        // are not sent.
        byte[] bytes = (message instanceof Message.PreSerializedMessage) 
                ? ((Message.PreSerializedMessage)message).getCachedSerialization() 
                : toBytes(message);
        out.write(bytes);
        return bytes.length;
    }

    /**
     * The serialized form of the message, as written by {@link #writeMessage(Message, OutputStream)}.
     */
    public byte[] toBytes(Message message) throws IOException {
        // Returning the cache means a wrapped message is never serialized a second time.
        if (message instanceof Message.PreSerializedMessage) {
            return ((Message.PreSerializedMessage)message).getCachedSerialization();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        
        // Taking the headers into one list first keeps the written count equal to the entries
        // written after it.
        List<KeyValuePair<String,String>> headers = new ArrayList<KeyValuePair<String,String>>();
        for (KeyValuePair<String,String> header : message.getEnvelope()) {
            headers.add(header);
        }
        out.writeInt(headers.size());
        for (KeyValuePair<String,String> header : headers) {
            writeString(out, header.getKey());
            writeString(out, header.getValue());
        }
        
        StreamSource payload = message.getPayload();
        if (payload == null) {
            // A null payload is written as length 0, so it reads back as an empty payload rather
            // than null.
            out.writeInt(0);
        } else {
            // The reader takes exactly this many bytes, so getLength must equal the number of
            // bytes copied below.
            out.writeInt(payload.getLength());
            InputStream in = payload.getAsNewStream();
            try {
                ByteStreams.copy(in, out);
            } finally {
                // Closed even when copying fails.
                in.close();
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads the next message from the stream, adding the backstamp (if any) at the end of its
     * envelope.
     * 
     * @return the message, or null if the stream ended cleanly before the start of a message
     * @throws EOFException if the stream ends part way through a message
     */
    @Nullable("if the stream has ended")
    public Message readMessage(InputStream in, @Nullable MessageEnvelope.Backstamp backstamp) throws IOException {
        // The first byte is read alone to tell a clean end (-1) from a message cut short; past
        // this point DataInputStream throws EOFException.
        int first = in.read();
        if (first < 0) {
            return null;
        }
        DataInputStream din = new DataInputStream(in);
        // Rebuilds the big-endian int that writeInt wrote, from the byte already read plus three
        // more; for example, bytes 0,0,0,2 give 2 headers.
        int headerCount = (first << 24) | (din.readUnsignedByte() << 16) | (din.readUnsignedByte() << 8) | din.readUnsignedByte();
        
        StringKeyValuePair[] headers = new StringKeyValuePair[headerCount];
        for (int i = 0; i < headerCount; i++) {
            String key = readString(din);
            String value = readString(din);
            headers[i] = StringKeyValuePair.pair(key, value);
        }
        
        byte[] payload = new byte[din.readInt()];
        din.readFully(payload);
        
        BasicMessage result = new BasicMessage(new StreamSource.ArrayBasedStreamSource(payload), headers);
        // The backstamp goes after the stored headers, so getHeader still returns the sender's
        // value for any name both share.
        if (backstamp != null) {
            for (KeyValuePair<String,String> stamp : backstamp) {
                result.addHeader(stamp.getKey(), stamp.getValue());
            }
        }
        return result;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            // -1 marks null, distinct from 0 for an empty string.
            out.writeInt(-1);
        } else {
            // The length is in UTF-8 bytes, not characters: "é" is one character but two bytes.
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Any negative length reads back as null.
        if (length < 0) return null;
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
