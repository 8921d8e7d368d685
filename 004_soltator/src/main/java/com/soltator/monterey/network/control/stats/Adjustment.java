/*
 * Base for a change to one node's predicted workrate that is tied to a transition: subclasses
 * rewrite workrate items one at a time and say when they may be dropped, and the default update
 * hooks do nothing.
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
     * Stays at Long.MAX_VALUE until the transition is completed or abandoned, so the ten-second
     * age check never prunes an open adjustment.
     */
    long endTime = Long.MAX_VALUE;
    
    protected Adjustment(@Nullable("in tests only") LegacyCdmNetworkInfo networkInfo, @Nullable String transitionId) {
        this.networkInfo = networkInfo;
        this.transitionId = transitionId;
    }

    public abstract boolean canExpire();
    
    public abstract WorkrateItem adjustWorkrate(BasicWorkrateReport estimate, WorkrateReport source, WorkrateItem originalWorkrateItem, WorkrateItem adjustedThusFarWorkrateItem);
    
    public void updateOnNodeReverted(NodeId node) {
        // ignore
    }

    public void updateOnSegmentHandover(String segmentName, NodeId oldMediator, NodeId newMediator, String migrationId) {
        // ignore
    }
    
    public void updateOnRouteSwitchover(NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter, String switchoverId) {
        // ignore
    }
    
    protected String getAddressInstanceId(NodeId addr) {
        // Network info is null only in tests, and then the address's string form replaces its
        // roll-out instance id.
        if (networkInfo == null) {
            return ""+addr;
        } else {
            return networkInfo.getRollOutInstanceId(addr);
        }
    }

}
