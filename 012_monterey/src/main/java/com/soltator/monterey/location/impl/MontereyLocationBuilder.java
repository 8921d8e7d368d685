/*
 * Collects the properties of a location for MontereyLocationImpl, whose constructor reads these
 * package-visible fields directly and applies defaults. Properties can be seeded from an existing
 * location, filled from one or more inherited locations, and set by chainable with-methods.
 * Metadata is kept as a nested map written through NestedMapAccessor, with keys given as typed
 * keys, segment arrays or strings.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.GeospatialCoordinates;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeys;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.monterey.location.api.PostalAddress;
import com.soltator.util.jsonable.NestedMapAccessor;
import com.soltator.util.jsonable.TypedKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MontereyLocationBuilder {
    
    /**
     * The only required property; build throws NullPointerException when it is null.
     */
    final String id;
    /**
     * Keeps the ids of inherited locations in insertion order, without duplicates.
     */
    Collection<String> inherits = new LinkedHashSet<String>(); 
    /**
     * No method in this class changes it.
     */
    boolean instantiable = true;
    String displayName;
    String abbr;
    Set<String> iso3166Codes;
    String timezone;
    String provider;
    String providerLocationId;

    Map<String, Object> metadata = new LinkedHashMap<String, Object>();
    
    public MontereyLocationBuilder(String id) {
        this.id = id;
    }

    /**
     * Copies every property of val except its inherits set and instantiable flag, and merges its
     * raw metadata into the still empty map.
     */
    public MontereyLocationBuilder(MontereyLocation val) {
        this.id = val.getId();
        this.displayName = val.getDisplayName();
        this.abbr = val.getAbbr();
        this.iso3166Codes = val.getIso3166Codes();
        this.timezone = val.getTimeZone() != null ? val.getTimeZone().getID() : null;
        this.provider = val.getProvider();
        this.providerLocationId = val.getProviderLocationId();
        new NestedMapAccessor(metadata, null).merge(val.getRawMetadata());
    }
    
    // Fills in only the properties not yet set; metadata is merged
    public MontereyLocationBuilder inherits(MontereyLocation val) {
        // When several locations are inherited, the first one to supply a property wins; a
        // with-method called afterwards still overwrites it.
        inherits.add(val.getId());
        if (displayName == null) displayName = val.getDisplayName();
        if (abbr == null) abbr = val.getAbbr();
        if (iso3166Codes == null) iso3166Codes = val.getIso3166Codes();
        // The time zone is kept as its id string and turned back into a TimeZone by the built
        // location.
        if ((timezone == null) && (val.getTimeZone() != null)) timezone = val.getTimeZone().getID();
        if (provider == null) provider = val.getProvider();
        if (providerLocationId == null) providerLocationId = val.getProviderLocationId();
        new NestedMapAccessor(metadata, null).merge(val.getRawMetadata());
        
        return this;
    }

    public MontereyLocationBuilder withDisplayName(String val) {
        displayName = val;
        return this;
    }

    public MontereyLocationBuilder withAbbr(String val) {
        abbr = val;
        return this;
    }

    public MontereyLocationBuilder withIso3166Codes(Collection<String> val) {
        // Copies into an insertion-ordered set, so duplicate codes collapse and later changes to
        // the caller's collection are not seen.
        iso3166Codes = new LinkedHashSet<String>(val);
        return this;
    }

    public MontereyLocationBuilder withIso3166Codes(String... val) {
        return withIso3166Codes(Arrays.asList(val));
    }

    public MontereyLocationBuilder withTimeZone(String val) {
        timezone = val;
        return this;
    }

    public MontereyLocationBuilder withProvider(String val) {
        provider = val;
        return this;
    }

    public MontereyLocationBuilder withProviderLocationId(String val) {
        providerLocationId = val;
        return this;
    }

    public MontereyLocationBuilder withMontereyNormalisedCoordinates(double x, double y) {
        // Stores the pair as a two-element list, which the built location turns into a double
        // array when read.
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeysExperimental.MONTEREY_NORMALISED_COORDINATES, Arrays.asList(x, y));
        return this;
    }
    
    public MontereyLocationBuilder withMontereyProvisionerId(String val) {
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeysExperimental.MONTEREY_PROVIDER_ID, val);
        return this;
    }
    
    public MontereyLocationBuilder withCoordinates(GeospatialCoordinates val) {
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeys.GEOSPATIAL_COORDINATES, val);
        return this;
    }
    
    public MontereyLocationBuilder withPostalAddress(PostalAddress val) {
        new NestedMapAccessor(metadata, null).put(MontereyLocationKeys.POSTAL_ADDRESS, val);
        return this;
    }
    
    public <T> MontereyLocationBuilder withMetadata(TypedKey<T> key, T val) {
        new NestedMapAccessor(metadata, null).put(key, val);
        return this;
    }

    public MontereyLocationBuilder withMetadata(String[] keySegments, Object val) {
        new NestedMapAccessor(metadata, null).put(keySegments, val);
        return this;
    }
    
    public MontereyLocationBuilder withMetadata(String key, Object val) {
        // The string is split into path segments by TypedKey.split and then stored as in the
        // segment-array form.
        new NestedMapAccessor(metadata, null).put(TypedKey.split(key), val);
        return this;
    }

    public MontereyLocation build() {
        // Each call creates a new location from the builder's current fields.
        return new MontereyLocationImpl(this);
    }

    @Override
    public String toString() {
        return "LocationBuilder["+id+"]";
    }
    
}
