/*
 * Static helpers over an OSGi BundleContext: finding bundles by symbolic name, looking up
 * services, loading classes and resources from bundles, starting, stopping and installing bundles,
 * and reading a bundle's symbolic name from its jar manifest. For a null context, the bundle and
 * service lookups return null or an empty result instead of calling the framework.
 * InvalidSyntaxException from the framework is rethrown as an unchecked exception. Serialization
 * and deep copying go through OsgiObjectOutputStream and OsgiObjectInputStream built on a
 * ClassLoadingContext.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.FastByteArrayOutputStream;
import com.soltator.util.javalang.ClassLoadingContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OsgiUtils {

    private static final Logger LOG = Loggers.getLogger(OsgiUtils.class);

    /** When there are multiple bundles, returns the first one */
    public static Bundle getBundle(String bundleSymbolicName, @Nullable BundleContext fromContext) {
        // Both a null context and a null array from the context give null. Names are matched by
        // exact String equality, and the first match in the context's array order is returned.
        Bundle[] bundles = (fromContext != null) ? fromContext.getBundles() : null;
        if (bundles == null) {
            return null;
        }

        for (Bundle bundle : bundles) {
            if (bundle.getSymbolicName().equals(bundleSymbolicName)) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * Returns every bundle with the name, in the context's array order. For a null context it
     * still returns null, not an empty list.
     */
    public static List<Bundle> getBundles(String bundleSymbolicName, BundleContext fromContext) {
        Bundle[] bundles = (fromContext != null) ? fromContext.getBundles() : null;
        if (bundles == null) {
            return null;
        }

        List<Bundle> result = new ArrayList<Bundle>();
        for (Bundle bundle : bundles) {
            if (bundle.getSymbolicName().equals(bundleSymbolicName)) {
                result.add(bundle);
            }
        }
        return result;
    }

    public static <T> T getService(Class<T> serviceClazz, Filter<T> filter, BundleContext fromContext) {
        return getService(serviceClazz.getName(), filter, fromContext);
    }

    /**
     * The registry is queried with no filter string, and the given Filter is applied to each
     * service object in turn. The first accepted service is returned. Null comes back when none is
     * accepted, none is registered or the context is null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(String clazz, Filter<T> filter, BundleContext fromContext) {
        if (fromContext == null) {
            return null;
        }

        try {
            ServiceReference[] refs = fromContext.getAllServiceReferences(clazz, null);
            if (refs != null) {
                for (ServiceReference ref : refs) {
                    Object contender = fromContext.getService(ref);
                    if (filter.accept((T) contender)) {
                        return (T) contender;
                    }
                }
                return null;
            } else {
                return null;
            }
        } catch (InvalidSyntaxException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Each matching reference becomes its service object through an unchecked cast to T. A null
     * context gives an empty list, because getServicesReferences returns a zero-length array.
     */
    public static <T> List<T> getServices(String clazz, String filter, BundleContext fromContext) {
        ServiceReference[] refs = getServicesReferences(clazz, filter, fromContext);
        List<T> services = new ArrayList<T>();
        for (int i = 0; i < refs.length; i++) {
            services.add((T)fromContext.getService(refs[i]));
        }
        return services;
    }

    /**
     * Turns both a null context and the framework's null for no match into a zero-length array, so
     * callers can loop without null checks.
     */
    private static ServiceReference[] getServicesReferences(String clazz, String filter, BundleContext fromContext) {
        if (fromContext == null) {
            return new ServiceReference[0];
        }

        try {
            ServiceReference[] refs = fromContext.getAllServiceReferences(clazz, filter);
            return (refs != null) ? refs : new ServiceReference[0];
        } catch (InvalidSyntaxException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * Note that this does not defer to the finder's context classloader!!
     */
    public static Class<?> loadClass(String bundleId, String className, @Nullable BundleContext bundleContext) throws ClassNotFoundException {

        // An unknown bundle, or a null context, is reported as ClassNotFoundException, so callers
        // handle one exception type.
        Bundle bundle = getBundle(bundleId, bundleContext);

        if (bundle != null) {
            return loadClass(bundle, className);
        } else {
            throw new ClassNotFoundException("Unknown bundle " + bundleId + " when loading class " + className);
        }
    }

    public static Class<?> loadClass(@NonNull Bundle bundle, String originalClassName) throws ClassNotFoundException {
        return bundle.loadClass(originalClassName);
    }
    
    public static void writeObject(Object obj, OutputStream stream, ClassLoadingContext clc) throws IOException {
        ObjectOutputStream out = new OsgiObjectOutputStream(stream, clc); 
        out.writeObject(obj);
        // The stream is flushed but not closed, so the caller's stream stays open.
        out.flush();
    }
    
    public static Object readObject(InputStream stream, ClassLoadingContext clc) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new OsgiObjectInputStream(stream, clc); 
        return in.readObject();
    }
        
    /**
     * Deep-copies by serializing into an in-memory buffer and reading it back through the same
     * context, so classes are resolved through that context on the way back. The object graph must
     * be serializable. Null in gives null out.
     */
    public static <T> T copy(T orig, ClassLoadingContext osgiContext) {
        if (orig == null) {
            return null;
        }
        
        try {
            FastByteArrayOutputStream fbos = new FastByteArrayOutputStream();
            OsgiObjectOutputStream out = new OsgiObjectOutputStream(fbos, osgiContext);
            out.writeObject(orig);
            out.flush();
            out.close();
    
            OsgiObjectInputStream in = new OsgiObjectInputStream(fbos.getInputStream(), osgiContext);
            return (T) in.readObject();
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime(e);
        } catch (ClassNotFoundException e) {
            throw ExceptionUtils.throwRuntime(e);
        }
    }

    /**
     * When the name matches more than one bundle, the first in the context's list is started and
     * returned instead of the given bundle, so callers should use the return value. With one match
     * or none, the given bundle itself is started.
     */
    public static Bundle startBundle(Bundle bundle, BundleContext bundleContext) throws BundleException {
        List<Bundle> bundles = getBundles(bundle.getSymbolicName(), bundleContext);
        // When duplicates exist, only the oldest bundle is started
        if (bundles.size() > 1) {
            Bundle first = bundles.get(0);
            LOG.info("Attempt to install a duplicate bundle '"+bundle.getSymbolicName()+"', starting oldest: "+first);
            first.start();
            return first;
        } else {
            bundle.start();
            LOG.info("Started bundle " + bundle);
            return bundle;
        }
    }

    public static Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames, BundleContext fromContext) {
        Collection<Bundle> result = new ArrayList<Bundle>();

        // Names are handled one at a time, and one failure does not stop the rest. Unknown names
        // and start errors are logged, and only bundles started by this call are returned.
        for (String bundleSymbolicName : bundleSymbolicNames) {
            Bundle bundle = getBundle(bundleSymbolicName, fromContext);
            try {
                if (bundle == null) {
                    LOG.warning("Failed to find and start bundle " + bundleSymbolicName);

                } else if ((bundle.getState() & Bundle.ACTIVE) > 0) {
                    // Bundles whose state already has the ACTIVE bit are skipped and left out of
                    // the result.
                    LOG.fine("Not starting bundle " + bundle + ", already in state active");

                } else {
                    bundle.start();
                    result.add(bundle);
                    LOG.info("Started bundle " + bundle);
                }
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Error starting bundle " + bundle, e);
            }
        }

        return result;
    }

    public static void stopBundles(Collection<Bundle> bundles, BundleContext bundleContext) {
        // Each bundle is stopped on its own. A BundleException or IllegalStateException for one is
        // logged, and the rest are still stopped.
        for (Bundle bundle : bundles) {
            try {
                bundle.stop();
                LOG.info("Stopped bundle " + bundle);
            } catch (BundleException e) {
                LOG.log(Level.WARNING, "Error stopping bundle " + bundle, e);
            } catch (IllegalStateException e) {
                LOG.log(Level.WARNING, "Error stopping bundle " + bundle, e);
            }
        }
    }

    public static Bundle installBundle(String location, InputStream fileAsStream,
            BundleContext bundleContext) throws BundleException {
        Bundle result = bundleContext.installBundle(location, fileAsStream);
        if (LOG.isLoggable(Level.FINE)) LOG.fine("Installed bundle " + result);
        return result;
    }

    /**
     * Checks existence, file type and readability in that order, then opens the jar only to
     * confirm that it has a manifest with a Bundle-SymbolicName. The name itself is discarded.
     */
    public static void checkValidOsgiBundle(File bundle) throws IOException {
        if (!bundle.exists()) {
            throw new IOException("Bundle does not exist: " + bundle);
        } else if (!bundle.isFile()) {
            throw new IOException("Bundle does not a file: " + bundle);
        } else if (!bundle.canRead()) {
            throw new IOException("Bundle is not readable: " + bundle);
        }
        
        deriveSymbolicNameFrom(bundle);
    }

    public static String deriveSymbolicNameFrom(File bundle) throws IOException {
        // The try-with-resources closes the jar on every path, including the IOExceptions thrown
        // inside it.
        try (JarFile jarfile = new JarFile(bundle)) {
            Manifest manifest = jarfile.getManifest();
            if (manifest == null) throw new IOException("No manifest in " + bundle);
            Attributes mainAttributes = manifest.getMainAttributes();
            String attribute = mainAttributes.getValue("Bundle-SymbolicName");
            if (attribute == null) throw new IOException("No Bundle-SymbolicName in " + bundle);
            // Anything from the first semicolon on is dropped: a header of "a.b.c;singleton:=true"
            // yields "a.b.c".
            return attribute.split(";")[0];
        } catch (IOException e) {
            // Every IOException here, including the missing-manifest and missing-header ones
            // thrown above, is wrapped again with the file name, and the original is kept as the
            // cause.
            throw new IOException("Cannot get symbolic bundle name from file " + bundle, e);
        }
    }

    /**
     * Delegates to the bundle itself, without reference to the classloader of the underlying bundle.getClass()
     */
    public static Enumeration<URL> getResources(Bundle bundle, String name) throws IOException {
        return bundle.getResources(name);
    }

    public static Enumeration<URL> getResources(String bundleId, String name, BundleContext bundleContext) throws IOException {
        Bundle bundle = getBundle(bundleId, bundleContext);

        if (bundle != null) {
            return getResources(bundle, name);
        } else {
            // An unknown bundle or a null context yields an empty enumeration rather than null, so
            // callers can iterate it directly.
            return new Vector<URL>().elements();
        }
    }
}
