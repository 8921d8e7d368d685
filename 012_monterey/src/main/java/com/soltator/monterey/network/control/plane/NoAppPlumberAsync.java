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
 * Async plumber used while no application is deployed: every operation throws
 * IllegalStateException; there are no tasks to find and no transitions to wait for.
 */
class NoAppPlumberAsync implements Dmn1PlumberInternalAsync {

    /**
     * Every operation that would change the network throws at once instead of returning a failed
     * future, so callers see the error synchronously.
     */
    @Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Neither count nor location is checked; even a count of zero throws.
     */
    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * External LPP registration needs an application too; the country code and creation uid are
     * not looked at.
     */
    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> offload(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Throws even though there are no nodes to release, rather than returning an empty result.
     */
    @Override
    public DmnFuture<Object> release(NodeId node) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Throws like release; no node is touched.
     */
    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Segment migration, single or batched, throws before any segment name is checked.
     */
    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newRouter) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> nodes, NodeId newRouter) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Workrate reporting cannot be set until an application is deployed; the period is not stored
     * for later.
     */
    @Override
    public DmnFuture<Object> setWorkrateReporting(long periodMillis) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * True at once whatever the timeout, since with no application there are no transitions to
     * wait for; callers do not block.
     */
    @Override
    public boolean waitForAllTransitionsComplete(long timeoutMillis) {
        return true;
    }

    @Override
    public void dumpDiagnostics() {
        // no application, so no transitions to describe
    }

    /**
     * Location constraints are not kept for a later deploy; setting one throws.
     */
    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segment, LocationConstraint newConstraint) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        throw new IllegalStateException("No application deployed");
    }

    /**
     * Null means the task is unknown; no task can have been started here.
     */
    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        return null;
    }

}
