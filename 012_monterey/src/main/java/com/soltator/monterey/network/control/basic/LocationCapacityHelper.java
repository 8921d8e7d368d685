package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationTreeAdapter;
import com.soltator.monterey.provisioning.ResourceCapacity;

import java.util.Collection;

/**
 * Reads how many more nodes can be provisioned at an active location, from the "SPARE_CAPACITY"
 * metadata that the provisioners set on their active locations ("unbounded" or a number, where
 * Integer.MAX_VALUE also means unbounded). A location that has children in the tree offers the sum
 * of its children's capacities; a location without that metadata has none.
 */
public class LocationCapacityHelper {

    public static final String SPARE_CAPACITY_KEY = "SPARE_CAPACITY";

    private LocationCapacityHelper() {
    }

    /**
     * The spare capacity as a count, Integer.MAX_VALUE when unbounded.
     */
    public static int getSpareCapacityAtLocation(MontereyActiveLocationTreeAdapter tree, MontereyActiveLocation location) {
        return getSpareCapacity(tree, location).getCapacity();
    }

    /**
     * The spare capacity for display: "unbounded" or the count.
     */
    public static String getSpareCapacityString(MontereyActiveLocationTreeAdapter tree, MontereyActiveLocation location) {
        return getSpareCapacity(tree, location).toString();
    }

    /**
     * The inverse of {@link #getSpareCapacityString}: "unbounded" gives Integer.MAX_VALUE.
     */
    public static int parseCapacityString(String capacity) {
        // Round-trips with getSpareCapacityString: "unbounded" gives Integer.MAX_VALUE and "3"
        // gives 3.
        return ResourceCapacity.valueOf(capacity).getCapacity();
    }

    /**
     * A location with children ignores its own SPARE_CAPACITY; e.g. two leaf children offering 2
     * and 3 give 5.
     */
    private static ResourceCapacity getSpareCapacity(MontereyActiveLocationTreeAdapter tree, MontereyActiveLocation location) {
        Collection<MontereyActiveLocation> children = tree.getChildrenOf(location);
        // Null and empty both mean a leaf, which is read from its own metadata.
        if (children != null && !children.isEmpty()) {
            ResourceCapacity result = ResourceCapacity.NONE;
            for (MontereyActiveLocation child : children) {
                result = result.add(getSpareCapacity(tree, child));
            }
            return result;
        }
        Object spareCapacity = location.getMetaData().get(SPARE_CAPACITY_KEY);
        // String.valueOf lets a metadata value stored as the number 4 read the same as the string
        // "4"; missing metadata means no capacity.
        return (spareCapacity != null) ? ResourceCapacity.valueOf(String.valueOf(spareCapacity)) : ResourceCapacity.NONE;
    }
}
