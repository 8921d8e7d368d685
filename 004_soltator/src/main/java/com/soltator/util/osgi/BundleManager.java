/*
 * Tracks the OSGi bundles that one class-loading context installs and starts, so a termination
 * handler can later stop and uninstall exactly those. Each install or start call first checks that
 * the context is an OSGi-aware context running under OSGi. If it is, the call delegates to that
 * context and records the bundles it returns; if not, it logs a warning and returns null or an
 * empty list. The recorded bundles sit in two lists, which stopAllBundles and uninstallAllBundles
 * walk and then clear. Service lookups take a separate path that prefers the OSGi service registry
 * and falls back to creating an instance of a named class.
 */
package com.soltator.util.osgi;

import com.soltator.util.Loggers;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.io.VirtualResource;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

/**
 * This class is handy for keeping track of bundles you start up, for later shutdown.
 */
public class BundleManager {

	private static final Logger LOG = Loggers.getLogger(BundleManager.class);
	
    /**
     * Sets the mode of every call. Install and start need isOsgi to hold, while service lookups
     * need hasOsgiServiceRegistry, so a context may install bundles yet still resolve services
     * through the fallback class.
     */
    private final ClassLoadingContext classLoadingContext;
    
    /**
     * Bundles installed through this manager and not yet uninstalled; as a plain list it does not
     * filter out duplicates.
     */
    private final Collection<Bundle> installedBundles = new ArrayList<Bundle>();
    /**
     * Bundles started through startBundles, passed as a whole to the context's stopBundles by
     * stopAllBundles.
     */
    private final Collection<Bundle> activatedBundles = new ArrayList<Bundle>();

    public BundleManager(ClassLoadingContext classLoadingContext) {
        this.classLoadingContext = classLoadingContext;
    }

	/**
	 * False for any context that is not an OsgiAwareClassLoadingContext, including null, because
	 * the instanceof test fails before the cast.
	 */
	static private boolean isOsgi(ClassLoadingContext classloadingContext) {
        return classloadingContext instanceof OsgiAwareClassLoadingContext && ((OsgiAwareClassLoadingContext)classloadingContext).isOsgi();
    }
	
    static private boolean hasOsgiServiceRegistry(ClassLoadingContext classloadingContext) {
        return classloadingContext instanceof OsgiAwareClassLoadingContext && ((OsgiAwareClassLoadingContext)classloadingContext).hasOsgiServiceRegistry();
    }

    /**
     * A read-only view over the live list, so it reflects later installs and the clear done by
     * uninstallAllBundles.
     */
    protected Collection<Bundle> getInstalledBundles() {
		return Collections.unmodifiableCollection(installedBundles);
	}
	
    protected Collection<Bundle> getActivatedBundles() {
		return Collections.unmodifiableCollection(activatedBundles);
	}

    /**
     * The stream goes straight to the context and is not closed here. A null bundle from the
     * context is logged at FINE and not recorded.
     */
    @SuppressWarnings("resource")
	public Bundle installBundle(String bundleSymbolicName, InputStream bundleStream) throws BundleException {
        if (isOsgi(classLoadingContext)) {
        	OsgiAwareClassLoadingContext osgiAwareClassLoadingContext = (OsgiAwareClassLoadingContext) classLoadingContext;
            Bundle bundle = osgiAwareClassLoadingContext.installBundle(bundleSymbolicName, bundleStream);
            if (bundle != null) {
            	installedBundles.add(bundle);
            } else {
            	if (LOG.isLoggable(Level.FINE)) LOG.fine("Did not install bundle: "+bundleSymbolicName);
            }
            return bundle;
            
        } else {
            LOG.warning("Cannot install requested OSGi bundle " + bundleSymbolicName + "; this is running in pure java mode");
            return null;
            
        }
    }
    
    /**
     * Errors are gathered into a map keyed by symbolic name and then logged as warnings. An
     * IOException comes from opening the bundle's resource stream and is logged as a read failure;
     * anything else is logged as an install failure.
     */
    public Collection<Bundle> installBundles(BundleSet bundleSet) {
        Map<String,Throwable> errors = new HashMap<String,Throwable>();

        Collection<Bundle> bundles = installBundles(bundleSet, errors);
        
        for (Map.Entry<String,Throwable> error : errors.entrySet()) {
            if (error.getValue() instanceof IOException) {
                LOG.log(Level.WARNING, "Exception trying to read bundle: " + error.getKey(), error.getValue());
            } else {
                LOG.log(Level.WARNING, "Exception trying to install bundle: " + error.getKey(), error.getValue());
            }
        }
        
        return bundles;
    }

