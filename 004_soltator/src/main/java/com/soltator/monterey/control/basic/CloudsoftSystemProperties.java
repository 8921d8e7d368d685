package com.soltator.monterey.control.basic;

import com.soltator.util.Loggers;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Holds the names of the system properties the platform reads, each wrapped in a typed accessor.
 * Nothing is cached, so every read reflects the current system property value.
 */
public class CloudsoftSystemProperties {
    private static final Logger LOG = Loggers.getLogger(CloudsoftSystemProperties.class);
    
    /**
     * Reads the named system property on every call, so a value set after construction is still
     * seen.
     */
    public static class StringSystemProperty {
        
        private final String propertyName;
        public StringSystemProperty(String name) {
            this.propertyName = name;
        }
        
        public String getPropertyName() {
            return propertyName;
        }

        public boolean isAvailable() {
            String val = System.getProperty(getPropertyName());
            return (val != null);
        }
        
        /**
         * An empty string counts as unset here but as set for isAvailable, so callers that need
         * content should use this check.
         */
        public boolean isNonEmpty() {
            String val = System.getProperty(getPropertyName());
            return (val != null) && !val.equals("");
        }
        
        public String getValue() {
            return System.getProperty(getPropertyName());
        }
        
        @Override
        public String toString() {
            // Prints "name=value" when set and "name(unset)" otherwise. Passwords held in these
            // properties appear in full.
            return getPropertyName() + ((isAvailable() ? "="+getValue() : "(unset)"));
        }
    }
    
    /**
     * Base for typed properties. It wraps rather than extends StringSystemProperty so the raw
     * string getValue is not exposed next to the typed one.
     */
    private static class BasicDelegatingSystemProperty {
    	protected final StringSystemProperty delegate;

