/*
 * Holds management-node settings copied field by field from a ManagementNodeBuilder. Two nested
 * value types check their numbers at construction. DEFAULT is built from a fresh builder when the
 * class loads. getDefaultNodeProperties turns the node identity, transport, comms and latency
 * settings into the key-value properties given to nodes this management node creates.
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

    /**
     * Built during class initialisation, so any failure in the builder's defaults surfaces as a
     * class-initialisation error.
     */
    final static ManagementNodeConfig DEFAULT = new ManagementNodeBuilder().buildConfig();

    public static class NodeQueueConfig {
        /**
         * Every threshold and the period are Integer.MAX_VALUE, so no level is ever reached. It
         * still passes validation, because warning and cleared levels equal the error level.
         */
        public static final NodeQueueConfig DISABLED = new NodeQueueConfig(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MAX_VALUE, false);

        public final long periodMillis;
        public final int spikeWarningLevel;
        public final int spikeErrorLevel;
        public final int spikeClearedLevel;
        public final boolean dropOnSpikeError;

        public NodeQueueConfig(long periodMillis, int spikeWarningLevel, int spikeErrorLevel, int spikeClearedLevel,
                boolean dropOnSpikeError) {
            this.periodMillis = periodMillis;
            this.spikeWarningLevel = spikeWarningLevel;
            this.spikeErrorLevel = spikeErrorLevel;
            this.spikeClearedLevel = spikeClearedLevel;
            this.dropOnSpikeError = dropOnSpikeError;
            // Fields are assigned before validation so that toString in the message shows the
            // rejected values. Rules: warn ≤ error, cleared ≤ error, period > 0, warn > 0, error >
            // 0, cleared ≥ 0. For example, period 1000, warn 50, error 40 is rejected because 50 >
            // 40.
            if (spikeWarningLevel > spikeErrorLevel || spikeClearedLevel > spikeErrorLevel || periodMillis <= 0 || spikeWarningLevel <= 0
                    || spikeErrorLevel <= 0 || spikeClearedLevel < 0) {
                throw new IllegalArgumentException("Invalid node-queue configuration: " + toString());
            }
        }

        @Override
        public String toString() {
            return "period=" + periodMillis + "; warn=" + spikeWarningLevel + "; error=" + spikeErrorLevel + "; clear="
                    + spikeClearedLevel + "; drop=" + dropOnSpikeError;
        }
    }

    public static class TransitionConfig {
        public final int transitionTimeout;
        public final int transitionTimeoutCheckPeriod;
        public final int maxNumFixingAttempts;

        public TransitionConfig(int transitionTimeout, int transitionTimeoutCheckPeriod, int maxNumFixingAttempts) {
            this.transitionTimeout = transitionTimeout;
            this.transitionTimeoutCheckPeriod = transitionTimeoutCheckPeriod;
            this.maxNumFixingAttempts = maxNumFixingAttempts;
            // A timeout of zero is accepted, but the check period must be at least 1. For example,
            // (0, 1, 0) is valid and (10, 0, 3) throws.
            if (transitionTimeout < 0 || transitionTimeoutCheckPeriod <= 0) {
                throw new IllegalArgumentException("Invalid transition configuration: " + toString());
            }
            if (maxNumFixingAttempts < 0) {
                throw new IllegalArgumentException("Invalid transition configuration: " + toString());
            }
        }

        @Override
        public String toString() {
            return "timeout=" + transitionTimeout + "; timeout-check-period=" + transitionTimeoutCheckPeriod
                    + "max-num-fixing-attempts=" + maxNumFixingAttempts;
        }
    }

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
        
        // The node-down detector config is built here from two builder values rather than copied
        // as one object.
        this.nodeDownDetectorConfig = new NodeDownDetectorImpl.NodeDownDetectorConfig(builder.nodeDownPollPeriod, builder.nodeDownMaxAcceptableResponseTime);
        this.networkId = builder.networkId;
    }

    StringKeyValuePairList getDefaultNodeProperties() {
        StringKeyValuePairArrayList result = new StringKeyValuePairArrayList();
        // An explicit nodeId wins over the node's own address. With both null, the
        // node.getAddress() call throws a NullPointerException.
        NodeId controlNodeId = nodeId != null ? nodeId : node.getAddress();
        
        // These properties will be used by nodes created on this management node
        result.add("control.address.Monitor", JarUrlUtils.toStringUsingDefaultClassloadingContext(controlNodeId));
        result.add("control.address.Manager", JarUrlUtils.toStringUsingDefaultClassloadingContext(controlNodeId));
        // controlBusTransport must be non-null, since equals is called on it. Under PUB_SUB the
        // control-bus comms class and bundle are added even if they are null.
        if (controlBusTransport.equals(NodeTransport.PUB_SUB)) {
            result.add("commsClass", controlBusCommsFactory);
            result.add("commsBundle", controlBusCommsBundle);
        } else {
            // Otherwise the node comms settings are added only when both are non-null and
            // non-empty. If either is missing, neither key is set.
            if (nodeCommsBundle != null && nodeCommsBundle.length()>0 && nodeCommsFactory != null && nodeCommsFactory.length()>0) {
                result.add("commsClass", nodeCommsFactory);
                result.add("commsBundle", nodeCommsBundle);
            }
        }
        // Latencies are included only when non-null and non-empty, so an empty string adds no key.
        if (latencyProperties != null && latencyProperties.length()>0) {
            result.add("cdm.node.location.latencies", latencyProperties);
        }
        return result;
    }
}
