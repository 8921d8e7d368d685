/*
 * Adapts the newer Dmn1NetworkInfo view, a TransitionManager and a LegacyDmn1Plumber to the
 * LegacyDmn1NetworkInfo interface, so code written against topic and legacy node-type vocabulary
 * can read the current network. Most methods delegate directly. The rest convert types (legacy
 * NodeType to Dmn1NodeType and back), copy collections into ordered sets or lists, or pick a
 * single router from a topology lookup. Migration and transition queries go to the
 * TransitionManager, and locking goes to the plumber.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.LegacyDmn1NetworkInfo;
import com.soltator.monterey.network.control.legacy.LegacyDmn1Plumber;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LegacyNetworkInfoAdapter implements LegacyDmn1NetworkInfo {

    private final Dmn1NetworkInfo networkInfo;
    private final LegacyDmn1Plumber plumber;

    private TransitionManager transitionManager;
    
    public LegacyNetworkInfoAdapter(Dmn1NetworkInfo networkInfo, LegacyDmn1Plumber plumber, TransitionManager transitionManager) {
        this.networkInfo = networkInfo;
        this.plumber = plumber;
        this.transitionManager = transitionManager;
    }
    
    @Override
    public boolean hasActiveMigration(String topic) {
        return transitionManager.hasActiveSegmentMigration(topic);
    }

    @Override
    public boolean hasActiveTransition(NodeId node) {
        return transitionManager.hasActiveTransition(node);
    }
    
    @Override
    public void runTransactionWithLockOnScope(String context, Object transactionScopeKey, MutexScope scopeToLock, Runnable transaction) {
        // The scope key becomes a string by concatenation, so a null key becomes the text "null"
        // and any other object is passed on as its toString value.
        plumber.runWithMutex(context, ""+transactionScopeKey, scopeToLock, transaction);
    }
    
    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return networkInfo.getActiveLocations();
    }
    
    @Override
    public Collection<NodeId> getAllNodes() {
        return networkInfo.getAllNodes();
    }

    @Override
    public Set<NodeId> getInputsToRouter(NodeId router) {
        // Copied into a LinkedHashSet, which keeps the order the topology returned and drops
        // duplicates; the caller gets its own set.
        return new LinkedHashSet<NodeId>(networkInfo.getTopology().getInputsTo(router));
    }

    @Override
    public NodeId getNodeForTopic(String topic) {
        return networkInfo.getSegmentAllocation(topic);
    }


    @Override
    public Collection<NodeId> getNodesOfType(NodeType legacyType) {
        Dmn1NodeType type = Dmn1NodeType.valueOf(legacyType);
        return networkInfo.getAllOfType(type);
    }
    
    @Override
    public List<NodeId> getNodesOfTypeInOrder(NodeType legacyType) {
        // The order is the iteration order of the collection from getAllOfType; nothing is sorted
        // here.
        return new ArrayList<NodeId>(getNodesOfType(legacyType));
    }
        
    @Override
    public String getRollOutInstanceId(NodeId input) {
        return "dummy rolloutInstanceId";
    }

    @Override
    public NodeId getTargetRouter(NodeId input) {
        Collection<NodeId> targets = networkInfo.getTopology().getTargetsOf(input);
        // When the topology lists several targets, only the first in iteration order is returned.
        // No targets gives null.
        return (targets.isEmpty()) ? null : targets.iterator().next();
    }
    
    @Override
    public Set<String> getTopics() {
        return new LinkedHashSet<String>(networkInfo.getAllSegments());
    }

    @Override
    public Collection<String> getTopicsAtNode(NodeId node) {
        return networkInfo.getSegmentsAtNode(node);
    }

    @Override
    public NodeType getType(NodeId node) {
        NodeSummary nodeSummary = networkInfo.getNodeSummaries().get(node);
        // A node with no summary in the map yields null rather than an exception.
        return nodeSummary != null ? nodeSummary.getType().toLegacyType() : null;
    }

    @Override
    public Collection<NodeId> getBackupsOf(NodeId node) {
        return networkInfo.getBackupsOf(node);
    }

    @Override
    public Map<NodeId, Map<String, Boolean>> getAllUsers() {
        return networkInfo.getAllUsers();
    }
}
