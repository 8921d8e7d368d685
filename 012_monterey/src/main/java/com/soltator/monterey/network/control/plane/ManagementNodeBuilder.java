/*
 * Collects settings for a management node in package-private fields, each seeded with a default.
 * The whole builder is handed to ManagementNodeConfig, either directly through buildConfig or
 * wrapped in a new ManagementNode through build. Setters return the builder for chaining and may
 * be called in any order, except that the JMX and web setters that create a new config object do
 * not carry over settings made earlier on the old one. The second constructor starts from an
 * existing config instead of the defaults and holds that config's objects by reference.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.Activator;
import com.soltator.monterey.network.control.main.BasicCredential;
import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.jmx.server.JmxConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 * Fluent API for creating a {@link ManagementNodeConfig}.
 * 
 * @see ManagementNodeConfig
 */
public class ManagementNodeBuilder {
    public static final String DEFAULT_PREFERRED_WEB_API_PROTOCOL = "http";
    public static final int DEFAULT_PREFERRED_WEB_API_PORT = 8080;

    /**
     * Not copied by the config constructor, so a builder made from a config has no node until
     * controlNode is called.
     */
    BasicNode node = null;
    
    /**
     * JMX starts off and stays off until useJmx(true), jmxPort, jmxAddress or jmxConfig changes
     * it.
     */
    JmxConfig jmxConfig = new JmxConfig(false);
    /**
     * The web API starts on, on port 8080 over http, with no preferred address.
     */
    WebConfig webConfig = new WebConfig(true, DEFAULT_PREFERRED_WEB_API_PORT, DEFAULT_PREFERRED_WEB_API_PROTOCOL, null);
    /**
     * Arguments in the order the TransitionConfig constructor takes them: timeout 30000, check
     * period 1000, and 100 fixing attempts.
     */
    ManagementNodeConfig.TransitionConfig transitionConfig = new ManagementNodeConfig.TransitionConfig(30000, 1000, 100);
    /**
     * Arguments in the order of nodeQueueConfig's parameters: a 100 ms period, warning at 2000,
     * error at 10000, cleared at 100, and dropping on a spike error.
     */
    ManagementNodeConfig.NodeQueueConfig nodeQueueConfig = new ManagementNodeConfig.NodeQueueConfig(100, 2000, 10000, 100, true);
    int nodeDownPollPeriod = 1000;
    int nodeDownMaxAcceptableResponseTime = 60000;
    /**
     * An empty immutable list; webUsers replaces it rather than adding to it.
     */
    List<BasicCredential> webCredentials = Collections.emptyList();
    File webCredentialsFile;
    NodeTransport nodeTransport = NodeTransport.UNI_DIR;
    NodeTransport controlBusTransport = NodeTransport.UNI_DIR;
    NodeId nodeId;
    String controlBusCommsFactory;
    /**
     * Taken from the Activator when the builder is created; the config constructor overwrites it
     * with the config's own context.
     */
    BundleContext bundleContext = Activator.getBundleContext();
    String controlBusCommsBundle;
    String nodeCommsBundle;
    String nodeCommsFactory;
    String latencyProperties;
    /**
     * Starts empty even when copying from a config. Each deploymentListener call appends, so a
     * listener added twice is listed twice.
     */
    List<DeploymentListener> deploymentListeners = new ArrayList<DeploymentListener>();
    String networkId;

    public ManagementNodeBuilder() {
    }
    
