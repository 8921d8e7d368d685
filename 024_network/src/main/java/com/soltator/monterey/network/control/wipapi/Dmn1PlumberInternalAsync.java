package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.node.api.NodeId;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;

/**
 * Changes the network's topology: rolls nodes out in roles, releases, offloads and reverts them,
 * migrates segments and switches routers. Each change returns at once with a future of its
 * outcome.
 */
public interface Dmn1PlumberInternalAsync extends CdmPlumber {

    /**
     * Adds the given segments to the network; the future completes once they are added.
     */
    public DmnFuture<Object> addSegments(Collection<SegmentSummary> segments);

    /**
     * Adds count new LPPs at the location. The future gives the new nodes' ids; the other new*
     * methods do the same for their roles.
     */
    public DmnFuture<Collection<NodeId>> newLpp(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    public DmnFuture<Collection<NodeId>> newLppBackup(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    public DmnFuture<Collection<NodeId>> newM(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    public DmnFuture<Collection<NodeId>> newMr(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    public DmnFuture<Collection<NodeId>> newTp(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    /** adds a client endpoint's node to the network as an external LPP */
    public DmnFuture<Object> registerExternalLpp(NodeId node, String iso3166Code, String creationUid);

    /**
     * Picks a hub LPP for a client endpoint (that cannot be reached directly) to connect to.
     * 
     * @return the hub's address, or null if none is available
     */
    public InetSocketAddress registerExternalSatelliteLpp(String iso3166Code, String creationUid);

    public DmnFuture<Object> unregisterExternalLpp(NodeId node);

    public DmnFuture<Object> offload(NodeId node);

    public DmnFuture<Object> offload(Collection<NodeId> nodes);

    /**
     * Moves the node's work off and returns it to being a spare.
     */
    public DmnFuture<Object> revert(NodeId node);

    public DmnFuture<Object> revert(Collection<NodeId> nodes);

    public DmnFuture<Object> release(NodeId node);

    public DmnFuture<Object> release(Collection<NodeId> nodes);

    /**
     * Hands the segment over to the given mediator. The future completes when the migration has
     * ended.
     */
    public DmnFuture<Object> migrateSegment(String segment, NodeId newMediator);

    public DmnFuture<Object> migrateSegments(Collection<String> segments, NodeId newMediator);

    /** @return future of where each segment moved to */
    public DmnFuture<Map<String, NodeId>> migrateSegments(Collection<String> segments, CloudProviderAccountAndLocationId accountAndLocationId);

    /**
     * Switches the node so that it sends through the new router.
     */
    public DmnFuture<Object> routerSwitchover(NodeId node, NodeId newRouter);

    public DmnFuture<Object> routerSwitchover(Collection<NodeId> nodes, NodeId newRouter);

    /**
     * Sets the workrate reporting period, in milliseconds.
     */
    public DmnFuture<Object> setWorkrateReporting(long periodMillis);

    public DmnFuture<Collection<NodeId>> rolloutNodes(NodesRolloutConfiguration config);

    public DmnFuture<Collection<NodeId>> releaseAllNodes();

    public DmnFuture<Collection<NodeId>> releaseAllNodesGracefully();

    public DmnFuture<Object> kill(Collection<NodeId> nodes);

    /** @return whether all transitions completed within the timeout */
    public boolean waitForAllTransitionsComplete(long timeoutMillis);

    public void dumpDiagnostics();

    public DmnFuture<Object> setSegmentLocationConstraint(String segment, LocationConstraint newConstraint);

    /**
     * Sets the constraints of several segments at once, keyed by segment name.
     */
    public DmnFuture<Object> setSegmentLocationConstraints(Map<String, LocationConstraint> newConstraints);

    /** the future of the given task, or null if this plumber does not know of it */
    public DmnFuture<?> findFuture(TaskId task);
}
