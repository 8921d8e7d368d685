package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.network.basic.DmnLoggers;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.network.control.stats.CdmPredictiveNodeGroupActivityModel;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.executors.Callback;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

/**
 * Passes recommendations on to the actor that carries them out, and adjusts the predicted activity
 * model for them at once, so that the policy's next run sees the workrates as they will be after
 * the moves, rather than acting on the same workrates again.
 * <p>
 * Each move or switch gets a transition id here; the predicted model is adjusted under that id
 * before the transition starts (the start event for the same id is then recognised as already
 * adjusted), and the transition stays pending until its callback reports the outcome. A transition
 * that fails, or is superseded by a recovery transition (which is adjusted for on its own start),
 * has its adjustment abandoned.
 */
public class AdjustingRecommendationActor implements RecommendationActor,
        CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {

    /** longest time {@link #waitForAllTransitionsComplete()} blocks */
    static final long WAIT_FOR_TRANSITIONS_TIMEOUT = 60*1000;

    private final RecommendationActor.WithCallback actor;
    private final CdmGlobalNodeGroupActivityModelSet activityModel;
    private final CdmControlClientAspects.CdmEventDispatcher controller;

    /** ids of the transitions started here whose outcome is not yet known */
    private final Set<String> pendingTransitions = new LinkedHashSet<String>();
    /** ids of the transitions started here (and not yet ended) whose adjustments are still in place */
    private final Set<String> adjustedTransitions = new LinkedHashSet<String>();

    public AdjustingRecommendationActor(RecommendationActor.WithCallback actor, NodeGroupActivityModelSet activitySubGroup,
            CdmControlClientAspects.CdmEventDispatcher controller) {
        this.actor = actor;
        // The cast requires the predicted behaviour to be a CdmPredictiveNodeGroupActivityModel;
        // any other type fails here, in the constructor. Adjustments go to the global model set it
        // belongs to.
        this.activityModel = ((CdmPredictiveNodeGroupActivityModel) activitySubGroup.getGroupBehaviourPredicted()).getGlobalModelSet();
        this.controller = controller;
        // From here on the controller holds a reference to this actor until release() is called.
        controller.addHandoverListener(this);
        controller.addSwitchoverListener(this);
    }

    /** stops listening to the controller; called when the policy using this actor is disposed */
    public void release() {
        controller.removeHandoverListener(this);
        controller.removeSwitchoverListener(this);
    }

    @Override
    public void moveSegment(String segment, NodeRecord oldMediator, NodeRecord newMediator) {
        // The same id goes to the model adjustment and to the actor, so the events for this move
        // can be matched to the adjustment.
        String transitionId = StringUtils.makeRandomId(8);
        // Marked pending before anything else, so a callback that arrives at once still finds it,
        // and waitForAllTransitionsComplete cannot return while the move is still being started.
        transitionStarting(transitionId);
        try {
            // nodes unknown to the node list come as null; there is nothing to adjust for them
            if (oldMediator != null && newMediator != null) {
                // Adjusted before the actor starts the move, so the start event for this id finds
                // the model already adjusted.
                activityModel.adjustForSegmentTransitionExpected(segment, oldMediator.getAddress(), newMediator.getAddress(), transitionId);
                // Recorded so that a later failure or superseding event knows there is an
                // adjustment to abandon.
                adjusted(transitionId);
            }
            // From here the callback ends the pending state. If the actor throws instead, the
            // catch ends it, so the id is not left pending until the wait times out.
            actor.moveSegment(segment, oldMediator, newMediator, transitionId, newCallback(transitionId));
        } catch (RuntimeException e) {
            // Abandons any adjustment, because the move never started, then rethrows to the
            // caller.
            transitionEnded(transitionId, false);
            throw e;
        }
    }

    @Override
    public void changeTarget(NodeRecord source, NodeRecord oldRouter, NodeRecord newRouter) {
        String transitionId = StringUtils.makeRandomId(8);
        transitionStarting(transitionId);
        try {
            if (oldRouter != null && newRouter != null) {
                activityModel.adjustForRouteTransitionExpected(source.getAddress(), oldRouter.getAddress(), newRouter.getAddress(), transitionId);
                adjusted(transitionId);
            }
            actor.changeTarget(source, oldRouter, newRouter, transitionId, newCallback(transitionId));
        } catch (RuntimeException e) {
            transitionEnded(transitionId, false);
            throw e;
        }
    }

    @Override
    public int requestMediatorNodes(int idealCount) {
        // Requests for nodes are passed on as they are: nothing in the model is adjusted for them.
        return actor.requestMediatorNodes(idealCount);
    }

    @Override
    public int requestMRouterNodes(int idealCount) {
        return actor.requestMRouterNodes(idealCount);
    }

    @Override
    public int requestTProxyNodes(int idealCount) {
        return actor.requestTProxyNodes(idealCount);
    }

    /** the released nodes no longer count in the predicted pools */
    @Override
    public void releaseNodes(NodeRecord... nodes) {
        for (NodeRecord node : nodes) {
            // Adjusted before the actor releases the nodes, so a policy run in between already
            // leaves them out.
            activityModel.adjustForExpectedRemoval(node);
        }
        actor.releaseNodes(nodes);
    }

    @Override
    public void waitForAllTransitionsComplete() {
        // The deadline is fixed at entry, so spurious wake-ups and each finished transition do not
        // restart the wait. For example, woken 45 000 ms in, only 15 000 ms remain.
        long startTime = System.currentTimeMillis();
        synchronized (pendingTransitions) {
            while (!pendingTransitions.isEmpty()) {
                long remaining = startTime + WAIT_FOR_TRANSITIONS_TIMEOUT - System.currentTimeMillis();
                if (remaining <= 0) {
                    DmnLoggers.POLICY.warning("POLICY gave up waiting for transitions "+pendingTransitions+" after "+
                            TimeUtils.makeTimeString(WAIT_FOR_TRANSITIONS_TIMEOUT));
                    // Returns normally with transitions still pending; they are only logged.
                    return;
                }
                try {
                    // wait releases the lock, so transitionEnded can take it to remove ids and
                    // notify.
                    pendingTransitions.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before wrapping the exception in an unchecked
                    // one.
                    Thread.currentThread().interrupt();
                    throw new RuntimeInterruptedException(e);
                }
            }
        }
    }

    private Callback newCallback(final String transitionId) {
        return new Callback() {
            @Override public void onSuccess() {
                transitionEnded(transitionId, true);
            }
            @Override public void onFailure(Throwable error) {
                DmnLoggers.POLICY.log(Level.INFO, "POLICY transition "+transitionId+" failed: "+error, error);
                transitionEnded(transitionId, false);
            }
        };
    }

    private void transitionStarting(String transitionId) {
        synchronized (pendingTransitions) {
            // The two sets have separate locks, and no method here holds both at once, so the
            // locks cannot deadlock against each other.
            pendingTransitions.add(transitionId);
        }
    }

    private void adjusted(String transitionId) {
        synchronized (adjustedTransitions) {
            adjustedTransitions.add(transitionId);
        }
    }

    /**
     * A successful transition's adjustment is ended by the activity model itself when the
     * transition completes; an unsuccessful one's is abandoned here.
     */
    private void transitionEnded(String transitionId, boolean success) {
        boolean wasAdjusted;
        synchronized (adjustedTransitions) {
            // Removing and testing in one locked step means only one of the callback and the
            // superseding event abandons the adjustment; the other finds nothing.
            wasAdjusted = adjustedTransitions.remove(transitionId);
        }
        if (wasAdjusted && !success) {
            // Called outside both locks, so the model is never entered while either set is locked.
            activityModel.abandonTransition(transitionId);
        }
        synchronized (pendingTransitions) {
            pendingTransitions.remove(transitionId);
            // notifyAll wakes every waiter; each one checks again whether anything is still
            // pending.
            pendingTransitions.notifyAll();
        }
    }

    /** a superseded transition's adjustment is abandoned; its outcome still comes to the callback */
    private void transitionSuperseded(String transitionId) {
        boolean wasAdjusted;
        synchronized (adjustedTransitions) {
            wasAdjusted = adjustedTransitions.remove(transitionId);
        }
        // The id stays pending: the callback still ends it when the outcome arrives.
        if (wasAdjusted) {
            activityModel.abandonTransition(transitionId);
        }
    }

    @Override
    public void onHandoverSuperseded(String sessionId, String newSessionId, String segmentId, NodeId source, NodeId target) {
        // Events for transitions not started here find no entry and change nothing.
        transitionSuperseded(sessionId);
    }

    @Override
    public void onSwitchoverSuperseded(String sessionId, String newSessionId, NodeId node, NodeId newPuller, NodeId oldPuller) {
        transitionSuperseded(sessionId);
    }

    /**
     * Start, completion and failure need nothing here: the callback reports the outcome, and the
     * model ends a completed adjustment itself.
     */
    @Override
    public void onHandoverStart(String sessionId, String segmentId, NodeId source, NodeId target) {
    }

    @Override
    public void onHandoverComplete(String sessionId) {
    }

    @Override
    public void onHandoverFailure(String sessionId, String msg) {
    }

    @Override
    public void onSwitchoverStart(String sessionId, NodeId node, NodeId newPuller, NodeId oldPuller) {
    }

    @Override
    public void onSwitchoverComplete(String sessionId) {
    }

    @Override
    public void onSwitchoverFailure(String sessionId, String msg) {
    }

    @Override
    public String toString() {
        return "Adjusting["+actor+"]";
    }
}
