package com.soltator.util.osgi;

import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads what {@link OsgiObjectOutputStream} writes, loading each class through the class
 * loading context by the (possibly bundle-prefixed) name recorded with it.
 */
public class OsgiObjectInputStream extends ObjectInputStream {

    private final ClassLoadingContext classLoadingContext;

    public OsgiObjectInputStream(InputStream in, ClassLoadingContext classLoadingContext) throws IOException {
        super(in);
        this.classLoadingContext = classLoadingContext;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Must read exactly the string annotateClass wrote for this class, even when the fallback
        // is used, or the rest of the stream is misread.
        String prefixedName = readUTF();
        try {
            // If the context cannot load the name, the standard lookup by the descriptor's name is
            // tried.
            return classLoadingContext.loadClass(prefixedName);
        } catch (ClassNotFoundException e) {
            // e.g. arrays and primitive types
            return super.resolveClass(desc);
        }
    }

}
