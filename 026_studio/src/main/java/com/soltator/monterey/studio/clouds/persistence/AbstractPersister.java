/*
 * Holds the state every persister shares: a Gson instance built by a GsonSerializer over the
 * default class-loading context, and the concrete memento class that subclasses pass to Gson when
 * they turn JSON back into objects.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.AbstractMemento;
import com.soltator.monterey.network.control.plane.GsonSerializer;
import com.soltator.util.javalang.ClassLoadingContext;
import com.google.gson.Gson;

public abstract class AbstractPersister<T extends AbstractMemento> implements Persistor<T> {

    private final ClassLoadingContext classLoadingContext;
    private final GsonSerializer gsonSerializer;
    private final Gson gson;

    /**
     * This is the class Gson instantiates on load, and it may be a subtype of T.
     */
    private final Class<? extends T> mementoClazz;
    
    public AbstractPersister(Class<? extends T> mementoClazz) {
        this.classLoadingContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
        this.gsonSerializer = new GsonSerializer(classLoadingContext);
        this.gson = gsonSerializer.getGson();
        this.mementoClazz = mementoClazz;
    }
    
    public Gson getGson() {
        return gson;
    }

    public Class<? extends T> getMementoClazz() {
        return mementoClazz;
    }
}
