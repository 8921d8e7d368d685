/*
 * Holds the settings of a management node, each copied from a ManagementNodeBuilder, plus two
 * nested value types for transition timing and node-queue spike levels that check their values
 * when built. The node-down detector settings are built from two builder values rather than
 * copied. getDefaultNodeProperties turns the control address, comms settings and latency string
 * into key/value pairs. DEFAULT is built once from a fresh builder, so it reflects whatever
 * defaults that builder starts with.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.main.BasicCredential;
import com.soltator.monterey.network.control.wipapi.DeploymentListener;
import com.soltator.monterey.network.deployment.NodeTransport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.basic.BasicNode;
import com.soltator.util.collections.StringKeyValuePairArrayList;
import com.soltator.util.collections.StringKeyValuePairList;
import com.soltator.util.javalang.JarUrlUtils;
import com.soltator.util.jmx.server.JmxConfig;
import com.soltator.util.web.server.WebConfig;

import java.io.File;
import java.util.List;

import org.osgi.framework.BundleContext;

public final class ManagementNodeConfig {

    public static class TransitionConfig {
        public final int transitionTimeout;
        public final int transitionTimeoutCheckPeriod;
        public final int maxNumFixingAttempts;
        
        /**
         * Fields are assigned before the checks so that toString in the exception message shows
         * the rejected values. A timeout of zero and zero fixing attempts pass, but the check
         * period must be at least 1, so (0, 0, 3) throws.
         */
        public TransitionConfig(int transitionTimeout, int transitionTimeoutCheckPeriod, int maxNumFixingAttempts) {
            this.transitionTimeout = transitionTimeout;
            this.transitionTimeoutCheckPeriod = transitionTimeoutCheckPeriod;
            this.maxNumFixingAttempts = maxNumFixingAttempts;
            
            if (transitionTimeout < 0 || transitionTimeoutCheckPeriod <= 0) {
                throw new IllegalArgumentException("Invalid transition configuration: "+toString());
            }
            if (maxNumFixingAttempts < 0) {
                throw new IllegalArgumentException("Invalid transition configuration: "+toString());
            }
        }
        
        @Override
        public String toString() {
            return "timeout="+transitionTimeout+"; timeout-check-period="+transitionTimeoutCheckPeriod
                    + "max-num-fixing-attempts="+maxNumFixingAttempts;
        }
    }
    
    public static class NodeQueueConfig {

        /**
         * Every level and the period are Integer.MAX_VALUE with dropping off; this passes the
         * constructor's checks because equal warning and error levels are allowed.
         */
        public static final NodeQueueConfig DISABLED = new NodeQueueConfig(
                Integer.MAX_VALUE, 
                Integer.MAX_VALUE, 
                Integer.MAX_VALUE, 
                Integer.MAX_VALUE, 
                false);

        public final long periodMillis;
        public final int spikeWarningLevel;
        public final int spikeErrorLevel;
        public final int spikeClearedLevel;

        public final boolean dropOnSpikeError;

        /**
         * As in TransitionConfig, fields are set first so the error message can print them.
         */
        public NodeQueueConfig(long periodMillis, int spikeWarningLevel, int spikeErrorLevel, int spikeClearedLevel, boolean dropOnSpikeError) {
            this.periodMillis = periodMillis;
            this.spikeWarningLevel = spikeWarningLevel;
            this.spikeErrorLevel = spikeErrorLevel;
            this.spikeClearedLevel = spikeClearedLevel;
            
            this.dropOnSpikeError = dropOnSpikeError;
            
            // Accepted only when warn and cleared are each no higher than error, period, warn and
            // error are positive, and cleared is not negative. For example (1000, 50, 100, 20,
            // true) passes, while warn 150 with error 100 throws.
            if (spikeWarningLevel > spikeErrorLevel || spikeClearedLevel > spikeErrorLevel || periodMillis <= 0 || spikeWarningLevel <= 0 || spikeErrorLevel <= 0 || spikeClearedLevel < 0) {
                throw new IllegalArgumentException("Invalid node-queue configuration: "+toString());
            }
        }
        
        public String toString() {
            return "period="+periodMillis+"; warn="+spikeWarningLevel+"; error="+spikeErrorLevel+"; clear="+spikeClearedLevel+"; drop="+dropOnSpikeError;
        }
    }
    
    /**
     * Created during class initialisation, so any exception from the builder's defaults surfaces
     * as a class-initialisation failure.
     */
    final static ManagementNodeConfig DEFAULT = new ManagementNodeBuilder().buildConfig();

    final JmxConfig jmxConfig;
    final WebConfig webConfig;
    final TransitionConfig transitionConfig;
    final NodeQueueConfig nodeQueueConfig;
    final List<BasicCredential> webCredentials;
    final File webCredentialsFile;
    final NodeTransport nodeTransport;
    final NodeTransport controlBusTransport;
    final NodeId nodeId;
    final BasicNode node;
    final String controlBusCommsFactory;
    final BundleContext bundleContext;
    final String controlBusCommsBundle;
    final String nodeCommsFactory;
    final String nodeCommsBundle;
    final String latencyProperties;
    final NodeDownDetectorImpl.NodeDownDetectorConfig nodeDownDetectorConfig;
    final List<DeploymentListener> deploymentListeners;
    final String networkId;

    /**
     * List fields take the builder's references directly, so these lists are the same objects the
     * builder holds.
     */
    ManagementNodeConfig(ManagementNodeBuilder builder) {
        this.jmxConfig = builder.jmxConfig;
        this.webConfig = builder.webConfig;
        this.webCredentials = builder.webCredentials;
        this.webCredentialsFile = builder.webCredentialsFile;
        this.transitionConfig = builder.transitionConfig; 
        this.nodeQueueConfig = builder.nodeQueueConfig; 
        this.nodeTransport = builder.nodeTransport;
        this.controlBusTransport = builder.controlBusTransport;
        this.nodeId = builder.nodeId;
        this.node = builder.node;
        this.controlBusCommsFactory = builder.controlBusCommsFactory;
        this.bundleContext = builder.bundleContext;
        this.controlBusCommsBundle = builder.controlBusCommsBundle;
        this.nodeCommsBundle = builder.nodeCommsBundle;
        this.nodeCommsFactory = builder.nodeCommsFactory;
        this.latencyProperties = builder.latencyProperties;
        this.deploymentListeners = builder.deploymentListeners;
        
        // Only this field is constructed here, combining the builder's poll period and maximum
        // acceptable response time into one detector config.
        this.nodeDownDetectorConfig = new NodeDownDetectorImpl.NodeDownDetectorConfig(builder.nodeDownPollPeriod, builder.nodeDownMaxAcceptableResponseTime);
        
        this.networkId = builder.networkId;
    }
    
    /**
     * Sets up the node properties to be used on all deployed nodes.
     */
    StringKeyValuePairList getDefaultNodeProperties() {
        // Keys are added in a fixed order: the two control addresses, then optional comms entries,
        // then optional latencies.
        StringKeyValuePairList result = new StringKeyValuePairArrayList();

        // Use the configured nodeId if set; otherwise this node's own address, so that deployed
        // nodes are instructed to report up to this node.
        NodeId controlNodeId = (nodeId != null) ? nodeId : node.getAddress();

        // Monitor and Manager get the same address string, so deployed nodes report to and are
        // managed by one node.
        result.add("control.address.Monitor", JarUrlUtils.toStringUsingDefaultClassloadingContext(controlNodeId));
        result.add("control.address.Manager", JarUrlUtils.toStringUsingDefaultClassloadingContext(controlNodeId));

        // A PUB_SUB control bus takes precedence and always adds its factory and bundle;
        // controlBusTransport must be non-null or this throws. Otherwise the node comms pair is
        // added only when both strings are non-empty, and if either is null or empty no commsClass
        // or commsBundle entry is written at all.
        if (controlBusTransport.equals(NodeTransport.PUB_SUB)) {
            result.add("commsClass", controlBusCommsFactory);
            result.add("commsBundle", controlBusCommsBundle);
        } else if (nodeCommsBundle != null && nodeCommsBundle.length() > 0 && nodeCommsFactory != null && nodeCommsFactory.length() > 0) {
            result.add("commsClass", nodeCommsFactory);
            result.add("commsBundle", nodeCommsBundle);
        }

        // A null or empty latency string adds no key rather than an empty value.
        if (latencyProperties != null && latencyProperties.length() > 0) {
            result.add("cdm.node.location.latencies", latencyProperties);
        }
        
        return result;
    }
}
