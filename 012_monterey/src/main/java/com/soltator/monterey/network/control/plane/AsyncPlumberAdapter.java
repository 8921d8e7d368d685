package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1PlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.NodesRolloutConfiguration;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.StringUtils;
import com.soltator.util.executors.Callback;
import com.soltator.util.executors.Callbacks;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * The async plumber API over the management node's {@link ManagementNodePlumber}. Each call
 * starts the plumber operation on the caller's thread (so bad requests fail at once) and returns
 * a future: operations that report their outcome complete the future through a callback; the
 * others return a placeholder that is done once the plumber has no active transitions.
 */
class AsyncPlumberAdapter implements Dmn1PlumberInternalAsync {

    private final ManagementNodePlumber plumber;
    private final Dmn1FuturePlaceholder futures;
    private final ManagementNodeLocationInfo locationInfo;

    AsyncPlumberAdapter(ManagementNodePlumber plumber, Dmn1FuturePlaceholder futures, ManagementNodeLocationInfo locationInfo) {
        this.plumber = plumber;
        this.futures = futures;
        this.locationInfo = locationInfo;
    }

    /**
     * Fills in the account when only the location id was given (e.g. by the web API), from the
     * known active locations.
     */
    private CloudProviderAccountAndLocationId resolve(CloudProviderAccountAndLocationId accountAndLocationId) {
        // A null account marks a request that named only the location. If no active location
        // matches, the id is returned as it was given.
        if (accountAndLocationId.getAccountId() == null) {
            MontereyActiveLocation location = locationInfo.getActiveLocation(accountAndLocationId);
            if (location != null) {
                return LocationUtils.toAccountAndLocationId(location);
            }
        }
        return accountAndLocationId;
    }

    @Override
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments) {
        // This future is completed by the plumber through the callback, not by transitions
        // settling. A failure reported through the callback reaches the caller.
        Dmn1FuturePlaceholder.PlaceholderFuture<Object> future = futures.newFuture();
        plumber.addSegments(segments, future.newCallback(null));
        return future;
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.LPP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.LPP_BACKUP, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.M, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.MR, count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rollout(Dmn1NodeType.TP, count, accountAndLocationId);
    }

    private DmnFuture<Collection<NodeId>> rollout(Dmn1NodeType type, int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return rolloutNodes(new NodesRolloutConfiguration.Builder()
                .ofType(type, count)
                .accountAndLocationId(resolve(accountAndLocationId))
                .build());
    }

    @Override
    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config) {
        // The future carries null, not the new nodes' ids. It is done once the plumber has no
        // active transitions, including those of other operations.
        plumber.rolloutNodes(config);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid) {
        plumber.registerExternalLpp(node, iso3166Code, creationUid);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid) {
        // This runs synchronously: the address comes back directly, with no future.
        return plumber.registerExternalSatelliteLpp(iso3166Code, creationUid);
    }

    @Override
    public DmnFuture<Object> unregisterExternalLpp(NodeId node) {
        plumber.unregisterExternalLpp(node);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> offload(NodeId node) {
        return offload(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> offload(Collection<NodeId> nodes) {
        plumber.offload(nodes);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> revert(NodeId node) {
        return revert(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> revert(Collection<NodeId> nodes) {
        plumber.revert(nodes);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> release(NodeId node) {
        return release(Collections.singleton(node));
    }

    @Override
    public DmnFuture<Object> release(Collection<NodeId> nodes) {
        plumber.release(nodes);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> kill(Collection<NodeId> nodes) {
        plumber.kill(nodes);
        // The future is done at once; kill does not wait for transitions to finish.
        return futures.newDoneFuture(null);
    }

    @Override
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator) {
        return migrateSegments(Collections.singleton(segment), newMediator);
    }

    @Override
    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator) {
        Dmn1FuturePlaceholder.PlaceholderFuture<Object> future = futures.newFuture();
        // One callback is shared by all migrations. The future succeeds after the last one
        // succeeds and fails on the first failure.
        Callback callback = newCountingCallback(segments.size(), future.newCallback(null));
        for (String segment : segments) {
            // Each migration is given its own random id of length 8.
            plumber.migrateSegment(segment, newMediator, StringUtils.makeRandomId(8), callback);
        }
        return future;
    }

    /**
     * The result maps each segment to the mediator it was moved to; this adapter does not learn
     * which mediators were chosen, so the result is null.
     */
    @Override
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId) {
        // The location is resolved once, before the loop, so every segment is sent to the same
        // account and location.
        CloudProviderAccountAndLocationId location = resolve(accountAndLocationId);
        Dmn1FuturePlaceholder.PlaceholderFuture<Map<String, NodeId>> future = futures.newFuture();
        // The callback completes the future with null, so no mediator map is ever returned.
        Callback callback = newCountingCallback(segments.size(), future.newCallback(null));
        for (String segment : segments) {
            plumber.migrateSegment(segment, location, StringUtils.makeRandomId(8), callback);
        }
        return future;
    }

    @Override
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newRouter) {
        return routerSwitchover(Collections.singleton(node), newRouter);
    }

    @Override
    public DmnFuture<Object> routerSwitchover(Collection<NodeId> nodes, NodeId newRouter) {
        Dmn1FuturePlaceholder.PlaceholderFuture<Object> future = futures.newFuture();
        // Each node's switchover counts down the shared callback once.
        Callback callback = newCountingCallback(nodes.size(), future.newCallback(null));
        for (NodeId node : nodes) {
            plumber.routerSwitchover(node, newRouter, StringUtils.makeRandomId(8), callback);
        }
        return future;
    }

    /** Succeeds once all count parts have succeeded (at once for none); fails on the first failure. */
    private Callback newCountingCallback(int count, Callback callback) {
        // With no parts, nothing would ever count the latch down, so success is reported at once.
        // NOOP is returned because the loop that would use it has nothing to run. For example, an
        // empty segment list gives a future that is already done.
        if (count == 0) {
            callback.onSuccess();
            return Callback.NOOP;
        }
        // For example, with count 3 the delegate sees success after the third onSuccess.
        return new Callbacks.CallbackWithLatchAndDelegate(count, callback);
    }

    @Override
    public DmnFuture<Object> setWorkrateReporting(long periodMillis) {
        plumber.setWorkrateReporting(periodMillis);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodes() {
        // The future carries null rather than the released nodes.
        plumber.shutdownAllNodes();
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully() {
        plumber.shutdownAllNodesGracefully();
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public boolean waitForAllTransitionsComplete(long timeoutMillis) {
        // This blocks the caller for up to timeoutMillis and returns whatever the plumber reports.
        return plumber.waitForAllTransitionsComplete(timeoutMillis);
    }

    @Override
    public void dumpDiagnostics() {
        plumber.dumpDiagnostics();
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraint(String segment, LocationConstraint newConstraint) {
        // A single segment goes through the map form, so both forms make the same plumber call.
        return setSegmentLocationConstraints(Collections.singletonMap(segment, newConstraint));
    }

    @Override
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints) {
        plumber.setSegmentLocationConstraints(newConstraints);
        // The future is done at once, without waiting for transitions.
        return futures.newDoneFuture(null);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        return futures.findFuture(task);
    }
}
