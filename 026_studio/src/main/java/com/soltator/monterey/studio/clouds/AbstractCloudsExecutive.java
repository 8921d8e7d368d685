/*
 * Holds an insertion-ordered, in-memory map of mementos keyed by id and mirrors each non-transient
 * one to a persister. A subclass builds it with its persister and calls init once, which loads
 * every stored memento and runs the onFirstCreation hook when nothing was loaded. Add, remove and
 * change each update the map, then the persister (skipped for transient mementos), then notify
 * every registered CloudChangeListener. Change does not replace the map entry; the subclass's
 * reconfigure must update the stored memento in place.
 */
package com.soltator.monterey.studio.clouds;

import com.soltator.monterey.clouds.mementos.AbstractMemento;
import com.soltator.monterey.studio.clouds.persistence.AbstractPersister;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.RuntimeInterruptedException;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

public abstract class AbstractCloudsExecutive<T extends AbstractMemento> {

	private static final Logger LOG = Loggers.getLogger(AbstractCloudsExecutive.class);

	/**
	 * Synchronized wrapper: single calls are atomic, but iteration must hold the map's lock, which
	 * getMementos does while copying.
	 */
	private final Map<String, T> mementos = Collections.synchronizedMap(new LinkedHashMap<String, T>());
	/**
	 * Copy-on-write so listeners can be added or removed while notifyOfChange is iterating.
	 */
	private final List<CloudChangeListener> listeners = new CopyOnWriteArrayList<CloudChangeListener>();

	private final AbstractPersister<T> persister;
	private final String mementoType;
	
	protected AbstractCloudsExecutive(AbstractPersister<T> persister, String mementoType) {
		this.persister = persister;
		this.mementoType = mementoType;
	}

	protected void onFirstCreation() {
	}

	protected void init() {
        IJobManager jobMan = Job.getJobManager();
        IProgressMonitor managerRefreshProgress = jobMan.createProgressGroup();
        managerRefreshProgress.setTaskName("Initialising all " + mementoType + "s' application data");

        for (T memento: persister.loadAll()) {
            mementos.put(memento.getId(), memento);
        }
        
        // Empty only when the persister returned nothing; a subclass seeding defaults here through
        // addMemento persists and notifies as well, before the final notify below.
        if (mementos.isEmpty()){
        	onFirstCreation();
        }
        
        notifyOfChange();
    }

	/**
	 * Resolves the directory under the resources plugin's state location and creates it, with any
	 * missing parents, when absent.
	 */
	protected static File getPersistenceDir(String mementoDir) {
	    IPath stateLocation = ResourcesPlugin.getPlugin().getStateLocation();
	    File stateLocationDir = stateLocation.toFile();
	    File persistenceDir = new File(stateLocationDir, mementoDir);
	    if (!persistenceDir.exists()) persistenceDir.mkdirs();
	    
	    return persistenceDir;
	}
	
	/**
	 * The copy is taken under the map's lock so callers can iterate it freely while other threads
	 * change the live map.
	 */
	protected Map<String, T> getMementos(){
		synchronized (mementos) {
			return CollectionsUtils.unmodifiableCopy(mementos);
		}
	}

	protected T getMemento(String id){
		return mementos.get(id);
	}
	
	protected void addMemento(T memento){
		LOG.log(Level.INFO, "Created "+mementoType+": " + memento.getDisplayName() + " (" + memento.getId() + ")");
		
		// A memento whose id is already present replaces the earlier entry.
		mementos.put(memento.getId(), memento);
		if (!memento.isTransient()) {
			persister.add(memento);
		}
		notifyOfChange();
	}

	protected void removeMemento(T memento){
		LOG.log(Level.INFO, "Removing "+mementoType+": " + memento.getDisplayName() + " (" + memento.getId() + ")");
		
		mementos.remove(memento.getId());
		if (!memento.isTransient()) {
			persister.remove(memento);
		}
		notifyOfChange();
	}

	/**
	 * Only reconfigure touches the map here, so an id that is not already stored is persisted and
	 * notified but not added.
	 */
	protected void changeMemento(T memento){
		LOG.log(Level.INFO, "Updating "+mementoType+": " + memento.getDisplayName() + " (" + memento.getId() + ")");
		
		reconfigure(memento);
		if (!memento.isTransient()) {
			persister.onChange(memento);
		}
		notifyOfChange();
	}

	protected abstract void reconfigure(T memento);
	
	public void addListener(CloudChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(CloudChangeListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Interruption is rethrown and stops notification; any other listener failure is logged so the
	 * remaining listeners still run.
	 */
	public void notifyOfChange() {
		for (CloudChangeListener listener: listeners) {
			try {
				listener.onChange();
			} catch (RuntimeInterruptedException e) {
				throw e;
			} catch (Exception e) {
				LOG.log(Level.WARNING, "Problem notifying listener of change in cloud-accounts: listener="+listener, e);
			}
		}
	}
}
