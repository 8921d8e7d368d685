package com.soltator.util.io;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

public class StreamUtils {

    /**
     * Copies everything from in to out; neither stream is closed.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        return ByteStreams.copy(in, out);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] getBytesFromStream(InputStream in) throws IOException {
        try {
            return ByteStreams.toByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the object with plain java serialization; the stream is flushed, not closed.
     */
    public static void writeObject(Object obj, OutputStream out) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(obj);
        oos.flush();
    }

    /**
     * Reads one object written by {@link #writeObject(Object, OutputStream)}, resolving its
     * classes with the given class loader; a class that the filter rejects is not read.
     */
    public static Object readObject(InputStream in, final ClassLoader classLoader, ObjectInputFilter filter) throws IOException, ClassNotFoundException {
        ObjectInputStream ois = new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                try {
                    return Class.forName(desc.getName(), false, classLoader);
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        };
        ois.setObjectInputFilter(filter);
        return ois.readObject();
    }
}
