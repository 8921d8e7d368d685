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
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.Bundle;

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

    /**
     * All resources of that name visible through this context. The name may carry a bundle prefix
     * or an "osgi:" marker.
     */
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
        // The stream is not closed here; the caller owns it.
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
            // Closed before toByteArray so that everything written has reached the buffer.
            oos.close();
        } catch (IOException e) {
            // throwRuntime gives the exception to throw. The throw lets the compiler see this
            // branch ends here.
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
        /**
         * Volatile so a context set by one thread is seen by every other thread without locking.
         */
        private static volatile ClassLoadingContext defaultContext = new JavaClassLoadingContext(ClassLoadingContext.class.getClassLoader());
        /**
         * One shared instance is enough because it reads the default context on every call and so
         * follows later changes to it.
         */
        private static final ClassLoadingContext toothless = new ToothlessClassLoadingContext();

        public static ClassLoadingContext getDefaultClassLoadingContext() {
            return defaultContext;
        }

        /**
         * Toothless contexts pick this up too, since they delegate to whatever is set at the time
         * of each call.
         */
        public static void setDefaultClassLoadingContext(ClassLoadingContext context) {
            defaultContext = context;
        }

        /**
         * A context that loads classes and looks up services as the default context does, but
         * installs, starts and stops no bundles. For code that runs in this process but acts as if
         * it were on another machine (e.g. simulated nodes), whose bundles are managed by others.
         */
        public static ClassLoadingContext getToothlessClassLoadingContext() {
            return toothless;
        }

        /**
         * Behaves exactly like the shared instance, as the class holds no state.
         */
        public static ClassLoadingContext newToothlessClassLoadingContext() {
            return new ToothlessClassLoadingContext();
        }
    }

    /**
     * Delegates class and resource loading, and service lookups, to whatever the default context
     * is at the time of the call (services only when that one has a service registry); never
     * installs, starts or stops bundles, so {@link #isOsgi()} is false.
     */
    public static class ToothlessClassLoadingContext implements OsgiAwareClassLoadingContext, Serializable {
        /**
         * Holds no state, so after deserializing it delegates to the default context of the
         * receiving process.
         */
        private static final long serialVersionUID = 3914338512837746431L;

        public Class<?> loadClass(String className) throws ClassNotFoundException {
            return Defaults.getDefaultClassLoadingContext().loadClass(className);
        }

        /**
         * Loads as {@link #loadClass(String)} does: this context holds no class loader of its own.
         */
        public Class<?> loadClassNonOsgi(String className) throws ClassNotFoundException {
            // Goes through the default context's loadClass, so a bundle prefix is still honoured
            // when that default is OSGi-aware.
            return loadClass(className);
        }

        public Enumeration<URL> getResources(String name) throws IOException {
            return Defaults.getDefaultClassLoadingContext().getResources(name);
        }

        public String getPrefixedClassnameForLoading(Class<?> clazz) {
            return Defaults.getDefaultClassLoadingContext().getPrefixedClassnameForLoading(clazz);
        }

        public boolean isOsgi() {
            return false;
        }

        public boolean hasOsgiServiceRegistry() {
            ClassLoadingContext context = Defaults.getDefaultClassLoadingContext();
            // The default may be a plain ClassLoadingContext, which has no service registry.
            return context instanceof OsgiAwareClassLoadingContext && ((OsgiAwareClassLoadingContext)context).hasOsgiServiceRegistry();
        }

        public <T> List<T> getServices(String clazz, String filter) {
            // Checked on every call because the default context may change between calls.
            if (!hasOsgiServiceRegistry()) return Collections.emptyList();
            return ((OsgiAwareClassLoadingContext)Defaults.getDefaultClassLoadingContext()).getServices(clazz, filter);
        }

        /**
         * Installs nothing; returns null.
         */
        public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) {
            return null;
        }

        /**
         * Starts nothing; returns an empty collection.
         */
        public Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames) {
            return Collections.emptyList();
        }

        /**
         * Stops nothing.
         */
        public void stopBundles(Collection<Bundle> bundles) {
        }

        @Override
        public String toString() {
            return "ToothlessClassLoadingContext";
        }
    }
}
