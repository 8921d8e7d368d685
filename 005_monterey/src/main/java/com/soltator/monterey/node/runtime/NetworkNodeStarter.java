package com.soltator.monterey.node.runtime;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.util.Loggers;
import com.soltator.util.collections.KeyValuePairList;
import com.soltator.util.collections.KeyValuePairSerialization;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.proc.ResourceUsageUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts a network node, using a {@link ClassLoadingContext} for loading classes.
 */
public class NetworkNodeStarter {
    public static final Logger LOG = Loggers.getLogger( NetworkNodeStarter.class );
    
    private final ClassLoadingContext bundleContext;
    protected Communications comms;
    protected BasicNode node;
    
    /**
     * To run the node as a stand-alone app.
     */
    public static void main(String[] args) throws Exception {
        LOG.info("NetworkNode starting ... "+Loggers.PERIODIC_HEARTBEAT_LOG.getName());
        ResourceUsageUtils.startResourceUsageLoggerIfRequired();
        ResourceUsageUtils.startHeartbeatLogger(50, Level.FINER);
        
        // Pauses one second after the loggers start, before the node is created.
        Thread.sleep(1000);
        
        NetworkNodeStarter run = new NetworkNodeStarter();
        run.start(args);
    }


    /**
     * Uses the default class-loading context.
     */
    protected NetworkNodeStarter() {
        this.bundleContext = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    }
    
    public NetworkNodeStarter(ClassLoadingContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Shared across instances; it holds no per-call state here, since each call passes its own
     * reader.
     */
    private static final KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators kvpParser = new KeyValuePairSerialization.StringKeyValuePairSerializationWithExplicitSeparators();
    
    /**
     * Takes a <em>single</em> argument - a multi-line String containing key value pairs.
     * 
     * For example, on linux you can run:
     * <pre>
     * {@code
     * java com.soltator.monterey.node.runtime.NetworkNodeStarter $'cdm.envPrefix=my_env_\nnetwork.peeringPresenceInitial=localhost:1234'
     * }
     * </pre>
     * 
     * The node is started with {@link BasicNode#startThread()}.
     * 
     * @see PropertiesContext
     */
    public void start(String... args) {
        // Exactly one argument is accepted: the whole key=value list as one multi-line string. An
        // empty array or extra arguments are rejected before anything runs.
        if (args.length != 1)
            throw new IllegalArgumentException("Expects single argument being a new-line separated list of key=value pairs; received "+Arrays.toString(args));
        // Runs before parsing, so subclass cleanup happens even if the argument then fails to
        // parse.
        clearBeforeRun();
        
        // Needs to be a new-line separated list of key=value pairs
        StringKeyValuePairList propPairs;
        try {
            // Two newlines are appended so the parser sees a terminated final pair and a
            // blank-line end of list, even when the argument has no trailing newline.
            propPairs = kvpParser.readKeyValuePairList(new StringReader(args[0]+"\n\n"));
        } catch (IOException e) {
            throw ExceptionUtils.throwRuntime("Error parsing network node arguments: arg="+args[0], e);
        }
        
        PropertiesContext props = new PropertiesContext((KeyValuePairList) propPairs, bundleContext);
        
        start(props);
    }
    
    /**
     * Starts the node in its own thread.
     */
    public void start(PropertiesContext props) {
        String propsDescription = String.valueOf(props.getProperties());
        String logTruststorePassword = props.getProperty("javax.net.ssl.trustStorePassword");
        if (logTruststorePassword != null && logTruststorePassword.length() > 0) {
            propsDescription = propsDescription.replace(logTruststorePassword, "********");
        }
        LOG.info("Starting node: "+propsDescription);

        // Start a daemon thread that will kill this process if failing to start after a period of time.
        String timeout = props.getProperty("timeout");
        // The timeout property is optional; without it no kill thread is started. A non-numeric
        // value throws NumberFormatException before comms or the node are created.
        if (timeout != null) {
            int time = Integer.parseInt(timeout);
            CloudsoftThreadFactory.createTimeoutDaemonThread(time);
        }
        
        // Each of these four blocks copies a node property into a JVM system property only when
        // that system property is not already set, so command-line -D values always win.
        if (CloudsoftSystemProperties.HOSTNAME.isAvailable()) {
            // no-op; system property has priority
        } else {
            String preferredHostname = props.getProperty("comms.preferredHostname");
            if (preferredHostname != null) {
                System.setProperty(CloudsoftSystemProperties.HOSTNAME.getPropertyName(), preferredHostname);
            }
        }
        
        if (CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.isAvailable()) {
            // no-op; system property has priority
        } else {
            String lppHubListenerPort = props.getProperty("cdm.node.lpp.hubListenerPort");
            if (lppHubListenerPort != null) {
                System.setProperty(CloudsoftSystemProperties.LPP_HUB_LISTENER_PORT.getPropertyName(), lppHubListenerPort);
            }
        }
        
        // These must be set before the comms are built, since trust store settings read after that
        // point would miss them.
        if (CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE.isAvailable()) {
            // no-op; system property has priority
        } else {
            String truststoreLocation = props.getProperty("javax.net.ssl.trustStore");
            if (truststoreLocation != null) {
                System.setProperty(CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE.getPropertyName(), truststoreLocation);
            }
        }
        
        if (CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE_PASSWORD.isAvailable()) {
            // no-op; system property has priority
        } else {
            String truststorePassword = props.getProperty("javax.net.ssl.trustStorePassword");
            if (truststorePassword != null) {
                System.setProperty(CloudsoftSystemProperties.JAVAX_NET_SSL_TRUSTSTORE_PASSWORD.getPropertyName(), truststorePassword);
            }
        }
        
        // Comms are created first because the node is constructed around them; newNode receives
        // this same instance.
        comms = new CommunicationsFactory.PropertiesCommsFactory(bundleContext).newComms(props);
        
        // Default processors are always requested here; subclasses change node construction
        // through newNode rather than this flag.
        this.node = newNode(props, comms, true);
        // The node runs in its own thread, so this method returns once the thread starts, not when
        // the node stops.
        node.startThread();
    }
    
    /**
     * Can be overridden to customise the node that is created.
     */
    protected BasicNode newNode(PropertiesContext props, Communications comms, boolean addDefaultProcessors) {
        return new BasicNode(props, comms, addDefaultProcessors);
    }
    
    /**
     * To be overridden.
     */
    protected void clearBeforeRun() {
        // no-op
    }
    
    /**
     * Null until start(PropertiesContext) has reached node creation.
     */
    public BasicNode getNode() {
        return node;
    }
}
