package com.soltator.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

import com.soltator.util.exception.ExceptionUtils;

public class SerializationUtils {

    private SerializationUtils() {
    }

    /** Java-serializes the object. */
    public static byte[] serialize(Object obj) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing flushes the stream's buffer; reading the bytes before that could miss data.
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /** Deserializes, resolving classes through the given class loader. */
    public static Object deserialize(byte[] bytes, final ClassLoader classLoader) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    try {
                        // Tries the given loader first without initializing the class, then falls
                        // back to the stream's usual resolution.
                        return Class.forName(desc.getName(), false, classLoader);
                    } catch (ClassNotFoundException e) {
                        return super.resolveClass(desc);
                    }
                }
            };
            try {
                return in.readObject();
            } finally {
                // Closed even when reading fails.
                in.close();
            }
        } catch (IOException e) {
            // Checked exceptions are rethrown unchecked through ExceptionUtils.
            throw ExceptionUtils.throwRuntime(e);
        } catch (ClassNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }
}
