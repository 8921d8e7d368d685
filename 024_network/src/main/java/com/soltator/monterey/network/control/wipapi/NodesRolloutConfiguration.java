/*
 * Describes a node rollout request: a count per node type (LPP, LPP backup, MR, M, TP), a workrate
 * reporting value, and either a target account and location or an explicit list of nodes to use.
 * The Builder collects these through chained setters that each return the builder, and build()
 * hands the builder to the private constructor, which copies every field and then validates. A
 * location excludes an explicit node list; without a location, the node list must hold at least as
 * many ids as the five counts add up to.
 */
package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Immutable
 */
public class NodesRolloutConfiguration {
    
    public static class Builder {
        private int lpps = 0;
        private int lppBackups = 0;
        private int mrs = 0;
        private int ms = 0;
        private int tps = 0;
        
        private long workrateReporting;
        
        private CloudProviderAccountAndLocationId accountAndLocationId;
        
        /**
         * Both nodesToUse methods append to this list, so repeated calls accumulate and duplicates
         * are kept.
         */
        public final List<NodeId> nodesToUse = new ArrayList<NodeId>();
        
        public NodesRolloutConfiguration build() {
            return new NodesRolloutConfiguration(this);
        }
        
        /**
         * Sets four counts in one call and leaves lppBackups unchanged.
         */
        public Builder shape(int lppVal, int mrsVal, int mVal, int tpVal) {
            this.lpps = lppVal;
            this.mrs = mrsVal;
            this.ms = mVal;
            this.tps = tpVal;
            return this;
        }

        public Builder lpps(int val) {
            this.lpps = val;
            return this;
        }

        public Builder mrs(int val) {
            this.mrs = val;
            return this;
        }

        public Builder ms(int val) {
            this.ms = val;
            return this;
        }

        public Builder tps(int val) {
            this.tps = val;
            return this;
        }
        
        public Builder lppBackups(int val) {
            lppBackups = val;
            return this;
        }

        /**
         * Only the five listed types are accepted; any other constant reaches the default branch
         * and throws.
         */
        public Builder ofType(Dmn1NodeType targetType, int val) {
            switch (targetType) {
            case LPP:
                lpps = val;
                break;
            case MR:
                mrs = val;
                break;
            case M:
                ms = val;
                break;
            case TP:
                tps = val;
                break;
            case LPP_BACKUP:
                lppBackups = val;
                break;
            default:
                throw new IllegalArgumentException("Invalid rollout request: type="+targetType+"; count="+val);
            }
            return this;
        }
        
        public Builder workrateReporting(long val) {
            workrateReporting = val;
            return this;
        }
        
        public Builder nodesToUse(NodeId val) {
            nodesToUse.add(val);
            return this;
        }
        
        public Builder nodesToUse(Collection<NodeId> val) {
            nodesToUse.addAll(val);
            return this;
        }
        
        public Builder accountAndLocationId(CloudProviderAccountAndLocationId val) {
            accountAndLocationId = val;
            return this;
        }
        
        public Builder location(MontereyActiveLocation val) {
            // Takes the account id from the location's metadata, so the resulting key may carry an
            // account.
            accountAndLocationId = LocationUtils.toAccountAndLocationId(val);
            return this;
        }
    }
    
    public final int lpps;
    public final int lppBackups;
    public final int mrs;
    public final int ms;
    public final int tps;
    public final long workrateReporting;
    public final CloudProviderAccountAndLocationId accountAndLocationId;
    public final List<NodeId> nodesToUse;
    
    private NodesRolloutConfiguration(Builder builder) {
        lpps = builder.lpps;
        lppBackups = builder.lppBackups;
        mrs = builder.mrs;
        ms = builder.ms;
        tps = builder.tps;
        workrateReporting = builder.workrateReporting;
        accountAndLocationId = builder.accountAndLocationId;
        nodesToUse = Collections.unmodifiableList(builder.nodesToUse);
        
        // Checked only after all fields are assigned, so the toString in the message shows the
        // full request.
        if (accountAndLocationId != null && nodesToUse.size() > 0) {
            throw new IllegalArgumentException("Must not specify location and nodes-to-use: "+toString());
        }
        // Without a location the nodes must cover every requested slot: shape 1+1+1+1 with no
        // backups needs at least four node ids, and three throws. Backups count toward the total.
        if (accountAndLocationId == null && (lpps+lppBackups+mrs+ms+tps) > nodesToUse.size()) {
            throw new IllegalArgumentException("Insufficient nodes specified for rollout: "+toString());
        }
    }
    
    @Override
    public String toString() {
        // The shape lists lpps, mrs, ms and tps in that order, e.g. "shape=1+2+0+3".
        return "shape="+lpps+"+"+mrs+"+"+ms+"+"+tps+"; lppBackups="+lppBackups+"; location="+accountAndLocationId+"; nodes="+nodesToUse;
    }
}
