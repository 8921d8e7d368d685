/*
 * Defines the base for a temporary workrate correction tied to one transition ID. Subclasses
 * rewrite workrate items in adjustWorkrate, may react to node-reverted, segment-handover and
 * route-switchover notices, and report through canExpire when they may be dropped. The start time
 * is fixed at construction, and the end time stays unbounded until the owner marks the transition
 * ended.
 */
package com.soltator.monterey.network.control.stats;

import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.BasicWorkrateReport;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.annotation.Nullable;

abstract class Adjustment {
    @Nullable("in tests only")
    protected final LegacyCdmNetworkInfo networkInfo;
    final String transitionId;
    final long startTime = System.currentTimeMillis();
    /**
     * Long.MAX_VALUE means the transition has not ended.
     * CdmGlobalNodeGroupActivityModelSet.preRemoveAdjustment stamps the real end time, and its
     * cleanup drops the entry once that time is more than ten seconds old.
     */
    long endTime = Long.MAX_VALUE;
    
    protected Adjustment(@Nullable("in tests only") LegacyCdmNetworkInfo networkInfo, @Nullable String transitionId) {
        this.networkInfo = networkInfo;
        this.transitionId = transitionId;
    }
    abstract public WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem baseItem, WorkrateItem latestItem);
    public void updateOnNodeReverted(NodeId node) {}
    public void updateOnSegmentHandover(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {}
    public void updateOnRouteSwitchover(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {}
    public abstract boolean canExpire();
    protected String getAddressInstanceId(NodeId addr) {
        // With no network info, as in tests, the node ID's string form stands in as the instance
        // ID.
        if (networkInfo == null) return addr+"";
        else return networkInfo.getRollOutInstanceId(addr);
    }
}
