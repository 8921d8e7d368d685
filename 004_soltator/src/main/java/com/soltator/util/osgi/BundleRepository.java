package com.soltator.util.osgi;

import com.soltator.util.io.VirtualResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bundles kept by a server for others to fetch, by symbolic name. Thread-safe.
 */
public class BundleRepository {

    /**
     * Insertion order is kept, and a replaced bundle keeps its place; every access holds this
     * object's lock.
     */
    private final Map<String, VirtualResource> bundles = new LinkedHashMap<String, VirtualResource>();

    /**
     * A bundle with the same symbolic name as one already held replaces it.
     */
    public synchronized void addBundles(BundleSet bundleSet) {
        // Entries are copied into this map; the VirtualResource objects themselves are shared with
        // the set.
        bundles.putAll(bundleSet.getBundles());
    }

    public synchronized void clearBundles() {
        bundles.clear();
    }

    public synchronized boolean isEmpty() {
        return bundles.isEmpty();
    }

    /**
     * A copy, so it does not change when bundles are added or cleared later.
     */
    public synchronized Collection<String> getBundleSymbolicNames() {
        return new ArrayList<String>(bundles.keySet());
    }

    public synchronized boolean hasBundle(String bundleSymbolicName) {
        return bundles.containsKey(bundleSymbolicName);
    }

    /**
     * Null if there is no such bundle.
     */
    public synchronized VirtualResource getBundle(String bundleSymbolicName) {
        return bundles.get(bundleSymbolicName);
    }
}
