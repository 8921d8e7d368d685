/*
 * Periodically builds an immutable Snapshot of the network nodes, segments, policies, users,
 * reports and pending errors, diffs it against the previous snapshot, and turns each difference
 * into an Event that updates local node and segment records and calls the matching control-tool
 * callback. The constructor starts a one-thread scheduled executor that runs a single Comparer, so
 * nodeRecords, segmentRecords and dateFormat are used only by event updates on that thread. Each
 * new snapshot is also published through volatile fields to two read-only views (legacy network
 * info and topology info), which other threads may query. Events are applied in the fixed order
 * compareSnapshots builds: provisioning before rollouts and reverts, segment events before node
 * releases, and errors last. shutdown stops the poller.
 */
package com.soltator.monterey.network.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.legacy.Dmn1TopologyInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.policy.DmnPolicyManager;
import com.soltator.monterey.network.control.policy.PolicySummary;
import com.soltator.monterey.network.control.wipapi.Dmn1ErrorInfo;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.TimeUtils;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.RuntimeInterruptedException;
import com.soltator.util.exception.RuntimeWrappedException;
import com.soltator.util.proc.CloudsoftThreadFactory;
import com.soltator.util.web.InvalidConnectionException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls the network state and reports the changes to the control tool as events.
 */
public class ControlClientInfoAdapter {

    private static final Logger LOG = Loggers.getLogger(ControlClientInfoAdapter.class);

    private final DmnPolicyManager policyInfo;
    private final Dmn1NetworkInfo networkInfo;
    /**
     * Errors, warnings and node-queue events are taken from this iterator when each Snapshot is
     * built and are then reported as events as they are, without comparison against the previous
     * snapshot.
     */
    private final Dmn1ErrorInfo.Dmn1ErrorInfoIterator networkErrorInfo;
    private final CdmControlClientTool tool;
    /**
     * Single-threaded, so runs of the Comparer never overlap and event updates never run
     * concurrently with each other.
     */
    private final ScheduledExecutorService poller;
    /**
     * Keyed by node id; a record is created by NodeProvisioned, updated by revert, rollout and
     * routing events, and removed by NodeReleased. This is a plain HashMap read and written only
     * from event updates on the poller thread.
     */
    private final Map<NodeId, NodeRecord> nodeRecords = new HashMap<NodeId, NodeRecord>();
    /**
     * Keyed by segment uid; records are created by SegmentAdded, updated by SegmentChanged and
     * SegmentMoved, and removed by SegmentRemoved.
     */
    private final Map<String, SegmentRecord> segmentRecords = new HashMap<String, SegmentRecord>();
    /**
     * Formats the timestamps written into record history. Field initialisers run before the
     * constructor body, so getDateFormat() is called here before any subclass has set its own
     * fields.
     */
    protected DateFormat dateFormat = new SimpleDateFormat(getDateFormat());
    /**
     * The two views are handed out by the getters and receive every new snapshot from the
     * Comparer; both start out holding Snapshot.EMPTY.
     */
    private final Dmn1NetworkInfoFromSnapshots networkInfoFromSnapshots;
    private final Dmn1NetworkTopologyInfoFromSnapshots networkTopologyInfoFromSnapshots;
    
