package com.soltator.monterey.location.api;

import com.soltator.util.annotation.StagingApi;
import com.soltator.util.jsonable.TypedKey;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * These should not be used!!!! They are only for supporting experimental features.
 */
@StagingApi
public final class MontereyLocationKeysExperimental {
    
    /**
     * Monterey's normalised coordinates.
     */
    public final static TypedKey<List<Double>> MONTEREY_NORMALISED_COORDINATES = new TypedKey<List<Double>>(new String[]{"cloudsoft", "montereyNormalisedCoordinates"}, 
            new TypeToken<List<Double>>(){}.getType());
    
    /**
     * The String identifying the provider of entities.
     */
    public final static TypedKey<String> MONTEREY_PROVIDER_ID = new TypedKey<String>(new String[]{"cloudsoft", "montereyProviderId"}, String.class);
    
    /**
     * The location that the UI can reference for an icon.
     */
    public final static TypedKey<String> MONTEREY_ICON_PATH = new TypedKey<String>(new String[]{"cloudsoft", "montereyIconPath"}, String.class);
    
    /**
     * The monterey account id of the owner of this describeable.
     */
    public final static TypedKey<String> MONTEREY_CUSTOM_ACCOUNT_ID= new TypedKey<String>(new String[]{"cloudsoft", "customAccountId"}, String.class);
}
