/*
 * Reads a locations config file named by activation properties and registers its parsed locations
 * with a location registry service. activate resolves the file as a resource of the activating
 * bundle and stores its URL in a field. It then looks up the registry through a bundle manager and
 * passes it the result of getLocations. getLocations depends on that stored URL, so before
 * activate runs it finds no URL and returns an empty set.
 */
package com.soltator.monterey.location.impl;

import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.location.dsl.MontereyLocationsDsl;
import com.soltator.util.Loggers;
import com.soltator.util.javalang.OsgiClassLoadingContextFromBundle;
import com.soltator.util.osgi.BundleManager;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;

public class MontereyLocationRegistrant {

    private static final Logger LOG = Loggers.getLogger(MontereyLocationRegistrant.class);
    
    
    private String locationsConfPath;
    private URL locationsConfUrl;
    
    public void activate(BundleContext context, Map<String, String> properties) {
        locationsConfPath = properties.get("locationsConfigFile");
        // A missing property stops activation here, before any resource or service lookup.
        if (locationsConfPath == null) throw new NullPointerException("Property 'locationsConfigFile' defining the locations conf file is missing");
        
        OsgiClassLoadingContextFromBundle classLoadingContext = new OsgiClassLoadingContextFromBundle(context, MontereyLocationRegistrant.class.getClassLoader());
        BundleManager bundleManager = new BundleManager(classLoadingContext);
        // The bundle returns null when no resource has this path; getLocations handles that case.
        locationsConfUrl = context.getBundle().getResource(locationsConfPath);
        
        // When no registry service is found, nothing is registered and only a warning is logged.
        MontereyLocationRegistry locationRegistry = (MontereyLocationRegistry) bundleManager.loadService(MontereyLocationRegistry.class, MontereyLocationRegistry.class.getName(), null, null);
        if (locationRegistry != null) {
            locationRegistry.registerLocations(getLocations());
        } else {
            LOG.warning("Failed to find location-registry to register "+locationsConfPath);
        }
    }
    
    public Collection<MontereyLocation> getLocations() {
        if (locationsConfUrl == null) {
            LOG.warning(locationsConfPath+" not found");
            return Collections.emptySet();
        }
        
        try {
            // Only the values of the parsed map are returned; its keys are dropped, and read
            // failures yield an empty set.
            return MontereyLocationsDsl.parse(locationsConfUrl).values();
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Exception reading "+locationsConfPath, e);
            return Collections.emptySet();
        }
    }
}