    /**
     * pollPeriod is in milliseconds and is passed to scheduleAtFixedRate, which throws
     * IllegalArgumentException when it is zero or negative. Every field is assigned before
     * scheduling, because the first run starts with no delay and may execute on the poller thread
     * before the constructor returns.
     */
    public ControlClientInfoAdapter(Dmn1NetworkInfo networkInfo, DmnPolicyManager policyInfo, Dmn1ErrorInfo.Dmn1ErrorInfoIterator errorInfo, CdmControlClientTool tool, int pollPeriod) {
        this.networkInfo = networkInfo;
        this.policyInfo = policyInfo;
        this.networkErrorInfo = errorInfo;
        this.networkInfoFromSnapshots = new Dmn1NetworkInfoFromSnapshots();
        this.networkTopologyInfoFromSnapshots = new Dmn1NetworkTopologyInfoFromSnapshots();
        this.tool = tool;
        
        poller = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return CloudsoftThreadFactory.createThread("control-client-adapter", r, false);
            }
        });
        // Initial delay 0 means the first comparison is against Snapshot.EMPTY, so every existing
        // node is reported as provisioned and every existing segment as added. An exception that
        // escapes Comparer.run suppresses all later runs of this scheduled task.
        poller.scheduleAtFixedRate(new Comparer(), 0, pollPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts a run in progress and discards pending ones; the method then waits up
     * to TIMEOUT for the thread to finish and only logs a warning if it does not. The executor
     * cannot be restarted afterwards.
     */
    public void shutdown() {
        final int TIMEOUT = 5000;
        poller.shutdownNow();
        try {
            boolean success = poller.awaitTermination(TIMEOUT, TimeUnit.MILLISECONDS);
            if (!success) {
                LOG.warning("Control-plane poller did not terminate within "+TimeUtils.makeTimeString(TIMEOUT));
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is converted by ExceptionUtils.throwRuntime and thrown as
            // unchecked.
            throw ExceptionUtils.throwRuntime(e);
        }
    }
    
    /**
     * Overridable pattern for history timestamps: milliseconds are included and Z appends the
     * numeric zone offset, for example +0000.
     */
    public String getDateFormat() {
        return "yyyy-MM-dd HH:mm:ss.SSSZ";
    }
    
    /**
     * Returns the same view object on every call; its contents follow whichever snapshot the
     * Comparer last published, and it is empty until the first poll has completed.
     */
    public LegacyDmn1NetworkInfo getLegacyNetworkInfo() {
        return networkInfoFromSnapshots;
    }
    
    public Dmn1TopologyInfo getLegacyNetworkTopologyInfo() {
        return networkTopologyInfoFromSnapshots;
    }
    
    /**
     * Answers topology queries partly from node types and partly from the per-node target map. MR,
     * TP and JMS_BROKER targets, and LPP and M inputs, are derived from which node types exist;
     * every other node uses the single recorded target.
     */
    private static class Dmn1NetworkTopologyInfoFromSnapshots implements Dmn1TopologyInfo {
        /**
         * Volatile so that a snapshot published by the poller thread is visible to callers on
         * other threads.
         */
        private volatile Snapshot snapshot = Snapshot.EMPTY;
        
        void setSnapshot(Snapshot snapshot) {
            this.snapshot = snapshot;
        }
        
        /**
         * For example, with two M nodes m1 and m2, any MR node gets [m1, m2]; a JMS_BROKER gets
         * all LPP nodes followed by all M nodes. For other types the result is a one-element set
         * that contains null when the node has no recorded target, which covers spares, changing
         * nodes and unknown ids.
         */
        public Collection<NodeId> getTargetsOf(NodeId node) {
            Dmn1NodeType type = snapshot.getNodeType(node);
            
            if (Dmn1NodeType.MR.equals(type)) {
                return snapshot.getNodesOfType(Dmn1NodeType.M);
                
            } else if (Dmn1NodeType.TP.equals(type)) {
                return snapshot.getNodesOfType(Dmn1NodeType.LPP);

            } else if (Dmn1NodeType.JMS_BROKER.equals(type)) {
                return CollectionsUtils.union(
                        snapshot.getNodesOfType(Dmn1NodeType.LPP), 
                        snapshot.getNodesOfType(Dmn1NodeType.M));
                
            } else {
                return Collections.singleton(snapshot.getNodeTarget(node));
            }
        }
        
        /**
         * LPP inputs are all TP and JMS_BROKER nodes; M inputs are all MR and JMS_BROKER nodes.
         * Any other node falls back to a reverse lookup of the target map, which yields an empty
         * set when nothing targets it.
         */
        public Collection<NodeId> getInputsTo(NodeId node) {
            Dmn1NodeType type = snapshot.getNodeType(node);

            if (Dmn1NodeType.LPP.equals(type)) {
                return CollectionsUtils.union(
                        snapshot.getNodesOfType(Dmn1NodeType.TP),
                        snapshot.getNodesOfType(Dmn1NodeType.JMS_BROKER));
                
            } else if (Dmn1NodeType.M.equals(type)) {
                return CollectionsUtils.union(
                        snapshot.getNodesOfType(Dmn1NodeType.MR),
                        snapshot.getNodesOfType(Dmn1NodeType.JMS_BROKER));
                
            } else {
                return snapshot.getNodeInputs(node);
            }
        }
        
        /**
         * Counts in the order LPP, MR, M, TP: two LPP, one MR, three M and no TP nodes give
         * "2-1-3-0".
         */
        public String getTopologyDescription() {
            return snapshot.getNodesOfType(Dmn1NodeType.LPP).size() + "-" + snapshot.getNodesOfType(Dmn1NodeType.MR).size() + "-" + snapshot.getNodesOfType(Dmn1NodeType.M).size() + "-" + snapshot.getNodesOfType(Dmn1NodeType.TP).size();
        }
    }

    /**
     * Read-only legacy view of the network state, backed by the latest snapshot.
     */
    private static class Dmn1NetworkInfoFromSnapshots implements LegacyDmn1NetworkInfo {
        /**
         * Volatile for the same cross-thread publication as the topology view.
         */
        private volatile Snapshot snapshot = Snapshot.EMPTY;
        
        void setSnapshot(Snapshot snapshot) {
            this.snapshot = snapshot;
        }
        
        /**
         * Migration, transition and locking state is not held in the snapshot, so this and the
         * next two operations throw on this client-side view.
         */
        public boolean hasActiveMigration(String segment) {
            throw new UnsupportedOperationException("Must not call from client-side hasActiveMigration("+segment+")");
        }
        
        public boolean hasActiveTransition(NodeId item) {
            throw new UnsupportedOperationException("Must not call from client-side hasActiveTransition("+item+")");
        }
        
        public void runTransactionWithLockOnScope(String name, Object description, LegacyDmn1NetworkInfo.MutexScope scopeToLock, Runnable task) {
            throw new UnsupportedOperationException("Must not call from client-side runTransactionWithLockOnScope("+name+","+description+","+scopeToLock+","+task+")");
        }
        
        /**
         * Locations are sorted by location id when the snapshot is built, so this list follows
         * that order rather than the order the network info returned.
         */
        public List<MontereyActiveLocation> getActiveLocations() {
            return snapshot.getActiveLocations();
        }

        public Collection<NodeId> getAllNodes() {
            return snapshot.getNodes();
        }

        /**
         * Reverse of the first-target map: the in-use nodes whose first target is the given node.
         */
        public Set<NodeId> getInputsToRouter(NodeId target) {
            return snapshot.getNodeInputs(target);
        }
        
        /**
         * Null when the segment is unknown or has no allocation.
         */
        public NodeId getNodeForTopic(String segment) {
            return snapshot.getSegmentLocation(segment);
        }
        
        /**
         * Converts the legacy type with Dmn1NodeType.valueOf before looking up the cached per-type
         * list; node order follows the snapshot's node map.
         */
        public Collection<NodeId> getNodesOfType(NodeType legacyType) {
            return snapshot.getNodesOfType(Dmn1NodeType.valueOf(legacyType));
        }

        /**
         * A new mutable list is built on each call, so callers may modify it without touching the
         * snapshot's cached collection.
         */
        public List<NodeId> getNodesOfTypeInOrder(NodeType legacyType) {
            return new ArrayList<NodeId>(getNodesOfType(legacyType));
        }
        
        /**
         * The snapshot holds no rollout instance ids, so the same fixed string is returned for
         * every node.
         */
        public String getRollOutInstanceId(NodeId node) {
            return "dummy rolloutInstanceId";
        }
        
        public NodeId getTargetRouter(NodeId source) {
            return snapshot.getNodeTarget(source);
        }
        
        public Set<String> getTopics() {
            return snapshot.getSegments();
        }
        
        public Collection<String> getTopicsAtNode(NodeId node) {
            return snapshot.getSegmentsAtNode(node);
        }
        
        public Collection<NodeId> getBackupsOf(NodeId node) {
            return snapshot.getBackupsOf(node);
        }
        
        /**
         * Returns null for a node absent from the snapshot; otherwise converts the node's type to
         * the legacy type.
         */
        public NodeType getType(NodeId node) {
            NodeSummary nodeSummary = snapshot.nodes.get(node);
            return (nodeSummary != null) ? nodeSummary.getType().toLegacyType() : null;
        }
        
        /**
         * Returns the map the snapshot took from the network info; the snapshot makes no copy of
         * it.
         */
        public Map<NodeId, Map<String,Boolean>> getAllUsers() {
            return snapshot.getAllUsers();
        }
    }
    
    /**
     * A snapshot of the network's state, as exposed through Dmn1NetworkInfo.
     * 
     * All methods are thread-safe.
     */
    private static class Snapshot {
        /**
         * Baseline for the Comparer's first run and initial content of both views; all of its
         * collections are empty.
         */
        public static final Snapshot EMPTY = new Snapshot();
        
        private final List<Dmn1ErrorInfo.ControlSideErrorReport> errors;
        private final List<Dmn1ErrorInfo.ControlSideErrorReport> warnings;
        private final List<Dmn1ErrorInfo.NodeQueueEvent> nodeQueueEvents;
        private final List<MontereyActiveLocation> locations;
        private final Map<NodeId,NodeSummary> nodes;
        private final Map<NodeId,Collection<NodeId>> nodeBackups;
        private final Map<String,SegmentSummary> segments;
        private final Map<String,NodeId> segmentLocations;
        private final Map<DmnPolicyManager.PolicyId, PolicySummary> policies;
        private final Map<NodeId, Map<String,Boolean>> allUsers;
        private final Collection<NodeId> spares;
        private final Collection<NodeId> changing;
        private final Collection<NodeId> nodesInUse;
        private final Map<NodeId,NodeId> nodeTargets;
        private final Map<NodeId,WorkrateReport> workrateReports;
        private final Map<NodeId,MachineLoadReport> machineLoadReports;
        
        /**
         * Per-key caches filled on first request. The snapshot's data never changes, so two
         * threads racing on the same key compute equal results and the later put only replaces one
         * equal value with another. ConcurrentHashMap rejects null keys, so a null argument to the
         * lazy getters throws NullPointerException.
         */
        private final Map<NodeId,Set<NodeId>> nodeInputsLazy = new ConcurrentHashMap<NodeId,Set<NodeId>>();
        private final Map<Dmn1NodeType,Collection<NodeId>> nodesOfTypeLazy = new ConcurrentHashMap<Dmn1NodeType,Collection<NodeId>>();
        private final Map<NodeId,Collection<String>> segmentsAtNodeLazy = new ConcurrentHashMap<NodeId,Collection<String>>(); 
        
        /**
         * Reads every part of the network, policy and error state once; every later query on this
         * snapshot answers from these copies, so one poll sees one consistent set of values.
         */
        Snapshot(Dmn1NetworkInfo info, DmnPolicyManager policyInfo, Dmn1ErrorInfo.Dmn1ErrorInfoIterator errorInfo) {
            // do copy and sort, so equality will work
            locations = new ArrayList<MontereyActiveLocation>(info.getActiveLocations());
            // Sorting by location id makes two snapshots holding the same locations in different
            // orders compare equal in findLocationListChange, so no spurious
            // LocationTreeChangedEvent is raised.
            Collections.sort(locations, new Comparator<MontereyActiveLocation>() {
                @Override
                public int compare(MontereyActiveLocation o1, MontereyActiveLocation o2) {
                    return o1.getLocation().getId().compareTo(o2.getLocation().getId());
                }});
            
            // LinkedHashMap keeps the iteration order of the summaries returned by info, which
            // fixes the order in which nodes are later reported.
            nodes = Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeSummary>(info.getNodeSummaries()));;
            segments = Collections.unmodifiableMap(new LinkedHashMap<String, SegmentSummary>(info.getSegmentSummaries()));;
            segmentLocations = Collections.unmodifiableMap(new LinkedHashMap<String, NodeId>(info.getSegmentAllocations()));
            // Kept as returned by info, unlike the surrounding maps, which are copied into
            // unmodifiable LinkedHashMaps.
            allUsers = info.getAllUsers();
            nodeBackups = Collections.unmodifiableMap(new LinkedHashMap<NodeId, Collection<NodeId>>(info.getBackups()));
            
            // Partitions every node into exactly one of three sets by type: SPARE, CHANGING, or in
            // use (every other type). The diff methods rely on these partitions to detect reverts,
            // rollouts and type changes.
            Collection<NodeId> sparesMutable = new LinkedHashSet<NodeId>();
            Collection<NodeId> changingMutable = new LinkedHashSet<NodeId>();
            Collection<NodeId> nodesInUseMutable = new LinkedHashSet<NodeId>();
            for (NodeSummary nodeSummary : nodes.values()) {
                if (nodeSummary.getType() == Dmn1NodeType.SPARE) {
                    sparesMutable.add(nodeSummary.getNodeId());
                } else if (nodeSummary.getType() == Dmn1NodeType.CHANGING) {
                    changingMutable.add(nodeSummary.getNodeId());
                } else {
                    nodesInUseMutable.add(nodeSummary.getNodeId());
                }
            }
            spares = Collections.unmodifiableCollection(sparesMutable);
            changing = Collections.unmodifiableCollection(changingMutable);
            nodesInUse = Collections.unmodifiableCollection(nodesInUseMutable);

            // do copy so equality will work
            Map<DmnPolicyManager.PolicyId, PolicySummary> policiesMutable = new LinkedHashMap<DmnPolicyManager.PolicyId, PolicySummary>();
            // Keyed by policy id; if two extant policies share an id, the later one replaces the
            // earlier.
            for (PolicySummary policy : policyInfo.getExtantPolicies()) {
                policiesMutable.put(policy.getId(), policy);
            }
            policies = Collections.unmodifiableMap(policiesMutable);
                    
            Dmn1Topology topology = info.getTopology();
            // Only in-use nodes get an entry, so getNodeTarget returns null for spares, changing
            // nodes and unknown ids. With targets [a, b] the node maps to a, the first element
            // from the collection's iterator, and a null or empty collection maps it to null.
            Map<NodeId, NodeId> nodeTargetsMutable = new LinkedHashMap<NodeId, NodeId>();
            for (NodeId node : nodesInUse) {
                // only the first target of each node is kept
                Collection<NodeId> targets = topology.getTargetsOf(node);
                NodeId target = ((targets == null) || (targets.isEmpty())) ? null : targets.iterator().next();
                nodeTargetsMutable.put(node, target);
            }
            nodeTargets = Collections.unmodifiableMap(nodeTargetsMutable);
            
            // Null-valued entries are removed, then entries for nodes outside this snapshot. For
            // example {n1:r1, n2:null, n9:r9} with nodes {n1, n2} becomes {n1:r1}.
            Map<NodeId,WorkrateReport> workrateReportsMutable = new LinkedHashMap<NodeId, WorkrateReport>(info.getActivityModel().getAllWorkrateReports());
            workrateReportsMutable.values().removeAll(Collections.singleton(null)); // drop null reports
            workrateReportsMutable.keySet().retainAll(nodes.keySet());
            workrateReports = Collections.unmodifiableMap(workrateReportsMutable);
            
            Map<NodeId,MachineLoadReport> machineLoadReportsMutable = new LinkedHashMap<NodeId, MachineLoadReport>(info.getActivityModel().getAllMachineLoadReports());
            machineLoadReportsMutable.values().removeAll(Collections.singleton(null)); // drop null reports
            machineLoadReportsMutable.keySet().retainAll(nodes.keySet());
            machineLoadReports = Collections.unmodifiableMap(machineLoadReportsMutable);
            
            // These lists are exactly what findNewErrors, findNewWarnings and
            // findNewNodeQueueEvents turn into events for this poll.
            errors = Collections.unmodifiableList(new ArrayList<Dmn1ErrorInfo.ControlSideErrorReport>(errorInfo.getNextErrors()));
            warnings = Collections.unmodifiableList(new ArrayList<Dmn1ErrorInfo.ControlSideErrorReport>(errorInfo.getNextWarnings()));
            nodeQueueEvents = Collections.unmodifiableList(new ArrayList<Dmn1ErrorInfo.NodeQueueEvent>(errorInfo.getNextNodeQueueEvents()));
        }

        /**
         * Unknown nodes, or nodes without backups, get an empty list rather than null.
         */
        public Collection<NodeId> getBackupsOf(NodeId node) {
            Collection<NodeId> result = nodeBackups.get(node);
            return (result != null) ? result : Collections.<NodeId>emptyList();
        }
        
        /**
         * Used only for EMPTY; every collection is an immutable empty instance, so comparisons
         * against it treat everything in the first real snapshot as new.
         */
        private Snapshot() {
            locations = Collections.emptyList();
            nodes = Collections.emptyMap();
            segments = Collections.emptyMap();
            segmentLocations = Collections.emptyMap();
            policies = Collections.emptyMap();
            allUsers = Collections.emptyMap();
            spares = Collections.emptySet();
            changing = Collections.emptySet();
            nodesInUse = Collections.emptySet();
            nodeTargets = Collections.emptyMap();
            workrateReports = Collections.emptyMap();
            machineLoadReports = Collections.emptyMap();
            errors = Collections.emptyList();
            warnings = Collections.emptyList();
            nodeQueueEvents = Collections.emptyList();
            nodeBackups = Collections.emptyMap();
        }
        
        List<MontereyActiveLocation> getActiveLocations() {
            return locations;
        }
        
        NodeSummary getNodeSummary(NodeId node) {
            return nodes.get(node);
        }
        
        Collection<NodeId> getNodes() {
            return nodes.keySet();
        }
        
        Collection<NodeId> getSpares() {
            return spares;
        }
        
        Collection<NodeId> getNodesInUse() {
            return nodesInUse;
        }
        
        Collection<NodeId> getNodesChanging() {
            return changing;
        }
        
        NodeId getNodeTarget(NodeId node) {
            return nodeTargets.get(node);
        }
        
        Set<String> getSegments() {
            return segments.keySet();
        }
        
        Map<String,SegmentSummary> getSegmentSummaries() {
            return segments;
        }
        
        SegmentSummary getSegmentSummary(String segment) {
            return segments.get(segment);
        }
        
        NodeId getSegmentLocation(String segment) {
            return segmentLocations.get(segment);
        }
        
        Map<DmnPolicyManager.PolicyId, PolicySummary> getPolicySummaries() {
            return policies;
        }
        
        Map<NodeId, Map<String,Boolean>> getAllUsers() {
            return allUsers;
        }
        
        Map<NodeId,WorkrateReport> getWorkrateReports() {
            return workrateReports;
        }
        
        Map<NodeId,MachineLoadReport> getMachineLoadReports() {
            return machineLoadReports;
        }
        
        public List<Dmn1ErrorInfo.ControlSideErrorReport> getErrors() {
            return errors;
        }
        
        public List<Dmn1ErrorInfo.ControlSideErrorReport> getWarnings() {
            return warnings;
        }

        public List<Dmn1ErrorInfo.NodeQueueEvent> getNodeQueueEvents() {
            return nodeQueueEvents;
        }

        /**
         * Null for a node not in this snapshot.
         */
        public Dmn1NodeType getNodeType(NodeId node) {
            return (nodes.containsKey(node)) ? nodes.get(node).getType() : null;
        }

        /**
         * Scans the first-target map once per distinct target and caches the result. For
         * nodeTargets {a:m, b:m, c:x}, inputs of m are {a, b}; a node nothing points at yields an
         * empty set, which is cached as well.
         */
        Set<NodeId> getNodeInputs(NodeId target) {
            Set<NodeId> result = nodeInputsLazy.get(target);
            if (result == null) {
                result = new LinkedHashSet<NodeId>();
                for (Map.Entry<NodeId,NodeId> entry : nodeTargets.entrySet()) {
                    if (target.equals(entry.getValue())) result.add(entry.getKey());
                }
                result = Collections.unmodifiableSet(result);
                nodeInputsLazy.put(target, result);
            }
            return result;
        }
        
        /**
         * Filters the node map by type in its iteration order; a type with no nodes yields an
         * empty collection that is cached like any other result.
         */
        Collection<NodeId> getNodesOfType(Dmn1NodeType type) {
            Collection<NodeId> result = nodesOfTypeLazy.get(type);
            if (result == null) {
                result = new ArrayList<NodeId>();
                for (NodeSummary node : nodes.values()) {
                    if (node.getType().equals(type)) {
                        result.add(node.getNodeId());
                    }
                }
                result = Collections.unmodifiableCollection(result);
                nodesOfTypeLazy.put(type, result);
            }
            return result;
        }
        
        /**
         * Reverse of the segment allocation map: the segments whose location equals the node, in
         * allocation-map order.
         */
        Collection<String> getSegmentsAtNode(NodeId node) {
            Collection<String> result = segmentsAtNodeLazy.get(node);
            if (result == null) {
                result = new ArrayList<String>();
                for (Map.Entry<String,NodeId> entry : segmentLocations.entrySet()) {
                    if (node.equals(entry.getValue())) result.add(entry.getKey());
                }
                result = Collections.unmodifiableCollection(result);
                segmentsAtNodeLazy.put(node, result);
            }
            return result;
        }
    }

    /**
     * Creates the node's record when a node first appears in a snapshot.
     */
    private class NodeProvisioned implements Event {

        private final NodeSummary nodeSummary;
        
        NodeProvisioned(NodeSummary nodeSummary) {
            this.nodeSummary = nodeSummary;
        }
        
        /**
         * The record always starts as SPARE whatever the summary's type; an in-use new node also
         * appears in findRolledOutNodes, and that event runs later in the same poll and sets the
         * real type and name. The assert is checked only when assertions are enabled.
         */
        public void update() {
            NodeId node = nodeSummary.getNodeId();
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onNodeProvisioned("+nodeSummary.toVerboseString()+")");
            }
            assert !nodeRecords.containsKey(node) : "Node record already exists for "+node+"; record="+nodeRecords.get(node);
            NodeRecord nodeRecord = nodeSummary.toNodeRecord();
            nodeRecord.setNodeType(BasicNodeTypes.SPARE);
            nodeRecords.put(node, nodeRecord);
            nodeRecord.addHistory("Created "+dateFormat.format(new Date()));
            tool.onNodeProvisioned(nodeRecords.get(node));
        }
    }
    
    /**
     * Carries a report from either the error list or the warning list; the report's own severity,
     * not the list it came from, picks the callback.
     */
    private class ErrorEvent implements Event {
        private final Dmn1ErrorInfo.ControlSideErrorReport report;
        
        public ErrorEvent(Dmn1ErrorInfo.ControlSideErrorReport report) {
            this.report = report;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onNodeError("+report+")");
            }
            // Any severity other than ERROR or WARNING is logged as severe and the tool is not
            // called.
            switch (report.severity) {
                case ERROR:
                    tool.onNodeError(buildSummary(), report.error);
                    break;
                case WARNING:
                    tool.onNodeWarning(buildSummary(), report.error);
                    break;
                default:
                    LOG.severe("Control-tool detected unknown error-severity: "+report);
            }
        }
        
        /**
         * With nodeAddress n1 and summary "disk full" the result is "Error on remote node n1:disk
         * full"; with only the address it is "Error on remote node n1"; with only the summary it
         * is "disk full"; with neither it is empty.
         */
        private String buildSummary() {
            StringBuilder builder = new StringBuilder();
            if (report.nodeAddress != null) {
                builder.append("Error on remote node ").append(report.nodeAddress);
            }
            if (report.nodeAddress != null && report.summary != null) {
                builder.append(":");
            }
            if (report.summary != null) {
                builder.append(report.summary);
            }
            return builder.toString();
        }
    }
    
    /**
     * Carries no data; it signals only that the sorted location list differs from the previous
     * poll.
     */
    private class LocationTreeChangedEvent implements Event {
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onLocationTreeChanged()");
            }
            tool.onLocationTreeChanged();
        }
    }
    
    /**
     * Forwards a node-queue event's severity, sender and description unchanged to the tool.
     */
    private class NodeQueueEventEvent implements Event {
        private final Dmn1ErrorInfo.NodeQueueEvent report;
        
        public NodeQueueEventEvent(Dmn1ErrorInfo.NodeQueueEvent report) {
            this.report = report;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onNodeQueueEvent("+report+")");
            }
            tool.onNodeQueueEvent(report.severity, report.sender, report.description);
        }
    }
    
    /**
     * Removes the record of a node that has disappeared from the snapshot and reports it, with a
     * closing history entry, to the tool.
     */
    private class NodeReleased implements Event {

        private final NodeId node;
        private final Dmn1NodeType type;
        private NodeRecord nodeRecord;
        
        public NodeReleased(NodeId node, Dmn1NodeType type) {
            this.node = node;
            this.type = type;
        }
        
        /**
         * If no record exists and assertions are disabled, remove returns null and addHistory
         * throws; the polling loop then logs that one event and continues with the rest.
         */
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onNodeReleased("+node+","+type+")");
            }
            assert nodeRecords.containsKey(node) : "Node record missing for "+node+" of type "+type;
            nodeRecord = nodeRecords.remove(node);
            nodeRecord.addHistory("Down "+dateFormat.format(new Date()));
            tool.onNodeReleased(nodeRecord);
        }
    }
    
    /**
     * Turns an existing record back into a spare: the prior type and name are written to history
     * before being overwritten with SPARE and the current name.
     */
    private class NodeReverted implements Event {

        private final NodeId node;
        private final Dmn1NodeType type;
        private final String name;
        
        public NodeReverted(NodeId node, Dmn1NodeType type, String name) {
            this.node = node;
            this.type = type;
            this.name = name;
        }

        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onNodeReverted("+node+", "+type+")");
            }
            assert nodeRecords.containsKey(node) : "Node record missing for "+node+" of type "+type;
            NodeRecord nodeRecord = nodeRecords.get(node);
            nodeRecord.addHistory("Reverted node from "+nodeRecord.getNodeType()+" "+nodeRecord.getName());
            nodeRecord.setNodeType(Dmn1NodeTypes.SPARE);
            nodeRecord.setName(name);
            tool.onNodeReverted(nodeRecord);
        }
    }
    
    private class NodeRolledOut implements Event {

        private final NodeId node;
        private final Dmn1NodeType type;
        private final String name;
        
        public NodeRolledOut(NodeId node, Dmn1NodeType type, String name) {
            this.node = node;
            this.type = type;
            this.name = name;
        }
        
        /**
         * Sets the record's legacy type and current name. For a node that is new in this poll, the
         * record was created as SPARE by NodeProvisioned earlier in the same event list.
         */
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onNodeRolledOut("+name+","+node+","+type+")");
            }
            assert nodeRecords.containsKey(node) && nodeRecords.get(node) != null : "Node record missing for "+node+((nodeRecords.containsKey(node)) ? "; contains "+nodeRecords.get(node) : "");
            NodeRecord nodeRecord = nodeRecords.get(node);
            nodeRecord.setNodeType(type.toLegacyType());
            nodeRecord.setName(name);
            nodeRecord.addHistory("Rolled-out as "+name);
            tool.onNodeRolledOut(nodeRecords.get(node));
        }
    }
    
    /**
     * Reports that an in-use node's first target changed between snapshots.
     */
    private class RouterChanged implements Event {

        private final NodeId node;
        private final NodeId oldTarget;
        private final NodeId newTarget;

        public RouterChanged(NodeId node, NodeId oldTarget, NodeId newTarget) {
            this.node = node;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onRouterChanged("+node+","+oldTarget+","+newTarget+")");
            }
            assert nodeRecords.containsKey(node) : "Node record missing for "+node;
            // A change from or to a null target, such as a node just rolled out or a node losing
            // its target, returns here without history or tool calls.
            if (oldTarget == null || newTarget == null) return;
            NodeRecord oldRecord = nodeRecords.get(oldTarget);
            NodeRecord newRecord = nodeRecords.get(newTarget);
            NodeRecord reroutedRecord = nodeRecords.get(node);
            oldRecord.addHistory("Routing for "+reroutedRecord.getName()+" moved to new:"+newRecord.getName());
            newRecord.addHistory("Routing for "+reroutedRecord.getName()+" arrived from old:"+oldRecord.getName());
            reroutedRecord.addHistory("Downstream moved from "+oldRecord.getName()+" to "+newRecord.getName());

            // A snapshot diff sees only the before and after states, so switchover start and
            // completion are reported back to back under one random 8-character id.
            String transitionId = StringUtils.makeRandomId(8);
            tool.onSwitchoverStart(transitionId, node, oldTarget, newTarget);
            tool.onSwitchoverComplete(transitionId);
        }
    }
    
    private class PoliciesChanged implements Event {

        private final Map<DmnPolicyManager.PolicyId, PolicySummary> policies;

        /**
         * Holds the complete new policy map, not just the entries that changed.
         */
        public PoliciesChanged(Map<DmnPolicyManager.PolicyId, PolicySummary> policies) {
            this.policies = policies;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected policiesChanged");
            }
            tool.onPoliciesChanged(policies);
        }
    }

    private class SegmentAdded implements Event {

        private final String segment;
        private final SegmentSummary summary;
        private final NodeId location;
        
        /**
         * The record key is the summary's uid; location may be null when the segment has no
         * allocation yet.
         */
        public SegmentAdded(SegmentSummary summary, NodeId location) {
            this.segment = summary.getUid();
            this.summary = summary;
            this.location = location;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onSegmentAdded("+summary+","+location+")");
            }
            // A record for the same uid may already exist only if it has no node; otherwise this
            // fails when assertions are enabled. The new record replaces any existing one in
            // segmentRecords.
            assert !segmentRecords.containsKey(segment) || segmentRecords.get(segment).getNode() == null : "Segment record already exists for "+segment+"; record="+segmentRecords.get(segment)+"; node="+segmentRecords.get(segment).getNode();
            BasicSegmentRecord record = new BasicSegmentRecord(segment);
            record.setTags(summary.getTags());
            record.setName(summary.getDisplayName());
            record.setDescription(summary.getDescription());
            record.setLocationConstraint(summary.getLocationConstraint());
            record.setNode(location);
            record.addHistory("Segment "+segment+" created at:"+record.getDisplayName());
            segmentRecords.put(segment, record);
            tool.onSegmentsAdded(new SegmentRecord[] {record});
        }
    }
    
    private class SegmentMoved implements Event {

        private final String segment;
        private final NodeId oldLocation;
        private final NodeId newLocation;
        
        public SegmentMoved(String segment, NodeId oldLocation, NodeId newLocation) {
            this.segment = segment;
            this.oldLocation = oldLocation;
            this.newLocation = newLocation;
        }
        
        /**
         * The assert requires the record's current node to equal the old location, both null
         * counting as equal, so segmentRecords has to stay in step with the previous snapshot.
         */
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onSegmentChangeMediator("+segment+","+oldLocation+","+newLocation+")");
            }
            assert segmentRecords.containsKey(segment) : "Segment record missing for "+segment;
            NodeId oldNode = segmentRecords.get(segment).getNode();
            assert (oldLocation != null && oldLocation.equals(oldNode)) || (oldLocation == null && oldNode == null) : "Segment record mismatch for "+segment+": old="+segmentRecords.get(segment).getNode()+"; expected="+oldLocation;
            SegmentRecord segmentRecord = segmentRecords.get(segment);
            segmentRecord.setNode(newLocation);

            // nodeRecords.get(null) returns null for a HashMap, so a null old or new location
            // leaves that record null and selects the branches below. For example n1 to null
            // writes "undeployed" to n1's history; null to n2 writes "deployed" to n2's history.
            NodeRecord oldRecord = nodeRecords.get(oldLocation);
            NodeRecord newRecord = nodeRecords.get(newLocation);
            
            if (oldRecord != null) {
                // existing segment deployed at oldLocation has now moved
                if (newRecord == null) {
                    // could be undeployed! new "mediator" for the segment is null
                    oldRecord.addHistory("Segment "+segment+" undeployed");
                } else {
                    // moved to new node, so add in respective logs
                    oldRecord.addHistory("Segment "+segment+" moved to new:"+newRecord.getName());
                    newRecord.addHistory("Segment "+segment+" arrived from old:"+oldRecord.getName());
                }
            } else {
                // newly added to new node
                newRecord.addHistory("Segment "+segment+" deployed");
            }
            
            // keep the tool's cached copy of the segment record in sync
            SegmentRecord toolSegment = tool.getSession().getCachedSegmentRecords().get(segment);
            // The tool session may cache its own record object for the segment; when it differs
            // from the local record, its node is updated too so both point at the new location.
            if (toolSegment != null && toolSegment != segmentRecord) {
                ((BasicSegmentRecord)toolSegment).setNode(newLocation);
            }
            
            // As with router changes, handover start and completion are emitted together with one
            // random id, followed by the mediator-change callback carrying the local record.
            String transitionId = StringUtils.makeRandomId(8);
            tool.onHandoverStart(transitionId, segment, oldLocation, newLocation);
            tool.onHandoverComplete(transitionId);
            tool.onSegmentChangeMediator(segmentRecord);
        }
    }
    
    private class SegmentRemoved implements Event {

        private final String segment;
        
        public SegmentRemoved(String segment) {
            this.segment = segment;
        }
        
        /**
         * Clears the node on both the local record and the tool's cached copy and removes both
         * from their maps.
         */
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onSegmentRemoved("+segment+")");
            }
            assert segmentRecords.containsKey(segment) : "Segment record missing for "+segment;
            SegmentRecord segmentRecord = segmentRecords.remove(segment);
            segmentRecord.setNode(null);
            
            // drop the tool's cached copy of the segment record as well
            SegmentRecord toolSegment = tool.getSession().getCachedSegmentRecords().remove(segment);
            if (toolSegment != null && toolSegment != segmentRecord) {
                ((BasicSegmentRecord)toolSegment).setNode(null);
            }
            // Passes the record taken from the tool's cache, which is null when the tool cached
            // none for this segment.
            tool.onSegmentChangeMediator(toolSegment);
        }
    }
    /**
     * Refreshes a segment's metadata when any of its location constraint, description, display
     * name or tags differs; the record's node is left untouched.
     */
    private class SegmentChanged implements Event {

        private final String segment;
        private final SegmentSummary summary;
        
        public SegmentChanged(SegmentSummary summary) {
            this.segment = summary.getUid();
            this.summary = summary;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onSegmentChanged("+summary+")");
            }
            assert segmentRecords.containsKey(segment) : "Segment record missing for "+segment;
            BasicSegmentRecord record = (BasicSegmentRecord) segmentRecords.get(segment);
            record.setTags(summary.getTags());
            record.setName(summary.getDisplayName());
            record.setDescription(summary.getDescription());
            record.setLocationConstraint(summary.getLocationConstraint());
            record.addHistory("Segment "+segment+" changed at:"+record.getDisplayName());
            tool.onSegmentChanged(record);
        }
    }
    private class UserAdded implements Event {

        private final NodeId node;
        private final String userId;
        private final boolean isBot;
        
        public UserAdded(NodeId node, String userId, boolean isBot) {
            this.node = node;
            this.userId = userId;
            this.isBot = isBot;
        }
        
        /**
         * When the tool session does not implement UserOnlineListener, the event only logs and the
         * new user goes unreported.
         */
        public void update() {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.fine("Control-tool detected onUserAdded("+node+","+userId+","+isBot+")");
            }
            if (tool.getSession() instanceof CdmControlClientAspects.UserOnlineListener) {
                ((CdmControlClientAspects.UserOnlineListener)tool.getSession()).onUserOnline(userId, isBot, node);
            }
        }
    }

    /**
     * Emitted on every poll for every node that has a report, whether or not the report changed.
     */
    private class MachineLoadReportReceived implements Event {

        private final NodeId node;
        private MachineLoadReport report;
        
        public MachineLoadReportReceived(NodeId node, MachineLoadReport report) {
            this.node = node;
            this.report = report;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Control-tool detected onMachineLoadReport("+node+")");
            }
            tool.onMachineLoadReport(report);
        }
    }
    
    private class WorkrateReportReceived implements Event {

        private final NodeId node;
        private WorkrateReport report;
        
        public WorkrateReportReceived(NodeId node, WorkrateReport report) {
            this.node = node;
            this.report = report;
        }
        
        public void update() {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Control-tool detected onWorkrateReport("+node+")");
            }
            tool.onWorkrateReport(report);
        }
    }
    
    /**
     * Holds the previous snapshot and a count of consecutive connection failures; both are touched
     * only from run() on the poller thread.
     */
    private class Comparer implements Runnable {
        private static final String PROBLEM_PROCESSING_NETWORK_STATE_MSG = "Problem processing network state";
        
        /**
         * Replaced only after the new snapshot has been built and compared. If building or
         * comparing throws, it stays unchanged, so the next run diffs against the same baseline
         * and the missed changes are still reported.
         */
        private Snapshot snapshot = Snapshot.EMPTY;
        private int consecutiveFailures = 0;
        
        public void run() {
            try {
                long preSnapshotTime = System.currentTimeMillis();
                
                Snapshot newSnapshot = new Snapshot(networkInfo, policyInfo, networkErrorInfo);
                
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("Took "+TimeUtils.makeTimeString(System.currentTimeMillis()-preSnapshotTime)+" to construct snapshot" );
                }
                // Reset as soon as a snapshot builds, so only failures with no successful build
                // between them count as consecutive.
                consecutiveFailures = 0;
                
                // The snapshot is stored and published to both views before the events are
                // applied, so a reader of a view can see the new state before the tool callbacks
                // for it have run.
                List<Event> events = compareSnapshots(snapshot, newSnapshot);
                snapshot = newSnapshot;
                networkInfoFromSnapshots.setSnapshot(newSnapshot);
                networkTopologyInfoFromSnapshots.setSnapshot(newSnapshot);

                // Each event runs in isolation: an exception from one is logged and the remaining
                // events still run. A RuntimeInterruptedException is let through, which ends this
                // run and, once it leaves run(), all later scheduled runs.
                for (Event event : events) {
                    try {
                        event.update();
                    } catch (RuntimeInterruptedException t) {
                        throw t;
                    } catch (Exception t) {
                        LOG.log(Level.WARNING, "Problem processing event "+event, t);
                    }
                }
            } catch (RuntimeInterruptedException e) {
                throw e;
            } catch (Throwable t0) {
                // A RuntimeWrappedException is unwrapped so that a wrapped connection failure is
                // still recognised below.
                Throwable t = t0;
                if (t0 instanceof RuntimeWrappedException) {
                    t = ExceptionUtils.unwrapThrowable(t0);
                }
                
                // Only connection failures increment the counter. For example, with failures
                // ConnectException, ConnectException, ConnectException, the first is logged as a
                // warning and sent to the tool, and the second and third are logged at FINE only.
                // Other exceptions neither increment nor reset the count.
                if (t instanceof ConnectException || t instanceof InvalidConnectionException) {
                    consecutiveFailures++;
                    if (consecutiveFailures > 1) {
                        if (LOG.isLoggable(Level.FINE)) {
                            LOG.fine(PROBLEM_PROCESSING_NETWORK_STATE_MSG+", failure to connect to control plane ("+consecutiveFailures+" consecutive times): "+t.getMessage());
                        }
                        return;
                    }
                } 

                // Logged with the original, unwrapped throwable, and reported to the tool with a
                // one-line message built from it.
                LOG.log(Level.WARNING, PROBLEM_PROCESSING_NETWORK_STATE_MSG, t0);
                tool.onNodeError(buildErrorViewLogMessage(t0), t0);
                // Anything without a timeout or connection failure in its cause chain is thrown as
                // produced by ExceptionUtils.throwRuntime; leaving run() this way suppresses all
                // later scheduled polls.
                if (shouldReThrow(t0)) {
                    throw ExceptionUtils.throwRuntime(t0);
                }
            }
        }
        
        /**
         * Walks the cause chain and stops at the first repeated throwable so that a cyclic chain
         * cannot loop forever. A RuntimeException caused by an IOException caused by a
         * SocketTimeoutException returns false; a chain with none of the three types returns true.
         */
        private boolean shouldReThrow(Throwable t) {
            Set<Throwable> visited = new HashSet<Throwable>();
            Throwable current = t;
            while (current != null && !visited.contains(current)) {
                visited.add(current);
                if (current instanceof SocketTimeoutException) {
                    return false;
                } else if (current instanceof ConnectException) {
                    return false;
                } else if (current instanceof InvalidConnectionException) {
                    return false;
                } else {
                    current = current.getCause();
                }
            }
            return true;
        }
        
        /**
         * Appends the non-empty message of the throwable and of its direct cause only. A throwable
         * with message "boom" and a cause with message "refused" gives "Problem processing network
         * state: boom: refused"; null or empty messages are skipped.
         */
        private String buildErrorViewLogMessage(Throwable t) {
            StringBuilder builder = new StringBuilder(PROBLEM_PROCESSING_NETWORK_STATE_MSG);
            if (t.getMessage() != null && t.getMessage().length() > 0) {
                builder.append(": ").append(t.getMessage());
            }
            if (t.getCause() != null) {
                if (t.getCause().getMessage() != null && t.getCause().getMessage().length() > 0) {
                    builder.append(": ").append(t.getCause().getMessage());
                }
            }
            return builder.toString();
        }
        
        private boolean isSnapshotConsistent(Snapshot snapshot) {
            // Checks a few basics:
            //   * all users are on an existing node
            //   * the targets for each node exist
            //   * the mediators for each segment exist
            Collection<NodeId> nodes = snapshot.getNodes();
            if (!nodes.containsAll(snapshot.getAllUsers().keySet())) {
                LOG.info("Ignoring snapshot of state because users associated with non-existent nodes: "+CollectionsUtils.findExtras(snapshot.getAllUsers().keySet(), nodes));
                return false;
            }

            Collection<NodeId> targets = new LinkedHashSet<NodeId>();
            for (NodeId node : nodes) {
                NodeId target = snapshot.getNodeTarget(node);
                if (target != null) {
                    targets.add(target);
                }
            }
            if (!nodes.containsAll(targets)) {
                LOG.info("Ignoring snapshot of state because contains non-existent target nodes: "+CollectionsUtils.findExtras(targets, nodes));
                return false;
            }

            Collection<NodeId> segmentLocations = new LinkedHashSet<NodeId>();
            for (String segment : snapshot.getSegments()) {
                segmentLocations.add(snapshot.getSegmentLocation(segment));
            }
            if (!nodes.containsAll(targets)) {
                LOG.info("Ignoring snapshot of state because contains non-existent mediators for segments: "+CollectionsUtils.findExtras(segmentLocations, nodes));
                return false;
            }

            return true;
        }
        
        /**
         * The order of these calls is the order the events are applied. Nodes are provisioned
         * before any rollout, revert or routing event needs their records; segments are added
         * before they are moved or changed; released nodes are removed only after all other node
         * and segment events; errors, warnings and queue events come last.
         */
        List<Event> compareSnapshots(Snapshot old, Snapshot current) {
            List<Event> result = new ArrayList<Event>();
            result.addAll(findLocationListChange(old, current));
            result.addAll(findAddedNodes(old, current));
            result.addAll(findWorkrateReports(old, current));
            result.addAll(findMachineLoadReports(old, current));
            result.addAll( findRevertedNodes(old, current));
            result.addAll(findRolledOutNodes(old, current));
            result.addAll(findChangedRouterNodes(old, current));
            result.addAll(findChangedTypeNodes(old, current));
            result.addAll(findSegmentsAdded(old, current));
            result.addAll(findSegmentsMoved(old, current));
            result.addAll(findSegmentsRemoved(old, current));
            result.addAll(findSegmentsChanged(old, current));
            result.addAll(findPoliciesChanged(old, current));
            result.addAll(findUsersAdded(old, current));
            result.addAll(findRemovedNodes(old, current));
            result.addAll(findNewErrors(old, current));
            result.addAll(findNewWarnings(old, current));
            result.addAll(findNewNodeQueueEvents(old, current));
            return result;
        }
        
        /**
         * List equality compares elements pairwise, which relies on the id sort done when each
         * snapshot is built.
         */
        private List<? extends Event> findLocationListChange(Snapshot old, Snapshot current) {
            List<LocationTreeChangedEvent> result = new ArrayList<LocationTreeChangedEvent>();
            List<MontereyActiveLocation> oldTree = old.locations;
            List<MontereyActiveLocation> currentTree = current.locations;
            
            if (!oldTree.equals(currentTree)) {
                result.add(new LocationTreeChangedEvent());
            }
            return result;
        }
        
        /**
         * The old snapshot is not consulted: every current report becomes an event on every poll.
         */
        private List<WorkrateReportReceived> findWorkrateReports(Snapshot old, Snapshot current) {
            Map<NodeId,WorkrateReport> newReports = current.getWorkrateReports();
            List<WorkrateReportReceived> result = new ArrayList<WorkrateReportReceived>();
            for (Map.Entry<NodeId,WorkrateReport> entry : newReports.entrySet()) {
                result.add(new WorkrateReportReceived(entry.getKey(), entry.getValue()));
            }
            return result;
        }
        
        private List<MachineLoadReportReceived> findMachineLoadReports(Snapshot old, Snapshot current) {
            Map<NodeId,MachineLoadReport> newReports = current.getMachineLoadReports();
            List<MachineLoadReportReceived> result = new ArrayList<MachineLoadReportReceived>();
            for (Map.Entry<NodeId,MachineLoadReport> entry : newReports.entrySet()) {
                result.add(new MachineLoadReportReceived(entry.getKey(), entry.getValue()));
            }
            return result;
        }
        
        /**
         * Only users that appear are reported; users that disappear produce nothing. For old
         * {n1:{u1}} and new {n1:{u1, u2:true}, n2:{u3:false}} the events are (n1, u2, true) and
         * (n2, u3, false).
         */
        private List<UserAdded> findUsersAdded(Snapshot old, Snapshot current) {
            Map<NodeId, Map<String,Boolean>> oldUsers = old.getAllUsers();
            Map<NodeId, Map<String,Boolean>> newUsers = current.getAllUsers();

            List<UserAdded> result = new ArrayList<UserAdded>();
            for (Map.Entry<NodeId,Map<String,Boolean>> nodeEntry : newUsers.entrySet()) {
                NodeId node = nodeEntry.getKey();
                Map<String,Boolean> usersOnNode = nodeEntry.getValue();
                Map<String,Boolean> newUsersOnNode;
                if (oldUsers.containsKey(node)) {
                    newUsersOnNode = new LinkedHashMap<String,Boolean>(usersOnNode);
                    for (String user : oldUsers.get(node).keySet()) {
                        newUsersOnNode.remove(user);
                    }
                } else {
                    newUsersOnNode = usersOnNode;
                }
                
                for (Map.Entry<String,Boolean> userEntry : newUsersOnNode.entrySet()) {
                    // The Boolean is unboxed for the isBot argument, so a null flag in the user
                    // map throws NullPointerException here, which ends this run and leaves the
                    // previous snapshot in place.
                    result.add(new UserAdded(node, userEntry.getKey(), userEntry.getValue()));
                }
            }
            return result;
        }
        
        /**
         * Nodes in the old snapshot but not the current one; their type has to come from the old
         * summary because the current snapshot no longer has it.
         */
        private List<NodeReleased> findRemovedNodes(Snapshot old, Snapshot current) {
            Collection<NodeId> nodes = CollectionsUtils.findExtras(old.getNodes(), current.getNodes());
            List<NodeReleased> result = new ArrayList<NodeReleased>();
            for (NodeId node : nodes) {
                result.add(new NodeReleased(node, old.getNodeSummary(node).getType()));
            }
            return result;
        }
        
        /**
         * Errors and warnings both become ErrorEvent; each report's severity later picks the
         * callback.
         */
        private List<ErrorEvent> findNewErrors(Snapshot old, Snapshot current) {
            List<ErrorEvent> result = new ArrayList<ErrorEvent>();
            for (Dmn1ErrorInfo.ControlSideErrorReport report : current.getErrors()) {
                result.add(new ErrorEvent(report));
            }
            return result;
        }
        
        private List<ErrorEvent> findNewWarnings(Snapshot old, Snapshot current) {
            List<ErrorEvent> result = new ArrayList<ErrorEvent>();
            for (Dmn1ErrorInfo.ControlSideErrorReport report : current.getWarnings()) {
                result.add(new ErrorEvent(report));
            }
            return result;
        }
        private List<NodeQueueEventEvent> findNewNodeQueueEvents(Snapshot old, Snapshot current) {
            List<NodeQueueEventEvent> result = new ArrayList<NodeQueueEventEvent>();
            for (Dmn1ErrorInfo.NodeQueueEvent error : current.getNodeQueueEvents()) {
                result.add(new NodeQueueEventEvent(error));
            }
            return result;
        }

        /**
         * Nodes in the current snapshot but not the old one, reported with their current summary.
         */
        private List<NodeProvisioned> findAddedNodes(Snapshot old, Snapshot current) {
            Collection<NodeId> nodes = CollectionsUtils.findExtras(current.getNodes(), old.getNodes());
            List<NodeProvisioned> result = new ArrayList<NodeProvisioned>();
            for (NodeId node : nodes) {
                NodeSummary nodeSummary = current.getNodeSummary(node);
                result.add(new NodeProvisioned(nodeSummary));
            }
            return result;
        }
        
        /**
         * Nodes that are spare now, were not spare before, and existed before; nodes that are new
         * and already spare are covered by NodeProvisioned alone. Since old spares are removed
         * first, the old type is never SPARE here.
         */
        private List<NodeReverted> findRevertedNodes(Snapshot old, Snapshot current) {
            Collection<NodeId> spares = new LinkedHashSet<NodeId>(current.getSpares());
            spares.removeAll(old.getSpares());
            spares.retainAll(old.getNodes());
            List<NodeReverted> result = new ArrayList<NodeReverted>();
            for (NodeId node : spares) {
                result.add(new NodeReverted(node, old.getNodeSummary(node).getType(), current.getNodeSummary(node).getName()));
            }
            // Sorted by old type; Collections.sort is stable, so equal types keep node-map order.
            // For old types [M, LPP, TP] the order becomes LPP (2), M (5), TP (6). An old type
            // outside the listed cases throws IllegalStateException, which aborts this run before
            // the snapshot is replaced.
            Collections.sort(result, new Comparator<NodeReverted>() {
                public int compare(NodeReverted o1, NodeReverted o2) {
                    return getOrdinal(o1) - getOrdinal(o2);
                }
                private int getOrdinal(NodeReverted event) {
                    switch (event.type) {
                        case SPARE : return 0;
                        case SATELLITE_BOT : return 1;
                        case LPP : return 2;
                        case LPP_BACKUP : return 3;
                        case MR : return 4;
                        case M : return 5;
                        case TP : return 6;
                        case CHANGING : return 7;
                        default : throw new IllegalStateException("Unexpected reverting DMN node: type="+event.type+"; node="+event.node+"; comparer="+this);
                    }
                }
            });
            return result;
        }
        
        /**
         * Nodes in use now that were not in use before. This covers new nodes, former spares and
         * nodes that were changing.
         */
        private List<NodeRolledOut> findRolledOutNodes(Snapshot old, Snapshot current) {
            Collection<NodeId> rolledout = new LinkedHashSet<NodeId>(current.getNodesInUse());
            rolledout.removeAll(old.getNodesInUse());
            List<NodeRolledOut> result = new ArrayList<NodeRolledOut>();
            for (NodeId node : rolledout) {
                Dmn1NodeType type = current.getNodeSummary(node).getType();
                String name = current.getNodeSummary(node).getName();
                result.add(new NodeRolledOut(node, type, name));
            }
            return result;
        }
        
        /**
         * Starts from nodes in use now that were in use or changing before, then keeps only those
         * whose type differs. A changing node whose transition started from SPARE is dropped,
         * because it was not in use before and findRolledOutNodes already reports it.
         */
        private List<Event> findChangedTypeNodes(Snapshot old, Snapshot current) {
            Collection<NodeId> changed = new LinkedHashSet<NodeId>(current.getNodesInUse());
            changed.retainAll(CollectionsUtils.union(old.getNodesInUse(), old.getNodesChanging()));
            Iterator<NodeId> iter = changed.iterator();
            while (iter.hasNext()) {
                NodeId node = iter.next();
                NodeSummary oldNodeSummary = old.getNodeSummary(node);
                
                // Compares enum values by identity; a node that was CHANGING never matches its new
                // in-use type, so it survives this check.
                if (oldNodeSummary.getType() == current.getNodeSummary(node).getType()) {
                    iter.remove();
                    continue;
                }
                if (oldNodeSummary.getTransitionInfo() != null && oldNodeSummary.getTransitionInfo().getPreviousType() == Dmn1NodeType.SPARE) {
                    // skip nodes that were changing from spare
                    iter.remove();
                }
            }
            
            List<Event> result = new ArrayList<Event>();
            for (NodeId node : changed) {
                NodeSummary oldNodeSummary = old.getNodeSummary(node);
                // For a node that was changing, the type it had before the transition is used. Old
                // CHANGING from LPP and now M gives NodeReverted(LPP) followed by
                // NodeRolledOut(M).
                Dmn1NodeType oldType = (oldNodeSummary.getType() == Dmn1NodeType.CHANGING) 
                        ? oldNodeSummary.getTransitionInfo().getPreviousType() 
                        : oldNodeSummary.getType();
                
                // report a type change as a revert followed by a rollout
                result.add(new NodeReverted(node, oldType, current.getNodeSummary(node).getName()));
                // The revert is added before the rollout, so the record first becomes SPARE and
                // then takes the new type and name.
                result.add(new NodeRolledOut(node, current.getNodeSummary(node).getType(), current.getNodeSummary(node).getName()));
            }
            return result;
        }
        
        /**
         * Segments present only in the current snapshot, each with its current summary and a
         * location that may be null.
         */
        private List<SegmentAdded> findSegmentsAdded(Snapshot old, Snapshot current) {
            Collection<String> added = new LinkedHashSet<String>(current.getSegments());
            added.removeAll(old.getSegments());
            List<SegmentAdded> result = new ArrayList<SegmentAdded>();
            for (String segment : added) {
                SegmentSummary summary = current.getSegmentSummary(segment);
                NodeId location = current.getSegmentLocation(segment);
                result.add(new SegmentAdded(summary, location));
            }
            return result;
        }
        
        /**
         * Keeps segments present in both snapshots whose location differs, including moves to or
         * from null: n1 to n2 and null to n2 are kept, while n1 to n1 and null to null are
         * dropped.
         */
        private List<SegmentMoved> findSegmentsMoved(Snapshot old, Snapshot current) {
            Collection<String> changed = new LinkedHashSet<String>(current.getSegments());
            changed.retainAll(old.getSegments());
            
            Iterator<String> iter = changed.iterator();
            while (iter.hasNext()) {
                String segment = iter.next();
                NodeId oldLocation = old.getSegmentLocation(segment);
                NodeId newLocation = current.getSegmentLocation(segment);
                if (oldLocation == null && newLocation == null) {
                    iter.remove();
                } else if (oldLocation != null && oldLocation.equals(newLocation)) {
                    iter.remove();
                }
            }
            List<SegmentMoved> result = new ArrayList<SegmentMoved>();
            for (String segment : changed) {
                NodeId oldLocation = old.getSegmentLocation(segment);
                NodeId newLocation = current.getSegmentLocation(segment);
                result.add(new SegmentMoved(segment, oldLocation, newLocation));
            }
            return result;
        }
        
        /**
         * Segments present only in the old snapshot, in old-map order.
         */
        private List<SegmentRemoved> findSegmentsRemoved(Snapshot old, Snapshot current) {
            Collection<String> removed = new LinkedHashSet<String>(old.getSegments());
            removed.removeAll(current.getSegments());
            List<SegmentRemoved> result = new ArrayList<SegmentRemoved>();
            for (String segment : removed) {
                result.add(new SegmentRemoved(segment));
            }
            return result;
        }
        
        /**
         * Checks four metadata fields in turn and stops at the first difference; a change of
         * location alone is left to findSegmentsMoved, and new segments to findSegmentsAdded.
         */
        private List<SegmentChanged> findSegmentsChanged(Snapshot old, Snapshot current) {
            Map<String, SegmentSummary> oldSummaries = old.getSegmentSummaries();
            Map<String, SegmentSummary> newSummaries = current.getSegmentSummaries();
            
            List<SegmentChanged> result = new ArrayList<SegmentChanged>();
            for (Map.Entry<String,SegmentSummary> entry : newSummaries.entrySet()) {
                String segment = entry.getKey();
                SegmentSummary newSummary = entry.getValue();
                SegmentSummary oldSummary = oldSummaries.get(segment);
                boolean changed = false;
                if (oldSummary == null) {
                    // handled by SegmentAdded
                    changed = false;
                } else if (!equalsHandlingNull(newSummary.getLocationConstraint(), oldSummary.getLocationConstraint())) {
                    changed = true;
                } else if (!equalsHandlingNull(newSummary.getDescription(), oldSummary.getDescription())) {
                    changed = true;
                } else if (!equalsHandlingNull(newSummary.getDisplayName(), oldSummary.getDisplayName())) {
                    changed = true;
                } else if (!equalsHandlingNull(newSummary.getTags(), oldSummary.getTags())) {
                    changed = true;
                }
                
                if (changed) {
                    result.add(new SegmentChanged(newSummary));
                }
            }
            return result;
        }
        
        /**
         * Map equality relies on PolicySummary.equals; any difference produces a single event
         * carrying the entire new map.
         */
        private List<PoliciesChanged> findPoliciesChanged(Snapshot old, Snapshot current) {
            Map<DmnPolicyManager.PolicyId,PolicySummary> oldSummaries = old.getPolicySummaries();
            Map<DmnPolicyManager.PolicyId,PolicySummary> newSummaries = current.getPolicySummaries();
            
            if (oldSummaries.equals(newSummaries)) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(new PoliciesChanged(newSummaries));
            }
        }
        
        /**
         * Two nulls are equal; a null and a non-null value are not.
         */
        private boolean equalsHandlingNull(Object o1, Object o2) {
            return (o1 != null) ? o1.equals(o2) : o2 == null;
        }

        /**
         * Only nodes in use now are checked, and every target difference is reported, including
         * from or to null. A node rolled out in this poll therefore yields an event whose old
         * target is null, which RouterChanged.update then ignores.
         */
        private List<RouterChanged> findChangedRouterNodes(Snapshot old, Snapshot current) {
            List<RouterChanged> result = new ArrayList<RouterChanged>();
            
            Collection<NodeId> contenders = new LinkedHashSet<NodeId>(current.getNodesInUse());
            Iterator<NodeId> iter = contenders.iterator();
            while (iter.hasNext()) {
                NodeId node = iter.next();
                NodeId newTarget = current.getNodeTarget(node);
                NodeId oldTarget = old.getNodeTarget(node);
                if ((newTarget != null) ? !newTarget.equals(oldTarget) : oldTarget != null) {
                    result.add(new RouterChanged(node, oldTarget, newTarget));
                }
            }
            return result;
        }
    }
    
    /**
     * update() is called only on the poller thread, in compareSnapshots order, and may read and
     * change the adapter's record maps.
     */
    private interface Event {
        void update();
    }
}
