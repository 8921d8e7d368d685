package com.soltator.monterey.network.control.policy;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.network.basic.DmnLoggers;

import java.util.Arrays;
import java.util.logging.Level;

/**
 * Logs every recommendation before passing it on to the actor that carries it out.
 */
public class LoggingRecommendationActor implements RecommendationActor {

    /**
     * This does all the work; this class only adds log lines and returns the delegate's results
     * unchanged.
     */
    private final RecommendationActor delegate;

    public LoggingRecommendationActor(RecommendationActor delegate) {
        this.delegate = delegate;
    }

    @Override
    public void moveSegment(String segment, NodeRecord oldMediator, NodeRecord newMediator) {
        // Moves, switches and releases are logged at INFO before the delegate is called, so the
        // recommendation is logged even if the delegate throws.
        DmnLoggers.POLICY.info("POLICY recommends moving segment "+segment+" from "+oldMediator+" to "+newMediator);
        delegate.moveSegment(segment, oldMediator, newMediator);
    }

    @Override
    public void changeTarget(NodeRecord source, NodeRecord oldRouter, NodeRecord newRouter) {
        DmnLoggers.POLICY.info("POLICY recommends switching "+source+" from router "+oldRouter+" to "+newRouter);
        delegate.changeTarget(source, oldRouter, newRouter);
    }

    @Override
    public int requestMediatorNodes(int idealCount) {
        // Node requests are logged after the delegate answers, so the line shows both what was
        // asked and what the pool will have, e.g. "recommends 5 mediators; will have 4".
        int result = delegate.requestMediatorNodes(idealCount);
        // The isLoggable check skips building the message when FINE is off.
        if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("POLICY recommends "+idealCount+" mediators; will have "+result);
        return result;
    }

    @Override
    public int requestMRouterNodes(int idealCount) {
        int result = delegate.requestMRouterNodes(idealCount);
        if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("POLICY recommends "+idealCount+" mediator routers; will have "+result);
        return result;
    }

    @Override
    public int requestTProxyNodes(int idealCount) {
        int result = delegate.requestTProxyNodes(idealCount);
        if (DmnLoggers.POLICY.isLoggable(Level.FINE)) DmnLoggers.POLICY.fine("POLICY recommends "+idealCount+" transaction proxies; will have "+result);
        return result;
    }

    @Override
    public void releaseNodes(NodeRecord... nodes) {
        // Arrays.asList makes the array print its elements rather than its identity.
        DmnLoggers.POLICY.info("POLICY recommends releasing "+Arrays.asList(nodes));
        delegate.releaseNodes(nodes);
    }

    @Override
    public void waitForAllTransitionsComplete() {
        if (DmnLoggers.POLICY.isLoggable(Level.FINEST)) DmnLoggers.POLICY.finest("POLICY waiting for transitions to complete");
        delegate.waitForAllTransitionsComplete();
    }

    @Override
    public String toString() {
        return "Logging["+delegate+"]";
    }
}
