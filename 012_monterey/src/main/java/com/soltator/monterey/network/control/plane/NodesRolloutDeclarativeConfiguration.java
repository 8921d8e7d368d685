package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How many nodes of each role to roll out in each location; the rollout strategy turns this into
 * a {@link NodesRolloutProceduralConfiguration} by choosing spare nodes there.
 */
final class NodesRolloutDeclarativeConfiguration {

    /**
     * Each map holds only the locations set on the builder, in the order each was first set.
     */
    public final Map<CloudProviderAccountAndLocationId, Integer> newLpps;
    public final Map<CloudProviderAccountAndLocationId, Integer> newLppBackups;
    public final Map<CloudProviderAccountAndLocationId, Integer> newMs;
    public final Map<CloudProviderAccountAndLocationId, Integer> newMrs;
    public final Map<CloudProviderAccountAndLocationId, Integer> newTps;

    /**
     * Copies each builder map, so later builder calls do not change a built configuration; the
     * copies are read-only and keep insertion order.
     */
    private NodesRolloutDeclarativeConfiguration(Builder builder) {
        this.newLpps = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newLpps));
        this.newLppBackups = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newLppBackups));
        this.newMs = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newMs));
        this.newMrs = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newMrs));
        this.newTps = Collections.unmodifiableMap(new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>(builder.newTps));
    }

    @Override
    public String toString() {
        return "lpp="+newLpps+"; lppBackup="+newLppBackups+"; m="+newMs+"; mr="+newMrs+"; tp="+newTps;
    }

    public static class Builder {
        private final Map<CloudProviderAccountAndLocationId, Integer> newLpps = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
        private final Map<CloudProviderAccountAndLocationId, Integer> newLppBackups = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
        private final Map<CloudProviderAccountAndLocationId, Integer> newMs = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
        private final Map<CloudProviderAccountAndLocationId, Integer> newMrs = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();
        private final Map<CloudProviderAccountAndLocationId, Integer> newTps = new LinkedHashMap<CloudProviderAccountAndLocationId, Integer>();

        /**
         * The builder stays usable after build; each build takes its own snapshot.
         */
        public NodesRolloutDeclarativeConfiguration build() {
            return new NodesRolloutDeclarativeConfiguration(this);
        }

        /**
         * The count is not checked, so zero or a negative number is stored as given, and a null
         * location is accepted as a key.
         */
        public Builder lpps(CloudProviderAccountAndLocationId location, int count) {
            // Setting a location twice keeps the last count, not the sum: lpps(a, 2) then lpps(a,
            // 3) leaves 3.
            newLpps.put(location, count);
            return this;
        }

        public Builder lppBackups(CloudProviderAccountAndLocationId location, int count) {
            newLppBackups.put(location, count);
            return this;
        }

        public Builder ms(CloudProviderAccountAndLocationId location, int count) {
            newMs.put(location, count);
            return this;
        }

        public Builder mrs(CloudProviderAccountAndLocationId location, int count) {
            newMrs.put(location, count);
            return this;
        }

        public Builder tps(CloudProviderAccountAndLocationId location, int count) {
            newTps.put(location, count);
            return this;
        }
    }
}
