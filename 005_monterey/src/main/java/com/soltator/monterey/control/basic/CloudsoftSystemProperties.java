/*
 * Gives typed handles on JVM system properties, each holding only a property name and calling
 * System.getProperty on every read, so values are never cached and later System.setProperty calls
 * are seen at once. StringSystemProperty is the base handle. The Boolean, Integer and Double
 * handles each wrap one through BasicDelegatingSystemProperty and parse its string.
 * BundleCollectionSystemProperty extends the string handle and turns its value into a set of
 * readable files, logging each entry it skips through the shared logger.
 */
package com.soltator.monterey.control.basic;

import com.soltator.util.Loggers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Makes system properties available in a discoverable/typed way.
 * 
 * TODO Too many public fields, and inconsistent design pattern for accessing property values.
 */
public class CloudsoftSystemProperties {

    /**
     * Used only by getBundles to warn about bundle entries that are missing, unreadable,
     * directories or of unknown type.
     */
    private static final Logger LOG = Loggers.getLogger(CloudsoftSystemProperties.class);
    
    // TODO Split split into the many separate classes below?

    /**
     * Controls whether the "kill machines" feature of the cdmtool is enabled
     */
    public static BooleanSystemProperty ENABLE_MANUAL_KILL = new BooleanSystemProperty("com.soltator.mgmt.enableManualKillNode");
    
    /**
     * Read through isEnabled, so this is true only when the property is set to "true" in any case;
     * unset or any other text gives false.
     */
    public static BooleanSystemProperty DEBUG = new BooleanSystemProperty("com.soltator.debug");
    public static BooleanSystemProperty EXPERIMENTAL = new BooleanSystemProperty("com.soltator.experimental");
    
    /**
     * Specifies how the monterey engine and cdm tool will define their control plane.
     */
    public static final StringSystemProperty CONTROL_PLANE = new StringSystemProperty("com.soltator.monterey.controlplane");
    
    /**
     * Configures how to connect to the control plane. The mechanism is dependent on the value of the
     * control plane config.
     */
    public static final StringSystemProperty CONTROL_PLANE_URL = new StringSystemProperty("com.soltator.monterey.controlplane.url");
    public static final StringSystemProperty CONTROL_PLANE_USERNAME = new StringSystemProperty("com.soltator.monterey.controlplane.username");
    public static final StringSystemProperty CONTROL_PLANE_PASSWORD = new StringSystemProperty("com.soltator.monterey.controlplane.password");
    public static final StringSystemProperty CONTROL_PLANE_WEB_USERS_FILE = new StringSystemProperty("com.soltator.monterey.controlplane.web.users.file");
    
    public static final StringSystemProperty SIMULATOR_LOCATIONS = new StringSystemProperty("com.soltator.monterey.simulator.locations");
    public static final StringSystemProperty SIMULATOR_LOCATIONS_CONF = new StringSystemProperty("com.soltator.monterey.simulator.locations.conf");
    
    /**
     * Sets the application descriptor for LPP start-up, as a classloadable name. The bundles
     * that need installed should also be specified (per {@link CloudsoftSystemProperties#APP_BUNDLE_PATHS}).
     */
    public static final StringSystemProperty APP_DESCRIPTOR = new StringSystemProperty("com.soltator.monterey.descriptor");
    /**
     * Holds the bundle list as one raw string; nothing in this class splits it.
     */
    public static final StringSystemProperty APP_BUNDLE_PATHS = new StringSystemProperty("com.soltator.monterey.bundlePaths");
    public static final String APP_BUNDLE_PATHS_SEPARATOR = ",";

    public static final StringSystemProperty HOSTNAME = new StringSystemProperty("com.soltator.monterey.hostname");
    /**
     * getValue throws NumberFormatException when unset, so callers should check isAvailable before
     * reading a preferred port.
     */
    public static final IntegerSystemProperty PREFERRED_WEB_API_PORT = new IntegerSystemProperty("com.soltator.monterey.preferredWebApiPort");
    public static final IntegerSystemProperty PREFERRED_JMX_PORT = new IntegerSystemProperty("com.soltator.monterey.preferredJmxPort");
    
    /**
     * Kept as a string handle, so any parsing of the threshold is left to the caller.
     */
    public static final StringSystemProperty MAX_MEM_HEALTH_THRESHOLD = new StringSystemProperty("com.soltator.monterey.memHealthThreshold");
    
    /**
     * Names the standard JSSE trust store properties so they can be read through the same typed
     * API.
     */
    public static final StringSystemProperty JAVAX_NET_SSL_TRUSTSTORE = new StringSystemProperty("javax.net.ssl.trustStore");
    public static final StringSystemProperty JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = new StringSystemProperty("javax.net.ssl.trustStorePassword");

