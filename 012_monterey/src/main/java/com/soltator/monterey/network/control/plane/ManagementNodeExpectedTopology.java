/*
 * Keeps a management node's in-memory model of the expected network: the known nodes and their
 * types, the single output target of each node, the mediator holding each segment, backup sets,
 * and the node that is master for each LPP source. Notifications arrive through the
 * package-private expect*, preNodeDown and finishedSegmentMoved methods, which check the notice
 * against current state before changing the concurrent maps. Readers use the
 * ExpectedNetworkTopology methods, which return copies or unmodifiable views. Segment definitions
 * come from the shared ManagementNodeSegmentInfo, while allocations to mediators are held here.
 * preNodeDown must run before expectNodeDown so that a failed node's summary stays readable until
 * clearFailedNodes.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.resilience.lossless.SourceId;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class ManagementNodeExpectedTopology implements ExpectedNetworkTopology {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeExpectedTopology.class);
    
    // Continuously updated
    
    private final Map<NodeId, NodeSummary> nodes = new ConcurrentHashMap<NodeId, NodeSummary>();
    /**
     * Each source has at most one output target, so getTargetsOf yields zero or one node and
     * getInputsTo must scan every entry for matching values.
     */
    private final Map<NodeId, NodeId> outputConnections = new ConcurrentHashMap<NodeId, NodeId>();
    
    /**
     * Segment uid to current mediator; a segment with no entry here counts as unallocated in
     * getUnallocatedSegmentSummaries.
     */
    private final Map<String, NodeId> segmentMediators = new ConcurrentHashMap<String, NodeId>();
    /**
     * The inner sets are plain LinkedHashSets, created by addGuaranteedBackups and then changed in
     * place by the add and remove methods.
     */
    private final Map<NodeId,Set<NodeId>> guaranteedNodeBackups = new ConcurrentHashMap<NodeId, Set<NodeId>>();
    /**
     * Each value is an unmodifiable copy that expectNewSegmentBackupSet replaces whole rather than
     * editing.
     */
    private final Map<NodeId,Set<NodeId>> nodeBackups = new ConcurrentHashMap<NodeId, Set<NodeId>>();
    /**
     * expectLpp refuses a node that is already master of any source, so each node appears here as
     * a value at most once and getLppId can stop at the first match.
     */
    private final Map<SourceId, NodeId> lppMasters = new ConcurrentHashMap<SourceId, NodeId>();
    
    /**
     * Segment uid to the mediator it is leaving; present only between expectSegmentMoving with a
     * non-null old mediator and a matching finishedSegmentMoved.
     */
    private final Map<String, NodeId> segmentsInFlight = new ConcurrentHashMap<String, NodeId>();
    /**
     * Summaries captured by preNodeDown; they outlive the node's removal from nodes until
     * clearFailedNodes empties the map.
     */
    private final Map<NodeId, NodeSummary> failedNodes = new ConcurrentHashMap<NodeId, NodeSummary>();
    
    private final ManagementNodeSegmentInfo segmentInfo;
    
    private final NodeId managerAddress;
    private final NodeId monitorAddress;
    
    public ManagementNodeExpectedTopology(ManagementNodeSegmentInfo segmentInfo, NodeId managerAddress, NodeId monitorAddress) {
        this.segmentInfo = segmentInfo;
        this.managerAddress = managerAddress;
        this.monitorAddress = monitorAddress;
    }

    public NodeId getManagerAddress() {
        return managerAddress;
    }

    public NodeId getMonitorAddress() {
        return monitorAddress;
    }

    @Override
    public Collection<NodeId> getAllLpps() {
        return getAllOfType(Dmn1NodeType.LPP);
    }

    @Override
    public Collection<NodeId> getAllMRs() {
        return getAllOfType(Dmn1NodeType.MR);
    }

    @Override
    public Collection<NodeId> getAllMs() {
        return getAllOfType(Dmn1NodeType.M);
    }
    
    @Override
    public Collection<NodeId> getAllTPs() {
        return getAllOfType(Dmn1NodeType.TP);
    }
    
    @Override
    public Collection<NodeId> getAllBots() {
        return getAllOfType(Dmn1NodeType.SATELLITE_BOT);
    }
    
    @Override
    public Collection<NodeId> getAllSpares() {
        return getAllOfType(Dmn1NodeType.SPARE);
    }
    
    @Override
    public Collection<NodeId> getAllLppBackups() {
        return getAllOfType(Dmn1NodeType.LPP_BACKUP);
    }

    @Override
    public Collection<NodeId> getAllOfType(Dmn1NodeType type) {
        // MR and TP queries also count JMS_BROKER nodes: with a as MR, b as JMS_BROKER and c as M,
        // getAllMRs gives {a, b} and getAllTPs gives {b}, while asking for JMS_BROKER itself gives
        // only {b}.
        Collection<NodeId> result = getAllOfRealType(type);
        if (type == Dmn1NodeType.MR || type == Dmn1NodeType.TP) {
            return CollectionsUtils.union(result, getAllOfRealType(Dmn1NodeType.JMS_BROKER));
        } else {
            return result;
        }
    }
    /**
     * Matches the stored type exactly with no broker widening; the order follows the concurrent
     * map's iteration, not insertion order.
     */
    private Collection<NodeId> getAllOfRealType(Dmn1NodeType type) {
        Collection<NodeId> result = new LinkedHashSet<NodeId>();
        for (Map.Entry<NodeId, NodeSummary> entry : nodes.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                if (entry.getValue().getType() == type) {
                    result.add(entry.getKey());
                }
            }
        }
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public Collection<NodeId> getAllNodes() {
        // Copies the keys first, so nodes added or removed later do not show in the returned
        // collection.
        return Collections.unmodifiableCollection(new ArrayList<NodeId>(nodes.keySet()));
    }
    
    /**
     * All known nodes other than spare-nodes.
     */
    public Collection<NodeId> getAllActiveNodes() {
        return CollectionsUtils.findExtras(nodes.keySet(), getAllSpares());
    }
    
    @Override
    public Map<NodeId, NodeSummary> getNodeSummaries() {
        return Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeSummary>(nodes));
    }

    @Override
    public NodeSummary getNodeSummary(NodeId node) {
        // Falls back to failedNodes, so a node already removed by expectNodeDown still resolves
        // after preNodeDown; it throws only when the node is in neither map.
        NodeSummary result = nodes.get(node);
        if (result == null) {
            result = failedNodes.get(node);
            if (result == null) {
                throw new IllegalArgumentException("Unknown node "+node);
            }
        }
        return result;
    }

    boolean isBelievedUp(NodeId node) {
        // A node flagged by preNodeDown but not yet removed counts as down here, although contains
        // still reports it.
        return nodes.containsKey(node) && !failedNodes.containsKey(node);
    }
    
    @Override
    public boolean contains(NodeId node) {
        // Checks live nodes only: a node held only in failedNodes is not contained, yet
        // getNodeSummary still answers for it.
        return nodes.containsKey(node);
    }

    @Override
    public Dmn1NodeType getType(NodeId node) {
        // Unlike getNodeSummary, an unknown node fails here with a NullPointerException because
        // nothing checks the lookup result.
        return nodes.get(node).getType();
    }
    
    @Override
    public Collection<String> getAllSegments() {
        return segmentInfo.getAllSegments();
    }
    
    @Override
    public Map<String, SegmentSummary> getSegmentSummaries() {
        return segmentInfo.getSegmentSummaries();
    }
    
    @Override
    public SegmentSummary getSegmentSummary(String segment) {
        return segmentInfo.getSegmentSummary(segment);
    }
    
    @Override
    public Map<String,NodeId> getSegmentAllocations() {
        // A read-only view, not a copy, so later allocations and removals show through it.
        return Collections.unmodifiableMap(segmentMediators);
    }
    
    @Override
    public NodeId getSegmentAllocation(String segment) {
        return segmentMediators.get(segment);
    }
    
    @Override
    public Collection<String> getSegmentsAtNode(NodeId node) {
        Collection<String> result = new LinkedHashSet<String>();
        // Values in a ConcurrentHashMap are never null, so equals can be called on each one
        // without a guard.
        for (Map.Entry<String, NodeId> entry : segmentMediators.entrySet()) {
            if (entry.getValue().equals(node)) {
                result.add(entry.getKey()); 
            }
        }
        return result;
    }
   
    @Override
    public Collection<SegmentSummary> getUnallocatedSegmentSummaries() {
        Collection<SegmentSummary> result = new ArrayList<SegmentSummary>();
        // Walks every segment definition and keeps those whose uid has no mediator entry, such as
        // segments freed by expectSegmentLost or a node revert.
        for (SegmentSummary contender : segmentInfo.getSegmentSummaries().values()) {
            if (!segmentMediators.containsKey(contender.getUid())) {
                result.add(contender);
            }
        }
        return result;
    }
    
    @Override
    public Collection<String> getSegmentsInFlight() {
        return CollectionsUtils.unmodifiableCopy(segmentsInFlight.keySet());
    }
    
    @Override
    public NodeId getInFlightSegmentOldMaster(String segment) {
        return segmentsInFlight.get(segment);
    }
    
    @Override
    public Collection<NodeId> getInputsTo(NodeId target) {
        Collection<NodeId> result = new ArrayList<NodeId>();
        for (Map.Entry<NodeId, NodeId> entry : outputConnections.entrySet()) {
            if (target.equals(entry.getValue()))
                result.add(entry.getKey());
        }
        return result;
    }
    
    @Override
    public Collection<NodeId> getTargetsOf(NodeId source) {
        NodeId target = outputConnections.get(source);
        // Yields an empty list when the source has no output connection, otherwise a one-element
        // set.
        return (target != null) ? Collections.singleton(target) : Collections.<NodeId>emptyList();
    }
    
    // Expectation changes
    
    void expectNodeTypeChanging(final NodeId node, final Dmn1NodeType newType) {
        // The guard avoids building the message, which looks the node up twice, when FINE logging
        // is off.
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Canonical topology notified nodeTypeChanged: node="+node+"; type="+newType+"; old="+(nodes.get(node) != null ? nodes.get(node).getType() : null));
        }
        
        NodeSummary old = nodes.get(node);
        if (old == null) {
            throw new IllegalStateException("Notified of node type change for unknown node: "+node+" of new type "+newType);
        }
        
        // The stored summary is replaced by a new one built from the old, with only the type
        // changed.
        NodeSummary newSummary = new NodeSummary.Builder(old)
                .type(newType)
                .build();
         
        nodes.put(node, newSummary);
    }
    
    void expectNodeAdded(final NodeId node, final MontereyActiveLocation location, final Dmn1NodeType type, final String creationUid) {
        LOG.fine("Canonical topology notified nodeAdded: node="+node+"; location="+location+"; type="+type+"; creationUid="+creationUid);
        
        // All three are checked before any state changes, so a rejected call leaves the model
        // untouched.
        if (node == null || type == null || location == null) {
            throw new NullPointerException("Must not be null: node="+node+"; type="+type+"; location="+location);
        }
        if (nodes.containsKey(node)) {
            throw new IllegalStateException("Notified of node-added for known node: node="+node+"; type="+type+"; location="+location+"; existing="+nodes.get(node));
        }
        
        // expectNodeAdded and expectNodeRegistered store the same summary except for the final
        // constructor argument, false here and true there.
        nodes.put(node, new NodeSummary(node, type, location, "dummyname", creationUid, false));
    }
    
    void expectNodeRegistered(final NodeId node, final MontereyActiveLocation location, final Dmn1NodeType type, final String creationUid) {
        LOG.fine("Canonical topology notified nodeRegistered: node="+node+"; location="+location+"; type="+type+"; creationUid="+creationUid);
        
        if (node == null || type == null || location == null) {
            throw new NullPointerException("Must not be null: node="+node+"; type="+type+"; location="+location);
        }
        if (nodes.containsKey(node)) {
            throw new IllegalStateException("Notified of node-added for known node: node="+node+"; type="+type+"; location="+location+"; existing="+nodes.get(node));
        }
        
        nodes.put(node, new NodeSummary(node, type, location, "dummyname", creationUid, true));
    }
    
     void expectOutputConnectionChanging(final NodeId source, final NodeId oldTarget, final NodeId newTarget) {
        LOG.fine("Canonical topology notified outputConnectionChanged: source="+source+"; oldTarget="+oldTarget+"; newTarget="+newTarget+"; actualOldTarget="+outputConnections.get(source));
        
        if (source == null) {
            throw new NullPointerException("Source must not be null: source="+source+"; target="+newTarget);
        }
        if (!nodes.containsKey(source)) {
            throw new IllegalStateException("Notified of connection from unknown source node: "+source+"->"+newTarget);
        }
        // ConcurrentHashMap.containsKey rejects null, so a null newTarget fails here with a
        // NullPointerException.
        if (!nodes.containsKey(newTarget)) {
            throw new IllegalStateException("Notified of connection to unknown target node: "+source+"->"+newTarget);
        }
        // A mismatched old target is only warned about and the new target is stored anyway: with
        // a->b stored and a call of old=c, new=d, the warning is logged and a->d is kept. No entry
        // and a null old target raises no warning.
        if (outputConnections.containsKey(source) ? !outputConnections.get(source).equals(oldTarget) : (oldTarget != null)) {
            LOG.warning("Notified of connection change, with incorrect old target: "+source+"->"+newTarget+"; suggestedOld="+oldTarget+"; actualOld="+outputConnections.get(source));
        }
        
        outputConnections.put(source, newTarget);
    }
     
    /**
     * The node stays in nodes as SPARE; its output link, backup set, guaranteed backups, LPP
     * mastership, place in other nodes' guaranteed sets and segment allocations are cleared. An
     * unknown node throws from the type change only after its output connection has already been
     * removed.
     */
    void expectNodeReverting(final NodeId node) {
        LOG.fine("Canonical topology notified nodeReverting: node="+node);
        
        // Update Worker(s)
        outputConnections.remove(node);
        
        // Update Node status
        expectNodeTypeChanging(node, Dmn1NodeType.SPARE);
        nodeBackups.remove(node);
        guaranteedNodeBackups.remove(node);
        // Removes every entry whose value is this node, whichever source it was master for.
        lppMasters.values().removeAll(Collections.singleton(node));
        removeGuranteedSegmentBackup(node);
        
        // Update Mediator(s)
        Collection<String> segmentsAtNode = getSegmentsAtNode(node);
        if (segmentsAtNode.size() > 0) {
            // The type has already been set to SPARE, so the reverting node itself is not counted
            // among the remaining mediators.
            if (getAllMs().isEmpty()) {
                // Expected when no mediators remain, so only logged at info level
                LOG.info("No mediators; losing segments: node="+node+"; segments="+segmentsAtNode);
            } else {
                LOG.warning("Segments lost on node-revert: node="+node+"; segments="+segmentsAtNode);
            }
        }
        for (String segment : segmentsAtNode) {
            segmentMediators.remove(segment);
        }
    }
    
    /**
     * Unlike a revert, the node leaves nodes entirely and its segments are released, so they
     * appear unallocated afterwards.
     */
    void expectNodeRemoving(final NodeId node) {
        LOG.fine("Canonical topology notified nodeRemoved: node="+node);
        
        expectNodeRemovedOrDown(node);
        
        // Update Mediator(s)
        Collection<String> segmentsAtNode = getSegmentsAtNode(node);
        if (segmentsAtNode.size() > 0) {
            LOG.info("Segments lost on node-revert: node="+node+"; segments="+segmentsAtNode);
        }
        for (String segment : segmentsAtNode) {
            segmentMediators.remove(segment);
        }
    }
    
    /**
     * Must run before expectNodeDown; once the node is gone from nodes there is nothing left to
     * copy into failedNodes. Unknown nodes are ignored.
     */
    void preNodeDown(final NodeId node) {
        LOG.fine("Canonical topology notified preNodeDown: node="+node);
        if (nodes.containsKey(node)) {
            failedNodes.put(node, nodes.get(node));
        }
    }
    
    void expectNodeDown(final NodeId node) {
        LOG.fine("Canonical topology notified nodeDown: node="+node);
        expectNodeRemovedOrDown(node);
    }
    
    /**
     * Shared cleanup for removal and down; it leaves segmentMediators alone, so after
     * expectNodeDown the node's segments remain allocated to it.
     */
    private void expectNodeRemovedOrDown(final NodeId node) {
        // Update Worker(s)
        outputConnections.remove(node);
        
        // Update Node status
        nodes.remove(node);
        nodeBackups.remove(node);
        lppMasters.values().removeAll(Collections.singleton(node));
        removeGuranteedSegmentBackup(node);
    }
    
    void expectSegmentLost(final String segment, final NodeId oldMediator) {
        LOG.fine("Canonical topology notified segmentLost: segment="+segment+"; old="+oldMediator);
        
        if (!segmentInfo.hasSegment(segment)) {
            throw new IllegalStateException("Notified of loss for unknown segment="+segment+"; old="+oldMediator);
        }
        // The reported old mediator must equal the believed one, and two nulls also agree:
        // believed m1 with reported m2 throws and changes nothing.
        if (oldMediator != null ? !oldMediator.equals(segmentMediators.get(segment)) : segmentMediators.get(segment) != null) {
            throw new IllegalStateException("Notified of segment loss, inconsistent with previous state: segment="+segment+"; reported_old="+oldMediator+"; believed_old="+segmentMediators.get(segment));
        }
        
        segmentMediators.remove(segment);
    }
    
    void expectSegmentMoving(final String segment, final NodeId oldMediator, final NodeId newMediator) {
        LOG.fine("Canonical topology notified segmentMoving: segment="+segment+"; old="+oldMediator+"; new="+newMediator+"; actualOld="+segmentMediators.get(segment));
        
        if (!segmentInfo.hasSegment(segment)) {
            throw new IllegalStateException("Notified of move for unknown segment="+segment+"; old="+oldMediator+"; new="+newMediator);
        }
        if (oldMediator != null ? !oldMediator.equals(segmentMediators.get(segment)) : segmentMediators.get(segment) != null) {
            throw new IllegalStateException("Notified of segment move, inconsistent with previous state: segment="+segment+"; new="+newMediator+"; reported_old="+oldMediator+"; believed_old="+segmentMediators.get(segment));
        }
        
        // The old master is kept so getInFlightSegmentOldMaster can answer until
        // finishedSegmentMoved clears it. An allocation from null records no old master, since a
        // ConcurrentHashMap cannot hold a null value.
        if (oldMediator != null) {
            segmentsInFlight.put(segment, oldMediator);
        }
        segmentMediators.put(segment, newMediator);
    }
    
    /**
     * No old-mediator check is made, so any existing allocation is overwritten; a null mediator
     * makes the put throw a NullPointerException.
     */
    void expectSegmentAllocation(final String segment, final NodeId mediator) {
        LOG.fine("Canonical topology notified segmentAllocation: segment="+segment+"; mediator="+mediator);
        
        if (!segmentInfo.hasSegment(segment)) {
            throw new IllegalStateException("Notified of segment-allocation for unknown segment: segment="+segment+"; newMediator="+mediator);
        }
        
        segmentMediators.put(segment, mediator);
    }
    
    void finishedSegmentMoved(final String segment, final NodeId newMediator) {
        LOG.fine("Canonical topology notified finishedSegmentMoved: segment="+segment+"; new="+newMediator+"; actualOld="+segmentMediators.get(segment));
        
        if (!segmentInfo.hasSegment(segment)) {
            throw new IllegalStateException("Notified of finished-move for unknown segment="+segment+"; new="+newMediator);
        }
        
        // The in-flight record is cleared only when the named mediator holds the segment now;
        // otherwise the call warns and leaves the old master recorded. A null newMediator throws a
        // NullPointerException.
        if (!newMediator.equals(segmentMediators.get(segment))) {
            LOG.warning("Notified of finished-move for non-matching mediator: segment="+segment+"; suggested-new="+newMediator+"; expected-new="+segmentMediators.get(segment));
            return;
        }
        
        segmentsInFlight.remove(segment);
    }
    
    /**
     * Only segment allocations are cleared; nodes, connections, backups, LPP masters and in-flight
     * records are kept.
     */
    void undeployed() {
        LOG.fine("Canonical topology notified undeployed");
        
        segmentMediators.clear();
    }

    @Override
    public Set<NodeId> getBackupNodesFor(NodeId node) {
        // Uses contains, so a node held only in failedNodes is rejected as unknown.
        if (!contains(node)) {
            throw new IllegalArgumentException("Unknown node "+node);
        }
        Set<NodeId> result = nodeBackups.get(node);
        return result != null ? result : Collections.<NodeId>emptySet();
    }

    /* Computed/manipulated internally */
    Set<NodeId> getPromotableBackupNodesFor(NodeId node) {
        // The caller receives the stored set itself, not a copy, so later add and remove calls
        // show through it.
        if (!guaranteedNodeBackups.containsKey(node)) {
            return Collections.emptySet();
        }
        Set<NodeId> result = guaranteedNodeBackups.get(node);
        return result != null ? result : Collections.<NodeId>emptySet();
    }

    /**
     * Reverse lookup over nodeBackups: with a backed by {b, c} and d backed by {b}, asking for b
     * gives {a, d}.
     */
    Set<NodeId> getNodesBackedUpAt(NodeId node) {
        Set<NodeId> result = new LinkedHashSet<NodeId>();
        
        for (Map.Entry<NodeId,Set<NodeId>> entry : nodeBackups.entrySet()) {
            if (entry.getValue().contains(node)) {
                result.add(entry.getKey());
            }
        }
        
        return Collections.unmodifiableSet(result);
    }

    void addGuaranteedBackups(NodeId node, Collection<NodeId> backups) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Canonical topology notified addGuaranteedBackups: node="+node+"; newBackups="+backups+"; existing="+guaranteedNodeBackups.get(node));
        }
        // The set is created on first use; because it is a set, adding the same backup twice keeps
        // one entry.
        Set<NodeId> guaranteedBackups = guaranteedNodeBackups.get(node);
        if (guaranteedBackups == null) {
            guaranteedBackups = new LinkedHashSet<NodeId>();
            guaranteedNodeBackups.put(node, guaranteedBackups);
        }
        guaranteedBackups.addAll(backups);
    }
    
    void removeGuaranteedBackups(NodeId node, Collection<NodeId> backups) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Canonical topology notified removeGuaranteedBackups: node="+node+"; removedBackups="+backups+"; existing="+guaranteedNodeBackups.get(node));
        }
        // With no set recorded there is nothing to remove, and the call returns quietly.
        Set<NodeId> guaranteedBackups = guaranteedNodeBackups.get(node);
        if (guaranteedBackups != null) {
            guaranteedBackups.removeAll(backups);
        }
    }
    
    /**
     * Removes the node from every master's guaranteed set; any entry keyed by the node itself is
     * left in place.
     */
    void removeGuranteedSegmentBackup(NodeId node) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Canonical topology notified removeGuranteedSegmentBackup: node="+node);
        }
        for (Set<NodeId> backups : guaranteedNodeBackups.values()) {
            backups.remove(node);
        }
    }
    
    void expectNewSegmentBackupSet(NodeId node, Set<NodeId> providedBackups) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Canonical topology notified expectNewSegmentBackupSet: node="+node+"; newBackups="+providedBackups+"; oldBackups="+nodeBackups.get(node));
        }
        
        if (node == null || providedBackups == null || providedBackups.contains(null)) {
            throw new NullPointerException("Must not be null: node="+node+"; newBackups="+providedBackups);
        }
        
        // Copied before the checks, so the checks and the stored value see the same contents
        // whatever the caller later does to its own set.
        Set<NodeId> newBackups = CollectionsUtils.unmodifiableCopy(providedBackups);
        
        if (!nodes.containsKey(node)) {
            throw new IllegalStateException("Notified of segment backups changed for unknown node: "+node+"; backups="+newBackups);
        }
        if (!nodes.keySet().containsAll(newBackups)) {
            throw new IllegalStateException("Notified of segment backups changed with unknown backup nodes: node="+node+"; backups="+newBackups+"; unknown="+CollectionsUtils.findExtras(newBackups, nodes.keySet()));
        }
        // A node cannot back itself up: node a with backups {a, b} throws, and the previous backup
        // set stays.
        if (newBackups.contains(node)) {
            throw new IllegalStateException("Notified of segment backups, where backup set contains master: node="+node+"; backups="+newBackups);
        }
        
        nodeBackups.put(node, newBackups);
    }

    void expectLpp(SourceId lppId, NodeId node) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Canonical topology notified expectLpp: node="+node+"; lppId="+lppId+"; previousNode="+lppMasters.get(lppId));
        }
        // Rejects a node that is already master of any source, even the same one: with {s1 -> n1},
        // expectLpp(s1, n1) throws, while expectLpp(s1, n2) replaces n1.
        if (lppMasters.values().contains(node)) {
            throw new IllegalStateException("LPP is already master: node="+node+"; lppId="+lppId+"; existingIds="+lppMasters+"; previousNode="+lppMasters.get(lppId));
        }
        lppMasters.put(lppId, node);
    }

    @Override
    public SourceId getLppId(NodeId node) {
        // Returns the first source mastered by the node, or null if it masters none.
        for (Map.Entry<SourceId, NodeId> entry : lppMasters.entrySet()) {
            if (node.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public Map<SourceId, NodeId> getLppIds() {
        // A live read-only view, so later expectLpp calls and removals show through it.
        return Collections.unmodifiableMap(lppMasters);
    }   
    
    /**
     * After this call getNodeSummary throws for nodes that were held only in failedNodes.
     */
    void clearFailedNodes() {
        failedNodes.clear();
    }
}
