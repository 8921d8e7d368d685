/*
 * Describes a location with fields set once from a MontereyLocationBuilder, whose constructor
 * fills displayName and abbr from the id when unset and wraps the sets read-only. Identity is the
 * id alone: equals accepts any MontereyLocation with the same id, and hashCode uses the id.
 * Metadata lookups go through a NestedMapAccessor backed by a Gson instance, both created on first
 * use and held in transient references that readObject recreates after deserialisation. Normalised
 * coordinates are parsed from metadata once and then cached.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.api.MontereyLocationKeysExperimental;
import com.soltator.util.Loggers;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.jsonable.NestedMapAccessor;
import com.soltator.util.jsonable.TypedKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static meta-data about a location.
 */
public class MontereyLocationImpl implements MontereyLocation, Serializable {

    private static final long serialVersionUID = -4237190019658346207L;
    
    private static final Logger LOG = Loggers.getLogger(MontereyLocationImpl.class);
    
    /**
     * The display name falls back to the id, so it is "<unspecified>" here; only the abbreviation
     * is set explicitly.
     */
    public static final MontereyLocation NULL_LOCATION = new MontereyLocationBuilder("<unspecified>").withAbbr("unspecified").build();
    public static final String ROOT_LOCATION_NAME = "root";
    public static final MontereyLocation ROOT_LOCATION = new MontereyLocationBuilder(ROOT_LOCATION_NAME).withAbbr("root").build();

    private String id;
    private Set<String> inherits = Collections.emptySet();
    private boolean instantiable;
    private String displayName;
    private String abbr;
    private Set<String> iso3166Codes;
    private String timezone;
    private String provider;
    private String providerLocationId;

    private Map<String, Object> metadata;
    
    /**
     * Transient, so deserialisation leaves these null until readObject puts fresh empty references
     * back.
     */
    private transient AtomicReference<NestedMapAccessor> metadataAccessor = new AtomicReference<NestedMapAccessor>();
    private transient AtomicReference<Gson> gson = new AtomicReference<Gson>();
    /**
     * These two are not transient, so a cached coordinate result, including null, is kept in a
     * serialised object.
     */
    private boolean hasLoadedMontereyNormalisedCoordinates;
    private double[] montereyNormalisedCoordinates;

    MontereyLocationImpl(MontereyLocationBuilder builder) {
        id = builder.id;
        inherits = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.inherits));
        instantiable = builder.instantiable;
        displayName = builder.displayName != null ? builder.displayName : builder.id;
        abbr = builder.abbr != null ? builder.abbr : builder.id;
        // Wraps the builder's set without copying it; a missing set becomes an empty one.
        iso3166Codes = builder.iso3166Codes != null ? Collections.unmodifiableSet(builder.iso3166Codes) : Collections.<String>emptySet(); 
        timezone = builder.timezone;
        provider = builder.provider;
        providerLocationId = builder.providerLocationId;
        metadata = new NestedMapAccessor(builder.metadata, null).toUnmodifiable();
        // The id check runs last, yet a null id still ends in NullPointerException, so no instance
        // with a null id is returned.
        if (id == null) throw new NullPointerException("id must not be null");
    }

    @SuppressWarnings("unused")
    private MontereyLocationImpl() {
        // Builds a placeholder with id "ignored"; nothing in this class calls it.
        this(new MontereyLocationBuilder("ignored"));
    }
    
    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getDisplayName() {
        return displayName;
    }
    
    @Override
    public Set<String> getInherits() {
        return inherits;
    }

    public boolean isInstantiable() {
        return instantiable;
    }

    @Override
    public String getAbbr() {
        return abbr;
    }

    @Override
    public Set<String> getIso3166Codes() {
        return iso3166Codes;
    }

    @Override
    public TimeZone getTimeZone() {
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a bad id gives GMT;
        // null comes only when no zone was set.
        return timezone != null ? TimeZone.getTimeZone(timezone) : null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public double[] getMontereyNormalisedCoordinates() {
        // Loads once: a stored list such as [0.25, 0.75] becomes {0.25, 0.75}; a missing or
        // unparseable entry caches null, and later calls skip the lookup.
        if (!hasLoadedMontereyNormalisedCoordinates) {
            List<Double> rawCoords = getMetadataSafely(MontereyLocationKeysExperimental.MONTEREY_NORMALISED_COORDINATES);
            if (rawCoords != null) {
                montereyNormalisedCoordinates = new double[rawCoords.size()];
                for (int i = 0; i < montereyNormalisedCoordinates.length; i++) {
                    montereyNormalisedCoordinates[i] = rawCoords.get(i);
                }
            } else {
                montereyNormalisedCoordinates = null;
            }
            hasLoadedMontereyNormalisedCoordinates = true;
        }
        return montereyNormalisedCoordinates;
    }
    
    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getProviderLocationId() {
        return providerLocationId;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getMontereyProviderId() {
        return (String) getMetadataAccessor().get(MontereyLocationKeysExperimental.MONTEREY_PROVIDER_ID);
    }

    @Override
    public <T> T get(TypedKey<T> key) {
        // Unchecked cast; the value has whatever type the accessor returns for the key.
        return (T) getMetadataAccessor().get(key); 
    }

    @Override
    public Map<String, Object> getRawMetadata() {
        return metadata; 
    }
    
    private NestedMapAccessor getMetadataAccessor() {
        if (metadataAccessor.get() == null) {
            // Created on first use over the metadata map with the shared Gson mapper, then reused
            // by get and getMontereyProviderId.
            metadataAccessor.set(new NestedMapAccessor(metadata, getJsonMapper()));
        }
        return metadataAccessor.get();
    }
    
    private <T> T getMetadataSafely(TypedKey<T> key) {
        try {
            // Uses a new accessor on each call rather than the cached one. Parse errors are logged
            // as a warning and give null, while RuntimeInterruptedException is rethrown so an
            // interruption is not swallowed.
            return (T) new NestedMapAccessor(metadata, getJsonMapper()).get(key);
        } catch (RuntimeInterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to parse key "+key.getPath()+" of location "+id, e);
            return null;
        }
    }
    
    private Gson getJsonMapper() {
        if (gson.get() == null) {
            gson.set(new GsonBuilder().create());
        }
        return gson.get();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Transient fields come back null after defaultReadObject; recreating the references lets
        // the lazy getters work on deserialised objects.
        in.defaultReadObject();
        metadataAccessor = new AtomicReference<NestedMapAccessor>();
        gson = new AtomicReference<Gson>();
    }

    
    @Override   
    public String toString() {
        return "Location["+id+"]";
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        // Any MontereyLocation implementation with the same id is equal, which matches hashCode
        // using only the id.
        return (obj instanceof MontereyLocation) && id.equals(((MontereyLocation)obj).getId());
    }
}
