package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.util.executors.Callback;

/**
 * Carries out what a policy recommends: moving segments between mediators, switching a node to
 * another router, and growing or shrinking the pools of mediators, mediator routers and
 * transaction proxies.
 */
public interface RecommendationActor {

    /**
     * This moves the segment from the old mediator to the new one.
     */
    public void moveSegment(String segment, NodeRecord oldMediator, NodeRecord newMediator);

    /** switches the source node from the old router to the new router */
    public void changeTarget(NodeRecord source, NodeRecord oldRouter, NodeRecord newRouter);

    /**
     * Asks for there to be the given number of mediators in total.
     * @return the number of mediators there will be
     */
    public int requestMediatorNodes(int idealCount);

    /** as {@link #requestMediatorNodes(int)}, for mediator routers */
    public int requestMRouterNodes(int idealCount);

    /** as {@link #requestMediatorNodes(int)}, for transaction proxies */
    public int requestTProxyNodes(int idealCount);

    /**
     * This gives the nodes up from their pools, any number in one call.
     */
    public void releaseNodes(NodeRecord... nodes);

    /** blocks until the moves and switches recommended so far have completed */
    public void waitForAllTransitionsComplete();

    /**
     * An actor whose moves and switches are identified by a transition id given by the caller, and
     * report their outcome to a callback; see {@link AdjustingRecommendationActor}.
     */
    public static interface WithCallback {

        /**
         * The callback reports the move's outcome under the caller's transition id.
         */
        public void moveSegment(String segment, NodeRecord oldMediator, NodeRecord newMediator, String transitionId, Callback callback);

        public void changeTarget(NodeRecord source, NodeRecord oldRouter, NodeRecord newRouter, String transitionId, Callback callback);

        /**
         * These have the same meaning as in RecommendationActor: idealCount is a total, and the
         * result is the count there will be.
         */
        public int requestMediatorNodes(int idealCount);

        public int requestMRouterNodes(int idealCount);

        public int requestTProxyNodes(int idealCount);

        /**
         * This variant has no waitForAllTransitionsComplete; the callbacks report completion
         * instead.
         */
        public void releaseNodes(NodeRecord... nodes);
    }
}
