/*
 * Contract for storing mementos: add, update and remove them, and reload them all from a backing
 * store.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.AbstractMemento;

import java.util.Collection;

public interface Persistor<T extends AbstractMemento> {

    void remove(T memento);
    
    void add(T memento);
    
    void onChange(T memento);
    
    Collection<T> loadAll();
}
