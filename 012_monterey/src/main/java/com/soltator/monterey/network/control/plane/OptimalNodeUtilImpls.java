/*
 * Picks nodes of one node type for placement and routing decisions. AbstractOptimalNode holds the
 * selection logic: it filters candidates by white list, black list, location constraint and
 * preferred location, ranks mediators by a load weight, and chooses a downstream target
 * round-robin, with nodes in the same location tried first. It reads the network only through four
 * abstract lookups: node summary, workrate report, nodes of a type and segment count. The two
 * subclasses answer these lookups either from a legacy node list and activity model or from a
 * Dmn1NetworkInfo.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.NodeCapacityItem;
import com.soltator.monterey.control.workrate.basic.TotalMessageWorkrateItem;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.WeightedObject;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.exception.KnownRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Finds suitable nodes of a specified type, filtered by location and weighted by load. */
public class OptimalNodeUtilImpls {

    /**
     * The filtering, grouping and targeting methods call getNodeSummary on each candidate and
     * dereference its result, so it must return a summary for every node that getAllOfType or the
     * caller supplies.
     */
    public static abstract class AbstractOptimalNode implements OptimalNodeUtil {

        /**
         * Narrows node ids in a fixed order. The white list keeps only listed nodes, then the
         * black list removes listed ones, so a node in both is dropped. The location constraint
         * then removes rejected locations. If a target location is given and a remaining node is
         * there, only nodes at that location are returned; otherwise the target is ignored. For
         * example, A at X and B at Y give [A] for target X and [A, B] for target Z.
         */
        @Override
        public Collection<NodeId> getFilteredNodes(@NonNull Dmn1NodeType type, @Nullable LocationConstraint optionalLocationConstraint, @Nullable MontereyActiveLocation optionalTargetLocation,
                @Nullable Collection<NodeId> optionalWhiteList, @Nullable Collection<NodeId> optionalBlackList) {

            // Copying into a LinkedHashSet keeps getAllOfType's order, drops duplicates and lets
            // the filters remove entries without touching the collection the subclass returned.
            Collection<NodeId> allowedNodes = new LinkedHashSet<NodeId>(getAllOfType(type));
            if (optionalWhiteList != null)
                allowedNodes.retainAll(optionalWhiteList);
            if (optionalBlackList != null)
                allowedNodes.removeAll(optionalBlackList);

            Iterator<NodeId> ni = allowedNodes.iterator();
            Collection<NodeId> idealLocNodes = null;
            while (ni.hasNext()) {
                NodeId n = ni.next();
                NodeSummary ns = this.getNodeSummary(n);
                MontereyActiveLocation location = ns.getMontereyActiveLocation();

                // The constraint is checked before the target location, so a node at the target
                // that the constraint rejects is never counted as ideal.
                if (optionalLocationConstraint != null && !optionalLocationConstraint.accepts(location.getLocation())) {
                    ni.remove();
                    continue;
                }
                // Nodes at the target location are gathered separately; whatever stays in
                // allowedNodes is returned only when no node matched the target.
                if (optionalTargetLocation != null) {
                    if (optionalTargetLocation.equals(location)) {
                        if (idealLocNodes == null)
                            idealLocNodes = new LinkedHashSet<NodeId>();
                        idealLocNodes.add(n);
                    } else if (idealLocNodes != null) {
                        ni.remove();
                    }
                }
            }
            return idealLocNodes != null ? idealLocNodes : allowedNodes;
        }

        /**
         * Uses the same filtering as getFilteredNodes but yields NodeSummary objects. Rejected
         * nodes are skipped rather than removed, and nodes away from the target location are
         * collected only while no node at that location has been seen.
         */
        @Override
        public Collection<NodeSummary> getFilteredNodeSummaries(@NonNull Dmn1NodeType type, @Nullable LocationConstraint optionalLocationConstraint, @Nullable MontereyActiveLocation optionalTargetLocation,
                @Nullable Collection<NodeId> optionalWhiteList, @Nullable Collection<NodeId> optionalBlackList) {

            Collection<NodeId> allowedNodes = new LinkedHashSet<NodeId>(getAllOfType(type));
            if (optionalWhiteList != null)
                allowedNodes.retainAll(optionalWhiteList);
            if (optionalBlackList != null)
                allowedNodes.removeAll(optionalBlackList);

            Iterator<NodeId> ni = allowedNodes.iterator();
            Collection<NodeSummary> allowedNodeSummaries = new LinkedHashSet<NodeSummary>();
            Collection<NodeSummary> idealLocNodes = null;
            while (ni.hasNext()) {
                NodeId n = ni.next();
                NodeSummary ns = getNodeSummary(n);
                MontereyActiveLocation location = ns.getMontereyActiveLocation();

                if (optionalLocationConstraint != null && !optionalLocationConstraint.accepts(location.getLocation())) {
                    continue;
                } else if (optionalTargetLocation != null) {
                    if (optionalTargetLocation.equals(location)) {
                        if (idealLocNodes == null)
                            idealLocNodes = new LinkedHashSet<NodeSummary>();
                        idealLocNodes.add(ns);
                    } else if (idealLocNodes == null) {
                        allowedNodeSummaries.add(ns);
                    }
                } else {
                    allowedNodeSummaries.add(ns);
                }
            }

            // The result is never null; it is empty when no node of the type survives the filters.
            return idealLocNodes != null ? idealLocNodes : allowedNodeSummaries;
        }

