/*
 * Gathers what a deployment needs: the application descriptor plus resilience settings, initial
 * segments, a bot setup service name, node transport, management bundles and two LPPS options.
 * Values arrive through the long constructor, through the shorter one that fixes transport to
 * UNI_DIR and management bundles to empty, or through Builder. None of these copy collections, so
 * a descriptor shares them with whoever passed them in. getName, toPrettyString, equals and
 * hashCode dereference the application descriptor, so it must be set before they are called.
 */
package com.soltator.monterey.network.deployment;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public final class MontereyDeploymentDescriptor implements MontereyDeploymentDescriptorMarker, Serializable {

    private static final long serialVersionUID = 2652431420955964431L;

    /**
     * Defaults: resilience NONE with zero replicas, no segments, no management bundles, UNI_DIR
     * transport, external LPPS NONE and hub LPPS off; appDescriptor and botSetupService stay null
     * until set.
     */
    public static class Builder {
        private MontereyApplicationDescriptor appDescriptor;
        /**
         * Zero is the only replica count ResilienceConfig accepts with NONE.
         */
        private ResilienceConfig resilience = new ResilienceConfig(ResilienceMode.NONE, 0);
        private Collection<? extends SegmentSummary> segments = Collections.<SegmentSummary> emptySet();
        private String botSetupService;
        private boolean useHubLpps;
        private ExternalLppsMode externalLpps = ExternalLppsMode.NONE;
        private Collection<String> managementBundles = Collections.<String> emptyList();
        private NodeTransport nodeTransport = NodeTransport.UNI_DIR;

        public Builder() {
        }

        /**
         * Copies references only, so builder and base share the same application descriptor,
         * segment collection and management bundle collection.
         */
        public Builder(MontereyDeploymentDescriptor base) {
            this.appDescriptor = base.appDescriptor;
            this.resilience = base.resilience;
            this.segments = base.segments;
            this.botSetupService = base.botSetupService;
            this.useHubLpps = base.useHubLpps;
            this.managementBundles = base.managementBundles;
            this.nodeTransport = base.nodeTransport;
            this.externalLpps = base.externalLpps;
        }

        public Builder appDescriptor(MontereyApplicationDescriptor newVal) {
            this.appDescriptor = newVal;
            return this;
        }

        public Builder resilience(ResilienceConfig newVal) {
            this.resilience = newVal;
            return this;
        }

        public Builder segments(Collection<? extends SegmentSummary> newVal) {
            this.segments = newVal;
            return this;
        }

        public Builder botSetupService(String newVal) {
            this.botSetupService = newVal;
            return this;
        }

        public Builder managementBundles(Collection<String> newVal) {
            this.managementBundles = newVal;
            return this;
        }

        public Builder useHubLpps(boolean newVal) {
            this.useHubLpps = newVal;
            return this;
        }
        
        public Builder externalLpps(ExternalLppsMode externalLpps) {
            this.externalLpps = externalLpps;
            return this;
        }

        public Builder nodeTransport(NodeTransport newVal) {
            this.nodeTransport = newVal;
            return this;
        }

        public MontereyDeploymentDescriptor build() {
            return new MontereyDeploymentDescriptor(this);
        }
    }

    private MontereyApplicationDescriptor appDescriptor;

    private ResilienceConfig resilience;

    private NodeTransport nodeTransport;

    private Collection<? extends SegmentSummary> segments;

    private String botSetupService;
    
    private boolean useHubLpps;
    
    private ExternalLppsMode externalLpps;
    
    private Collection<String> managementBundles;

    private MontereyDeploymentDescriptor() {
    }

    /**
     * Fills in UNI_DIR transport and an empty set of management bundles.
     */
    public MontereyDeploymentDescriptor(MontereyApplicationDescriptor appDescriptor, ResilienceConfig resilience,
            Collection<? extends SegmentSummary> segments, String botSetupService, boolean useHubLpps, ExternalLppsMode externalLpps) {
        this(appDescriptor, resilience, segments, botSetupService, useHubLpps, externalLpps, NodeTransport.UNI_DIR, Collections
                .<String> emptySet());
    }

    /**
     * Stores each argument as given; collections are kept by reference.
     */
    public MontereyDeploymentDescriptor(MontereyApplicationDescriptor appDescriptor, ResilienceConfig resilience,
            Collection<? extends SegmentSummary> segments, String botSetupService, boolean useHubLpps, ExternalLppsMode externalLpps, NodeTransport nodeTransport,
            Collection<String> managementBundles) {
        this.appDescriptor = appDescriptor;
        this.resilience = resilience;
        this.segments = segments;
        this.botSetupService = botSetupService;
        this.useHubLpps = useHubLpps;
        this.externalLpps = externalLpps; 
        this.nodeTransport = nodeTransport;
        this.managementBundles = managementBundles;
    }

    private MontereyDeploymentDescriptor(Builder builder) {
        this.appDescriptor = builder.appDescriptor;
        this.resilience = builder.resilience;
        this.nodeTransport = builder.nodeTransport;
        this.segments = builder.segments;
        this.botSetupService = builder.botSetupService;
        this.useHubLpps = builder.useHubLpps;
        this.externalLpps = builder.externalLpps; 
        this.managementBundles = builder.managementBundles;
    }
    
    public Collection<? extends SegmentSummary> getInitialSegments() {
        return segments;
    }

    public ResilienceConfig getResilience() {
        return resilience;
    }

    public MontereyApplicationDescriptor getApplicationDescriptor() {
        return appDescriptor;
    }

    /**
     * Delegates to the application descriptor, so it throws NullPointerException when none was
     * set.
     */
    public String getName() {
        return appDescriptor.getApplicationName();
    }

    public NodeTransport getNodeTransport() {
        return nodeTransport;
    }
    
    public String getBotSetupService() {
        return this.botSetupService;
    }
    
    public boolean getUseHubLpps() {
        return this.useHubLpps;
    }
    
    public ExternalLppsMode getExternalLppsMode() {
        return this.externalLpps;
    }
    
    public Collection<String> getManagementBundles() {
        return managementBundles;
    }
    
    /**
     * Resilience is wrapped in its own parentheses; its text comes from ResilienceConfig.toString,
     * which leaves out the replication mode.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("MontereyDeploymentDescriptor")
                .append("(")
                .append("app="+appDescriptor)
                .append("; managementBundles="+managementBundles)
                .append("; segment="+segments)
                .append("; transport="+nodeTransport)
                .append("; resilience=(" + resilience)
                .append(")")
                .append("; external-lpps=" + externalLpps)
                .append("; useHubLpps="+useHubLpps)
                .append(")")
                
                .toString();
    }

    /**
     * Appends a Management block after the application's own multi-line text.
     */
    public String toPrettyString() {
        return new StringBuilder()
                    .append(appDescriptor.toPrettyString())
                    .append("\n")
                    .append("Management:\n")
                        .append("\t").append("bundles=").append(managementBundles).append("\n")
                        .append("\t").append("segment=").append(segments).append("\n")
                        .append("\t").append("transport=").append(nodeTransport).append("\n")
                        .append("\t").append("resilience=").append(resilience).append("\n")
                        .append("\t").append("external-lpps=").append(externalLpps).append("\n")
                        .append("\t").append("useHubLpps=").append(useHubLpps)
                .toString();
    }

    /**
     * Compares the application descriptor, resilience, segments, bot setup service, hub LPPS flag
     * and transport; external LPPS mode and management bundles take no part, so descriptors
     * differing only there are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MontereyDeploymentDescriptor))
            return false;
        MontereyDeploymentDescriptor m = (MontereyDeploymentDescriptor) obj;

        if (!appDescriptor.equals(m.appDescriptor))
            return false;
        // ResilienceConfig does not override equals, so only mode and replica count are compared
        // here; replication mode and strategy are ignored.
        if (resilience.getMode() != m.resilience.getMode() || resilience.getNumReplicas() != m.resilience.getNumReplicas())
            return false;
        if (!CollectionsUtils.collectionEquals(segments, m.segments))
            return false;
        // Two null services count as equal; a null and a non-null one do not.
        if (botSetupService != null ? !botSetupService.equals(m.botSetupService) : m.botSetupService != null)
            return false;
        if (useHubLpps != m.useHubLpps)
            return false;
        if (!nodeTransport.equals(m.nodeTransport))
            return false;
        
        return true;
    }

    /**
     * Combines the application descriptor's hash, which covers only its gateway and service, with
     * the segments collection's own hashCode.
     */
    @Override
    public int hashCode() {
        return appDescriptor.hashCode() ^ segments.hashCode();
    }
}
