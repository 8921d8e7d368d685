/*
 * Creates the Communications layer for a node from properties, either directly or by first loading
 * another factory by class name. The static loader returns the shared socket factory when no class
 * is named. Otherwise it takes the first OSGi service registered under that name, instantiates the
 * class through the OSGi-aware context's non-OSGi loader, uses a plain context's loader, or falls
 * back to Class.forName when there is no context. The properties factory reads the class name from
 * properties, the socket factory builds socket comms on a preferred address, and the latency
 * factory wraps a delegate's comms. None of the three nested factories can parse addresses.
 */
package com.soltator.monterey.node.basic;

import com.soltator.monterey.comms.api.Address;
import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.simlatency.LatencyPreference;
import com.soltator.monterey.comms.simlatency.SimulatedLatencyCommunications;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class CommunicationsFactory {

    private static final Logger LOG = Loggers.getLogger(CommunicationsFactory.class);

    /**
     * One shared socket factory with no class-loading context, returned whenever no factory class
     * is named.
     */
    private static final CommunicationsFactory DEFAULT_COMMS_FACTORY = new SocketCommsFactory();

    /**
     * May be null, as with the no-arg socket and latency constructors, in which case the static
     * loader falls back to Class.forName.
     */
    private final ClassLoadingContext bundleContext;

    protected CommunicationsFactory(ClassLoadingContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    public abstract Communications newComms(PropertiesContext props);

    protected ClassLoadingContext getBundleContext() {
        return bundleContext;
    }
    
    /**
     * Throws UnsupportedOperationException if this comms-factory does not allow its addresses being loaded
     */
    public abstract Address parseAddress(String address);

    /**
     * Uses this factory's own context and passes no bundle name.
     */
    protected CommunicationsFactory loadCommsFactoryOrDefault(String serviceClass, PropertiesContext propertiesContext) {
        return loadCommsFactoryOrDefault(bundleContext, null, serviceClass, propertiesContext);
    }
    
    protected CommunicationsFactory loadCommsFactoryOrDefault(String bundleClass, String serviceClass, PropertiesContext propertiesContext) {
        return loadCommsFactoryOrDefault(bundleContext, bundleClass, serviceClass, propertiesContext);
    }

    public static CommunicationsFactory loadCommsFactoryOrDefault(ClassLoadingContext context, 
            String bundleName, String serviceClass, PropertiesContext propertiesContext) {
        // No class name short-circuits to the default socket factory before any bundle or class
        // loading happens.
        if (serviceClass == null) return DEFAULT_COMMS_FACTORY;
        
        CommunicationsFactory result;
        try {
            if (context instanceof OsgiAwareClassLoadingContext) {
                OsgiAwareClassLoadingContext osgiContext = (OsgiAwareClassLoadingContext)context;
                // The named bundle is started before services registered under the class name are
                // looked up. The first service found wins, and with none the class is instantiated
                // through the non-OSGi loader.
                osgiContext.startBundles(Collections.singletonList(bundleName));
                List<Object> services = osgiContext.getServices(serviceClass, null);
                if (!services.isEmpty()) {
                    result = (CommunicationsFactory) services.get(0);
                } else {
                    result = (CommunicationsFactory) osgiContext.loadClassNonOsgi(serviceClass).newInstance();
                }
            } else if (context == null) {
                // Loaded classes need a no-arg constructor; any failure, including a
                // ClassCastException when the class is not a CommunicationsFactory, is rethrown
                // unchecked below.
                result = (CommunicationsFactory) Class.forName(serviceClass).newInstance();
            } else {
                result = (CommunicationsFactory) context.loadClass(serviceClass).newInstance();
            }
        } catch (Exception e) {
            throw ExceptionUtils.throwRuntime(e);
        }
        
        return result;
    }
    
    public static final class PropertiesCommsFactory extends CommunicationsFactory {

        public PropertiesCommsFactory(ClassLoadingContext bundleContext) {
            super(bundleContext);
        }

        @Override
        public Communications newComms(PropertiesContext props) {
            // The properties value wins over a system property of the same name, while the bundle
            // name comes only from properties.
            String factoryName = props.getProperty("commsClass");
            String bundleName = props.getProperty("commsBundle");
            if (factoryName==null) {
                factoryName = System.getProperty("commsClass");
            }
            if (factoryName!=null) {
                LOG.info("Communications class specified from properties as: "+factoryName);
            } else {
                LOG.fine("No comms specified, using default.");
            }
            
            // If neither source names a class, the default socket factory builds the comms with
            // these same properties.
            CommunicationsFactory factory = loadCommsFactoryOrDefault(bundleName, factoryName, props);
            return factory.newComms(props);
        }

        @Override
        public Address parseAddress(String address) {
            throw new UnsupportedOperationException("Can't parse any addresses");
        }
    }

    public static class SocketCommsFactory extends CommunicationsFactory {

        public SocketCommsFactory(ClassLoadingContext context) {
            super(context);
        }

        public SocketCommsFactory() {
            this(null);
        }

        @Override
        public Communications newComms(PropertiesContext props) {
            SocketAddress address;
            // Address precedence: a full socket address, then the preferred hostname, then the
            // HOSTNAME system property; both hostname cases use port 0.
            if (props.getProperty("networkNode.preferredSocketAddress") != null) {
                address = new SocketAddress(props.getProperty("networkNode.preferredSocketAddress"));
            } else if (props.getProperty("comms.preferredHostname") != null) {
                InetSocketAddress inetSocketAddr = new InetSocketAddress(props.getProperty("comms.preferredHostname"), 0);
                address = new SocketAddress(inetSocketAddr);
            } else if (CloudsoftSystemProperties.HOSTNAME.isAvailable()){
                InetSocketAddress inetSocketAddr = new InetSocketAddress(CloudsoftSystemProperties.HOSTNAME.getValue(), 0);
                address = new SocketAddress(inetSocketAddr);
            } else {
                address = null;
            }

            // Receives a null address when none of the three sources is set.
            return new BasicSocketCommunications(address);
        }
        
        @Override
        public Address parseAddress(String address) {
            throw new UnsupportedOperationException("Can't parse any addresses");
        }
    }

    public static class SimulatedLatencyCommsFactory extends CommunicationsFactory {

        public SimulatedLatencyCommsFactory(ClassLoadingContext bundleContext) {
            super(bundleContext);
        }

        public SimulatedLatencyCommsFactory() {
            this(null);
        }

        @Override
        public Communications newComms(PropertiesContext props) {
            String delegateFactoryName = props.getProperty("delegateCommsClass");
            // The inner factory is named by "delegateCommsClass" and loaded with this factory's
            // context and no bundle name; if the property is absent, the default socket factory
            // supplies the delegate.
            CommunicationsFactory delegateFactory = loadCommsFactoryOrDefault(delegateFactoryName, props);
            Communications delegate = delegateFactory.newComms(props);
            return newComms(props, delegate);
        }

        /**
         * Lets a caller supply an already built delegate. Latencies for this node's location are
         * extracted from the latencies property and applied right after the wrapper is created.
         */
        public Communications newComms(PropertiesContext props, Communications delegate) {

            String location = props.getProperty("cdm.node.location");
            String latenciesString = props.getProperty("cdm.node.location.latencies");
            Map<String, Integer> latencies = LatencyPreference.extractLatenciesForLocation(location, latenciesString);

            SimulatedLatencyCommunications comms = SimulatedLatencyCommunications.newInstanceWithLatency(location, delegate);
            comms.updateLatencies(latencies);

            return comms;
        }
        
        @Override
        public Address parseAddress(String address) {
            throw new UnsupportedOperationException("Can't parse any addresses");
        }
    }
}
