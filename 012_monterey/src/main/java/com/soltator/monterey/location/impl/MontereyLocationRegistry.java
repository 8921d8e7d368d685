/*
 * Keeps known locations in three concurrent maps that callers query by id, by filter on id, by
 * provider or by custom group. registerLocations puts each location into both the vanilla map and
 * allLocations. registerCustomLocations stores the group's collection and puts each member into
 * allLocations. unregisterCustomLocations drops the group and removes its members' ids from
 * allLocations. Every map is keyed by id, so registering a second location with an id already
 * present replaces the earlier entry.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class MontereyLocationRegistry {

    private static final Logger LOG = Loggers.getLogger(MontereyLocationRegistry.class);
    
    /**
     * Keyed by location id, this holds both vanilla and custom locations, and every single-id
     * lookup uses it.
     */
    private final Map<String, MontereyLocation> allLocations = new ConcurrentHashMap<String, MontereyLocation>();
    private final Map<String, MontereyLocation> vanillaLocations = new ConcurrentHashMap<String, MontereyLocation>();
    /**
     * Maps a custom group id to the very collection passed at registration; reads copy it, but the
     * stored collection itself is not copied.
     */
    private final Map<String, Collection<MontereyLocation>> customLocations = new ConcurrentHashMap<String, Collection<MontereyLocation>>();
    
    public MontereyLocationRegistry() {
    }

    /**
     * Tests the filter against each location's id and collects matches into a new mutable list,
     * which is empty if none match.
     */
    public Collection<MontereyLocation> getLocationsById(Filter<String> filter) {
        Collection<MontereyLocation> result = new ArrayList<MontereyLocation>();
        for (MontereyLocation location : allLocations.values()) {
            if (filter.accept(location.getId())) {
                result.add(location);
            }
        }
        return result;
    }

    /**
     * Searches vanilla locations only; custom locations never match by provider. Locations
     * with no provider id are skipped.
     */
    public Collection<MontereyLocation> getLocationsByProviderId(String providerId) {
        Collection<MontereyLocation> result = new ArrayList<MontereyLocation>();
        for (MontereyLocation location : vanillaLocations.values()) {
            String locationProviderId = location.getMontereyProviderId();
            if (locationProviderId != null && locationProviderId.equals(providerId)) {
                result.add(location);
            }
        }
        return result;
    }
    
    /**
     * Returns a copy of the locations registered under the given custom group,
     * or an empty list if none are registered.
     */
    public Collection<MontereyLocation> getCustomLocationsBy(String customId) {
        Collection<MontereyLocation> result = customLocations.get(customId);
        return (result != null) ? ImmutableList.copyOf(result) : Collections.<MontereyLocation>emptyList();
    }

    /**
     * Returns null for an id that was never registered or whose custom group has been
     * unregistered.
     */
    public MontereyLocation getLocation(String locationId) {
        return allLocations.get(locationId);
    }
    
    /**
     * The size logged is taken from the argument, so duplicate ids within it leave fewer entries
     * than the count shows.
     */
    public void registerLocations(Collection<MontereyLocation> vals) {
        LOG.fine("Registering "+vals.size()+" locations.");
        for (MontereyLocation location : vals) {
            LOG.finer("Registering location. id:"+location.getId()+", display-name:"+location.getDisplayName()+", provider:"+location.getMontereyProviderId());
            vanillaLocations.put(location.getId(), location);
            allLocations.put(location.getId(), location);
        }
    }
    
    public void registerCustomLocations(String id, Collection<MontereyLocation> locs) {
        // The group id is overwritten if already present; the old collection is replaced in this
        // map.
        customLocations.put(id, locs);
        for (MontereyLocation loc : locs) {
            LOG.info("Registering custom-location: custom-group="+id+"; id:"+loc.getId()+"; display-name="+loc.getDisplayName()+"; provider:"+loc.getMontereyProviderId());
            allLocations.put(loc.getId(), loc);
        }
    }
    
    public void unregisterCustomLocations(String id) {
        // An unknown group id makes remove return null, so the call changes nothing.
        Collection<MontereyLocation> locs = customLocations.remove(id);
        if (locs != null) {
            for (MontereyLocation loc : locs) {
                LOG.info("Unregistering custom-location: custom-group="+id+"; id:"+loc.getId()+"; display-name="+loc.getDisplayName()+"; provider:"+loc.getMontereyProviderId());
                allLocations.remove(loc.getId());
            }
        }
    }
}
