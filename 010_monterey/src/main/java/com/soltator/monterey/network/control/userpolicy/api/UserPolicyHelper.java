package com.soltator.monterey.network.control.userpolicy.api;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.AdjustingRecommendationActor;
import com.soltator.monterey.node.api.NodeType;

/**
 * What the control plane gives a user policy: the network's state and activity, the clock, and a
 * way to change the network.
 */
public interface UserPolicyHelper {

    /**
     * The control plane's clock, for timing policy decisions.
     */
    public CdmClock getClock();

    /**
     * Current state of the network's nodes.
     */
    public Dmn1NetworkInfo getNetworkInfo();

    /** Activity of the nodes of the given type in the given locations. */
    public NodeGroupActivityModelSet newActivityModelGroup(NodeType nodeType, LocationConstraint locationConstraint);

    /**
     * An actor for the nodes of the given type in the given locations, working from the given
     * activity sub-group.
     */
    public AdjustingRecommendationActor newAdjustingRecommendationActor(NodeType nodeType, LocationConstraint locationConstraint, NodeGroupActivityModelSet activitySubGroup);

    /** Runs the action under the plumber's mutex. */
    public void runAction(NetworkAction action);
}
