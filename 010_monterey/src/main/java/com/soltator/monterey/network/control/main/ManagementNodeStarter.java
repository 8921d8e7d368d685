/*
 * Starts a management node from three properties files named in MainArguments. The web file gives
 * port, protocol, SSL and address preference, the JMX file optional JMX settings, and the
 * management file the control bus factory, bundle and address. start parses them in that order,
 * and parseWebConfig and parseManagementConfig leave results in instance fields that the later
 * communications choice reads. With all three control bus settings it builds pub-sub
 * communications through a loaded factory, otherwise socket communications. It then creates the
 * BasicNode, builds the ManagementNode around it and starts the node thread; stop shuts both down.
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
import com.soltator.monterey.node.api.MessageProcessor;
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

	private BasicNode node;
	private ManagementNode managementNode;
	/**
	 * Control bus settings, null unless the management file supplies them; start uses pub-sub
	 * comms only when all three are set.
	 */
	protected String controlBusCommsFactory = null;
	protected String controlBusAddress = null;
	protected String controlBusCommsBundle = null;
	/**
	 * Set by parseWebConfig from the web file and may stay null; it chooses the local IPv4 address
	 * when no HOSTNAME system property is set.
	 */
	private String ipPreference;
    private final MainArguments args;
    /**
     * Used to load the comms factory; only an OsgiAwareClassLoadingContext also gets the control
     * bus bundle started. The ClassLoadingContext constructor replaces this default.
     */
    private ClassLoadingContext context = ClassLoadingContext.Defaults.getDefaultClassLoadingContext();
    
	/**
	 * Keys read from the web configuration file.
	 */
	public static final String WEB_PORT = "port";
	public static final String WEB_PROTOCOL = "protocol";
	public static final String WEB_SSL_KEYSTORE = "ssl.keystore";
	public static final String WEB_SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";
	public static final String WEB_SSL_KEY_PASSWORD = "ssl.keyPassword";
	public static final String WEB_IP_PREF = "ipPreference";
	/**
	 * Keys read from the management configuration file.
	 */
	public static final String MGMT_BUS_COMMS_PREF = "managementBusCommsFactory";
	public static final String MGMT_BUS_COMMS_BUNDLE_PREF = "managementBusBundle";
	public static final String MGMT_BUS_ADDR_PREF = "managementBusAddress";
	/**
	 * Keys read from the JMX configuration file.
	 */
	public static final String JMX_PORT = "jmx.port";
	public static final String JMX_IP_PREF = "jmx.ipPreference";
	public static final String JMX_AUTH_USERNAME = "jmx.auth.username";
	public static final String JMX_AUTH_PASSWORD = "jmx.auth.password";


	
	/**
	 * Only CliException is caught here; start handles its own failures by logging them.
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
	 * Logs the failure, then prints it to standard error followed by usage text listing the
	 * accepted argument names.
	 */
	public static void handle(Exception e) {
		String errorMessage = "Failed to initalise management node: " + e.getMessage();
		LOG.severe(errorMessage);
		System.err.println(errorMessage + "\n" + usage());
	}
	
	private static String usage() {
		return new CliParser(new String[] {}).usage(MainArguments.VALID_ARGS);
	}
	
	public ManagementNodeStarter(String[] args) {
		this(new MainArguments(args));
	}
    
	public ManagementNodeStarter(MainArguments args) {
		this.args = args;
    }
    
    /** wraps the system properties inside an argument list */
    public ManagementNodeStarter(ClassLoadingContext context) {
        // Reads each VALID_ARGS name as a system property and turns it into a name=value argument,
        // so -Dconfdir=/opt/conf becomes confdir=/opt/conf. Unset or empty properties are left
        // out, so MainArguments applies its defaults.
        List<String> params = new ArrayList<String>();
		for (String sysProperty : MainArguments.VALID_ARGS) {
			String value = System.getProperty(sysProperty);
			if (value != null && value.length() > 0) params.add(sysProperty + "=" + value);
		}
        this.context = context;
		this.args = new MainArguments(params.toArray(new String[params.size()]));
    }

	/**
	 * Failures are logged and printed rather than rethrown, so the caller cannot tell from this
	 * method whether the node started.
	 */
	public void start() {
	    LOG.info("Starting management node: " + args.toString());
	    
		try {
			WebConfig webConfig = parseWebConfig(args.webConfigFile);
			JmxConfig jmxConfig = parseJmxConfig(args.jmxConfigFile);
			// Must run before the branch below, which reads the control bus fields this call sets.
			parseManagementConfig(args.managementConfigFile);
			ManagementNodeBuilder builder = new ManagementNodeBuilder()
					.webConfig(webConfig)
					.jmxConfig(jmxConfig)
					.webUsersFile(args.webUsersConfigFile)
					.networkId(args.networkId);

            BasicNodeId nodeRouterId = null;
            Communications comms = null;

			PropertiesContext props = new PropertiesContext();
			// Stored in props so the pub-sub comms factory receives it and getSocketAddress can
			// read it back.
			if (args.preferredSocketAddress != null) {
				props.getProperties().add("networkNode.preferredSocketAddress", args.preferredSocketAddress.getConstructionString());
			}
			
			// If any of the three settings is missing, the node falls back to socket
			// communications.
			if (controlBusCommsBundle != null && controlBusCommsFactory != null && controlBusAddress != null) {
			    // Outside OSGi only a warning is logged, and the factory is still loaded from the
			    // current context.
			    if (context instanceof OsgiAwareClassLoadingContext) {
				    ((OsgiAwareClassLoadingContext)context).startBundles(Collections.singletonList(controlBusCommsBundle));
			    } else {
			        LOG.warning("Not starting bundle for control bus comms "+controlBusCommsBundle+" because not using OSGi");
			    }

		        CommunicationsFactory factory = CommunicationsFactory.loadCommsFactoryOrDefault(context, null, controlBusCommsFactory, new PropertiesContext());
		        // A missing factory raises UnsupportedOperationException, which the generic catch
		        // below reports before calling stop.
		        if (factory == null) throw new UnsupportedOperationException("Can't load factory class '"+controlBusCommsFactory+"'");
        	    
        		nodeRouterId = new BasicNodeId(factory.parseAddress(controlBusAddress));
        		// The cast requires the factory to return PubSubCommunications; any other type
        		// throws ClassCastException, handled by the same catch.
        		PubSubCommunications pubsub = (PubSubCommunications) factory.newComms(props);
        		comms = pubsub;
        		
        		// Subscribes the router address to the topic of every ControlDestination value.
        		List<String> topics = new ArrayList<String>();
        		for (NodeCommunications.ControlDestination d : NodeCommunications.ControlDestination.values()) {
        			topics.add(d.getTopic());
        		}
        		pubsub.addSubscriptions(topics, Collections.singleton(nodeRouterId.toAddress()));
        		
        		builder.controlBusTransport(NodeTransport.PUB_SUB)
        				.controlNodeId(nodeRouterId)
        				.controlBusCommsBundle(controlBusCommsBundle)
        				.controlBusCommsFactory(controlBusCommsFactory);
			} else {
				// Uses the preferred address from the arguments when given, else the web host name
				// with port 0.
				SocketAddress preferredAddr = getSocketAddress(props, webConfig);
				comms = new BasicSocketCommunications(preferredAddr);
			}
			// Without a bundle context from Activator, a NoopBundleContext is passed so the
			// builder still has one.
			if (Activator.getBundleContext() == null) builder.bundleContext(new NoopBundleContext());
			// The node is created before the builder runs because the management node is built
			// around it, and its thread starts only after that build succeeds.
			node = new BasicNode(props, comms, false, new MessageProcessor[0]);
			managementNode = builder.controlNode(node).build();
			node.startThread();
			// An IOException from the whoami check reaches the generic catch, which stops the node
			// that was just started.
			sanityCheckEnv();
			
		} catch (KnownRuntimeException e) {
			// Unlike the other two cases, this one does not call stop.
			String errorMessage = "Failed to initalise control node: " + e.getMessage();
			LOG.severe(errorMessage);
			System.err.println(errorMessage);
		} catch (RuntimeInterruptedException e) {
			// Restores the thread's interrupt flag before shutting down whatever was started.
			LOG.info("control plane exited gracefully via RuntimeInterruptedException");
			Thread.currentThread().interrupt();
			stop();
		} catch (Exception e) {
			String errorMessage = "Failed to start control node: " + e.getMessage();
			LOG.log(Level.SEVERE, errorMessage, e);
			System.err.println(errorMessage);
			stop();
		}
	}
	
	private void sanityCheckEnv() throws IOException {
		// Runs the external whoami command, waits for it to finish and only logs the result.
		ExecResult result = ExecUtils.execBlocking(new String[] {"whoami"});
		LOG.info("Executed whoami:"+result);
	}
	
	private SocketAddress getSocketAddress(PropertiesContext props, WebConfig webConfig) {
		// Reads back the property that start copied from the preferred socket address argument.
		if (props.getProperty("networkNode.preferredSocketAddress") != null) {
			return new SocketAddress(props.getProperty("networkNode.preferredSocketAddress"));
		} else {
			return new SocketAddress(webConfig.preferredAddress, 0);
		}
	}
	
	/**
	 * Requires start to have built the management node; before that managementNode is null.
	 */
	public URL getWebApiUrl(){
		return managementNode.getWebApiUrl();
	}

	public void stop() {
		// Null checks let stop run after a partial start; the management node is shut before the
		// node it wraps.
		if (managementNode != null) managementNode.shutdown();
		if (node != null) node.shutdown();
	}

	/**
	 * Port is required and must be an integer, protocol defaults to http, and the SSL values and
	 * ipPreference are optional. System properties then override two values: HOSTNAME replaces the
	 * host found from ipPreference, and PREFERRED_WEB_API_PORT replaces the file port.
	 */
	private WebConfig parseWebConfig(File file) {
		LOG.info("Parsing web config file: " + file);
		int webPort;
		String webSslKeystore = null;
		String webSslKeystorePassword = null;
		String webSslKeyPassword = null;
		String webProtocol;
		
		try {
			Properties webConfigProperties = parsePropertiesFile(file);
			
			if (webConfigProperties.getProperty(WEB_PORT) != null) {
				try {
					webPort = Integer.parseInt(webConfigProperties.getProperty(WEB_PORT));
				} catch (NumberFormatException e) {
					throw new NodeInitialisationException("port property("+WEB_PORT+") value in web configuration file is not an integer: "
							+ webConfigProperties.getProperty(WEB_PORT));
				}
			} else {
				throw new NodeInitialisationException("port property("+WEB_PORT+") missing from web configuration file (" + file.getAbsolutePath() + ")");
			}

			if (webConfigProperties.getProperty(WEB_PROTOCOL) != null) {
				webProtocol = webConfigProperties.getProperty(WEB_PROTOCOL);
			} else {
				webProtocol = "http";
			}

			//FIXME Validate all SSL properties exist
			if(webConfigProperties.getProperty(WEB_SSL_KEYSTORE) != null) {
				webSslKeystore = webConfigProperties.getProperty(WEB_SSL_KEYSTORE);
			}
			
			if(webConfigProperties.getProperty(WEB_SSL_KEYSTORE_PASSWORD) != null) {
				webSslKeystorePassword = webConfigProperties.getProperty(WEB_SSL_KEYSTORE_PASSWORD);
			}
			
			if(webConfigProperties.getProperty(WEB_SSL_KEY_PASSWORD) != null) {
				webSslKeyPassword = webConfigProperties.getProperty(WEB_SSL_KEY_PASSWORD);
			}

			if (webConfigProperties.getProperty(WEB_IP_PREF) != null) {
				ipPreference = webConfigProperties.getProperty(WEB_IP_PREF);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own message.
			throw new NodeInitialisationException("web configuration file does not exist (" + file.getAbsolutePath() + ")");
		} catch (IOException e) {
			throw new NodeInitialisationException("failed to read the web configuration file (" + file.getAbsolutePath() + ")");
		}
		
		String preferredAddress;
		if (CloudsoftSystemProperties.HOSTNAME.isNonEmpty()){
			preferredAddress = CloudsoftSystemProperties.HOSTNAME.getValue();
		} else {
			preferredAddress = NetworkUtil.findPreferredLocalIp4(NetworkUtil.IpPreferences.fromString(ipPreference)).getHostName();
		}

		// For example, port=8080 in the file with the web API port property set to 9090 gives
		// 9090; the file port is still required and parsed.
		if (CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.isAvailable()){
			webPort = CloudsoftSystemProperties.PREFERRED_WEB_API_PORT.getValue();
		}
		
		WebConfig config = new WebConfig(true, webPort, webProtocol, preferredAddress);
		// SSL settings are applied only when a keystore is given; passwords without a keystore are
		// ignored.
		if (webSslKeystore != null) {
			config.setSslKeystore(webSslKeystore);
			config.setSslKeystorePassword(webSslKeystorePassword);
			config.setSslKeyPassword(webSslKeyPassword);
		}
		return config;
	}
	
	/**
	 * A missing file is not an error: JMX stays disabled with the default port and a null address.
	 * When the file exists, JMX is enabled and jmx.port must be present and an integer.
	 */
	private JmxConfig parseJmxConfig(File file) {
		boolean useJmx = false;
		int jmxPort = JmxServer.DEFAULT_MANAGEMENT_PORT;
		String jmxAddress = null;
		String preferredAddress = null;
		String jmxUsername = null;
		String jmxPassword = null;
		
		if (file.exists()) {
			LOG.info("Parsing JMX config file: " + file);
			useJmx = true;
			try {
				Properties jmxConfigProperties = parsePropertiesFile(file);
				if (jmxConfigProperties.getProperty(JMX_PORT) != null) {
					try {
						jmxPort = Integer.parseInt(jmxConfigProperties.getProperty(JMX_PORT));
					} catch (NumberFormatException e) {
						throw new NodeInitialisationException("port property("+JMX_PORT+") value in JMX configuration file is not an integer: "
								+ jmxConfigProperties.getProperty(JMX_PORT));
					}
				} else {
					throw new NodeInitialisationException("port property("+JMX_PORT+") missing from JMX configuration file (" + file.getAbsolutePath() + ")");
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
	
			// The address stays null when neither HOSTNAME nor jmx.ipPreference is set.
			if (CloudsoftSystemProperties.HOSTNAME.isNonEmpty()){
				preferredAddress = CloudsoftSystemProperties.HOSTNAME.getValue();
			} else if (jmxAddress != null){
				preferredAddress = NetworkUtil.findPreferredLocalIp4(NetworkUtil.IpPreferences.fromString(jmxAddress)).getHostName();
			}

			// The JMX port system property overrides the file value, as for the web port.
			if (CloudsoftSystemProperties.PREFERRED_JMX_PORT.isAvailable()){
				jmxPort = CloudsoftSystemProperties.PREFERRED_JMX_PORT.getValue();
			}
		}
		
		JmxConfig config = new JmxConfig(useJmx, jmxPort, preferredAddress);
		// Credentials are set when either value is present, so the other may be passed as null.
		if (jmxUsername != null || jmxPassword != null) {
			config.setCredentials(jmxUsername, jmxPassword);
		}
		return config;
	}
	
	/**
	 * Each field is overwritten only when its key is present, so an absent key keeps the earlier
	 * value, null by default.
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
	 * The stream is closed in the finally block even when load throws, and the exception still
	 * propagates.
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
