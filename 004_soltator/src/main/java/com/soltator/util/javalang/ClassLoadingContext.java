package com.soltator.util.javalang;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.io.StreamSource;
import com.soltator.util.osgi.OsgiObjectInputStream;
import com.soltator.util.osgi.OsgiObjectOutputStream;
import com.soltator.util.osgi.OsgiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;

/**
 * Where classes and resources come from: a plain class loader, or an OSGi bundle context plus
 * the class loader of the bundle that made it. Objects are also serialized and deserialized
 * through a context, so that their classes are resolved the same way.
 * <p>
 * Class names may carry a bundle prefix, as in "bundleSymbolicName:com.x.Foo" (see
 * {@link #getPrefixedClassnameForLoading(Class)}); a context that knows no bundles ignores the
 * prefix. Objects can also be named by a construction string (see {@link JarUrlUtils}), which
 * {@link #instantiate(String)} turns back into an object.
 */
public interface ClassLoadingContext {

    /**
     * Loads the named class; the name may have a bundle prefix.
     */
    public Class<?> loadClass(String className) throws ClassNotFoundException;

    public Enumeration<URL> getResources(String name) throws IOException;

    /**
     * The class name, with the prefix that lets this kind of context load it again (for OSGi the
     * symbolic name of the bundle that holds the class).
     */
    public String getPrefixedClassnameForLoading(Class<?> clazz);

    /**
     * Creates the object described by the string: a class name (instantiated with its no-arg
     * constructor), a constructor call "new Foo("...")" for a string-constructible class, or an
     * array "new Foo[] {...}" of these.
     */
    default Object instantiate(String clazzUrl) throws ReflectionUtils.ReflectionNotFoundException {
        return JarUrlUtils.instantiate(this, clazzUrl);
    }

    /**
     * Reads one serialized object from the stream, resolving its classes through this context.
     */
    default Object instantiate(InputStream in) throws IOException, ClassNotFoundException {
        return new OsgiObjectInputStream(in, this).readObject();
    }

    /**
     * Serializes the object so that {@link #instantiate(InputStream)} of another context can read
     * it back.
     */
    default StreamSource serialize(Object payload) {
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        try {
            OsgiObjectOutputStream oos = new OsgiObjectOutputStream(out, this);
            oos.writeObject(payload);
            oos.close();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Cannot serialize "+payload, e);
        }
        return new StreamSource.ArrayBasedStreamSource(out.toByteArray());
    }

    /**
     * A deep copy, made by serializing and deserializing through this context.
     */
    default <T> T copy(T orig) {
        return OsgiUtils.copy(orig, this);
    }

    /**
     * Holds the process-wide default context. Until one is set, a plain-java context on the class
     * loader of this library is used.
     */
    public static class Defaults {
        private static volatile ClassLoadingContext defaultContext = new JavaClassLoadingContext(ClassLoadingContext.class.getClassLoader());
        private static final ClassLoadingContext toothless = new ToothlessClassLoadingContext();

        public static ClassLoadingContext getDefaultClassLoadingContext() {
            return defaultContext;
        }

        public static void setDefaultClassLoadingContext(ClassLoadingContext context) {
            defaultContext = context;
        }

        /**
         * A context that loads classes as the default context does, but can do nothing with
         * OSGi: no bundles installed or started, and no services. For code that runs in this
         * process but acts as if it were on another machine (e.g. simulated nodes).
         */
        public static ClassLoadingContext getToothlessClassLoadingContext() {
            return toothless;
        }

        public static ClassLoadingContext newToothlessClassLoadingContext() {
            return new ToothlessClassLoadingContext();
        }
    }

    /**
     * Delegates all class and resource loading to whatever the default context is at the time of
     * the call; it is not an {@link OsgiAwareClassLoadingContext}, so OSGi operations are skipped
     * by its users.
     */
    public static class ToothlessClassLoadingContext implements ClassLoadingContext, Serializable {
        private static final long serialVersionUID = 3914338512837746431L;

        public Class<?> loadClass(String className) throws ClassNotFoundException {
            return Defaults.getDefaultClassLoadingContext().loadClass(className);
        }

        public Enumeration<URL> getResources(String name) throws IOException {
            return Defaults.getDefaultClassLoadingContext().getResources(name);
        }

        public String getPrefixedClassnameForLoading(Class<?> clazz) {
            return Defaults.getDefaultClassLoadingContext().getPrefixedClassnameForLoading(clazz);
        }

        @Override
        public String toString() {
            return "ToothlessClassLoadingContext";
        }
    }
}