    /**
     * Copies every setting from the config except the control node and the deployment listeners.
     * jmxConfig and webConfig are the config's own objects, so the in-place setters below also
     * change that config.
     */
    public ManagementNodeBuilder(ManagementNodeConfig config) {
        this.jmxConfig = config.jmxConfig;
        this.webConfig = config.webConfig;
        this.transitionConfig = config.transitionConfig;
        this.nodeQueueConfig = config.nodeQueueConfig;
        this.nodeDownPollPeriod = config.nodeDownDetectorConfig.pollPeriod;
        this.nodeDownMaxAcceptableResponseTime = config.nodeDownDetectorConfig.maxAcceptableResponseTime;
        this.webCredentials = config.webCredentials;
        this.webCredentialsFile = config.webCredentialsFile;
        this.nodeTransport = config.nodeTransport;
        this.nodeId = config.nodeId;
        this.controlBusTransport = config.controlBusTransport;
        this.controlBusCommsFactory = config.controlBusCommsFactory;
        this.bundleContext = config.bundleContext;
        this.controlBusCommsBundle = config.controlBusCommsBundle;
        this.nodeCommsBundle = config.nodeCommsBundle;
        this.nodeCommsFactory = config.nodeCommsFactory;
        this.latencyProperties = config.latencyProperties;
        this.networkId = config.networkId;
    }

    public ManagementNodeBuilder transitionTimeout(int transitionTimeout, int transitionTimeoutCheckPeriod) {
        // Keeps the current fixing-attempt count. For example, transitionMaxFixingAttempts(5)
        // followed by transitionTimeout(20000, 500) gives 20000, 500 and 5.
        return transitionConfig(transitionTimeout, transitionTimeoutCheckPeriod, transitionConfig.maxNumFixingAttempts);
    }
    
    public ManagementNodeBuilder transitionMaxFixingAttempts(int maxNumFixingAttempts) {
        return transitionConfig(transitionConfig.transitionTimeout, transitionConfig.transitionTimeoutCheckPeriod, maxNumFixingAttempts);
    }
    
    public ManagementNodeBuilder webConfig(WebConfig webConfig) {
        this.webConfig = webConfig;
        return this;
    }
    
    public ManagementNodeBuilder jmxConfig(JmxConfig jmxConfig) {
        this.jmxConfig = jmxConfig;
        return this;
    }
    
    public ManagementNodeBuilder useJmx(boolean useJmx) {
        // The JmxConfig is rebuilt from the enable flag, port and address only, so credentials set
        // earlier through jmxCredentials are not passed to the new object. Call jmxCredentials
        // after this method, jmxPort and jmxAddress.
        jmxConfig = new JmxConfig(useJmx, jmxConfig.port, jmxConfig.preferredAddress);
        return this;
    }
    
    public ManagementNodeBuilder jmxPort(int port) {
        // Setting a port, and likewise an address, also turns JMX on, even after useJmx(false).
        jmxConfig = new JmxConfig(true, port, jmxConfig.preferredAddress);
        return this;
    }
    
    public ManagementNodeBuilder jmxAddress(String addr) {
        jmxConfig = new JmxConfig(true, jmxConfig.port, addr);
        return this;
    }
    
    public ManagementNodeBuilder jmxCredentials(String username, String password) {
        // Changes the current JmxConfig in place rather than replacing it.
        jmxConfig.setCredentials(username, password);
        return this;
    }
    
    public ManagementNodeBuilder useWebApi(boolean useWebApi) {
        // The WebConfig is rebuilt from the flag, port, protocol and address only, so SSL settings
        // made earlier are not passed on. The port, protocol and address setters below also force
        // the web API on.
        webConfig = new WebConfig(useWebApi, webConfig.port, webConfig.protocol, webConfig.preferredAddress);
        return this;
    }
    
    public ManagementNodeBuilder webApiPort(int port) {
        webConfig = new WebConfig(true, port, webConfig.protocol, webConfig.preferredAddress);
        return this;
    }
    
    public ManagementNodeBuilder webApiProtocol(String protocol) {
        webConfig = new WebConfig(true, webConfig.port, protocol, webConfig.preferredAddress);
        return this;
    }
    
    public ManagementNodeBuilder webApiAddress(String addr) {
        webConfig = new WebConfig(true, webConfig.port, webConfig.protocol, addr);
        return this;
    }
    
    public ManagementNodeBuilder webApiSslKeystore(String keystore) {
        // The SSL setters change the current WebConfig in place, including one shared with a
        // config passed to the constructor.
        webConfig.setSslKeystore(keystore);
        return this;
    }

    public ManagementNodeBuilder webApiSslKeystorePassword(String keystorePassword) {
        webConfig.setSslKeystorePassword(keystorePassword);
        return this;
    }