    /**
     * A failure does not stop the loop. Each BundleException or IOException is stored under that
     * bundle's symbolic name in the caller's map, replacing any earlier entry for the same name.
     */
    public Collection<Bundle> installBundles(BundleSet bundleSet, Map<String,Throwable> errors) {
        LOG.finer("Installing bundles: " + bundleSet.getBundleIds());

        if (isOsgi(classLoadingContext)) {
            OsgiAwareClassLoadingContext osgiAwareClassLoadingContext = (OsgiAwareClassLoadingContext) classLoadingContext;
            Collection<Bundle> result = new ArrayList<Bundle>();
            
            for (Map.Entry<String,VirtualResource> entry : bundleSet.getBundles().entrySet()) {
                String bundleSymbolicName = entry.getKey();
                try {
                    Bundle bundle = osgiAwareClassLoadingContext.installBundle(bundleSymbolicName, entry.getValue().getAsStream());
                    if (bundle != null) {
                        result.add(bundle);
                    } else {
                        if (LOG.isLoggable(Level.FINE)) LOG.fine("Did not install bundle: "+bundleSymbolicName);
                    }
                } catch (BundleException e) {
                    errors.put(bundleSymbolicName, e);
                } catch (IOException e) {
                    errors.put(bundleSymbolicName, e);
                }
            }
            
            // Only the successful bundles are recorded, and only after the loop, so they are still
            // tracked for uninstall when some entries failed.
            installedBundles.addAll(result);
            return result;
        } else {
            if (!bundleSet.isEmpty()) {
                LOG.warning("Cannot install requested OSGi bundles " + bundleSet.getBundleIds() + "; this is running in pure java mode");
            }
            // The warning is skipped for an empty set, so pure java mode with nothing to install
            // stays silent.
            return Collections.emptyList();
        }
    }

    /**
     * To be used by handler for system termination.
     */
	public void uninstallAllBundles() {
		LOG.finer("Uninstalling bundles: "+installedBundles);
		
		// A BundleException or IllegalStateException from one bundle is logged, and the loop goes
		// on to the rest.
		for (Bundle bundle : installedBundles) {
		    try {
		        bundle.uninstall();
		    } catch (BundleException e) {
	            LOG.log(Level.WARNING, "Exception trying to uninstall bundle: " + bundle.getBundleId(), e);
	        } catch (IllegalStateException e) {
	            LOG.log(Level.WARNING, "Exception trying to uninstall bundle: " + bundle.getBundleId(), e);
	        }
		}
		
		// The list is cleared even for bundles whose uninstall failed, so a second call never
		// retries them.
		installedBundles.clear();
	}
	
    /**
     * OSGi-only: convenience to start all of the given bundles.
     * 
     * @return The set of started bundles.
     */
    public Collection<Bundle> startBundles(Collection<String> bundleIds) {
        LOG.finer("Starting bundles: "+bundleIds);
        if (isOsgi(classLoadingContext)) {
        	// Only the bundles the context reports as started are tracked for stopAllBundles.
        	Collection<Bundle> newBundles = ((OsgiAwareClassLoadingContext) classLoadingContext).startBundles(bundleIds);
        	activatedBundles.addAll(newBundles);
        	return newBundles;
        } else {
            if (!bundleIds.isEmpty()) {
                LOG.warning("Cannot load requested OSGi bundles " + bundleIds + "; this is running in pure java mode");
            }
            return Collections.emptyList();
        }
    }

	public void stopAllBundles() {
        LOG.finer("Stopping bundles: "+activatedBundles);
        if (isOsgi(classLoadingContext)) {
            ((OsgiAwareClassLoadingContext) classLoadingContext).stopBundles(activatedBundles);
        } else {
            if (!activatedBundles.isEmpty()) {
                LOG.warning("Cannot stop requested OSGi bundles " + activatedBundles + "; this is running in pure java mode");
            }
        }

        // The list is cleared whatever the outcome, so a later call never stops these bundles
        // again.
        activatedBundles.clear();
    }
	
