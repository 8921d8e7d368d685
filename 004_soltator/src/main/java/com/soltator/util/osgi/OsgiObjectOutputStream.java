package com.soltator.util.osgi;

import com.soltator.util.javalang.ClassLoadingContext;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Java serialization that records, with each class, the name that the class loading context
 * gives for loading it again (under OSGi this names the bundle), for
 * {@link OsgiObjectInputStream} to read.
 */
public class OsgiObjectOutputStream extends ObjectOutputStream {

    private final ClassLoadingContext classLoadingContext;

    public OsgiObjectOutputStream(OutputStream out, ClassLoadingContext classLoadingContext) throws IOException {
        super(out);
        this.classLoadingContext = classLoadingContext;
    }

    @Override
    protected void annotateClass(Class<?> cl) throws IOException {
        // Called once per class descriptor written; the one string written here is read back by
        // resolveClass at the same point.
        writeUTF(classLoadingContext.getPrefixedClassnameForLoading(cl));
    }
}
