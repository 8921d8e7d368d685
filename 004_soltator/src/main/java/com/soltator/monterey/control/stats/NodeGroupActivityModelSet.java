package com.soltator.monterey.control.stats;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.condition.Filter;

/**
 * Represents a set of NodeGroups, with views of their behaviour as last known,
 * as recently rolled, and as predicted.
 * 
 * Allows NodeGroups to be nested via sub-groups.
 */

public interface NodeGroupActivityModelSet {
	/**
	 * Accesses the grouped data as last known.
	 */
	public @NonNull NodeGroupActivityModel getGroupBehaviourLastKnown();
	
	/**
	 * Accesses the grouped data as recently rolled.
	 */
	public @NonNull NodeGroupActivityModel getGroupBehaviourRecentRolled();
	
	/**
	 * Accesses the predicted behaviour of this group.
	 */
	public @NonNull NodeGroupActivityModel getGroupBehaviourPredicted();
	
	/**
	 * A group set whose sub-groups are chosen by a filter on node records. addSubGroup returns the
	 * new sub-group, which is the handle later passed to removeSubGroup.
	 */
	public static interface WithSubGroups extends NodeGroupActivityModelSet {
	    public @NonNull NodeGroupActivityModelSet addSubGroup(String groupName, Filter<NodeRecord> membershipCondition);
	    public void removeSubGroup(NodeGroupActivityModelSet group);
	}
	
	/**
	 * Combines sub-group support with network info, which can be injected into and read from the
	 * set.
	 */
	public static interface WithSubGroupsAndNetworkInfo extends NodeGroupActivityModelSet.WithSubGroups, LegacyCdmNetworkInfo.CdmNetworkInfoInjectable, LegacyCdmNetworkInfo.CdmNetworkInfoProvider {}
}
