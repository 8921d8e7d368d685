/*
 * Presents the legacy network-info interface on top of a Dmn1NetworkInfo. Most queries delegate
 * directly, converting between the legacy NodeType and Dmn1NodeType where needed. Some queries
 * copy collections into insertion-ordered sets or lists. Questions about active migrations and
 * transitions go to the TransitionManager. Locked transactions run through the legacy plumber's
 * mutex.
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

/*package*/ class LegacyNetworkInfoAdapter implements LegacyDmn1NetworkInfo {

    private final Dmn1NetworkInfo networkInfo;
    private final LegacyDmn1Plumber plumber;
    /**
     * Not final, but it is assigned only in the constructor.
     */
    private TransitionManager transitionManager;

    public LegacyNetworkInfoAdapter(Dmn1NetworkInfo networkInfo, LegacyDmn1Plumber plumber, TransitionManager transitionManager) {
        this.networkInfo = networkInfo;
        this.plumber = plumber;
        this.transitionManager = transitionManager;
    }
    
    @Override
    public boolean hasActiveMigration(String segment) {
        return transitionManager.hasActiveSegmentMigration(segment);
    }

    @Override
    public boolean hasActiveTransition(NodeId node) {
        return transitionManager.hasActiveTransition(node);
    }

    @Override
    public void runTransactionWithLockOnScope(String reason, Object transactor, MutexScope scopeToLock, Runnable r) {
        // The transactor is turned into a string by concatenation, so a null transactor becomes
        // "null" rather than failing.
        plumber.runWithMutex(reason, ""+transactor, scopeToLock, r);
    }

    @Override
    public Collection<MontereyActiveLocation> getActiveLocations() {
        return networkInfo.getActiveLocations();
    }

    public Collection<NodeId> getAllNodes() {
        return networkInfo.getAllNodes();
    }

    @Override
    public Set<NodeId> getInputsToRouter(NodeId target) {
        // Copies the inputs into a new LinkedHashSet. The caller gets a set of its own that keeps
        // the topology's iteration order.
        return new LinkedHashSet<NodeId>(networkInfo.getTopology().getInputsTo(target));
    }

    @Override
    public NodeId getNodeForTopic(String topic) {
        return networkInfo.getSegmentAllocation(topic);
    }

    @Override
    public Collection<NodeId> getNodesOfType(NodeType legacyType) {
        // Converts the legacy type to the Dmn1NodeType used by networkInfo before querying.
        Dmn1NodeType type = Dmn1NodeType.valueOf(legacyType);
        return networkInfo.getAllOfType(type);
    }

    public List<NodeId> getNodesOfTypeInOrder(NodeType legacyType) {
        // The list order is whatever order getAllOfType iterates in; no sorting is done.
        return new ArrayList<NodeId>(getNodesOfType(legacyType));
    }

    /**
     * The same constant is returned for every node, whatever the argument.
     */
    public String getRollOutInstanceId(NodeId node) {
        // Just need something non-null
        return "dummy rolloutInstanceId";
    }

    public NodeId getTargetRouter(NodeId source) {
        Collection<NodeId> targets = networkInfo.getTopology().getTargetsOf(source);
        // With several targets only the first in iteration order is returned; with none, null is
        // returned.
        return (targets.isEmpty()) ? null : targets.iterator().next();
    }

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
        // Nodes missing from the summaries map yield null instead of a type.
        return (nodeSummary != null) ? nodeSummary.getType().toLegacyType() : null;
    }

	public Collection<NodeId> getBackupsOf(NodeId node) {
		return networkInfo.getBackupsOf(node);
	}

	@Override
	public Map<NodeId, Map<String,Boolean>> getAllUsers() {
		return networkInfo.getAllUsers();
	}
}
