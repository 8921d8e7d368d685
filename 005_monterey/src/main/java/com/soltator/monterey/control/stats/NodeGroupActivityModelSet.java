package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.condition.Filter;

/**
 * Provides statistical information about a group of nodes. 
 */
public interface NodeGroupActivityModelSet {

    /** 
     * gives the last known information about this group
     */
    @NonNull NodeGroupActivityModel getGroupBehaviourLastKnown();

    /** 
     * gives rolled-up recent information about this group
     */
    @NonNull NodeGroupActivityModel getGroupBehaviourRecentRolled();
    
    /** 
     * gives information about this group, with predictive modelling applied
     */
    @NonNull NodeGroupActivityModel getGroupBehaviourPredicted();
    
    /**
     * a group which supports sub-groups of its nodes
     */
    public static interface WithSubGroups extends NodeGroupActivityModelSet {
        /**
         * Adds a sub-grouping from a parent
         */
        @NonNull
        NodeGroupActivityModelSet addSubGroup(String name, Filter<NodeRecord> nodeRecordFilter);
    
        /**
         * Removes a sub-group
         */
        void removeSubGroup(NodeGroupActivityModelSet activity);
    }
    
    /**
     * a group with sub-groups which also provides and accepts network information
     */
    public interface WithSubGroupsAndNetworkInfo extends WithSubGroups, LegacyCdmNetworkInfo.CdmNetworkInfoInjectable, LegacyCdmNetworkInfo.CdmNetworkInfoProvider {}
}
