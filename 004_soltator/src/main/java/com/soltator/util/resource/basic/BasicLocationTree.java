package com.soltator.util.resource.basic;

import com.soltator.util.resource.ResourceLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The locations known in one place, each of which can be given the geography it lies in.
 * Locations are kept in the order they were added.
 */
public class BasicLocationTree {

    /**
     * Keeps insertion order; a location added twice is held once, going by its equals.
     */
    private final Set<ResourceLocation> locations = new LinkedHashSet<ResourceLocation>();
    private final Map<ResourceLocation, Object> geographies = new LinkedHashMap<ResourceLocation, Object>();

    public BasicLocationTree(Collection<? extends ResourceLocation> locations) {
        this.locations.addAll(locations);
    }

    public Collection<ResourceLocation> getAllLocations() {
        return Collections.unmodifiableSet(locations);
    }

    /**
     * A second call for the same location replaces its geography but keeps its first position.
     */
    public void setGeographyOf(ResourceLocation location, Object geography) {
        geographies.put(location, geography);
    }
}
