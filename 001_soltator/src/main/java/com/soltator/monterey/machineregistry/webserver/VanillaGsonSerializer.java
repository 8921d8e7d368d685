/*
 * Builds a single Gson instance with the adapters that GsonBuilderHelper adds to the builder, and
 * hands it out for reuse by callers.
 */
package com.soltator.monterey.machineregistry.webserver;

import com.soltator.util.jsonable.GsonBuilderHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class VanillaGsonSerializer  {

    private static final boolean PRETTY_PRINT = false;

    private final Gson gson;
    
    public VanillaGsonSerializer() {
        // Adapters must be registered before create(), because the built Gson does not see later
        // changes to the builder.
        GsonBuilder gb = new GsonBuilder();
        GsonBuilderHelper.contributeAdapters(gb);
        gson = gb.create();
    }

    public Gson getGson() {
        return gson;
    }
}