	/**
	 * Will be resolved via the nearest OSGiUtils; which is dependent on the classLoader used to load this!
	 * Will return null if not found (e.g. we are in pure java mode).
	 */
    public <T> T loadService(Class<T> osgiServiceType, String osgiServiceName, String osgiFilter) {
        return loadService(osgiServiceType, osgiServiceName, osgiFilter, null);
    }

    /**
     * Static, so it is shared by every instance. Only the first fallback load in pure java mode is
     * logged at INFO; later ones are logged at FINE.
     */
    private static boolean loggedNonOsgi = false;
	
    /**
     * Will be resolved via the nearest OSGiUtils; which is dependent on the classLoader used to load this!
     * Will return null if not found (e.g. we are in pure java mode).
     * 
     * @throws RuntimeException If there is a failure to create an instance of the fallback class
     */
    @SuppressWarnings("unchecked")
    public <T> T loadService(Class<T> osgiServiceType, String osgiServiceName, String osgiFilter, @Nullable String fallbackClassToLoad) {
		T result = null;
		
		if (hasOsgiServiceRegistry(classLoadingContext)) {
		    OsgiAwareClassLoadingContext osgiContext = (OsgiAwareClassLoadingContext) classLoadingContext;
	        List<Object> services = osgiContext.getServices(osgiServiceName, osgiFilter);
			if (!services.isEmpty()) {
				// When several services match, the first in the context's list is used.
				result = (T) services.get(0);
			}

			if (result == null) {
				// This warning is logged whenever the registry has no match, even when
				// fallbackClassToLoad is null and null will be returned.
				LOG.warning(
                        "Unable to find service " + osgiServiceName + " with filter " + osgiFilter + 
                        ", falling back to POJO load of class " + fallbackClassToLoad);
                if (fallbackClassToLoad != null) {
                    try {
                        // The fallback class is loaded through loadClassNonOsgi rather than
                        // through bundle class loading, and created with newInstance. Any failure
                        // becomes a RuntimeException.
                        Class<? extends T> clazz = (Class<? extends T>) ((OsgiAwareClassLoadingContext)classLoadingContext).loadClassNonOsgi(fallbackClassToLoad);
                        result = clazz.newInstance();
                    } catch (Exception e) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.log(Level.FINE, "Failed to load service by falling back to standard classloading of "+fallbackClassToLoad, e);
                        }
                        throw ExceptionUtils.throwRuntime("Failed to load service " + osgiServiceName + " with filter " + osgiFilter + " and default class " + fallbackClassToLoad);
                    }
                }
            }
			
		} else {
			// Without a service registry the fallback class is loaded with the context's ordinary
			// loadClass. With no fallback name nothing is loaded, and result stays null.
			if (fallbackClassToLoad != null) {
				if (!loggedNonOsgi) {
					LOG.info("OSGi not running, will load service "+osgiServiceName+"("+osgiFilter+") as class "+fallbackClassToLoad+" (subsequent messages logged at 'fine' level)");
					loggedNonOsgi = true;
				} else {
					LOG.fine("OSGi not running, will load service "+osgiServiceName+"("+osgiFilter+") as class "+fallbackClassToLoad);
				}
				
				try {
					Class<? extends T> clazz = (Class<? extends T>) classLoadingContext.loadClass(fallbackClassToLoad);
					result = clazz.newInstance();
				} catch (Exception e) {
					throw ExceptionUtils.throwRuntime("Failed (in non-osgi mode) to load service " + osgiServiceName + " with filter " + osgiFilter + " and default class "+fallbackClassToLoad, e);
				}
			}
		}
		
		return result;
	}
    
    /**
     * Will be resolved via the nearest OSGiUtils; which is dependent on the classLoader used to load this!
     * Will return an empty List if not found (e.g. we are in pure java mode).
     */
    public <T> List<T> loadServices(String clazz, String filter) {
        // The services are returned as the context gives them, with no check against T. Without a
        // registry the method returns an immutable empty list.
        if (hasOsgiServiceRegistry(classLoadingContext)) {
            return ((OsgiAwareClassLoadingContext)classLoadingContext).getServices(clazz, filter);
        } else {
            return Collections.emptyList();
        }
    }
}