        public BasicDelegatingSystemProperty(String name) {
            this.delegate = new StringSystemProperty(name);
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
    
    public static class BooleanSystemProperty extends BasicDelegatingSystemProperty {
        public BooleanSystemProperty(String name) {
			super(name);
		}

		/**
		 * Boolean.getBoolean is true only when the value equals "true" ignoring case. Unset or any
		 * other text gives false.
		 */
		public boolean isEnabled() {
            return Boolean.getBoolean(getPropertyName());
        }
    }
    
    public static class IntegerSystemProperty extends BasicDelegatingSystemProperty {
        public IntegerSystemProperty(String name) {
			super(name);
		}

		/**
		 * Throws NumberFormatException when the property is unset or not an integer, so check
		 * isAvailable first.
		 */
		public int getValue() {
            return Integer.parseInt(delegate.getValue());
        }
    }

    public static class DoubleSystemProperty extends BasicDelegatingSystemProperty {
        public DoubleSystemProperty(String name) {
			super(name);
		}

		/**
		 * Throws NullPointerException when unset and NumberFormatException on bad text. Check
		 * isAvailable first.
		 */
		public double getValue() {
            return Double.parseDouble(delegate.getValue());
        }
    }
    
    public static class BundleCollectionSystemProperty extends StringSystemProperty {
        public BundleCollectionSystemProperty(String name) {
            super(name);
        }

        /**
         * Splits on the platform path separator, ':' on Unix and ';' on Windows. For example
         * "a.jar:b.jar" gives two entries. Only existing, readable regular files are kept; every
         * other entry is logged and skipped. Returns an empty set when the property is unset or
         * empty. Duplicates collapse because the result is a set.
         */
        public Set<File> getBundles() {
            Set<File> result = new HashSet<File>();
            if (isNonEmpty()) {
                String[] parts = getValue().split(File.pathSeparator);
                for (String part : parts) {
                    File file = new File(part);
                    if (!file.exists()) {
                        LOG.warning("Bundle entry '"+part+"' does not exist, from system property "+getPropertyName());
                    } else if (!file.canRead()) {
                        LOG.warning("Bundle entry '"+part+"' cannot be read, from system property "+getPropertyName());
                    } else if (file.isFile()) {
                    	result.add(file);
                    } else if (file.isDirectory()) {
                        LOG.warning("Unexpected directory as bundle entry '"+part+"', from system property "+getPropertyName());
                    } else {
                        LOG.warning("Unknown file type for bundle entry '"+part+"', from system property "+getPropertyName());
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * If this is enabled, users can kill nodes (i.e. via the ControlClient).
     */
    public static BooleanSystemProperty ENABLE_MANUAL_KILL = new BooleanSystemProperty("com.soltator.mgmt.enableManualKillNode");
    
    /**
     * So set for development
     */
    public static BooleanSystemProperty DEBUG = new BooleanSystemProperty("com.soltator.debug");
    
    /**
     * Enable experimental features.
     */
    public static BooleanSystemProperty EXPERIMENTAL = new BooleanSystemProperty("com.soltator.experimental");
    
    /**
     * The string represents the control plane - either an address or a well-known name.
     * 
     * Needs to be checked that it is a well-known control-plane name or a valid address!
     */
    public static final StringSystemProperty CONTROL_PLANE = new StringSystemProperty("com.soltator.monterey.controlplane");
    
    /**
     * The URL of the control plane
     */
    public static final StringSystemProperty CONTROL_PLANE_URL = new StringSystemProperty("com.soltator.monterey.controlplane.url");
    
    
    /**
     * The username to log into the control plane.
     */
    public static final StringSystemProperty CONTROL_PLANE_USERNAME = new StringSystemProperty("com.soltator.monterey.controlplane.username");
    
    /**
     * The password to log into the control plane.
     */
    public static final StringSystemProperty CONTROL_PLANE_PASSWORD = new StringSystemProperty("com.soltator.monterey.controlplane.password");
    
    /**
     * For how the control plane will authenticate users.
     */
    public static final StringSystemProperty CONTROL_PLANE_WEB_USERS_FILE = new StringSystemProperty("com.soltator.monterey.controlplane.web.users.file");
    
    /**
     * List of location-ids
     */
    public static final StringSystemProperty SIMULATOR_LOCATIONS = new StringSystemProperty("com.soltator.monterey.simulator.locations");
    
    /**
     * Properties file from which the simulator gets its locations.
     */
    public static final StringSystemProperty SIMULATOR_LOCATIONS_CONF = new StringSystemProperty("com.soltator.monterey.simulator.locations.conf");
 
    /**
     * Deployment descriptor for the ControlTool and SystemManager
     */
    public static final StringSystemProperty APP_DESCRIPTOR = new StringSystemProperty("com.soltator.monterey.descriptor");
    
    /**
     * Augment descriptor's bundle paths with these paths.  Separated by {@link #APP_BUNDLE_PATHS_SEPARATOR}.
     */
    public static final StringSystemProperty APP_BUNDLE_PATHS = new StringSystemProperty("com.soltator.monterey.bundlePaths");
    /**
     * Bundle paths use a comma, not File.pathSeparator as in
     * BundleCollectionSystemProperty.getBundles.
     */
    public static final String APP_BUNDLE_PATHS_SEPARATOR = ",";
    
    /**
     * Hostname/IP of this Node.
     */
    public static final StringSystemProperty HOSTNAME = new StringSystemProperty("com.soltator.monterey.hostname");
    
    /**
     * Sets the port for the ControlClient to request from the ControlPlane for the Web Api.
     */
    public static final IntegerSystemProperty PREFERRED_WEB_API_PORT = new IntegerSystemProperty("com.soltator.monterey.preferredWebApiPort");

    /**
     * Sets the port for the ControlClient to request from the ControlPlane as its JMX port.
     */
    public static final IntegerSystemProperty PREFERRED_JMX_PORT = new IntegerSystemProperty("com.soltator.monterey.preferredJmxPort");
    
    /**
     * Threshold for approaching maximum memory usage
     */
    public static final StringSystemProperty MAX_MEM_HEALTH_THRESHOLD = new StringSystemProperty("com.soltator.monterey.memHealthThreshold");

    public static final StringSystemProperty JAVAX_NET_SSL_TRUSTSTORE = new StringSystemProperty("javax.net.ssl.trustStore");
    
    public static final StringSystemProperty JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = new StringSystemProperty("javax.net.ssl.trustStorePassword");

    /**
     * Default comma-separated location ids used when SIMULATOR_LOCATIONS gives none.
     */
    public static final String DEFAULT_SIMULATOR_LOCATIONIDS = "simulator.london,simulator.new_york,simulator.tokyo";
    
    /**
     * Sets the port that this node will use for listening for connections from other ControlPlane nodes.
     */
    public static final IntegerSystemProperty LPP_HUB_LISTENER_PORT = new IntegerSystemProperty("com.soltator.monterey.hubListenerPort");
}
