package com.soltator.util.io;

import java.io.InputStream;
import java.io.Serializable;

/**
 * A body of bytes (e.g. a message payload) that can be read any number of times, each time with
 * a new stream.
 */
public interface StreamSource extends Serializable {

    public InputStream getAsNewStream();

    /**
     * The number of bytes.
     */
    public int getLength();

    public byte[] getBytes();

    /**
     * Backed by a byte array, which is neither copied nor changed.
     */
    public static class ArrayBasedStreamSource implements StreamSource {
        private static final long serialVersionUID = -2167311406355366325L;

        /**
         * Shared zero-length source; its stream is at end at once.
         */
        public static final ArrayBasedStreamSource EMPTY = new ArrayBasedStreamSource(new byte[0]);

        private final byte[] bytes;

        public ArrayBasedStreamSource(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public InputStream getAsNewStream() {
            // Each call starts a new stream at position 0 over the same array.
            return new FastByteArrayInputStream(bytes, bytes.length);
        }

        @Override
        public int getLength() {
            return bytes.length;
        }

        @Override
        public byte[] getBytes() {
            // The array itself: changes made through it show in every later stream.
            return bytes;
        }

        @Override
        public String toString() {
            return "ArrayBasedStreamSource["+bytes.length+" bytes]";
        }
    }
}
