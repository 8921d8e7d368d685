package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * Passes every call to its current delegate, which the management node swaps on deploy and
 * undeploy; callers keep this object and so always reach the current application's plumber.
 */
class AsyncPlumberDelegator implements Dmn1PlumberInternalAsync {

    /**
     * Volatile so that a swap made by setDelegator is seen at once by every thread calling through
     * this object. No lock is taken, so a call that has already read the old delegate finishes on
     * it.
     */
    private volatile Dmn1PlumberInternalAsync delegate;

    /**
     * Every method dereferences the delegate, so a null delegate makes each call throw
     * NullPointerException until a real one is set.
     */
    AsyncPlumberDelegator(Dmn1PlumberInternalAsync delegate) {
        this.delegate = delegate;
    }

    /**
     * Each forwarded call reads the field once. A future returned before the swap still belongs to
     * the plumber that made it, and later calls go only to the new delegate.
     */
    void setDelegator(Dmn1PlumberInternalAsync delegate) {
        this.delegate = delegate;
    }

    @Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        return delegate.addSegments(segments);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.newLpp(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.newLppBackup(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.newM(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.newMr(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.newTp(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        return delegate.rolloutNodes(config);
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
        return delegate.registerExternalLpp(node, iso3166Code, creationUid);
    }

    /**
     * The one registration call that answers directly rather than with a future. It runs on
     * whatever delegate is current when it is called.
     */
    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        return delegate.registerExternalSatelliteLpp(iso3166Code, creationUid);
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
        return delegate.unregisterExternalLpp(node);
    }

    @Override
    public DmnFuture<Object> offload(NodeId node) {
        return delegate.offload(node);
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> nodes) {
        return delegate.offload(nodes);
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        return delegate.revert(node);
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> nodes) {
        return delegate.revert(nodes);
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        return delegate.release(node);
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> nodes) {
        return delegate.release(nodes);
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        return delegate.kill(nodes);
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        return delegate.migrateSegment(segment, newMediator);
    }

    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator) {
        return delegate.migrateSegments(segments, newMediator);
    }

    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.migrateSegments(segments, accountAndLocationId);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newRouter) {
        return delegate.routerSwitchover(node, newRouter);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> nodes, NodeId newRouter) {
        return delegate.routerSwitchover(nodes, newRouter);
    }

    @Override
    public DmnFuture<Object> setWorkrateReporting(long periodMillis) {
        return delegate.setWorkrateReporting(periodMillis);
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        return delegate.releaseAllNodes();
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        return delegate.releaseAllNodesGracefully();
    }

    /**
     * This blocks inside the delegate read at call time. A swap during the wait does not move the
     * wait to the new delegate.
     */
    @Override
    public boolean waitForAllTransitionsComplete(long timeoutMillis) {
        return delegate.waitForAllTransitionsComplete(timeoutMillis);
    }

    @Override
    public void dumpDiagnostics() {
        delegate.dumpDiagnostics();
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segment, LocationConstraint newConstraint) {
        return delegate.setSegmentLocationConstraint(segment, newConstraint);
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        return delegate.setSegmentLocationConstraints(newConstraints);
    }

    /**
     * The lookup asks only the current delegate. A task id from a future made by an earlier
     * delegate is looked for in the new one.
     */
    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        return delegate.findFuture(task);
    }

}
