package com.soltator.util.javalang;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * For tests: a context with a service registry held in memory (services are registered by the
 * test) and classes from a plain class loader; there are no bundles.
 */
public class OsgiClassLoadingContextMock implements OsgiAwareClassLoadingContext {

    /**
     * One registerService call: the class names it was registered under, the service, and its
     * properties with string keys.
     */
    private static class Registration {
        final List<String> classes;
        final Object service;
        final Dictionary<String, Object> properties;

        Registration(List<String> classes, Object service, Dictionary<String, Object> properties) {
            this.classes = classes;
            this.service = service;
            this.properties = properties;
        }
    }

    private final JavaClassLoadingContext delegate;
    /**
     * Copy-on-write so that getServices can iterate while a test registers more services from
     * another thread.
     */
    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

    public OsgiClassLoadingContextMock(ClassLoader classLoader) {
        this.delegate = new JavaClassLoadingContext(classLoader);
    }

    public void registerService(String[] classes, Object service, Dictionary<?, ?> properties) {
        // Keys are copied as strings so the LDAP filter can match the properties. Hashtable
        // refuses null values, so a property with a null value throws NullPointerException.
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        if (properties != null) {
            for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
                Object key = keys.nextElement();
                props.put(key.toString(), properties.get(key));
            }
        }
        // Arrays.asList is a view of the caller's array, so later changes to that array change
        // this registration.
        registrations.add(new Registration(Arrays.asList(classes), service, props));
    }

    @Override
    public boolean isOsgi() {
        // Not OSGi, so no bundles, yet a service registry is present; contexts such as the
        // toothless one check the two separately.
        return false;
    }

    @Override
    public boolean hasOsgiServiceRegistry() {
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> List<T> getServices(String clazz, String filter) {
        List<T> result = new ArrayList<T>();
        try {
            // A null filter matches every registration. A filter with bad syntax becomes
            // IllegalArgumentException.
            org.osgi.framework.Filter ldapFilter = (filter != null) ? FrameworkUtil.createFilter(filter) : null;
            for (Registration registration : registrations) {
                // The class name must equal one of the registered names exactly. Results come in
                // registration order.
                if (registration.classes.contains(clazz) && (ldapFilter == null || ldapFilter.match(registration.properties))) {
                    // The cast is unchecked; a wrong T shows up only when the caller uses an
                    // element, as ClassCastException.
                    result.add((T) registration.service);
                }
            }
        } catch (InvalidSyntaxException e) {
            throw new IllegalArgumentException("Invalid filter "+filter, e);
        }
        return result;
    }

    @Override
    public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) throws BundleException {
        return null;
    }

    @Override
    public Collection<Bundle> startBundles(Collection<String> bundleSymbolicNames) {
        return Collections.emptyList();
    }

    @Override
    public void stopBundles(Collection<Bundle> bundles) {
    }

    @Override
    public Class<?> loadClassNonOsgi(String className) throws ClassNotFoundException {
        // The delegate drops any bundle prefix, so this behaves exactly as loadClass does.
        return delegate.loadClass(className);
    }

    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        return delegate.loadClass(className);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return delegate.getResources(name);
    }

    @Override
    public String getPrefixedClassnameForLoading(Class<?> clazz) {
        return delegate.getPrefixedClassnameForLoading(clazz);
    }
}
