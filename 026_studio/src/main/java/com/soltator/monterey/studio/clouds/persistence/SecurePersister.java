/*
 * Stores each memento as a JSON string in an Equinox secure-preferences node, one entry per
 * memento, keyed by a subclass prefix plus the memento id. The node is a child of the given root
 * named by the memento class, then by a version string, so a different version reads and writes a
 * separate set of entries. Subclasses supply only the type label and the key prefix. add, onChange
 * and remove build the key and write through persist, and loadAll reads every key in the node.
 */
package com.soltator.monterey.studio.clouds.persistence;

import com.soltator.monterey.clouds.mementos.AbstractMemento;
import com.soltator.monterey.studio.clouds.ui.SwtUtils;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.StorageException;

public abstract class SecurePersister<T extends AbstractMemento> extends AbstractPersister<T> {

    private static final Logger LOG = Loggers.getLogger(AbstractPersister.class);
    
    private final ISecurePreferences node;

    public SecurePersister(ISecurePreferences root, Class<? extends T> mementoClazz, String version) {
        super(mementoClazz);
        node = root.node(getMementoClazz().getName()).node(version);
        // getType is called while the superclass constructor runs, so a subclass override must not
        // depend on the subclass's own fields, which are not yet set.
        LOG.info(getType()+" persisting to "+getStorePath());
    }

    abstract String getType();

    abstract String getKeyPrefix();
    
    @Override
    public void remove(T memento) {
        String key = getKey(memento);
        
        LOG.info("Removing persisted memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; key="+key);

        node.remove(key);
    }
    
    @Override
    public void add(T memento) {
        String key = getKey(memento);
        
        LOG.info("Adding persisted cloud-acount: id="+memento.getId()+"; name="+memento.getDisplayName()+"; key="+key);

        String data;
        try {
            // Reading the key only checks whether it exists, so add refuses an id that is already
            // stored.
            data = node.get(key, null);
        } catch (StorageException e) {
            throw new IllegalArgumentException("Could not access keystore for key="+key, e);
        }

        if (data != null) {
            throw new IllegalArgumentException("Key already exists for memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; key="+key);
        }
        
        persist(key, memento);
    }

    @Override
    public void onChange(T memento) {
        String key = getKey(memento);
        
        LOG.info("Updating persisted memento: id="+memento.getId()+"; name="+memento.getDisplayName()+"; key="+key);
        
        // Unlike add, this makes no existence check, so onChange also creates an entry for a
        // memento that was never added.
        node.remove(key);
        
        persist(key, memento);
    }

    @Override
    public Collection<T> loadAll() {
        Collection<T> result = new ArrayList<T>();

        // Each key is loaded on its own. A failing key is logged, posted to the error log and
        // skipped, so the remaining keys still load.
        for (String key : node.keys()) {
            try {
                result.add(load(key));
            } catch (Exception e) {
                Throwable unwrapped = ExceptionUtils.unwrapThrowable(e);
                int severity = IStatus.ERROR;
                String msg = "Error loading cloud-account. key="+key;
                LOG.log(Level.WARNING, msg, e);
                SwtUtils.addToErrorLog(severity, msg, unwrapped);
            }
        }

        LOG.info("Loaded "+result.size()+" persisted cloud-account"+(result.size() == 1 ? "" : "s"));

        return result;
    }

    public String getStorePath() {
        return node.absolutePath();
    }
    
    public String getKey(T memento) {
        return getKeyPrefix()+memento.getId();
    }
    
    private T load(String key) throws IOException {
        try {
            String data = node.get(key, null);
            return getGson().fromJson(data, getMementoClazz());
        } catch (JsonParseException e) {
            throw new IOException("Eclipse cloud-account corrupt: key="+key, e);
        } catch (StorageException e) {
            throw new IOException("Eclipse cloud-account corrupt (secure store): key="+key, e);
        }
    }
    
    private void persist(String key, T memento) {
        String json = getGson().toJson(memento);
        try {
            // The true flag asks the store to encrypt the value, and flush writes the node out so
            // the change survives a restart.
            node.put(key, json, true);
            node.flush();
        } catch (StorageException e) {
            ExceptionUtils.throwRuntime(e);
        } catch (IOException e) {
            ExceptionUtils.throwRuntime(e);
        }
    }
}
