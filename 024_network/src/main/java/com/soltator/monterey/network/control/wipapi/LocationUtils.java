/*
 * Static helpers that look up, compare and filter active locations and nodes. Most comparison
 * overloads first turn a MontereyLocation or MontereyActiveLocation into a
 * CloudProviderAccountAndLocationId and then compare with equals: an active location takes its
 * account from the "ACCOUNT_NAME" metadata entry, while a plain location gets a null account.
 * Lookup methods scan the collection in its iteration order and return the first hit or null. The
 * ISO 3166 helpers split codes on "-" and count shared leading parts, and that count drives both
 * the best-match search and the distance score.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.TimeZone;

public class LocationUtils {

    /**
     * desiredId must not be null, because equals is called on it; a null throws
     * NullPointerException.
     */
    public static MontereyActiveLocation findLocationById(Collection<MontereyActiveLocation> locations, String desiredId) {
        for (MontereyActiveLocation loc : locations) {
            if (desiredId.equals(loc.getLocation().getId())) {
                return loc;
            }
        }
        return null;
    }

    public static MontereyActiveLocation findLocationById(Collection<MontereyActiveLocation> locations, CloudProviderAccountAndLocationId accountAndLocationId) {
        for (MontereyActiveLocation location : locations) {
            // A null account or location in the key acts as a wildcard here, so (null, "loc1")
            // returns the first location with id "loc1" under any account; equals-based checks
            // such as containsNode instead require null to match null.
            if ((accountAndLocationId.getAccountId() == null || accountAndLocationId.getAccountId().equals(getAccountId(location))) &&
                (accountAndLocationId.getLocationId() == null || accountAndLocationId.getLocationId().equals(location.getLocation().getId())) ) {
                return location;
            }
        }
        return null;
    }

    public static MontereyActiveLocation findLocationOfNode(Collection<MontereyActiveLocation> locations, NodeRecord nodeRecord) {
        for (MontereyActiveLocation loc : locations) {
            if (containsNode(loc, nodeRecord)) {
                return loc;
            }
        }
        return null;
    }

    public static double getTimeZoneOffsetHours(MontereyActiveLocation loc) {
        return getTimeZoneOffsetHours(loc.getLocation());
    }

    public static double getTimeZoneOffsetHours(MontereyLocation loc) {
        TimeZone tz = loc.getTimeZone();
        // getOffset gives the offset in milliseconds at the current instant, including daylight
        // saving, and dividing by 3600000.0 converts it to hours, e.g. 19800000 ms becomes 5.5; a
        // location without a time zone reports 0, the same as UTC.
        return (tz != null) ? tz.getOffset(System.currentTimeMillis()) / 3600000.0 : 0;
    }
    
    public static MontereyActiveLocation findFirstLocationMatchingConstraint(Collection<MontereyActiveLocation> locations, LocationConstraint locationConstraint) {
        for (MontereyActiveLocation loc : locations) {
            if (locationConstraint.accepts(loc.getLocation()))
                return loc;
        }
        return null;
    }
    
    public static Collection<MontereyActiveLocation> findLocationsMatchingConstraint(Collection<MontereyActiveLocation> locations, LocationConstraint locationConstraint) {
        Collection<MontereyActiveLocation> result = new ArrayList<MontereyActiveLocation>();
        for (MontereyActiveLocation loc : locations) {
            if (locationConstraint.accepts(loc.getLocation()))
                result.add(loc);
        }
        return result;
    }

    public static CloudProviderAccountAndLocationId toAccountAndLocationId(MontereyLocation location) {
        // A plain location carries no account metadata, so the account id is null.
        return new CloudProviderAccountAndLocationIdImpl(null, location.getId());
    }
    
    public static CloudProviderAccountAndLocationId toAccountAndLocationId(String locationId) {
        return new CloudProviderAccountAndLocationIdImpl(null, locationId);
    }

    public static CloudProviderAccountAndLocationId toAccountAndLocationId(String accountId, String locationId) {
        return new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
    }
    
    public static CloudProviderAccountAndLocationId toAccountAndLocationId(MontereyActiveLocation location) {
        String accountId = getAccountId(location);
        String locationId = location.getLocation().getId();
        return new CloudProviderAccountAndLocationIdImpl(accountId, locationId);
    }
    
    private static String getAccountId(MontereyActiveLocation location) {
        // Returns null when the key is absent; a value that is not a String throws
        // ClassCastException.
        return (String) location.getMetaData().get("ACCOUNT_NAME");
    }

    public static boolean containsNode(MontereyActiveLocation location, NodeRecord node) {
        return containsNode(location.getLocation(), node);
    }

    public static boolean containsNode(MontereyLocation location, NodeRecord node) {
        return matchesLocation(location, node.getMontereyLocation());
    }

    public static boolean containsNode(CloudProviderAccountAndLocationId location, NodeSummary node) {
        // Depends on the key's equals; with CloudProviderAccountAndLocationIdImpl both the account
        // and the location must match the node's, with null matching only null.
        return location.equals(node.getMontereyLocationAndAccountId());
    }

    public static boolean containsLocation(Collection<CloudProviderAccountAndLocationId> superLocations, CloudProviderAccountAndLocationId subLocation) {
        for (CloudProviderAccountAndLocationId superLocation : superLocations) {
            if (containsLocation(superLocation, subLocation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsLocation(Collection<MontereyActiveLocation> superLocations, MontereyActiveLocation subLocation) {
        for (MontereyActiveLocation superLocation : superLocations) {
            if (containsLocation(superLocation, subLocation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsLocation(MontereyActiveLocation superLocation, MontereyActiveLocation subLocation) {
        return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

    public static boolean containsLocation(MontereyLocation superLocation, MontereyActiveLocation subLocation) {
        return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

    public static boolean containsLocation(MontereyLocation superLocation, String subLocationId) {
        // Compares ids directly with no conversion to account-and-location keys; a null
        // subLocationId gives false.
        return superLocation.getId().equals(subLocationId);
    }

    public static boolean containsLocation(MontereyActiveLocation superLocation, MontereyLocation subLocation) {
        return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

    public static boolean containsLocation(MontereyLocation superLocation, MontereyLocation subLocation) {
        return containsLocation(toAccountAndLocationId(superLocation), toAccountAndLocationId(subLocation));
    }

    public static boolean containsLocation(CloudProviderAccountAndLocationId superLocation, CloudProviderAccountAndLocationId subLocation) {
        return superLocation.equals(subLocation);
    }
    
    public static boolean matchesLocation(MontereyLocation loc1, MontereyLocation loc2) {
        return loc1.equals(loc2);
    }

    public static boolean matchesLocation(MontereyActiveLocation loc1, MontereyActiveLocation loc2) {
        return loc1.equals(loc2);
    }

    /**
     * @param location The location of interest
     * @param candidates Nodes to filter
     */
    public static Collection<NodeId> filterNodesByLocation(CloudProviderAccountAndLocationId location, Collection<NodeSummary> candidates) {
        Collection<NodeId> result = new ArrayList<NodeId>();
        for (NodeSummary candidate : candidates) {
            if (containsNode(location, candidate)) {
                result.add(candidate.getNodeId());
            }
        }
        return result;
    }

    /**
     * The labelled continue moves on to the next candidate after its first matching location, so
     * each node is added at most once even when several locations match; the result keeps the
     * candidates' order.
     */
    public static Collection<NodeId> filterNodesByLocations(Set<CloudProviderAccountAndLocationId> locations, Collection<NodeSummary> candidates) {
        Collection<NodeId> result = new ArrayList<NodeId>();
        outer: for (NodeSummary candidate : candidates) {
            for (CloudProviderAccountAndLocationId location : locations) {
                if (containsNode(location, candidate)) {
                    result.add(candidate.getNodeId());
                    continue outer;
                }
            }
        }
        return result;
    }

    public static Collection<NodeRecord> filterNodeRecordsByLocation(MontereyActiveLocation location, Collection<NodeRecord> candidates) {
        Collection<NodeRecord> result = new ArrayList<NodeRecord>();
        for (NodeRecord candidate : candidates) {
            if (containsNode(location, candidate)) {
                result.add(candidate);
            }
        }
        return result;
    }

    public static String getLocationIconPath(MontereyActiveLocation location) {
        return getLocationIconPath(location.getLocation());
    }

    public static String getLocationIconPath(MontereyLocation location) {
        // An explicit icon path wins; otherwise the path is built from the country code, e.g.
        // codes {"GB-TW"} give "/icons/flags/gb.png". Without an icon path the location needs at
        // least one ISO code, since a null country code would throw on toLowerCase.
        String result = (String) location.get(MontereyLocationKeysExperimental.MONTEREY_ICON_PATH);
        return (result != null) ? result : "/icons/flags/" + getIsoCountryCode(location).toLowerCase() + ".png";
    }
    
    public static String getIsoCountryCode(MontereyLocation location) {
        Set<String> iso3166Codes = location.getIso3166Codes();
        if (iso3166Codes.isEmpty()) {
            return null;
        } else {
            String iso3166Code = CollectionsUtils.getAt(iso3166Codes, 0);
            // Keeps only the country part before the first hyphen, e.g. "GB-TW-WD" gives "GB".
            String[] parts = iso3166Code.split("-");
            // The whole code is returned only when split yields no parts, which happens for a code
            // made only of hyphens.
            return parts.length >= 1 ? parts[0] : iso3166Code;
        }
    }
    
    public static String getDisplayableIsoCountryCodes(MontereyLocation location) {
        StringBuilder result = new StringBuilder();
        for (String code : location.getIso3166Codes()) {
            // The separator goes before every code except the first, so {"GB", "FR"} gives "GB,
            // FR" and an empty set gives "".
            if (result.length() != 0) 
                result.append(", ");
            result.append(code);
        }
        return result.toString();
    }
    
    /**
     * An exact code match returns at once; otherwise the location with the longest common prefix
     * is kept, and the strict > keeps the earliest one on ties. Searching "GB-TW-WD" against A
     * {"GB"} (prefix 1) and B {"GB-TW"} (prefix 2) gives B; if no code shares even its first part,
     * the result is null. iso3166Code must not be null.
     */
    public static MontereyActiveLocation findBestLocationByIso3166Code(Collection<MontereyActiveLocation> activeLocations, String iso3166Code) {
        MontereyActiveLocation bestLocation = null;
        int bestCommonPrefixLength = 0;
        for (MontereyActiveLocation active : activeLocations) {
            for (String contender : active.getLocation().getIso3166Codes()) {
                if (iso3166Code.equals(contender)) {
                    return active;
                } else {
                    int commonPrefixLength = iso3166CommonPrefixLength(iso3166Code, contender);
                    if (commonPrefixLength > bestCommonPrefixLength) {
                        bestLocation = active;
                        bestCommonPrefixLength = commonPrefixLength;
                    }
                }
            }
        }
        return bestLocation;
    }
    
    /**
     * Lower score means "more closely related"
     */
    public static int distanceToLocation(MontereyActiveLocation left, MontereyActiveLocation right) {
        return distanceToLocation(left.getLocation(), right.getLocation());
    }
    
    /**
     * Lower score means "more closely related".
     */
    private static int distanceToLocation(MontereyLocation left, MontereyLocation right) {
        int result = 0;
        
        // Equal ids give 0 whatever the providers are.
        if (left.getId().equals(right.getId())) {
            result = 0;
            
        } else {
            // A null provider on the left always adds 100, even if the right provider is also
            // null.
            if (left.getProvider() == null || !left.getProvider().equals(right.getProvider())) {
                result += 100;
            }
            int maxCommonIso3166 = 0;
            for (String rightIso3166Code : right.getIso3166Codes()) {
                for (String leftIso3166Code : left.getIso3166Codes()) {
                    maxCommonIso3166 = Math.max(maxCommonIso3166, iso3166CommonPrefixLength(leftIso3166Code, rightIso3166Code));
                }
            }
            // Adds 10 minus the longest shared prefix over all code pairs. With the same provider,
            // "GB-TW" against "GB-SC" scores 9, and a different location with the identical code
            // "GB-TW" scores 8; different providers with no shared country score 110.
            result += 10 - maxCommonIso3166;
        }
        
        return result;
    }

    /**
     * E.g. for "GB-TW" and "GB-TW-WD" returns 2.
     */    
    public static int iso3166CommonPrefixLength(String left, String right) {
        String[] leftParts = left.split("-");
        String[] rightParts = right.split("-");
        int common = 0;
        // Counting stops at the first differing part, so "GB-TW" and "FR-TW" share 0 parts; the
        // shorter code bounds the loop.
        for (int i = 0; i < leftParts.length && i < rightParts.length; i++) {
            if (leftParts[i].equals(rightParts[i])) {
                common++;
            } else {
                break;
            }
        }
        return common;
    }
}
