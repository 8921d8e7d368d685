package com.soltator.monterey.location.api;

import com.soltator.util.jsonable.TypedKey;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A place where nodes can run, identified by a path-like id (such as "/Amazon/US/East"), with
 * display names, the provider offering it, and free-form metadata.
 */
public interface MontereyLocation extends Serializable {

    /**
     * A path such as "/Amazon/US/East". Geographies match ids by regular expression, e.g.
     * "/London(/.*)?" for London and everything under it.
     */
    String getId();

    String getDisplayName();

    /** Short name for display. */
    String getAbbr();

    /** Ids of the locations this one inherits from. */
    Set<String> getInherits();

    /** ISO 3166 codes of the countries the location is in. */
    Set<String> getIso3166Codes();

    /** The location's time zone, or null if not known. */
    TimeZone getTimeZone();

    /** Coordinates normalised for display on a map, or null if not known. */
    double[] getMontereyNormalisedCoordinates();

    /** The provider offering this location, or null. */
    String getProvider();

    /** The provider's own id for this location, or null. */
    String getProviderLocationId();

    /** The id of the provisioner for this location, or null. */
    String getMontereyProviderId();

    /** The metadata value at the key, or null. */
    <T> T get(TypedKey<T> key);

    /**
     * The metadata untyped, as stored; get(TypedKey) gives typed access to values.
     */
    Map<String, Object> getRawMetadata();
}
