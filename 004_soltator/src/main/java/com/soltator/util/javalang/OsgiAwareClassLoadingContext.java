package com.soltator.util.javalang;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * A class loading context that may be running inside an OSGi framework, and can then install,
 * start and stop bundles and look up services.
 */
public interface OsgiAwareClassLoadingContext extends ClassLoadingContext {

    /**
     * True if bundles can be installed and started through this context.
     */
    public boolean isOsgi();

    /**
     * True if services can be looked up through this context.
     */
    public boolean hasOsgiServiceRegistry();

    /**
     * Installs the bundle from the stream; returns null, without installing, if a bundle of that
     * symbolic name is already installed.
     */
    public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) throws BundleException;

    /**
     * Starts the named bundles that are not already active; returns the ones this call started.
     */
    public Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames);

    /**
     * Stops the given bundles. Passing what startBundles returned stops only the bundles that call
     * started and leaves those that were already active alone.
     */
    public void stopBundles(Collection<Bundle> bundles);

    /**
     * The services registered under the class name that match the (LDAP) filter, which may be
     * null; empty if there are none.
     */
    public <T> List<T> getServices(String clazz, String filter);

    /**
     * Loads the class with the class loader of this context only, ignoring bundles.
     */
    public Class<?> loadClassNonOsgi(String className) throws ClassNotFoundException;
}