        @Override
        public NodeId findLeastLoadedMediator(Collection<NodeId> contenders) {
            // An empty contender collection throws KnownRuntimeException, so callers get either a
            // node or an exception, never null.
            if (contenders.isEmpty()) {
                throw new KnownRuntimeException("No suitable mediators available");
            } else {
                // Index 0 is the least loaded entry once getWeightedMediators has sorted the list.
                return getWeightedMediators(contenders).get(0).getObject();
            }
        }

        /*
         * The mediators are ordered by load, least loaded first.
         */
        @Override
        public List<WeightedObject<NodeId>> getWeightedMediators(Collection<NodeId> contenders) {
            List<WeightedObject<NodeId>> result = new ArrayList<WeightedObject<NodeId>>();
            for (NodeId a : contenders) {
                /*
                 * The weight is the received messages per second plus the
                 * aggregated queue length, when the node has reported its
                 * workrate (clamped at 0), plus the number of segments at the node.
                 */
                WorkrateReport nodeWorkrate = getWorkrateReport(a);
                // A node with no workrate report starts at weight 0, so its weight is its segment
                // count alone.
                double val = 0;
                if (nodeWorkrate != null) {
                    TotalMessageWorkrateItem wi = (TotalMessageWorkrateItem) nodeWorkrate.getWorkrateItem("TotalMessageWorkrate");
                    NodeCapacityItem fwi = (NodeCapacityItem) nodeWorkrate.getWorkrateItem("NodeCapacityItem");
                    // Both items must be present, or the report adds nothing. Example: 500
                    // messages over a report period of 2000 give 1000.0 * 500 / 2000 = 250, and an
                    // aggregated queue length of 10 makes 260.
                    if (wi != null && fwi != null) {
                        val = (1000.0 * wi.getReceivedMessageCount() / nodeWorkrate.getReportPeriodDuration()) + fwi.getAggregatedQueueLength();
                    }
                    // The clamp covers only the report-based part; the segment count is added
                    // after it.
                    if (val < 0)
                        val = 0;
                }
                // Continuing the example, 3 segments at the node make the final weight 263.
                val += getSegmentCountAtNode(a);
                result.add(new WeightedObject<NodeId>(a, val));
            }
            Collections.sort(result);
            return result;
        }

        protected abstract NodeSummary getNodeSummary(NodeId n);

        protected abstract WorkrateReport getWorkrateReport(NodeId a);

        protected abstract Collection<NodeId> getAllOfType(Dmn1NodeType type);

        protected abstract int getSegmentCountAtNode(NodeId n);

        /**
         * Chooses a downstream node for node a in four tiers: preferred nodes at a's location, any
         * preferred node, possible nodes at a's location, then any possible node. The first
         * non-empty tier wins, so possible is consulted only when preferred is empty. Within a
         * tier the pick rotates using a per-location-id counter held in the caller's map. For
         * example, a counter at 4 with three preferred nodes in the same location gives index 4 %
         * 3 = 1, and the counter moves to 5.
         */
        protected NodeId findAppropriateTarget(NodeId a, Collection<NodeId> preferred, Collection<NodeId> possible, Map<String, AtomicInteger> indexerByLocationAndType) {

            MontereyLocation loc = this.getNodeSummary(a).getMontereyLocation();

            List<NodeId> preferredKnown = new ArrayList<NodeId>(preferred);
            List<NodeId> preferredInSameLoc = filterByProximity(preferredKnown, loc);

            // The counter is created on first use and stored in the caller's map, which this
            // method mutates. One counter serves all four tiers, so callers must reuse the map to
            // spread successive nodes.
            AtomicInteger indexer = indexerByLocationAndType.get(loc.getId());
            if (indexer == null) {
                indexer = new AtomicInteger();
                indexerByLocationAndType.put(loc.getId(), indexer);
            }

            if (!preferredInSameLoc.isEmpty()) {
                return preferredInSameLoc.get(indexer.getAndIncrement() % preferredInSameLoc.size());
            } else if (!preferredKnown.isEmpty()) {
                return preferredKnown.get(indexer.getAndIncrement() % preferredKnown.size());
            } else {
                List<NodeId> possibleKnown = new ArrayList<NodeId>(possible);

                List<NodeId> possibleInSameLoc = filterByProximity(possibleKnown, loc);
                if (!possibleInSameLoc.isEmpty()) {
                    return possibleInSameLoc.get(indexer.getAndIncrement() % possibleInSameLoc.size());
                } else if (!possibleKnown.isEmpty()) {
                    return possibleKnown.get(indexer.getAndIncrement() % possibleKnown.size());
                }
                // Reached only when both preferred and possible are empty.
                throw new IllegalStateException("cannot route node " + a + " when no downstream node types are present: possible=" + possible + "; possibleWirthRevertingRemoved=" + possibleKnown);
            }
        }

