/*
 * Holds constant typed keys, each pairing a single-element name path with the value class, for
 * geospatial coordinates and postal addresses.
 */
package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.jsonable.TypedKey;

@StagingApi
public class MontereyLocationKeys {

    /**
     * Private so the class holds constants only and is never instantiated.
     */
    private MontereyLocationKeys() {}
    
    /**** Principals Keys  ****/
    
    public static final TypedKey<GeospatialCoordinates> GEOSPATIAL_COORDINATES = new TypedKey<GeospatialCoordinates>(new String[]{"coordinates"}, GeospatialCoordinates.class);
    
    /**
     * Uses the path "postalAddress" with PostalAddress as its value type.
     */
    public static final TypedKey<PostalAddress> POSTAL_ADDRESS = new TypedKey<PostalAddress>(new String[]{"postalAddress"}, PostalAddress.class);
    
}
