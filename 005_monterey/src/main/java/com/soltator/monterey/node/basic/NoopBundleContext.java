package com.soltator.monterey.node.basic;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;

/**
 * A bundle context for running outside an OSGi framework: there are no bundles and no services,
 * listeners are never called, and registrations are dropped. Properties come from the system
 * properties.
 */
public class NoopBundleContext implements BundleContext {

    @Override
    public String getProperty(String key) {
        // JVM system properties (-D settings) stand in for framework properties; null when unset.
        return System.getProperty(key);
    }

    @Override
    public Bundle getBundle() {
        // There is no owning bundle, so callers get null.
        return null;
    }

    @Override
    public Bundle installBundle(String location, InputStream input) throws BundleException {
        // Installing always fails, since there is no framework to install into.
        throw new BundleException("Cannot install bundle "+location+": not running in an OSGi framework");
    }

    @Override
    public Bundle installBundle(String location) throws BundleException {
        throw new BundleException("Cannot install bundle "+location+": not running in an OSGi framework");
    }

    @Override
    public Bundle getBundle(long id) {
        return null;
    }

    @Override
    public Bundle[] getBundles() {
        // An empty array rather than null, so callers can iterate it.
        return new Bundle[0];
    }

    /**
     * Listeners are dropped because no bundle, service or framework events happen here. The filter
     * is not parsed, so a malformed one raises no InvalidSyntaxException.
     */
    @Override
    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
    }

    @Override
    public void removeServiceListener(ServiceListener listener) {
    }

    @Override
    public void addBundleListener(BundleListener listener) {
    }

    @Override
    public void removeBundleListener(BundleListener listener) {
    }

    @Override
    public void addFrameworkListener(FrameworkListener listener) {
    }

    @Override
    public void removeFrameworkListener(FrameworkListener listener) {
    }

    @Override
    public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
        // Returns null: nothing is registered, and there is no handle to unregister through.
        return null;
    }

    @Override
    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return null;
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
        return null;
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory, Dictionary<String, ?> properties) {
        return null;
    }

    /** Always null: there are no services. */
    @Override
    public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        return null;
    }

    /** Always null: there are no services. */
    @Override
    public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        return null;
    }

    @Override
    public ServiceReference<?> getServiceReference(String clazz) {
        // There are no services, so every lookup finds nothing.
        return null;
    }

    @Override
    public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
        return null;
    }

    @Override
    public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) throws InvalidSyntaxException {
        // The Class-based lookup returns an empty collection, not null.
        return Collections.emptyList();
    }

    @Override
    public <S> S getService(ServiceReference<S> reference) {
        return null;
    }

    @Override
    public boolean ungetService(ServiceReference<?> reference) {
        // False: nothing was ever obtained, so there is nothing to release.
        return false;
    }

    @Override
    public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
        return null;
    }

    @Override
    public File getDataFile(String filename) {
        // No persistent storage area, as on a platform without file system support.
        return null;
    }

    /** Filters still work (for service trackers), though nothing will ever match. */
    @Override
    public Filter createFilter(String filter) throws InvalidSyntaxException {
        return FrameworkUtil.createFilter(filter);
    }

    @Override
    public Bundle getBundle(String location) {
        return null;
    }
}