        /**
         * Groups nodes using MontereyLocation's equals and hashCode. Groups appear in the order
         * each location is first seen, and each list keeps the input order.
         */
        protected Map<MontereyLocation, List<NodeId>> getNodesByLocation(Collection<NodeId> nodes) {
            Map<MontereyLocation, List<NodeId>> result = new LinkedHashMap<MontereyLocation, List<NodeId>>();
            for (NodeId node : nodes) {
                MontereyLocation geo = getNodeSummary(node).getMontereyLocation();
                List<NodeId> ingeo = result.get(geo);
                if (ingeo == null) {
                    ingeo = new ArrayList<NodeId>();
                    result.put(geo, ingeo);
                }
                ingeo.add(node);
            }
            return result;
        }

        protected List<NodeId> filterByLocation(Collection<NodeId> nodes, CloudProviderAccountAndLocationId accountAndLocationId) {
            List<NodeId> filteredNodees = new ArrayList<NodeId>();
            for (NodeId a : nodes) {
                // Compares only the location id; the account part of the argument is not used. No
                // location id (a web rollout with no location) takes nodes from any location.
                if (accountAndLocationId.getLocationId() == null || accountAndLocationId.getLocationId().equals(this.getNodeSummary(a).getMontereyLocation().getId()))
                    filteredNodees.add(a);
            }
            return filteredNodees;
        }

        /**
         * Keeps nodes whose MontereyLocation equals the given one, in input order. Unlike
         * filterByLocation, it compares whole location objects rather than ids.
         */
        private List<NodeId> filterByProximity(Collection<NodeId> nodes, MontereyLocation location) {
            List<NodeId> filteredNodees = new ArrayList<NodeId>();
            for (NodeId a : nodes) {
                if (location.equals(this.getNodeSummary(a).getMontereyLocation()))
                    filteredNodees.add(a);
            }
            return filteredNodees;
        }

    }

    /**
     * Answers the lookups from a node list provider, an activity model and legacy network info,
     * all given at construction.
     */
    public static class OptimalNodeUsingLegacyInfo extends AbstractOptimalNode {

        private LegacyDmn1NetworkInfo legacyNetworkInfo;

        private NodeGroupActivityModelSet activityModel;

        private CdmControlClientAspects.NodeListProvider nodeListProvider;

        public OptimalNodeUsingLegacyInfo(LegacyDmn1NetworkInfo legacyNetworkInfo, NodeGroupActivityModelSet activityModel, CdmControlClientAspects.NodeListProvider activitySource) {
            this.legacyNetworkInfo = legacyNetworkInfo;
            this.activityModel = activityModel;
            this.nodeListProvider = activitySource;
        }

        @Override
        protected NodeSummary getNodeSummary(NodeId n) {
            // A new NodeSummary is wrapped around the looked-up record on every call, so nothing
            // is cached between the filtering loops.
            return new NodeSummary(nodeListProvider.lookup(n));
        }

        @Override
        protected Collection<NodeId> getAllOfType(Dmn1NodeType type) {
            Collection<NodeId> result = new LinkedHashSet<NodeId>();
            for (NodeRecord nr : nodeListProvider.getAllNodes()) {
                // Builds a summary for every known node just to compare its type, so the cost
                // grows with the whole node list, not just the requested type.
                if (type.equals(new NodeSummary(nr).getType())) {
                    result.add(nr.getNodeId());
                }
            }
            return result;
        }

        @Override
        protected WorkrateReport getWorkrateReport(NodeId a) {
            // The workrate is read from the node's activity in the model's predicted group
            // behaviour.
            return activityModel.getGroupBehaviourPredicted().getActivity(a).getNodeWorkrate();
        }

        @Override
        protected int getSegmentCountAtNode(NodeId a) {
            // The segment count is the number of topics that legacy info reports at the node.
            return legacyNetworkInfo.getTopicsAtNode(a).size();
        }

    }

    /**
     * Forwards every lookup straight to the Dmn1NetworkInfo given at construction; the protected
     * field lets subclasses query the same network info.
     */
    public static class OptimalNodeUsingNetworkInfo extends AbstractOptimalNode {

        protected final Dmn1NetworkInfo networkInfo;

        public OptimalNodeUsingNetworkInfo(Dmn1NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
        }

        @Override
        protected Collection<NodeId> getAllOfType(Dmn1NodeType type) {
            return networkInfo.getAllOfType(type);
        }

        @Override
        protected NodeSummary getNodeSummary(NodeId n) {
            return networkInfo.getNodeSummary(n);
        }

        @Override
        protected WorkrateReport getWorkrateReport(NodeId a) {
            return networkInfo.getActivityModel().getWorkrateReport(a);
        }

        @Override
        protected int getSegmentCountAtNode(NodeId a) {
            return networkInfo.getSegmentsAtNode(a).size();
        }

    }

}
