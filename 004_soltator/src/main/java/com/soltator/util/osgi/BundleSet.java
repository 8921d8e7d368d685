package com.soltator.util.osgi;

import com.soltator.util.io.VirtualResource;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OSGi bundles keyed by their symbolic names, in the order added. Serializable, so it can be
 * sent (with the bundles' contents) to the management node.
 */
public class BundleSet implements Serializable {

    /**
     * Fixed so serialized sets stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -4408402693689599562L;

    /**
     * Can be shared by all callers because its map cannot be changed.
     */
    public static final BundleSet EMPTY = new BundleSet(Collections.<String, VirtualResource>emptyMap());

    private final Map<String, VirtualResource> bundles;

    private BundleSet(Map<String, VirtualResource> bundles) {
        // Copied before wrapping, so later changes to the caller's map do not show here and
        // getBundles can hand out this map directly.
        this.bundles = Collections.unmodifiableMap(new LinkedHashMap<String, VirtualResource>(bundles));
    }

    /**
     * Each file must be a readable jar with a Bundle-SymbolicName; the symbolic name is read from
     * its manifest.
     */
    public static BundleSet fromFiles(Collection<File> files) throws IOException {
        Map<String, VirtualResource> result = new LinkedHashMap<String, VirtualResource>();
        for (File file : files) {
            OsgiUtils.checkValidOsgiBundle(file);
            // Two files with the same symbolic name: the later replaces the earlier but keeps its
            // position.
            result.put(OsgiUtils.deriveSymbolicNameFrom(file), new VirtualResource(file));
        }
        return new BundleSet(result);
    }

    public Map<String, VirtualResource> getBundles() {
        return bundles;
    }

    public Collection<String> getBundleIds() {
        // A read-only view of the keys, not a copy.
        return bundles.keySet();
    }

    public boolean isEmpty() {
        return bundles.isEmpty();
    }

    /**
     * The bundles as files (contents that are not files are written to temp files).
     */
    public List<File> toFileList() throws IOException {
        List<File> result = new ArrayList<File>();
        for (VirtualResource bundle : bundles.values()) {
            result.add(bundle.getAsFile());
        }
        return result;
    }

    @Override
    public String toString() {
        return "BundleSet"+bundles.keySet();
    }
}
