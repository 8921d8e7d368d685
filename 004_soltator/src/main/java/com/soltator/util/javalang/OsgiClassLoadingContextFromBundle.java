package com.soltator.util.javalang;

import com.soltator.util.Loggers;
import com.soltator.util.osgi.OsgiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;

/**
 * Uses the bundle context of a bundle for everything OSGi, and the class loader of that bundle
 * (passed in) for plain class loading. With a null bundle context it behaves as a plain-java
 * context on the class loader.
 */
public class OsgiClassLoadingContextFromBundle implements OsgiAwareClassLoadingContext {

    private static final Logger LOG = Loggers.getLogger(OsgiClassLoadingContextFromBundle.class);

    private final BundleContext bundleContext;
    private final ClassLoader classLoader;

    public OsgiClassLoadingContextFromBundle(BundleContext bundleContext, ClassLoader classLoader) {
        this.bundleContext = bundleContext;
        this.classLoader = classLoader;
    }

    @Override
    public boolean isOsgi() {
        // Both this and hasOsgiServiceRegistry depend only on having a bundle context.
        return bundleContext != null;
    }

    @Override
    public boolean hasOsgiServiceRegistry() {
        return bundleContext != null;
    }

    /**
     * A bundle-prefixed name is loaded from that bundle if it is installed, otherwise (and for
     * names without a prefix) from the class loader.
     */
    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        String bundleId = JarUrlUtils.getBundlePrefix(className);
        String name = JarUrlUtils.stripBundlePrefix(className);
        // Without a bundle context the prefix is ignored and the name loads from the class loader.
        if (bundleId != null && isOsgi()) {
            Bundle bundle = OsgiUtils.getBundle(bundleId, bundleContext);
            if (bundle != null) {
                return OsgiUtils.loadClass(bundle, name);
            }
            // A name prefixed by a bundle that is not installed here still loads if the class
            // loader can see it. The guard skips building the message when FINE logging is off.
            if (LOG.isLoggable(Level.FINE)) LOG.fine("Bundle "+bundleId+" not installed; loading "+name+" from "+classLoader);
        }
        return loadClassNonOsgi(name);
    }

    @Override
    public Class<?> loadClassNonOsgi(String className) throws ClassNotFoundException {
        // The prefix is stripped again because callers may pass a prefixed name to this method
        // directly.
        return Class.forName(JarUrlUtils.stripBundlePrefix(className), true, classLoader);
    }

    /**
     * Accepts "osgi:" paths; "bundle:path" is looked up in that bundle, anything else with the
     * class loader.
     */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // The marker goes first, so "osgi:b:path" gives bundle "b" and path "path".
        String path = JarUrlUtils.stripOsgiResourceMarker(name);
        String bundleId = JarUrlUtils.getBundlePrefix(path);
        path = JarUrlUtils.stripBundlePrefix(path);
        if (bundleId != null && isOsgi()) {
            return OsgiUtils.getResources(bundleId, path, bundleContext);
        }
        // With no prefix, or no bundle context, the class loader is used, and a leading slash is
        // removed because its resource names are relative.
        return classLoader.getResources(path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Under OSGi, the class name is prefixed by the symbolic name of the bundle that holds it.
     */
    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        // Array classes always get the plain name.
        if (isOsgi() && !clazz.isArray()) {
            Bundle bundle = FrameworkUtil.getBundle(clazz);
            // A class from no bundle, or from a bundle without a symbolic name, gets the plain
            // name, so loading falls back to the class loader.
            if (bundle != null && bundle.getSymbolicName() != null) {
                return bundle.getSymbolicName()+":"+clazz.getName();
            }
        }
        return clazz.getName();
    }

    @Override
    public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) throws BundleException {
        // Returns null rather than the installed bundle, so callers must read null as "already
        // there".
        if (OsgiUtils.getBundle(bundleSymbolicName, bundleContext) != null) {
            LOG.info("Bundle "+bundleSymbolicName+" already installed; not installing again");
            return null;
        }
        return OsgiUtils.installBundle(bundleSymbolicName, bundleStream, bundleContext);
    }

    @Override
    public Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames) {
        return OsgiUtils.startBundles(bundleSymbolicNames, bundleContext);
    }

    @Override
    public void stopBundles(Collection<Bundle> bundles) {
        OsgiUtils.stopBundles(bundles, bundleContext);
    }

    @Override
    public <T> List<T> getServices(String clazz, String filter) {
        // With no bundle context there are no services.
        if (bundleContext == null) return Collections.emptyList();
        return OsgiUtils.getServices(clazz, filter, bundleContext);
    }

    @Override
    public String toString() {
        return "OsgiClassLoadingContextFromBundle["+(bundleContext != null ? bundleContext.getBundle() : "no-osgi")+"]";
    }
}