    /**
     * A plain constant, not a property handle: a comma-separated default list of location ids.
     */
    public static final String DEFAULT_SIMULATOR_LOCATIONIDS = "simulator.london,simulator.new_york,simulator.tokyo";
    
    public static final IntegerSystemProperty LPP_HUB_LISTENER_PORT = new IntegerSystemProperty("com.soltator.monterey.hubListenerPort");

    /**
     * Wraps a string handle only for its name and isAvailable; the boolean is read straight from
     * the system properties.
     */
    public static class BooleanSystemProperty extends BasicDelegatingSystemProperty {
        public BooleanSystemProperty(String propertyName) {
            super(propertyName);
        }
        public boolean isEnabled() {
            // Boolean.getBoolean does its own lookup by name, e.g. "TRUE" gives true while "yes",
            // "" or unset give false.
            return Boolean.getBoolean(getPropertyName());
        }
    }
    
    public static class DoubleSystemProperty extends BasicDelegatingSystemProperty {
        public DoubleSystemProperty(String propertyName) {
            super(propertyName);
        }
        public double getValue() {
            // Double.parseDouble throws NullPointerException when the property is unset and
            // NumberFormatException for text such as "abc"; surrounding whitespace is trimmed
            // first.
            return Double.parseDouble(delegate.getValue());
        }
    }
    
    public static class IntegerSystemProperty extends BasicDelegatingSystemProperty {
        public IntegerSystemProperty(String propertyName) {
            super(propertyName);
        }
        public int getValue() {
            // Integer.parseInt does not trim, so "8080" gives 8080 but " 8080", "" or an unset
            // property throw NumberFormatException.
            return Integer.parseInt(delegate.getValue());
        }
    }
    
    /**
     * Holds only the name; every accessor reads System.getProperty again rather than keeping a
     * value.
     */
    public static class StringSystemProperty {
        private final String propertyName;
        
        public StringSystemProperty(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }
        
        public boolean isAvailable() {
            String v = System.getProperty(getPropertyName());
            // An empty value still counts as available; isNonEmpty is the check that rejects it.
            return (v != null);
        }
        
        public boolean isNonEmpty() {
            String v = System.getProperty(getPropertyName());
            // For a property set to "", isAvailable is true but this returns false; unset gives
            // false for both.
            return (v != null && !v.equals(""));
        }
        
        public String getValue() {
            return System.getProperty(getPropertyName());
        }
        
        @Override
        public String toString() {
            // Gives e.g. "name=5" when set, "name=" when set to empty, and "name(unset)" when
            // absent.
            return getPropertyName() + (isAvailable() ? "="+getValue() : "(unset)");
        }
    }
    
    /**
     * Shares name, availability and toString through composition; delegate is protected so each
     * typed subclass can parse its raw string in getValue.
     */
    private static class BasicDelegatingSystemProperty {
        protected final StringSystemProperty delegate;
        
        public BasicDelegatingSystemProperty(String propertyName) {
            this.delegate = new StringSystemProperty(propertyName);
        }

        public String getPropertyName() {
            return delegate.getPropertyName();
        }
        
        public boolean isAvailable() {
            return delegate.isAvailable();
        }
        
        @Override
        public String toString() {
            return delegate.toString();
        }
    }
    
    /**
     * Reads the value as a list of bundle file paths and checks each one on disk.
     */
    public static class BundleCollectionSystemProperty extends StringSystemProperty {
        public BundleCollectionSystemProperty(String propertyName) {
            super(propertyName);
        }

        public Set<File> getBundles() {
            final Set<File> result = new HashSet<File>();
            // An unset or empty property returns an empty set without logging anything.
            if (isNonEmpty()) {
                // Splits on the platform path separator; String.split drops trailing empty
                // entries, but an empty leading or inner entry becomes new File(""), which fails
                // the exists check and is logged.
                for (String fileName : getValue().split(File.pathSeparator)) {
                    File file = new File(fileName);
                    
                    // Checks run in order, existence, then readability, then type, so each skipped
                    // entry is logged once with the first reason that applies.
                    if (!file.exists()) {
                        LOG.warning("Bundle entry '"+fileName+"' does not exist, from system property "+getPropertyName());
                    } else if (!file.canRead()) {
                        LOG.warning("Bundle entry '"+fileName+"' cannot be read, from system property "+getPropertyName());
                    } else if (file.isFile()) {
                        // Only readable regular files are kept; the HashSet drops a path listed
                        // twice, but two spellings of one file stay distinct because File compares
                        // abstract paths.
                        result.add(file);
                    } else if (file.isDirectory()) {
                        LOG.warning("Unexpected directory as bundle entry '"+fileName+"', from system property "+getPropertyName());
                    } else {
                        LOG.warning("Unknown file type for bundle entry '"+fileName+"', from system property "+getPropertyName());
                    }
                }
            }
            // Never null; may be empty when every entry was skipped.
            return result;
        }
    }
}
