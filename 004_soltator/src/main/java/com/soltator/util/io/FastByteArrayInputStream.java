package com.soltator.util.io;

import java.io.ByteArrayInputStream;

/**
 * Reads the first length bytes of the array, without copying it.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

    public FastByteArrayInputStream(byte[] buf, int length) {
        // ByteArrayInputStream cuts a length beyond buf.length down to buf.length.
        super(buf, 0, length);
    }
}
