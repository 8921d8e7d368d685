/*
 * Keeps the management plane's in-memory picture of the network: which nodes exist and of what
 * type, where each node's output connects, which node mediates each segment, which users are
 * online where, backup and LPP-master assignments, and which node ids are down. Package-private
 * event methods such as nodeAdded, nodeTypeChanged, outputConnectionChanged and segmentMoved
 * update the concurrent maps, then pass the change first to an ActivityModelMaintainer and then to
 * the inner EventDispatcherImpl, which fans it out to registered listeners. Most events check
 * downNodes first, so late messages about a failed node are dropped until that id is added or
 * registered again. Queries return copies or unmodifiable views, and TopologySnapshot freezes the
 * connection graph at one moment. Switchovers are tracked by transition id, so a completed
 * switchover is applied as an output-connection change.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.basic.BasicSegmentRecord;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateItem;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.impl.MontereyActiveLocationImpl;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.Dmn1Topology;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.api.NodeTransitionInfo;
import com.soltator.monterey.network.lpp.SegmentLppWorkrateItem;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the handover and switchover listener interfaces itself. Handover callbacks are only
 * forwarded to the dispatcher, while switchover callbacks are also recorded so the connection map
 * can be updated when they complete.
 */
class ManagementNodeObservedTopology implements Dmn1NetworkInfo, CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeObservedTopology.class);
    
    /**
     * Holds every listener set, and is the last step of each state-changing method, so listeners
     * always see the maps already updated.
     */
    private final EventDispatcherImpl eventDispatcher = new EventDispatcherImpl();
    /**
     * Asked for a fresh display name on every add, register and type change, and told through
     * nodeRemoved when a node leaves the topology.
     */
    private final Namer namer = new Namer();
    /**
     * A key's presence here is what makes a node "known" to every query and warning check.
     * nodeRemovedOrDown deletes the entry as its last step.
     */
    private final Map<NodeId, NodeSummary> nodes = new ConcurrentHashMap<NodeId, NodeSummary>();
    /**
     * One target per source node. TopologySnapshot turns each value into a singleton target
     * collection and derives the reverse inputs map from it.
     */
    private final Map<NodeId, NodeId> outputConnections = new ConcurrentHashMap<NodeId, NodeId>();
    /**
     * Segment name to current mediator. Entries pointing at a node are dropped when that node
     * becomes SPARE, is removed or goes down, and undeployed clears them all.
     */
    private final Map<String, NodeId> segmentMediators = new ConcurrentHashMap<String, NodeId>();
    /**
     * Per node, a map from user id to the isBot flag given in userOnline; the inner map is created
     * on the first user seen for that node.
     */
    private final Map<NodeId, Map<String, Boolean>> usersByNode = new ConcurrentHashMap<NodeId, Map<String, Boolean>>();
    /**
     * Told about every change before the event dispatcher, and answers the reports returned by
     * getActivityModel.
     */
    private final ActivityModelMaintainer activityModelMaintainer = new ActivityModelMaintainer(this);
    /**
     * Values are unmodifiable copies that are replaced as a whole, never changed in place, so a
     * collection handed out by getBackupsOf does not change afterwards.
     */
    private final Map<NodeId, Collection<NodeId>> nodeBackups = new ConcurrentHashMap<NodeId, Collection<NodeId>>();
    /**
     * Keyed by node, with the LPP source id that node is master for; a later lppMasterChanged for
     * the same node overwrites the entry.
     */
    private final Map<NodeId, SourceId> lppMasters = new ConcurrentHashMap<NodeId, SourceId>();
    /**
     * Node id to the creation uid it had when it went down. The key's presence makes most events
     * about that id be ignored, and only nodeAdded or nodeRegistered removes it.
     */
    private final Map<NodeId, String> downNodes = new ConcurrentHashMap<NodeId, String>();
    /**
     * Switchovers that have started but not yet completed, failed or been superseded, keyed by
     * transition id.
     */
    private final Map<String, ActiveSwitchover> activeSwitchovers = new ConcurrentHashMap<String, ActiveSwitchover>();

    /**
     * Used by the dispatcher to turn a NodeId into the NodeRecord passed to lifecycle listeners.
     */
    private final CdmControlClientAspects.NodeListProvider nodeListProvider = new LegacyNodeListProviderAdapter(this);
    private final ManagementNodeLocationInfo locationInfo;
    private final ManagementNodeSegmentInfo segmentInfo;
    
    /**
     * Location and segment data live in the two collaborators: active locations are derived from
     * the current node summaries, and segment existence checks go to segmentInfo.
     */
    public ManagementNodeObservedTopology(ManagementNodeLocationInfo locationInfo, ManagementNodeSegmentInfo segmentInfo) {
        this.locationInfo = locationInfo;
        this.segmentInfo = segmentInfo;
    }
    
    public Collection<NodeId> getAllLpps() {
        return getAllOfType(Dmn1NodeType.LPP);
    }
    
    public Collection<NodeId> getAllMRs() {
        return getAllOfType(Dmn1NodeType.MR);
    }

    public Collection<NodeId> getAllMs() {
        return getAllOfType(Dmn1NodeType.M);
    }

    public Collection<NodeId> getAllTPs() {
        return getAllOfType(Dmn1NodeType.TP);
    }
    
    public Collection<NodeId> getAllBots() {
        return getAllOfType(Dmn1NodeType.SATELLITE_BOT);
    }
    
    public Collection<NodeId> getAllLppBackups() {
        return getAllOfType(Dmn1NodeType.LPP_BACKUP);
    }

    public Collection<NodeId> getAllSpares() {
        return getAllOfType(Dmn1NodeType.SPARE);
    }
    
    /**
     * Built from exact type matches, except that JMS brokers are added to the MR and TP results.
     * For example, with nodes A of type MR and B of type JMS_BROKER, asking for MR returns {A, B}
     * and asking for JMS_BROKER returns only {B}.
     */
    public Collection<NodeId> getAllOfType(Dmn1NodeType type) {
        Collection<NodeId> result = getAllOfRealType(type);
        if (type == Dmn1NodeType.MR || type == Dmn1NodeType.TP) {
            // JMS brokers are counted as both MRs and TPs
            result = CollectionsUtils.union(result, getAllOfRealType(Dmn1NodeType.JMS_BROKER));
        }
        return result;
    }

    /**
     * Scans every node summary and keeps exact matches in map iteration order. A node in the
     * middle of a change has type CHANGING, so it is missing from its old and target types until
     * nodeTypeChanged runs.
     */
    private Collection<NodeId> getAllOfRealType(Dmn1NodeType type) {
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        for (Map.Entry<NodeId, NodeSummary> entry : nodes.entrySet()) {
            if (entry.getValue().getType() == type) {
                result.add(entry.getKey());
            }
        }
        return Collections.unmodifiableCollection(result);
    }
    
    /**
     * Returns the stored unmodifiable copy, or an empty list for a node with no recorded backups,
     * so callers never get null.
     */
    public Collection<NodeId> getBackupsOf(NodeId node) {
        Collection<NodeId> result = nodeBackups.get(node);
        return (result != null) ? result : Collections.<NodeId>emptyList();
    }
    
    /**
     * A copy of the map at call time, so later backupsChanged calls do not show through it.
     */
    public Map<NodeId, Collection<NodeId>> getBackups() {
        return CollectionsUtils.unmodifiableCopy(nodeBackups);
    }
    
    public Map<NodeId, SourceId> getLppMasters() {
        return CollectionsUtils.unmodifiableCopy(lppMasters);
    }

    /**
     * The key set is copied into a list so the result does not follow later additions or removals.
     */
    public Collection<NodeId> getAllNodes() {
        return Collections.unmodifiableCollection(new ArrayList<NodeId>(nodes.keySet()));
    }
    
    /**
     * All known nodes minus those currently typed SPARE. Nodes of type CHANGING count as active
     * here.
     */
    public Collection<NodeId> getAllActiveNodes() {
        return CollectionsUtils.findExtras(nodes.keySet(), getAllSpares());
    }
    
    /**
     * Copied into a LinkedHashMap so the result keeps the iteration order seen at the time of the
     * copy.
     */
    public Map<NodeId, NodeSummary> getNodeSummaries() {
        return Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeSummary>(nodes));
    }
    
    /**
     * Throws for an unknown node instead of returning null, so callers that may race with removal
     * should check contains first.
     */
    public NodeSummary getNodeSummary(NodeId node) {
        NodeSummary result = nodes.get(node);
        if (result == null) {
            throw new IllegalArgumentException("Unknown node " + node);
        }
        return result;
    }
    
    public boolean contains(NodeId node) {
        return nodes.containsKey(node);
    }
    
    /**
     * Like getNodeSummary, fails with IllegalArgumentException when the node has no summary.
     */
    public Dmn1NodeType getType(NodeId node) {
        if (nodes.containsKey(node)) {
            return nodes.get(node).getType();
        } else {
            throw new IllegalArgumentException("Node " + node + " is not known");
        }
    }

    /**
     * Segment existence is owned by segmentInfo. A segment listed here need not have a mediator in
     * segmentMediators yet.
     */
    public Collection<String> getAllSegments() {
        return segmentInfo.getAllSegments();
    }
    
    public Map<String, SegmentSummary> getSegmentSummaries() {
        return segmentInfo.getSegmentSummaries();
    }
    
    public SegmentSummary getSegmentSummary(String segment) {
        return segmentInfo.getSegmentSummary(segment);
    }
    
    /**
     * An unmodifiable view over the live map, not a copy, so later moves and allocations are
     * visible through it.
     */
    public Map<String, NodeId> getSegmentAllocations() {
        return Collections.unmodifiableMap(segmentMediators);
    }
    
    public NodeId getSegmentAllocation(String segment) {
        return segmentMediators.get(segment);
    }
    
    /**
     * Linear scan of all allocations. For example, with {s1->N1, s2->N2, s3->N1}, asking for N1
     * yields {s1, s3}.
     */
    public Collection<String> getSegmentsAtNode(NodeId node) {
        Collection<String> result = new LinkedHashSet<String>();
        for (Map.Entry<String, NodeId> entry : segmentMediators.entrySet()) {
            if (entry.getValue().equals(node)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * Copies both levels, so neither the outer map nor any per-node user map reflects later
     * userOnline or removal calls.
     */
    public Map<NodeId, Map<String, Boolean>> getAllUsers() {
        Map<NodeId, Map<String, Boolean>> copy = new LinkedHashMap<NodeId, Map<String, Boolean>>();
        for (Map.Entry<NodeId, Map<String, Boolean>> entry : usersByNode.entrySet()) {
            Map<String, Boolean> usersOnNode = Collections
                    .unmodifiableMap(new LinkedHashMap<String, Boolean>(entry.getValue()));
            copy.put(entry.getKey(), usersOnNode);
        }
        return Collections.unmodifiableMap(copy);
    }
    
    /**
     * Each call builds a new frozen snapshot of the connections; it does not follow later changes.
     */
    public Dmn1Topology getTopology() {
        return new TopologySnapshot(this);
    }

    /**
     * Returns a new delegating wrapper on each call. The wrapper holds no data of its own, so its
     * reports always come from the maintainer's current state.
     */
    public Dmn1ActivityInfo getActivityModel() {
        return new Dmn1ActivityInfo() {

            public MachineLoadReport getMachineLoadReport(NodeId node) {
                return activityModelMaintainer.getMachineLoadReport(node);
            }

            public WorkrateReport getWorkrateReport(NodeId node) {
                return activityModelMaintainer.getWorkrateReport(node);
            }

            public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
                return activityModelMaintainer.getAllWorkrateReports();
            }

            public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
                return activityModelMaintainer.getAllMachineLoadReports();
            }

            public Dmn1ActivityInfo.NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
                return activityModelMaintainer.getGroupSummariser(name, nodeFilter);
            }
        };
    }
    
    /**
     * Gives package callers direct access to the maintainer's group model, not a copy.
     */
    NodeGroupActivityModelSet.WithSubGroups getNodeGroupActivityModelSet() {
        return activityModelMaintainer.getModel();
    }
        
    /**
     * Passes a fresh copy of the summaries, so the location collaborator works on a consistent
     * list even while nodes change.
     */
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return locationInfo.getActiveLocations(getNodeSummaries().values());
    }

    /**
     * Records nothing. The connection map changes only when outputConnectionChanged, or a
     * completed switchover, reports the new target.
     */
    void outputConnectionChanging(NodeId source, NodeId newTarget) {
        // no-op
    }

    /**
     * Removal is shown as a pending change to SPARE. The entry only disappears later, through
     * nodeRemoved or nodeDown.
     */
    void nodeRemoving(NodeId node) {
        nodeTypeChanging(node, Dmn1NodeType.SPARE);
    }

    /**
     * Marks the node as CHANGING with the wanted target type. The real type is set later by
     * nodeTypeChanged, which is the step that fires listener events; this method fires none.
     */
    void nodeTypeChanging(NodeId node, Dmn1NodeType targetType) {
        Dmn1NodeType newType = Dmn1NodeType.CHANGING;
        Dmn1NodeType oldType;

        NodeSummary newSummary;
        if (nodes.containsKey(node)) {
            NodeSummary old = nodes.get(node);
            oldType = old.getType();

            // The name is generated for the target type, so the node shows its future name while
            // still CHANGING.
            String name = namer.generateName(node, old.getMontereyActiveLocation(), targetType, old.isExternal());
            newSummary = new NodeSummary.Builder(old)
                .type(newType)
                .targetType(targetType)
                .name(name)
                .build();
        } else {
            // An unknown id that is down is ignored, so a late message cannot bring back a node
            // that has already failed.
            if (downNodes.containsKey(node)) {
                LOG.info("Management plane ignoring nodeTypeChanging for node believe to be down: node="+node+"; type="+newType);
                return;
            } else {
                LOG.warning("Notified of node type changing for unknown node: "+node+" of new type "+newType+"; assuming no location");
            }
            oldType = null;
            String name = namer.generateName(node, MontereyActiveLocationImpl.NULL_LOCATION, targetType, false);
            String creationUid = null;
            // For an unknown node a summary is made with the null location, no creation uid and
            // the flag false, so later queries can still find it.
            newSummary = new NodeSummary(node, newType, new NodeTransitionInfo(null, targetType),  MontereyActiveLocationImpl.NULL_LOCATION, name, creationUid, false);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Node type changed: node=" + node + "; type=" + newType + "; target="+targetType+"; old=" + oldType);
        }
        
        // Replaces the whole summary; NodeSummary values are rebuilt, not changed in place.
        nodes.put(node, newSummary);
    }
    
    /**
     * Both arguments are required because ConcurrentHashMap rejects null keys and values.
     */
    void lppMasterChanged(SourceId lppId, NodeId node) {
        if (lppId == null || node == null) throw new NullPointerException("Must not be null: lppId="+lppId+"; node="+node);

        lppMasters.put(node, lppId);
    }

    /**
     * Replaces the whole backup list of a node. An empty collection is stored as an empty list,
     * which is different from having no entry.
     */
    void backupsChanged(NodeId node, Collection<NodeId> backups) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Management plane detected backupsChanged: node="+node+"; backups="+backups);
        }
        
        // A null element is rejected as well, because later contains checks and
        // TopologySnapshot-style lookups expect real node ids.
        if (node == null || backups == null || backups.contains(null)) throw new NullPointerException("Must not be null: node="+node+"; backups="+backups);
        
        // Unknown node or backup ids only cause warnings; the list is still stored unless the node
        // is down.
        if (!nodes.containsKey(node)) {
            LOG.warning("Notified of backups for unknown node: node="+node+"; backups="+backups);
        }
        
        if (!nodes.keySet().containsAll(backups)) {
            LOG.warning("Notified of unknown backups: node="+node+"; unknown="+CollectionsUtils.findExtras(backups, nodes.keySet())+"; backups="+backups);
        }
        
        // This check comes after the warnings, so a message about a down node is still logged
        // before it is dropped.
        if (downNodes.containsKey(node)) {
            LOG.info("Management plane ignoring backupsChanged for node believe to be down: node="+node+"; backups="+backups);
            return;
        }
        
        // Stored as an unmodifiable copy, so the caller may reuse or change its own collection
        // afterwards.
        nodeBackups.put(node, CollectionsUtils.unmodifiableCopy(backups));
    }

    /**
     * Removes the node from every other node's backup list; it does not touch the node's own entry
     * in nodeBackups.
     */
    void noLongerBackup(NodeId node) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Management plane detected noLongerBackup: node="+node);
        }
        
        if (node == null) throw new NullPointerException("Must not be null: node="+node);

        if (!nodes.containsKey(node)) {
            LOG.warning("Notified of noLongerBackup for unknown node: node="+node);
        }
        
        if (downNodes.containsKey(node)) {
            LOG.info("Management plane ignoring noLongerBackup for node believe to be down: node="+node);
            return;
        }

        // Replacing values while iterating is allowed on a ConcurrentHashMap. Each list that held
        // the node is swapped for a new collection without it, e.g. {P: [B1, B2]} after
        // noLongerBackup(B1) becomes {P: [B2]}.
        for (Map.Entry<NodeId, Collection<NodeId>> entry : nodeBackups.entrySet()) {
            Collection<NodeId> backups = entry.getValue();
            if (backups.contains(node)) {
                nodeBackups.put(entry.getKey(), CollectionsUtils.findExtras(backups, Collections.singleton(node)));
            }
        }
    }
    
    /**
     * Creates a fresh summary even when the node is already known, so a duplicate add overwrites
     * the old summary after a warning.
     */
    NodeSummary nodeAdded(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, String creationUid) {
        LOG.info("Management plane detected nodeAdded: node="+node+"; location="+location+"; type="+type+"; creationUid="+creationUid);

        if (node == null || type == null || location == null) throw new NullPointerException("Must not be null: node="+node+"; type="+type+"; location="+location);

        if (nodes.containsKey(node)) {
            LOG.warning("Notified of node-added for known node: node=" + node + "; type=" + type+"; location="+location);
        }
        // Adding an id again is the only way, with nodeRegistered, to clear its down marker, after
        // which events about it are accepted again.
        if (downNodes.containsKey(node)) {
            LOG.info("Management plane notified of nodeAdded for node id that was previously down: node="+node+"; newCreationUid="+creationUid+"; oldCreationId="+downNodes.get(node));
            downNodes.remove(node);
        }
        
        // The flag false here marks a node created by this management plane; nodeRegistered passes
        // true.
        String name = namer.generateName(node, location, type, false);
        NodeSummary nodeSummary = new NodeSummary(node, type, location, name, creationUid);
        nodes.put(node, nodeSummary);

        // Maintainer first, then dispatcher, so listener callbacks can already read the updated
        // activity model.
        activityModelMaintainer.nodeAdded(node, location, type);
        eventDispatcher.nodeAdded(node, type);

        return nodeSummary;
    }

    /**
     * Same flow as nodeAdded, but keeps the given transition info and passes true as the final
     * flag both to generateName and to the summary constructor.
     */
    public NodeSummary nodeRegistered(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, NodeTransitionInfo transitionInfo, String creationUid) {
        LOG.info("Management plane detected nodeRegistered: node="+node+"; location="+location+"; type="+type+"; creationUid="+creationUid);
    
        if (node == null || type == null || location == null) throw new NullPointerException("Must not be null: node="+node+"; type="+type+"; location="+location);

        if (nodes.containsKey(node)) {
            LOG.warning("Notified of node-registered for known node: node=" + node + "; type=" + type+"; location="+location);
        }
        if (downNodes.containsKey(node)) {
            LOG.info("Management plane notified of nodeRegistered for node id that was previously down: node="+node+"; newCreationUid="+creationUid+"; oldCreationId="+downNodes.get(node));
            downNodes.remove(node);
        }
        
        String name = namer.generateName(node, location, type, true);
        NodeSummary nodeSummary = new NodeSummary(node, type, transitionInfo, location, name, creationUid, true);
        nodes.put(node, nodeSummary);

        activityModelMaintainer.nodeAdded(node, location, type);
        eventDispatcher.nodeAdded(node, type);

        return nodeSummary;
    }
    
    /**
     * Sets the final type after an earlier nodeTypeChanging, or directly, and is the step that
     * fires lifecycle events for the change.
     */
    void nodeTypeChanged(NodeId node, Dmn1NodeType type) {
        LOG.info("Management plane detected nodeTypeChanged: node="+node+"; type="+type);

        if (node == null || type == null) throw new NullPointerException("Must not be null: node="+node+"; type="+type);

        Dmn1NodeType oldType;

        NodeSummary newSummary;
        if (nodes.containsKey(node)) {
            NodeSummary old = nodes.get(node);
            oldType = old.getType();
            String name = namer.generateName(node, old.getMontereyActiveLocation(), type, old.isExternal());
            newSummary = new NodeSummary.Builder(old)
                .type(type)
                .name(name)
                .build();
        } else {
            // As in nodeTypeChanging, a down id that is no longer known is ignored, not recreated.
            if (downNodes.containsKey(node)) {
                LOG.info("Management plane ignoring nodeTypeChanged for node believe to be down: node="+node+"; type="+type);
                return;
            } else {
                LOG.warning("Notified of node type change for unknown node: "+node+" of type "+type+"; assuming no location");
            }
            oldType = null;
            String name = namer.generateName(node, MontereyActiveLocationImpl.NULL_LOCATION, type, false);
            String creationUid = null;
            // The cast picks the constructor that takes a NodeTransitionInfo, since a bare null
            // would match more than one overload.
            newSummary = new NodeSummary(node, type, (NodeTransitionInfo)null, MontereyActiveLocationImpl.NULL_LOCATION, name, creationUid, false);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Node type changed: node=" + node + "; type=" + type + "; old=" + oldType);
        }
        
        nodes.put(node, newSummary);

        // A node that becomes SPARE keeps its summary but loses users, its output connection, its
        // LPP-master entry, its own backups, its place in others' backup lists and its segment
        // allocations.
        if (type == Dmn1NodeType.SPARE) {
            usersByNode.remove(node);
            outputConnections.remove(node);
            lppMasters.remove(node);
            nodeBackups.remove(node);
            // Strips the node from other nodes' backup lists. This works here because a node typed
            // here is not in downNodes; for down nodes, nodeRemovedOrDown does the same loop
            // itself.
            noLongerBackup(node);
            
            // Collection views support removal. 
            segmentMediators.values().removeAll(Collections.singleton(node));
        }

        // The maintainer receives the old and new type. The dispatcher receives oldType but reads
        // the current type through getType, which cannot fail here because the summary was stored
        // above.
        activityModelMaintainer.nodeTypeChanged(node, type, oldType);
        eventDispatcher.nodeTypeChanged(node, oldType);
    }
    
    /**
     * Records one source's new target. Listeners are told only when a previous target is given, so
     * a first-time connection updates the map silently.
     */
    void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
        LOG.info("Management plane detected outputConnectionChanged: source="+source+"; oldTarget="+oldTarget+"; newTarget="+newTarget);
        
        if (source == null) throw new NullPointerException("Source must not be null: source="+source+"; target="+newTarget);
        
        // Either end being down drops the event, so connections never point at or from a failed
        // node.
        if (downNodes.containsKey(source) || downNodes.containsKey(newTarget)) {
            LOG.info("Management plane ignoring outputConnectionChanged involving node believe to be down: "+(downNodes.containsKey(source) ? "source-down="+source : "")+(downNodes.containsKey(newTarget) ? "target-down="+newTarget : ""));
            return;
        }

        // Unknown source or target ids only produce warnings; the connection is still stored.
        if (!nodes.containsKey(source)) {
            LOG.warning("Management plane notified of connection from unknown source node: "+source+"->"+newTarget);
        }
        if (!nodes.containsKey(newTarget)) {
            LOG.warning("Management plane notified of connection to unknown target node: "+source+"->"+newTarget);
        }
        // Warns only when the stored target matches neither the new nor the reported old target.
        // With stored A: old A and new B is fine, a repeat with new A is fine, but old C and new B
        // is logged as inconsistent.
        if (((newTarget != null) ? !newTarget.equals(outputConnections.get(source)) : outputConnections.get(source) != null) 
                && ((oldTarget != null) ? !oldTarget.equals(outputConnections.get(source)) : outputConnections.get(source) != null)) {
            LOG.warning("Notified of connection change, inconsistent with previous state: source="+source+"; new="+newTarget+"; reported_old="+oldTarget+"; believed_old="+outputConnections.get(source));
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Output connection changed: node=" + source + "; target=" + newTarget + "; oldTarget=" + outputConnections.get(source));
        }

        // The map is updated before listeners run, so they see the new target.
        outputConnections.put(source, newTarget);

        if (oldTarget != null) {
            activityModelMaintainer.outputConnectionChanged(source, oldTarget, newTarget);
            eventDispatcher.outputConnectionChanged(source, oldTarget, newTarget);
        }
    }
    
    /**
     * Removal and failure share the same cleanup; only nodeDown also records the id in downNodes.
     */
    void nodeRemoved(NodeId node) {
        LOG.info("Management plane detected nodeRemoved: node=" + node);
        nodeRemovedOrDown(node);
    }

    /**
     * The creation uid is read before cleanup deletes the summary, so nodeAdded can later log both
     * the old and new uid for this id.
     */
    void nodeDown(NodeId node) {
        String creationUid = null;
        if (nodes.containsKey(node)) {
            creationUid = nodes.get(node).getCreationUid();
        }
        
        LOG.info("Management plane detected nodeDown: node=" + node+"; creationUid="+creationUid);
        // A null creation uid is saved as the fixed text shown, because ConcurrentHashMap rejects
        // null values; only the key's presence matters to the down checks.
        downNodes.put(node, creationUid != null ? creationUid : "unknown-creation-uid");
        nodeRemovedOrDown(node);
    }
    
    /**
     * Clears every piece of state that refers to the node, both as a source and as a target of
     * connections, backups and segment allocations.
     */
    private void nodeRemovedOrDown(NodeId node) {
        outputConnections.remove(node);
        // Connections from other nodes that pointed at this one are removed through the values
        // iterator, leaving those sources with no target.
        for (Iterator<NodeId> iter = outputConnections.values().iterator(); iter.hasNext(); ) {
            NodeId target = iter.next();
            if (node.equals(target)) {
                iter.remove();
            }
        }
        
        usersByNode.remove(node);
        // Namer, maintainer and listeners are told before the summary is removed, so anything
        // reading this topology during those callbacks still finds the node.
        namer.nodeRemoved(node);
        activityModelMaintainer.nodeRemoved(node);
        eventDispatcher.nodeRemoved(node);
        lppMasters.remove(node);
        nodeBackups.remove(node);
        segmentMediators.values().removeAll(Collections.singleton(node));
        // Strips the node from every other node's backup list. This is done here rather than
        // through noLongerBackup, which returns early if the node is in downNodes.
        for (Map.Entry<NodeId, Collection<NodeId>> entry : nodeBackups.entrySet()) {
            Collection<NodeId> backups = entry.getValue();
            if (backups.contains(node)) {
                nodeBackups.put(entry.getKey(), CollectionsUtils.findExtras(backups, Collections.singleton(node)));
            }
        }
        // Removing the summary last is what makes the node unknown to contains, getType and
        // getNodeSummary.
        nodes.remove(node);
    }
    
    /**
     * Records the new mediator, even for a segment that segmentInfo does not know, which only
     * causes a warning.
     */
    void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
        LOG.info("Management plane detected segmentMoved: segment="+segment+"; old="+oldMediator+"; new="+newMediator);
        
        if (segment == null || newMediator == null) throw new NullPointerException("Segment and mediator must not be null: segment="+segment+"; new="+newMediator);
        
        // Only the new mediator is checked against downNodes; the old one may well be down, since
        // its failure is often why the segment moved.
        if (downNodes.containsKey(newMediator)) {
            LOG.info("Management plane ignoring segmentMoved involving new mediator node believe to be down: segment="+segment+"; new="+newMediator);
            return;
        }
        
        if (!segmentInfo.hasSegment(segment)) {
            LOG.warning("Notified of move for unknown segment="+segment+"; old="+oldMediator+"; new="+newMediator);
        } else {
            // Compares the reported old mediator with the stored one, where null matches a segment
            // with no stored mediator yet, and warns on a mismatch.
            if ((oldMediator != null) ? !oldMediator.equals(segmentMediators.get(segment)) : segmentMediators.get(segment) != null) {
                LOG.warning("Notified of segment move, inconsistent with previous state: segment="+segment+"; new="+newMediator+"; reported_old="+oldMediator+"; believed_old="+segmentMediators.get(segment));
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Segment moved: segment=" + segment + "; mediator=" + newMediator + "; oldMediator=" + oldMediator);
        }
        
        segmentMediators.put(segment, newMediator);

        activityModelMaintainer.segmentMoved(segment, oldMediator, newMediator);
        eventDispatcher.segmentMoved(segment, oldMediator, newMediator);
    }

    /**
     * Registers the segment with segmentInfo first, so later segmentMoved or segmentAllocated
     * calls find it, and reports it to listeners with no mediator.
     */
    void segmentAdded(SegmentSummary segmentSummary) {
        LOG.finer("Segment added: Segment = " + segmentSummary);
        segmentInfo.segmentAdded(segmentSummary);
        activityModelMaintainer.segmentAdded(segmentSummary, null);
        eventDispatcher.segmentAdded(segmentSummary, null);
    }
    
    /**
     * Stricter than segmentMoved: allocations for unknown segments are dropped, and listeners see
     * the change as a move from a null mediator.
     */
    void segmentAllocated(String segment, NodeId mediator) {
        LOG.info("Management plane detected segmentAllocated: segment="+segment+"; mediator="+mediator);

        if (segment == null || mediator == null) throw new NullPointerException("Segment and mediator must not be null: segment="+segment+"; mediator="+mediator);
        
        if (mediator != null && downNodes.containsKey(mediator)) {
            LOG.warning("Management plane ignoring segment-allocated involving new mediator node believe to be down: segment="+segment+"; mediator="+mediator);
            return;
        }
        
        if (!segmentInfo.hasSegment(segment)) {
            LOG.warning("Management plane ignoring segment-allocation for unknown segment: segment="+segment+"; mediator="+mediator);
            return;
        }

        // Reallocating an existing segment is logged at info level if the old mediator is down,
        // since that is expected after a failure, and as a warning otherwise; in both cases it is
        // overwritten.
        if (segmentMediators.containsKey(segment)) {
            NodeId oldMediator = segmentMediators.get(segment);
            if (oldMediator != null && downNodes.containsKey(oldMediator)) {
                LOG.info("Management plane notified of segment-allocation when already exists (presumably due to failure of old mediator): segment="+segment+"; oldMediator="+oldMediator+"; newMediator="+mediator);
            } else {
                LOG.warning("Management plane notified of segment-allocation when already exists: segment="+segment+"; oldMediator="+oldMediator+"; newMediator="+mediator);
            }
        }
        
        segmentMediators.put(segment, mediator);
        activityModelMaintainer.segmentMoved(segment, null, mediator);
        eventDispatcher.segmentMoved(segment, null, mediator);
    }

    /**
     * Records a user as online on a node with its bot flag. Nothing here marks users offline; they
     * leave only when their node becomes SPARE, is removed or goes down.
     */
    public void userOnline(String userId, boolean isBot, NodeId node) {
        if (userId == null || node == null) throw new NullPointerException("User id and node must not be null: userId="+userId+"; isBot="+isBot+"; node="+node);
        
        if (downNodes.containsKey(node)) {
            LOG.info("Management plane ignoring userOnline involving node believe to be down: userId="+userId+"; isBot="+isBot+"; node="+node);
            return;
        }

        Map<String, Boolean> usersOnNode = usersByNode.get(node);
        if (usersOnNode == null) {
            usersOnNode = new ConcurrentHashMap<String, Boolean>();
            usersByNode.put(node, usersOnNode);
        }
        
        // A repeated online message for the same user id logs a warning and then overwrites the
        // stored bot flag.
        if (usersOnNode.containsKey(userId)) {
            LOG.warning("Multiple online messages from same user: node=" + node + "; id=" + userId + "; bot=" + isBot);
        } else {
            LOG.info("Management plane detected user online: node=" + node + "; user=" + userId + "; bot=" + isBot);
        }
        
        usersOnNode.put(userId, isBot);
    }

    /**
     * Passes the report to the maintainer and then to load listeners, unless its source node is
     * down.
     */
    public void workrateReported(WorkrateReport report) {
        if (report == null || report.getSourceNodeAddress() == null) throw new NullPointerException("Workrate report and source must not be null: report="+report+(report != null ? "; source="+report.getSourceNodeAddress() : ""));

        if (downNodes.containsKey(report.getSourceNodeAddress())) {
            LOG.info("Management plane ignoring workrateReported from node believed to be down: source="+report.getSourceNodeAddress()+"; report="+report);
            return;
        }

        // Builds a summary of item types only when FINER is on, e.g.
        // "SegmentLppWorkrateItem(s1=5),OtherItem," where the number is the item's sent request
        // count and a trailing comma is left.
        if (LOG.isLoggable(Level.FINER)) {
            StringBuilder reportTypes = new StringBuilder();
            for (WorkrateItem item : report) {
                String detail = null;
                if (item instanceof SegmentLppWorkrateItem) {
                    SegmentLppWorkrateItem swi = (SegmentLppWorkrateItem) item;
                    detail = swi.getSegment()+"="+swi.getSentRequestCount();
                }
                reportTypes.append(item.getClass().getSimpleName()+(detail != null ? "("+detail+")" : "")+",");
            }
            LOG.finer("Management plane detected workrate report: node="+report.getSourceNodeAddress()+"; types="+reportTypes);
        }

        activityModelMaintainer.workrateReported(report);
        eventDispatcher.workrateReported(report);
    }
    
    /**
     * Same guard and delivery order as workrateReported, with less detail logged.
     */
    public void machineLoadReported(MachineLoadReport report) {
        if (report == null || report.getSourceNodeAddress() == null) throw new NullPointerException("Machine load report and source must not be null: report="+report+(report != null ? "; source="+report.getSourceNodeAddress() : ""));

        if (downNodes.containsKey(report.getSourceNodeAddress())) {
            LOG.info("Management plane ignoring machineLoadReported from node believed to be down: source="+report.getSourceNodeAddress()+"; report="+report);
            return;
        }

        if (LOG.isLoggable(Level.FINER)) {
            LOG.finer("Management plane detected machine load report: node="+report.getSourceNodeAddress());
        }

        activityModelMaintainer.machineLoadReported(report);
        eventDispatcher.machineLoadReported(report);
    }

    /**
     * The dispatcher is exposed so callers can register listeners; events are still driven only by
     * this class's methods.
     */
    CdmControlClientAspects.CdmEventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }
    
    CdmControlClientAspects.NodeListProvider getNodeListProvider() {
        return nodeListProvider;
    }
    
    /**
     * Keeps listener sets per kind and delivers each event to every listener in the calling
     * thread. It also implements the handover and switchover interfaces so the outer class can
     * forward those callbacks.
     */
    private class EventDispatcherImpl implements CdmControlClientAspects.CdmEventDispatcher, CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {
        /**
         * Copy-on-write sets let listeners be added or removed while an event is being delivered,
         * and make adding the same listener twice have no effect.
         */
        private final Collection<CdmControlClientAspects.HandoverListener> handoverListeners = new CopyOnWriteArraySet<CdmControlClientAspects.HandoverListener>();
        private final Collection<CdmControlClientAspects.PoliciesChangeListener> policiesChangeListeners = new CopyOnWriteArraySet<CdmControlClientAspects.PoliciesChangeListener>();
        private final Collection<CdmControlClientAspects.NodeLoadListener> loadListeners = new CopyOnWriteArraySet<CdmControlClientAspects.NodeLoadListener>();
        private final Collection<CdmControlClientAspects.NodeLifecycleListener> nodeLifecycleListeners = new CopyOnWriteArraySet<CdmControlClientAspects.NodeLifecycleListener>();
        private final Collection<CdmControlClientAspects.SegmentChangeListener> segmentChangeListeners = new CopyOnWriteArraySet<CdmControlClientAspects.SegmentChangeListener>();
        private final Collection<CdmControlClientAspects.SwitchoverListener> switchoverListeners = new CopyOnWriteArraySet<CdmControlClientAspects.SwitchoverListener>();
        /**
         * One record object per segment, reused and changed by setNode on each event, so a
         * listener that keeps a record sees its mediator change later.
         */
        private final Map<String, BasicSegmentRecord> segmentRecords = new HashMap<String, BasicSegmentRecord>();

        @Override
        public void addHandoverListener(CdmControlClientAspects.HandoverListener listener) {
            handoverListeners.add(listener);
        }

        @Override
        public void removeHandoverListener(CdmControlClientAspects.HandoverListener listener) {
            handoverListeners.remove(listener);
        }

        public void addPoliciesChangeListener(CdmControlClientAspects.PoliciesChangeListener listener) {
            policiesChangeListeners.add(listener);
        }

        public void removePoliciesChangeListener(CdmControlClientAspects.PoliciesChangeListener listener) {
            policiesChangeListeners.remove(listener);
        }

        @Override
        public void addLoadListener(CdmControlClientAspects.NodeLoadListener listener) {
            loadListeners.add(listener);
        }

        @Override
        public void removeLoadListener(CdmControlClientAspects.NodeLoadListener listener) {
            loadListeners.remove(listener);
        }

        @Override
        public void addNodeLifecycleListener(CdmControlClientAspects.NodeLifecycleListener listener) {
            nodeLifecycleListeners.add(listener);
        }

        @Override
        public void removeNodeLifecycleListener(CdmControlClientAspects.NodeLifecycleListener listener) {
            nodeLifecycleListeners.remove(listener);
        }

        public void addSegmentChangeListener(CdmControlClientAspects.SegmentChangeListener listener) {
            segmentChangeListeners.add(listener);
        }

        public void removeSegmentChangeListener(CdmControlClientAspects.SegmentChangeListener listener) {
            segmentChangeListeners.remove(listener);
        }

        @Override
        public void addSwitchoverListener(CdmControlClientAspects.SwitchoverListener listener) {
            switchoverListeners.add(listener);
        }

        @Override
        public void removeSwitchoverListener(CdmControlClientAspects.SwitchoverListener listener) {
            switchoverListeners.remove(listener);
        }
        /**
         * Each lifecycle listener is told the node was provisioned and, unless it starts as SPARE,
         * also rolled out, in that order per listener.
         */
        void nodeAdded(NodeId node, Dmn1NodeType type) {
            NodeRecord record = nodeListProvider.lookup(node);
            for (CdmControlClientAspects.NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeProvisioned(record);
                if (type != Dmn1NodeType.SPARE) {
                    listener.onNodeRolledOut(record);
                }
            }
        }

        /**
         * Called before the outer class removes the summary, so the lookup runs while the node is
         * still present.
         */
        void nodeRemoved(NodeId node) {
            NodeRecord record = nodeListProvider.lookup(node);
            for (CdmControlClientAspects.NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeReleased(record);
            }
        }

        /**
         * Each listener gets a revert followed, unless the node's current type is SPARE, by a
         * roll-out. The type argument is not used; the type is read from the topology for each
         * listener.
         */
        void nodeTypeChanged(NodeId node, Dmn1NodeType type) {
            NodeRecord record = nodeListProvider.lookup(node);
            for (CdmControlClientAspects.NodeLifecycleListener listener : nodeLifecycleListeners) {
                listener.onNodeReverted(record);
                if (getType(node) != Dmn1NodeType.SPARE) {
                    listener.onNodeRolledOut(record);
                }
            }
        }

        void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
            // not forwarded to listeners
        }

        /**
         * Listeners get the cached record for the segment, updated to the new mediator; the old
         * mediator is not passed on.
         */
        void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
            SegmentRecord segmentRecord = getSegmentRecord(segment, newMediator);
            for (CdmControlClientAspects.SegmentChangeListener listener : segmentChangeListeners) {
                listener.onSegmentChangeMediator(segmentRecord);
            }
        }

        /**
         * A new segment is reported as a one-element array through the same record cache as moves.
         */
        void segmentAdded(SegmentSummary segmentSummary, NodeId mediator) {
            SegmentRecord[] records = {getSegmentRecord(segmentSummary.getUid(), mediator)};
            for (CdmControlClientAspects.SegmentChangeListener listener : segmentChangeListeners) {
                listener.onSegmentsAdded(records);
            }
        }

        /**
         * Load reports are passed on unchanged to every load listener; workrate reports below
         * follow the same path.
         */
        void machineLoadReported(MachineLoadReport report) {
            for (CdmControlClientAspects.NodeLoadListener listener : loadListeners) {
                listener.onMachineLoadReport(report);
            }
        }

        void workrateReported(WorkrateReport report) {
            for (CdmControlClientAspects.NodeLoadListener listener : loadListeners) {
                listener.onWorkrateReport(report);
            }
        }

        /**
         * Creates the cached record on first use of a segment and sets its node each time, so a
         * null mediator clears the node on a reused record.
         */
        private SegmentRecord getSegmentRecord(String segment, NodeId newMediator) {
            BasicSegmentRecord record = segmentRecords.get(segment);
            if (record == null) {
                record = new BasicSegmentRecord(segment);
                segmentRecords.put(segment, record);
            }
            record.setNode(newMediator);
            return record;
        }
        /**
         * The handover methods below only relay each callback to every registered handover
         * listener, with no state kept.
         */
        @Override
        public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
            for (CdmControlClientAspects.HandoverListener listener : handoverListeners) {
                listener.onHandoverStart(transitionId, segmentName, oldMediator, newMediator);
            }
        }

        @Override
        public void onHandoverComplete(String transitionId) {
            for (CdmControlClientAspects.HandoverListener listener : handoverListeners) {
                listener.onHandoverComplete(transitionId);
            }
        }

        @Override
        public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segment, NodeId oldMediator, NodeId newMediator) {
            for (CdmControlClientAspects.HandoverListener listener : handoverListeners) {
                listener.onHandoverSuperseded(transitionId, recoveryTransitionId, segment, oldMediator, newMediator);
            }
        }

        @Override
        public void onHandoverFailure(String transitionId, String reason) {
            for (CdmControlClientAspects.HandoverListener listener : handoverListeners) {
                listener.onHandoverFailure(transitionId, reason);
            }
        }

        /**
         * The switchover methods relay to switchover listeners; the outer class does any
         * bookkeeping before calling them.
         */
        @Override
        public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
            for (CdmControlClientAspects.SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverStart(transitionId, nodeBeingReRouted, oldRouter, newRouter);
            }
        }

        @Override
        public void onSwitchoverComplete(String transitionId) {
            for (CdmControlClientAspects.SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverComplete(transitionId);
            }
        }

        @Override
        public void onSwitchoverFailure(String transitionId, String reason) {
            for (CdmControlClientAspects.SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverFailure(transitionId, reason);
            }
        }

        @Override
        public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
            for (CdmControlClientAspects.SwitchoverListener listener : switchoverListeners) {
                listener.onSwitchoverSuperseded(transitionId, recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
            }
        }

    }
    
    /**
     * A frozen copy of the connection graph, taken from the outer maps once in the constructor.
     */
    private static class TopologySnapshot implements Dmn1Topology {

        private final Map<NodeId, Collection<NodeId>> targets;
        private final Map<NodeId, Collection<NodeId>> inputs;
        
        TopologySnapshot(ManagementNodeObservedTopology impl) {
            Map<NodeId, Collection<NodeId>> targetsMutable = new LinkedHashMap<NodeId, Collection<NodeId>>();
            Map<NodeId, Collection<NodeId>> inputsMutable = new LinkedHashMap<NodeId, Collection<NodeId>>();

            // Each known node gets a target entry and an inputs entry, and each target gains its
            // source as an input. For example, with A->B and C->B, targets are A={B}, B={}, C={B}
            // and inputs of B are {A, C}.
            for (Map.Entry<NodeId, NodeSummary> entry : impl.nodes.entrySet()) {
                NodeId node = entry.getKey();
                NodeId nodeTarget = impl.outputConnections.get(node);
                Collection<NodeId> nodeTargets = (nodeTarget != null) ? Collections.singleton(nodeTarget) : Collections.<NodeId>emptyList();
                targetsMutable.put(node, nodeTargets);
                
                // Skipped if the node already got an entry as an earlier node's target, so inputs
                // recorded then are kept.
                if (!inputsMutable.containsKey(node)) {
                    inputsMutable.put(node, new LinkedHashSet<NodeId>());
                }
                
                if (nodeTarget != null) {
                    // A target that is not itself a known node still gets an inputs entry, but no
                    // targets entry.
                    Collection<NodeId> nodeTargetInputs = inputsMutable.get(nodeTarget);
                    if (nodeTargetInputs == null) {
                        nodeTargetInputs = new LinkedHashSet<NodeId>();
                        inputsMutable.put(nodeTarget, nodeTargetInputs);
                    }
                    nodeTargetInputs.add(node);
                }
            }
            
            // Make inputs unmodifiable, now that constructed
            for (Map.Entry<NodeId, Collection<NodeId>> entry : inputsMutable.entrySet()) {
                // Wrapped only after all nodes are processed, since inputs sets are still being
                // added to while the loop runs.
                entry.setValue(Collections.unmodifiableCollection(entry.getValue()));
            }
            
            targets = Collections.unmodifiableMap(targetsMutable);
            inputs = Collections.unmodifiableMap(inputsMutable);
        }
        
        /**
         * Returns another copy of the already unmodifiable targets map.
         */
        @Override
        public Map<NodeId, Collection<NodeId>> getAllTargets() {
            return CollectionsUtils.unmodifiableCopy(targets);
        }

        @Override
        public Collection<NodeId> getInputsTo(NodeId target) {
            Collection<NodeId> result = inputs.get(target);
            if (result == null) {
                result = Collections.emptySet();
            }
            return result;
        }

        @Override
        public Collection<NodeId> getTargetsOf(NodeId source) {
            Collection<NodeId> result = targets.get(source);
            if (result == null) {
                result = Collections.emptySet();
            }
            return result;
        }
    }

    /**
     * Only segment allocations are dropped; nodes, connections, users and backups remain.
     */
    void undeployed() {
        LOG.info("Management plane notified of undeploying application");
        segmentMediators.clear();
    }

    /**
     * Handover callbacks carry no topology state here and are forwarded unchanged; the next three
     * methods do the same.
     */
    @Override
    public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        eventDispatcher.onHandoverStart(transitionId, segmentName, oldMediator, newMediator);
    }

    @Override
    public void onHandoverComplete(String transitionId) {
        eventDispatcher.onHandoverComplete(transitionId);
    }

    @Override
    public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segment, NodeId oldMediator, NodeId newMediator) {
        eventDispatcher.onHandoverSuperseded(transitionId, recoveryTransitionId, segment, oldMediator, newMediator);
    }

    @Override
    public void onHandoverFailure(String transitionId, String reason) {
        eventDispatcher.onHandoverFailure(transitionId, reason);
    }

    /**
     * Stores the pending switchover so that its completion can later be applied to the connection
     * map.
     */
    @Override
    public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        ActiveSwitchover activeSwitchover = new ActiveSwitchover(transitionId, nodeBeingReRouted, oldRouter, newRouter);
        activeSwitchovers.put(transitionId, activeSwitchover);
        
        eventDispatcher.onSwitchoverStart(transitionId, nodeBeingReRouted, oldRouter, newRouter);
    }

    /**
     * A known switchover with a non-null new router is applied through outputConnectionChanged, so
     * the usual down-node checks and listener notifications apply. Listeners are told of
     * completion even when the id was unknown.
     */
    @Override
    public void onSwitchoverComplete(String transitionId) {
        ActiveSwitchover activeSwitchover = activeSwitchovers.remove(transitionId);
        if (activeSwitchover == null || activeSwitchover.newTarget == null) {
            LOG.warning("Notified of unknown switchover complete (id="+transitionId+")");
        } else {
            outputConnectionChanged(activeSwitchover.node, activeSwitchover.oldTarget, activeSwitchover.newTarget);
        }
        
        eventDispatcher.onSwitchoverComplete(transitionId);
    }

    /**
     * The pending entry is dropped without changing the connection map; the logged value is null
     * if the id was never started.
     */
    @Override
    public void onSwitchoverFailure(String transitionId, String reason) {
        ActiveSwitchover activeSwitchover = activeSwitchovers.remove(transitionId);
        LOG.warning("Switchover failed: "+activeSwitchover);
        
        eventDispatcher.onSwitchoverFailure(transitionId, reason);
    }

    /**
     * The recovery transition replaces the old one, so a later onSwitchoverComplete with the
     * recovery id applies the connection given here.
     */
    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        ActiveSwitchover activeSwitchover = activeSwitchovers.remove(transitionId);
        ActiveSwitchover supersedingSwitchover = new ActiveSwitchover(recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
        LOG.info("Switchover superseded: old="+activeSwitchover+"; new="+supersedingSwitchover);
        activeSwitchovers.put(recoveryTransitionId, supersedingSwitchover);
        
        eventDispatcher.onSwitchoverSuperseded(transitionId, recoveryTransitionId, nodeBeingReRouted, oldRouter, newRouter);
    }
    
    /**
     * Value holder pairing a transition id with the node being rerouted and its old and new
     * targets; used only by the switchover callbacks above.
     */
    private static class ActiveSwitchover {
        final String transitionId;
        final NodeId node;
        final NodeId oldTarget;
        final NodeId newTarget;
        ActiveSwitchover(String transitionId, NodeId node, NodeId oldTarget, NodeId newTarget) {
            this.transitionId = transitionId;
            this.node = node;
            this.oldTarget = oldTarget;
            this.newTarget = newTarget;
        }
        @Override
        public String toString() {
            return "id="+transitionId+"; node="+node+"; old="+oldTarget+"; new="+newTarget;
        }
    }
}
