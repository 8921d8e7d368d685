package com.soltator.util.io;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose contents can be read back as a stream without copying them.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

    public FastByteArrayOutputStream() {
        super();
    }

    /**
     * A stream over the bytes written so far; later writes are not seen by it.
     */
    public FastByteArrayInputStream getInputStream() {
        // Shares buf rather than copying it; count fixes the end, so 10 bytes written give a
        // 10-byte stream.
        return new FastByteArrayInputStream(buf, count);
    }
}
