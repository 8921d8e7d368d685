/*
 * Combines an application descriptor with deployment settings: resilience, initial segments, a bot
 * setup service, a hub lpps flag, an external lpps mode, node transport and management bundles.
 * Instances are made through the Builder or the constructors, which store the given references
 * without copying or validating them. Getters return the fields directly, and getName reads the
 * name from the application descriptor. equals and hashCode give value equality based on the
 * application descriptor, resilience mode and replica count, segments, bot setup service, hub lpps
 * flag and transport.
 */
package com.soltator.monterey.network.deployment;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.MontereyDeploymentDescriptorMarker;
import com.soltator.util.collections.CollectionsUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public final class MontereyDeploymentDescriptor implements MontereyDeploymentDescriptorMarker, Serializable {

    private static final long serialVersionUID = 2652431420955964431L;

    /**
     * The defaults describe a deployment with no resilience (NONE with 0 replicas, which
     * ResilienceConfig accepts), no segments, no management bundles, UNI_DIR transport and
     * external lpps NONE. appDescriptor and botSetupService start as null.
     */
    public static class Builder {
        private MontereyApplicationDescriptor appDescriptor;
        private ResilienceConfig resilience = new ResilienceConfig(ResilienceMode.NONE, 0);
        private Collection<? extends SegmentSummary> segments = Collections.<SegmentSummary>emptySet();
        private String botSetupService;
        private boolean useHubLpps;
        private ExternalLppsMode externalLpps = ExternalLppsMode.NONE;
        private Collection<String> managementBundles = Collections.emptyList();
        private NodeTransport nodeTransport = NodeTransport.UNI_DIR;

        public Builder() { }

        /**
         * Shares the source's collections and config objects rather than copying them. Setters
         * only replace these references, so editing the builder leaves the source descriptor
         * unchanged.
         */
        public Builder(MontereyDeploymentDescriptor descriptor) {
            appDescriptor = descriptor.appDescriptor;
            resilience = descriptor.resilience;
            segments = descriptor.segments;
            botSetupService = descriptor.botSetupService;
            useHubLpps = descriptor.useHubLpps;
            managementBundles = descriptor.managementBundles;
            nodeTransport = descriptor.nodeTransport;
            externalLpps = descriptor.externalLpps;
        }

        public Builder appDescriptor(MontereyApplicationDescriptor newVal) {
            appDescriptor = newVal;
            return this;
        }

        public Builder resilience(ResilienceConfig newVal) {
            resilience = newVal;
            return this;
        }

        public Builder segments(Collection<? extends SegmentSummary> newVal) {
            segments = newVal;
            return this;
        }

        public Builder botSetupService(String newVal) {
            botSetupService = newVal;
            return this;
        }


        public Builder managementBundles(Collection<String> newVal) {
            managementBundles = newVal;
            return this;
        }
        
        public Builder useHubLpps(boolean newVal) {
            useHubLpps = newVal;
            return this;
        }
        
        public Builder externalLpps(ExternalLppsMode newVal) {
            externalLpps = newVal;
            return this;
        }
        
        public Builder nodeTransport(NodeTransport newVal) {
            nodeTransport = newVal;
            return this;
        }

        /**
         * Nothing is validated here. A descriptor built without an appDescriptor throws
         * NullPointerException from getName, equals, hashCode and toPrettyString.
         */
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
    
    /**
     * Takes the builder's references as they are, so a collection handed to the builder remains
     * shared with the descriptor.
     */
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
    
    private MontereyDeploymentDescriptor() {
    }

	/**
	 * Defaults the transport to UNI_DIR and the management bundles to an empty set.
	 */
	public MontereyDeploymentDescriptor(
	                MontereyApplicationDescriptor appDescriptor, 
	                ResilienceConfig resilience,
                    Collection<? extends SegmentSummary> segments, 
                    String botSetupService, 
                    boolean useHubLpps, 
                    ExternalLppsMode externalLpps) {
	    this(appDescriptor, resilience, segments, botSetupService, useHubLpps, externalLpps, NodeTransport.UNI_DIR, Collections.<String>emptySet());
	}
	
    /**
     * Stores every argument as given, without copying it or checking it for null.
     */
    public MontereyDeploymentDescriptor(
                    MontereyApplicationDescriptor appDescriptor, 
                    ResilienceConfig resilience,
                    Collection<? extends SegmentSummary> segments, 
                    String botSetupService, 
                    boolean useHubLpps, 
                    ExternalLppsMode externalLpps, 
                    NodeTransport transport, 
                    Collection<String> managementBundles) {
        this.appDescriptor = appDescriptor;
        this.resilience = resilience;
        this.segments = segments;
        this.botSetupService = botSetupService;
        this.useHubLpps = useHubLpps;
        this.externalLpps = externalLpps;
        this.nodeTransport = transport;
        this.managementBundles = managementBundles;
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
    
    public String getName() {
        return appDescriptor.getApplicationName();
    }
    
    public NodeTransport getNodeTransport() {
        return nodeTransport;
    }
    
    public String getBotSetupService() {
        return botSetupService;
    }
    
    public boolean getUseHubLpps() {
        return useHubLpps;
    }
    
    public ExternalLppsMode getExternalLppsMode() {
        return externalLpps;
    }

    public Collection<String> getManagementBundles() {
        return managementBundles;
    }
    
    @Override
    public String toString() {
        return 
            "MontereyDeploymentDescriptor"+
            "(app="+appDescriptor+
            "; managementBundles="+ managementBundles +
            "; segment="+ segments +
            "; transport="+ nodeTransport +
            "; resilience="+ "("+resilience+")" +
            "; external-lpps="+ externalLpps +
            "; useHubLpps="+ useHubLpps +
            ")";
    }

    public String toPrettyString() {
        return 
            appDescriptor.toPrettyString() + "\n" +
            "Management:\n" +
                "\tbundles="+ managementBundles +"\n" +
                "\tsegment="+ segments +"\n" +
                "\ttransport="+ nodeTransport +"\n" +
                "\tresilience="+ resilience +"\n" +
                "\texternal-lpps="+ externalLpps +"\n" +
                "\tuseHubLpps="+ useHubLpps;
    }

    /**
     * Resilience is compared by mode and replica count, not by the config object. The bot setup
     * service test treats two nulls as equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof MontereyDeploymentDescriptor)) return false;
        MontereyDeploymentDescriptor m = (MontereyDeploymentDescriptor) obj;
        if (!appDescriptor.equals(m.appDescriptor)) return false;
        if (resilience.getMode() != m.resilience.getMode()) return false;
        if (resilience.getNumReplicas() != m.resilience.getNumReplicas()) return false;
        if (!CollectionsUtils.collectionEquals(segments, m.segments)) return false;
        if ((botSetupService == null) ? m.botSetupService != null : !botSetupService.equals(m.botSetupService)) return false;
        if (useHubLpps != m.useHubLpps) return false;
        if (!nodeTransport.equals(m.nodeTransport)) return false;
        return true;
    }

    /**
     * Putting the segments in a HashSet makes the hash independent of their order, with duplicates
     * counted once. A null segments collection throws NullPointerException here.
     */
    public int hashCode() {
        return appDescriptor.hashCode() ^ new HashSet<SegmentSummary>(segments).hashCode();
    }

}