    public ManagementNodeBuilder webApiSslKeyPassword(String keyPassword) {
        webConfig.setSslKeyPassword(keyPassword);
        return this;
    }

    public ManagementNodeBuilder webUsers(List<BasicCredential> webCredentials) {
        this.webCredentials = webCredentials;
        return this;
    }
    
    public ManagementNodeBuilder webUsersFile(File val) {
        this.webCredentialsFile = val;
        return this;
    }
    
    public ManagementNodeBuilder transitionConfig(int transitionTimeout, int transitionTimeoutCheckPeriod, int maxNumFixingAttempts) {
        this.transitionConfig = new ManagementNodeConfig.TransitionConfig(transitionTimeout, transitionTimeoutCheckPeriod, maxNumFixingAttempts);
        return this;
    }

    public ManagementNodeBuilder nodeQueueConfig(ManagementNodeConfig.NodeQueueConfig config) {
        this.nodeQueueConfig = config;
        return this;
    }

    /**
     * Replaces the whole queue config. For example, nodeQueueConfig(500, 1000, 5000, 50, false)
     * stops dropping on a spike error.
     */
    public ManagementNodeBuilder nodeQueueConfig(long periodMillis, int spikeWarningLevel, int spikeErrorLevel, int spikeClearedLevel, boolean dropOnSpikeError) {
        this.nodeQueueConfig = new ManagementNodeConfig.NodeQueueConfig(periodMillis, spikeWarningLevel, spikeErrorLevel, spikeClearedLevel, dropOnSpikeError);
        return this;
    }

    public ManagementNodeBuilder nodeDownPollPeriod(int pollPeriod) {
        // Leaves the maximum acceptable response time unchanged; nodeDownConfig sets both values.
        this.nodeDownPollPeriod = pollPeriod;
        return this;
    }

    public ManagementNodeBuilder nodeDownConfig(int pollPeriod, int maxAcceptableResponseTime) {
        this.nodeDownPollPeriod = pollPeriod;
        this.nodeDownMaxAcceptableResponseTime = maxAcceptableResponseTime;
        return this;
    }
    
    public ManagementNodeBuilder controlBusTransport(NodeTransport mode) {
        this.controlBusTransport = mode;
        return this;
    }
    
    public ManagementNodeBuilder controlNodeId(NodeId nodeId) {
        this.nodeId = nodeId;
        return this;
    }
    
    public ManagementNodeBuilder controlNode(BasicNode node) {
        this.node = node;
        return this;
    }
    
    public ManagementNodeBuilder deploymentListener(DeploymentListener listener) {
        this.deploymentListeners.add(listener);
        return this;
    }
    
    public ManagementNodeBuilder bundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
        return this;
    }
    
    public ManagementNodeConfig buildConfig() {
        // Passes the builder itself, and ManagementNodeConfig reads the settings it needs from its
        // fields.
        return new ManagementNodeConfig(this);
    }

    public ManagementNode build() {
        // Creates a fresh config on each call, so every ManagementNode built gets its own config
        // object.
        return new ManagementNode(new ManagementNodeConfig(this));
    }

    public ManagementNodeBuilder controlBusCommsFactory(String controlBusCommsFactory) {
        this.controlBusCommsFactory = controlBusCommsFactory;
        return this;
    }

    public ManagementNodeBuilder controlBusCommsBundle(String controlBusCommsBundle) {
        this.controlBusCommsBundle = controlBusCommsBundle;
        return this;
    }

    public ManagementNodeBuilder commsFactory(String commsFactory) {
        this.nodeCommsFactory = commsFactory;
        return this;
    }

    public ManagementNodeBuilder commsBundle(String commsBundle) {
        this.nodeCommsBundle = commsBundle;
        return this;
    }
    
    public ManagementNodeBuilder latencyProperties(String latency) {
        this.latencyProperties = latency;
        return this;
    }

    public ManagementNodeBuilder networkId(String networkId) {
        this.networkId = networkId;
        return this;
    }
}
