/*
 * Starts a management node from command-line or system-property arguments. It reads a required web
 * properties file, an optional JMX properties file and a required management-bus properties file,
 * then builds a ManagementNode around a BasicNode. The management-bus settings pick the transport:
 * when factory, bundle and address are all set, the node uses pub/sub comms subscribed to the
 * control topics; otherwise it uses socket comms at a preferred address. parseManagementConfig
 * must run before that choice, because it fills the controlBus fields that start then reads. stop
 * shuts down whichever of the two nodes start managed to create.
 */
package com.soltator.monterey.network.control.main;

import com.soltator.monterey.comms.api.Communications;
import com.soltator.monterey.comms.api.PubSubCommunications;
import com.soltator.monterey.comms.socket.BasicSocketCommunications;
import com.soltator.monterey.comms.socket.SocketAddress;
import com.soltator.monterey.control.basic.BasicNodeId;
import com.soltator.monterey.control.basic.CloudsoftSystemProperties;
import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.plane.ManagementNode;
import com.soltator.monterey.network.control.plane.ManagementNodeBuilder;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.NodeCommunications;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.monterey.node.basic.CommunicationsFactory;
import com.soltator.monterey.node.basic.NoopBundleContext;
import com.soltator.util.Loggers;
import com.soltator.util.NetworkUtil;
import com.soltator.util.cli.CliException;
import com.soltator.util.cli.CliParser;
import com.soltator.util.exception.KnownRuntimeException;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.javalang.ClassLoadingContext;
import com.soltator.util.javalang.OsgiAwareClassLoadingContext;
import com.soltator.util.jmx.server.JmxConfig;
import com.soltator.util.jmx.server.JmxServer;
import com.soltator.util.proc.ExecResult;
import com.soltator.util.proc.ExecUtils;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ManagementNodeStarter {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeStarter.class);

    /**
     * Only CliException is handled here; start catches its own failures and reports them itself.
     */
    public static void main(String[] args) {
        try {
            ManagementNodeStarter instance = new ManagementNodeStarter(args);

            instance.start();
        } catch (CliException e) {
            handle(e);
        }
    }

    /**
     * Logs the failure as severe and prints the same message followed by the usage text to
     * standard error.
     */
    public static void handle(Exception e) {
        String errorMessage = "Failed to initalise management node: " + e.getMessage();
        LOG.severe(errorMessage);
        System.err.println(errorMessage + "\n" + usage());
    }

    private static String usage() {
        // A parser over an empty argument array is built only to render the usage text for the
        // valid argument names.
        return new CliParser(new String[] {}).usage(MainArguments.VALID_ARGS);
    }

    /**
     * Both nodes stay null until start reaches them, so stop null-checks each and can run after a
     * partial start.
     */
    private BasicNode node;
    private ManagementNode managementNode;

    /**
     * These three are set only by parseManagementConfig; start takes the pub/sub path only when
     * all three are non-null.
     */
    protected String controlBusCommsFactory = null;
    protected String controlBusAddress = null;
    protected String controlBusCommsBundle = null;
    /**
     * Filled from the web config's ipPreference key and still null when the key is absent; it is
     * passed as is to IpPreferences.fromString.
     */
    private String ipPreference;

    private final MainArguments args;
    /**
     * Null unless the ClassLoadingContext constructor was used; the control bus bundle is started
     * only when this is an OsgiAwareClassLoadingContext.
     */
    private ClassLoadingContext context = null;

    /**
     * Keys read from the web configuration properties file; only port is required.
     */
    public static final String WEB_PORT = "port";
    public static final String WEB_PROTOCOL = "protocol";
    public static final String WEB_SSL_KEYSTORE = "ssl.keystore";
    public static final String WEB_SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";
    public static final String WEB_SSL_KEY_PASSWORD = "ssl.keyPassword";
    public static final String WEB_IP_PREF = "ipPreference";
    /**
     * Keys read from the management bus configuration file; each one is optional.
     */
    public static final String MGMT_BUS_COMMS_PREF = "managementBusCommsFactory";
    public static final String MGMT_BUS_COMMS_BUNDLE_PREF = "managementBusBundle";
    public static final String MGMT_BUS_ADDR_PREF = "managementBusAddress";
    /**
     * Keys read from the optional JMX file; port is required once the file exists.
     */
    public static final String JMX_PORT = "jmx.port";
    public static final String JMX_IP_PREF = "jmx.ipPreference";
    public static final String JMX_AUTH_USERNAME = "jmx.auth.username";
    public static final String JMX_AUTH_PASSWORD = "jmx.auth.password";

    public ManagementNodeStarter(String[] args) {
        this(new MainArguments(args));
    }

    public ManagementNodeStarter(MainArguments args) {
        this.args = args;
    }

    /**
     * Rebuilds an argument list from system properties named by the valid argument names, each as
     * "name=value"; null or empty values are skipped. For example, a property set to "abc" becomes
     * the argument "name=abc".
     */
    public ManagementNodeStarter(ClassLoadingContext context) {
        List<String> params = new ArrayList<String>();

        for (String sysProperty : MainArguments.VALID_ARGS) {
            String value = System.getProperty(sysProperty);
            if (value != null && value.length() > 0)
                params.add(sysProperty + "=" + value);
        }

        this.context = context;

        this.args = new MainArguments(params.toArray(new String[params.size()]));
    }

    /**
     * Parses all three config files first, then picks comms, builds the management node around the
     * basic node, and only then starts the node thread.
     */
    public void start() {
        LOG.info("Starting management node: " + args.toString());

        try {
            WebConfig webConfig = parseWebConfig(args.webConfigFile);
            JmxConfig jmxConfig = parseJmxConfig(args.jmxConfigFile);
            // Must precede the transport check below, since it sets the controlBus fields.
            parseManagementConfig(args.managementConfigFile);

            ManagementNodeBuilder builder = new ManagementNodeBuilder()
                    .webConfig(webConfig)
                    .jmxConfig(jmxConfig)
                    .webUsersFile(args.webUsersConfigFile)
                    .networkId(args.networkId);

            // if not using the management bus, then use the network nodes address as the management comms address
            Communications comms = null;
            PropertiesContext props = new PropertiesContext();

            // Stored under networkNode.preferredSocketAddress so both the pub/sub comms and
            // getSocketAddress see the same value.
            if (args.preferredSocketAddress != null) {
                props.getProperties().add("networkNode.preferredSocketAddress", args.preferredSocketAddress.getConstructionString());
            }

            if (controlBusCommsBundle != null && controlBusCommsFactory != null && controlBusAddress != null) {
                // if using the management bus, the address of the management node defaults to the control node which
                // listens to the management bus comms
                if (context instanceof OsgiAwareClassLoadingContext) {
                    ((OsgiAwareClassLoadingContext) context).startBundles(Collections.singletonList(controlBusCommsBundle));
                } else {
                    // Without OSGi the bundle is not started, but the factory is still looked up
                    // through the context.
                    LOG.warning("Not starting bundle for control bus comms " + controlBusCommsBundle + " because not using OSGi");
                }
                
                CommunicationsFactory factory = CommunicationsFactory.loadCommsFactoryOrDefault(context, null, controlBusCommsFactory,
                        new PropertiesContext());

                // This exception is not a KnownRuntimeException, so it reaches the generic catch,
                // which logs it and calls stop.
                if (factory == null) {
                    throw new UnsupportedOperationException("Can't load factory class '" + controlBusCommsFactory + "'");
                }

                // The router id comes from the factory parsing controlBusAddress, so the address
                // format is whatever that factory accepts.
                BasicNodeId router = new BasicNodeId(factory.parseAddress(controlBusAddress));
                // The factory must return PubSubCommunications; any other type throws
                // ClassCastException into the generic catch.
                PubSubCommunications pubsub = (PubSubCommunications) factory.newComms(props);

                // One topic per ControlDestination value, all subscribed with the router's
                // address.
                List<String> topics = new ArrayList<String>();
                for (NodeCommunications.ControlDestination d : NodeCommunications.ControlDestination.values()) {
                    topics.add(d.getTopic());
                }
                pubsub.addSubscriptions(topics, Collections.singleton(router.toAddress()));
                comms = pubsub;
                
                // Records the pub/sub transport, router id, bundle and factory on the builder so
                // the management node uses the same control bus.
                builder.controlBusTransport(NodeTransport.PUB_SUB).controlNodeId(router).controlBusCommsBundle(controlBusCommsBundle).controlBusCommsFactory(
                        controlBusCommsFactory);

            } else {
                /*
                 * if using the basic socket communications, then use the preferred address as the address for the
                 * management node
                 */
                SocketAddress preferredAddr = getSocketAddress(props, webConfig);
                // Socket path: the address comes from the argument-supplied socket address if
                // given, else from the web config host.
                comms = new BasicSocketCommunications(preferredAddr);
            }

            // When no OSGi bundle context is present, the builder gets a no-op one instead.
            if (Activator.getBundleContext()==null) {
                builder.bundleContext(new NoopBundleContext());
            }

            node = new BasicNode(props, comms, false);

            // The management node is built before the node thread starts.
            managementNode = builder.controlNode(node).build();

            node.startThread();

            /*
             * log the user the node is running as
             */
            sanityCheckEnv();
        } catch (KnownRuntimeException e) {
            // Known failures are reported without a stack trace and return without calling stop.
            String errorMessage = "Failed to initalise control node: " + e.getMessage();
            LOG.severe(errorMessage);
            System.err.println(errorMessage);
            return;
        } catch (RuntimeInterruptedException e) {
            LOG.info("control plane exited gracefully via RuntimeInterruptedException");
            // Restores the interrupt flag before shutting down.
            Thread.currentThread().interrupt();
            stop();
        } catch (Exception e) {
            // Any other failure, including IOException from sanityCheckEnv, is logged with its
            // stack trace and then stop is called.
            String errorMessage = "Failed to start control node: " + e.getMessage();
            LOG.log(Level.SEVERE, errorMessage, e);
            System.err.println(errorMessage);
            stop();
        }
    }
    
    /**
     * Runs whoami and blocks until it finishes; an IOException from the call propagates to start.
     */
    private void sanityCheckEnv() throws IOException {
        ExecResult result = ExecUtils.execBlocking("whoami");
        LOG.info("Executed whoami:"+result);
    }

    /**
     * The preferred socket address from the arguments wins; otherwise the web config's preferred
     * address is used with port 0.
     */
    private SocketAddress getSocketAddress(PropertiesContext props, WebConfig webConfig) {
        if (props.getProperty("networkNode.preferredSocketAddress") != null) {
            return new SocketAddress(props.getProperty("networkNode.preferredSocketAddress"));
        } else {
            return new SocketAddress(webConfig.preferredAddress, 0);
        }
    }

    /**
     * Works only after start has built the management node; before that managementNode is null.
     */
    public URL getWebApiUrl() {
        return managementNode.getWebApiUrl();
    }

    /**
     * Shuts down the management node before the basic node it was built on.
     */
    public void stop() {
        if (managementNode != null) {
            managementNode.shutdown();
        }
        if (node != null) {
            node.shutdown();
        }
    }

    /**
     * Port must be present and an integer, protocol defaults to "http", and SSL settings are
     * optional. For example, a file with only port=8080 gives http on 8080, unless the
     * PREFERRED_WEB_API_PORT system property is available, which replaces the port.
     */
    private WebConfig parseWebConfig(File file) {
        LOG.info("Parsing web config file: " + file);

        int webPort;
        String webProtocol;
        String webSslKeystore = null;
        String webSslKeystorePassword = null;
        String webSslKeyPassword = null;

        try {
            Properties webConfigProperties = parsePropertiesFile(file);

            // A missing port throws NodeInitialisationException rather than falling back to a
            // default.
            if (webConfigProperties.getProperty(WEB_PORT) == null) {
                throw new NodeInitialisationException("port property(" + WEB_PORT + ") missing from web configuration file (" + file.getAbsolutePath() + ")");
            }

            try {
                webPort = Integer.parseInt(webConfigProperties.getProperty(WEB_PORT));
            } catch (NumberFormatException e) {
                throw new NodeInitialisationException("port property(" + WEB_PORT + ") value in web configuration file is not an integer: " + webConfigProperties.getProperty(WEB_PORT));
            }

            if (webConfigProperties.getProperty(WEB_PROTOCOL) != null) {
                webProtocol = webConfigProperties.getProperty(WEB_PROTOCOL);
            } else {
                webProtocol = "http";
            }

            if (webConfigProperties.getProperty(WEB_SSL_KEYSTORE) != null) {
                webSslKeystore = webConfigProperties.getProperty(WEB_SSL_KEYSTORE);
            }

            if (webConfigProperties.getProperty(WEB_SSL_KEYSTORE_PASSWORD) != null) {
                webSslKeystorePassword = webConfigProperties.getProperty(WEB_SSL_KEYSTORE_PASSWORD);
            }

            if (webConfigProperties.getProperty(WEB_SSL_KEY_PASSWORD) != null) {
                webSslKeyPassword = webConfigProperties.getProperty(WEB_SSL_KEY_PASSWORD);
            }

            if (webConfigProperties.getProperty(WEB_IP_PREF) != null) {
                ipPreference = webConfigProperties.getProperty(WEB_IP_PREF);
            }

        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the IOException it extends, so a missing file
            // gets its own message.
            throw new NodeInitialisationException("web configuration file does not exist (" + file.getAbsolutePath() + ")");
        } catch (IOException e) {
            throw new NodeInitialisationException("failed to read the web configuration file (" + file.getAbsolutePath() + ")");
        }

        // system properties override the address and port from the config file
        String preferredAddress;
        // A non-empty HOSTNAME property wins; otherwise the host name of the local IPv4 address
        // chosen by ipPreference is used.
        if (CloudsoftSystemProperties.HOSTNAME.isNonEmpty()) {
            preferredAddress = CloudsoftSystemProperties.HOSTNAME.getValue();
        } else {
            preferredAddress = NetworkUtil.findPreferredLocalIp4(NetworkUtil.IpPreferences.fromString(ipPreference)).getHostName();
        }
        if (CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.isAvailable()) {
            webPort = CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getValue();
        }
        
        WebConfig config = new WebConfig(true, webPort, webProtocol, preferredAddress);
        // The SSL passwords are applied only alongside a keystore and may be null even then.
        if (webSslKeystore != null) {
            config.setSslKeystore(webSslKeystore);
            config.setSslKeystorePassword(webSslKeystorePassword);
            config.setSslKeyPassword(webSslKeyPassword);
        }

        return config;
    }

    /**
     * With no file, the result is a config with JMX off, the default port and a null address. With
     * a file, JMX is on and the port is required.
     */
    private JmxConfig parseJmxConfig(File file) {
        boolean useJmx = false;
        int jmxPort = JmxServer.DEFAULT_MANAGEMENT_PORT;
        String jmxAddress = null;
        String preferredAddress = null;
        String jmxUsername = null;
        String jmxPassword = null;

        //JMX servers is optional
        if (file.exists()) {
            LOG.info("Parsing JMX config file: " + file);
            useJmx = true;
            try {
                Properties jmxConfigProperties = parsePropertiesFile(file);

                if (jmxConfigProperties.getProperty(JMX_PORT) == null) {
                    throw new NodeInitialisationException("port property(" + JMX_PORT + ") missing from JMX configuration file (" + file.getAbsolutePath() + ")");
                }

                try {
                    jmxPort = Integer.parseInt(jmxConfigProperties.getProperty(JMX_PORT));
                } catch (NumberFormatException e) {
                    throw new NodeInitialisationException("port property(" + JMX_PORT + ") value in JMX configuration file is not an integer: " + jmxConfigProperties.getProperty(JMX_PORT));
                }

                if (jmxConfigProperties.getProperty(JMX_IP_PREF) != null) {
                    jmxAddress = jmxConfigProperties.getProperty(JMX_IP_PREF);
                }

                if (jmxConfigProperties.getProperty(JMX_AUTH_USERNAME) != null) {
                    jmxUsername = jmxConfigProperties.getProperty(JMX_AUTH_USERNAME);
                }

                if (jmxConfigProperties.getProperty(JMX_AUTH_PASSWORD) != null) {
                    jmxPassword = jmxConfigProperties.getProperty(JMX_AUTH_PASSWORD);
                }

            } catch (IOException e) {
                throw new NodeInitialisationException("failed to read the JMX configuration file (" + file.getAbsolutePath() + ")");
            }
            // system properties override the address and port from the config file
            if (CloudsoftSystemProperties.HOSTNAME.isNonEmpty()) {
                preferredAddress = CloudsoftSystemProperties.HOSTNAME.getValue();
            } else if (jmxAddress != null) {
                preferredAddress = NetworkUtil.findPreferredLocalIp4(NetworkUtil.IpPreferences.fromString(jmxAddress)).getHostName();
            }
            if (CloudsoftSystemProperties.PREFERRED_JMX_PORT.isAvailable()) {
                jmxPort = CloudsoftSystemProperties.PREFERRED_JMX_PORT.getValue();
            }
        }
        JmxConfig config = new JmxConfig(useJmx, jmxPort, preferredAddress);
        // Credentials are set if either value is present, so one of them may be null.
        if (jmxUsername != null || jmxPassword != null) {
            config.setCredentials(jmxUsername, jmxPassword);
        }
        return config;
    }

    /**
     * Keys that are absent leave the matching field unchanged, null unless set earlier; a missing
     * file throws NodeInitialisationException.
     */
    private void parseManagementConfig(File file) {
        LOG.info("Parsing management bus config file: " + file);

        try {
            Properties mgmtBusConfigProperties = parsePropertiesFile(file);

            if (mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_PREF) != null) {
                controlBusCommsFactory = mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_PREF);
            }

            if (mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_BUNDLE_PREF) != null) {
                controlBusCommsBundle = mgmtBusConfigProperties.getProperty(MGMT_BUS_COMMS_BUNDLE_PREF);
            }

            if (mgmtBusConfigProperties.getProperty(MGMT_BUS_ADDR_PREF) != null) {
                controlBusAddress = mgmtBusConfigProperties.getProperty(MGMT_BUS_ADDR_PREF);
            }
        } catch (FileNotFoundException e) {
            throw new NodeInitialisationException("management configuration file does not exist (" + file.getAbsolutePath() + ")");
        } catch (IOException e) {
            throw new NodeInitialisationException("failed to read the management configuration file (" + file.getAbsolutePath() + ")");
        }
    }

    /**
     * The stream is closed in finally even if loading fails; FileNotFoundException from opening
     * the file propagates before the try.
     */
    private Properties parsePropertiesFile(File file) throws FileNotFoundException, IOException {
        Properties properties = new Properties();

        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            properties.load(fileInputStream);
        } finally {
            fileInputStream.close();
        }
        return properties;
    }
}
