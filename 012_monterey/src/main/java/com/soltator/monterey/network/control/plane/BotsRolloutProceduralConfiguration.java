package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.legacy.NodeGroupInitialisationConfiguration;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable description of which spare nodes become satellite bots, and which hub LPP each one
 * connects to; checked at construction.
 */
final class BotsRolloutProceduralConfiguration {

    /** The nodes to become bots. */
    public final List<NodeId> bots;

    /** The hub for each bot. Must not be null. */
    public final Map<NodeId, NodeId> targets;

    /** The period at which each bot reports its workrate. */
    public final long workrateReportingPeriod;

    /** The maximum allowed variance on the reporting period. */
    public final long workrateReportingPeriodVariance;

    /**
     * The builder's collections are copied, so adding to the builder after build() leaves this
     * configuration unchanged.
     */
    private BotsRolloutProceduralConfiguration(Builder builder) {
        this.bots = Collections.unmodifiableList(new ArrayList<NodeId>(builder.bots));
        this.targets = Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeId>(builder.targets));
        this.workrateReportingPeriod = builder.workrateReportingPeriod;
        // The variance is always derived from the period and cannot be set on its own.
        this.workrateReportingPeriodVariance = NodeGroupInitialisationConfiguration.getWorkrateReportingPeriodVariance(builder.workrateReportingPeriod);

        // Every bot must have a non-null target. Extra targets for nodes that are not bots are
        // allowed. The check runs on the copies, so the message shows what was actually built.
        if (!targets.keySet().containsAll(bots) || targets.values().contains(null))
            throw new IllegalArgumentException("Not all bots have a valid target: "+toString());
    }

    @Override
    public String toString() {
        return bots.size()+" bots; bots="+bots+"; targets="+targets+"; workrateReportingPeriod="+workrateReportingPeriod;
    }

    public static class Builder {
        private final Set<NodeId> bots = new LinkedHashSet<NodeId>();
        private final Map<NodeId, NodeId> targets = new LinkedHashMap<NodeId, NodeId>();
        /**
         * The default, kept unless setWorkrateReportingPeriod is called.
         */
        private long workrateReportingPeriod = 1000;

        public BotsRolloutProceduralConfiguration build() {
            return new BotsRolloutProceduralConfiguration(this);
        }

        /**
         * A set, so a node added twice is one bot and keeps the place of its first add.
         */
        public void addBot(Collection<NodeId> nodes) {
            bots.addAll(nodes);
        }

        /**
         * A second call for the same bot replaces its earlier target.
         */
        public void setTarget(NodeId node, NodeId target) {
            targets.put(node, target);
        }

        public void setWorkrateReportingPeriod(long period) {
            this.workrateReportingPeriod = period;
        }
    }
}
