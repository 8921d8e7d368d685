/*
 * Keeps a control-plane activity model in step with the network that a
 * ManagementNodeObservedTopology reports. Node lifecycle calls and workrate and machine-load
 * reports are passed to a CdmGlobalNodeGroupActivityModelSet. Handover and switchover callbacks
 * record segment and route transitions in that same model. The model asks about topology through
 * the inner adapter, which answers from the observed topology. A node record is created once per
 * node id and then reused, so nodeAdded or expectedAddition must run for a node before
 * nodeRemoved, nodeTypeChanged or expectedRemoval, which otherwise throw.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.stats.NodeActivityModel;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1ActivityInfo;
import com.soltator.monterey.network.control.api.Dmn1NetworkInfo;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.stats.CdmGlobalNodeGroupActivityModelSet;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.Loggers;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.WorkInProgressException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registered as both handover and switchover listener, so transition events reach the model
 * through the callbacks at the end of the class.
 */
class ActivityModelMaintainer implements CdmControlClientAspects.HandoverListener, CdmControlClientAspects.SwitchoverListener {

	private static final Logger LOG = Loggers.getLogger(ActivityModelMaintainer.class);
	
	/**
	 * Records are added only by getOrCreateNodeRecord and never removed here, so a released node
	 * keeps its record and gets it back if the same id is added again.
	 */
	private final Map<NodeId, NodeRecord> nodeRecords = new ConcurrentHashMap<NodeId, NodeRecord>();
	private final Dmn1NetworkInfo networkInfo;
	private final CdmGlobalNodeGroupActivityModelSet activityModel;
	
	/**
	 * The adapter is attached to the model so that topology questions from the model are answered
	 * from this observed topology.
	 */
	ActivityModelMaintainer(ManagementNodeObservedTopology networkInfo) {
		networkInfo.getEventDispatcher().addHandoverListener(this);
		networkInfo.getEventDispatcher().addSwitchoverListener(this);
		
		this.networkInfo = networkInfo;
		activityModel = new CdmGlobalNodeGroupActivityModelSet("ControlPlane");
		activityModel.setCdmNetworkInfo(new CdmNetworkInfoAdapter());
	}
	
	public CdmGlobalNodeGroupActivityModelSet getModel() {
		return activityModel;
	}
	
	/**
	 * Returns null when the predicted behaviour holds no activity for the node, for example before
	 * any report has arrived for it.
	 */
	public MachineLoadReport getMachineLoadReport(NodeId node) {
		NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(node);
		return (activity != null) ? activity.getMachineLoad() : null;
	}
	
	public WorkrateReport getWorkrateReport(NodeId node) {
		NodeActivityModel activity = activityModel.getGroupBehaviourPredicted().getActivity(node);
		WorkrateReport result = (activity != null) ? activity.getNodeWorkrate() : null;
		return result;
	}
	
	/**
	 * Copies the predicted activity into a LinkedHashMap, keeping the model's iteration order, and
	 * wraps it read-only; later model changes do not alter the returned map.
	 */
	public Map<NodeId, WorkrateReport> getAllWorkrateReports() {
		Map<NodeId, ? extends NodeActivityModel> activities = activityModel.getGroupBehaviourPredicted().getAllActivity();
		Map<NodeId, WorkrateReport> result = new LinkedHashMap<NodeId, WorkrateReport>();
		for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getNodeWorkrate());
		}
		return Collections.unmodifiableMap(result);
	}
	
	public Map<NodeId, MachineLoadReport> getAllMachineLoadReports() {
		Map<NodeId, ? extends NodeActivityModel> activities = activityModel.getGroupBehaviourPredicted().getAllActivity();
		Map<NodeId, MachineLoadReport> result = new LinkedHashMap<NodeId, MachineLoadReport>();
		for (Map.Entry<NodeId, ? extends NodeActivityModel> entry : activities.entrySet()) {
			result.put(entry.getKey(), entry.getValue().getMachineLoad());
		}
		return Collections.unmodifiableMap(result);
	}
	
	/**
	 * Each call adds a new sub group to the model. The returned summariser reads the sub group's
	 * predicted behaviour afresh on every call rather than holding a snapshot.
	 */
	public Dmn1ActivityInfo.NodeGroupActivitySummariser getGroupSummariser(String name, Filter<NodeRecord> nodeFilter) {
		final NodeGroupActivityModelSet subGroup = activityModel.addSubGroup(name, nodeFilter);
		return new Dmn1ActivityInfo.NodeGroupActivitySummariser() {
			@Override
			public int getNodeCount() {
				return subGroup.getGroupBehaviourPredicted().getNodes().size();
			}
			@Override
			public Collection<NodeId> getNodes() {
				// Builds a new list of addresses on every call, so callers can change it freely.
				Collection<NodeRecord> nodeRecords = subGroup.getGroupBehaviourPredicted().getNodes();
				Collection<NodeId> nodes = new ArrayList<NodeId>();
				for (NodeRecord nodeRecord : nodeRecords) {
					nodes.add(nodeRecord.getAddress());
				}
				return nodes;
			}
			@Override
			public double getTotalMsgsPerSecInbound() {
				return subGroup.getGroupBehaviourPredicted().getMsgsPerSecInbound().getCount();
			}
			@Override
			public double getMaxCommsQueueLength() {
				return subGroup.getGroupBehaviourPredicted().getCommsQueueLength().getMax();
			}
			@Override
			public double getAverageMsgsPerSecInbound() {
				return subGroup.getGroupBehaviourPredicted().getMsgsPerSecInbound().getAverage();
			}
			@Override
			public double getAveageMachineLoad() {
				return subGroup.getGroupBehaviourPredicted().getMachineLoad().getAverage();
			}
		};
	}
	
	/**
	 * Throws IllegalStateException if the node was never added or expected.
	 */
	void nodeRemoved(NodeId node) {
		activityModel.onNodeReleased(getNodeRecord(node));
	}
	
	/**
	 * If a record already exists, for example from expectedAddition, it is reused and the location
	 * and type given here are ignored.
	 */
	void nodeAdded(NodeId node, MontereyActiveLocation location, Dmn1NodeType type) {
		NodeRecord nodeRecord = getOrCreateNodeRecord(node, "my node name", location, type);
		activityModel.onNodeProvisioned(nodeRecord);
	}
	
	/**
	 * The record's type is updated before the model is told. Tracing the branches: MEDIATOR to
	 * SPARE releases only; null to MEDIATOR rolls out only; MEDIATOR to LPP releases and then
	 * rolls out; SPARE to SPARE takes the else branch and rolls out without a release.
	 */
	void nodeTypeChanged(NodeId node, Dmn1NodeType type, Dmn1NodeType oldType) {
		NodeRecord nodeRecord = getNodeRecord(node);
		// Throws IllegalStateException, via getNodeRecord, for an unknown node before any model
		// change.
		nodeRecord.setNodeType(type.toLegacyType());
		if (type == Dmn1NodeType.SPARE && type != oldType) {
			activityModel.onNodeReleased(nodeRecord);
		} else {
			if (oldType != null && oldType != Dmn1NodeType.SPARE) {
				activityModel.onNodeReleased(nodeRecord);
			}
			activityModel.onNodeRolledOut(nodeRecord);
		}
	}
	
	void outputConnectionChanged(NodeId source, NodeId oldTarget, NodeId newTarget) {
	}
	
	void segmentMoved(String segment, NodeId oldMediator, NodeId newMediator) {
	}
	
	void segmentAdded(SegmentSummary segmentSummary, NodeId mediator) {
	}
	
	void workrateReported(WorkrateReport report) {
		activityModel.onWorkrateReport(report);
	}
	
	void machineLoadReported(MachineLoadReport report) {
		activityModel.onMachineLoadReport(report);
	}

	
	/**
	 * Creates the record ahead of time, so the later nodeAdded for this node finds and reuses it.
	 */
	void expectedAddition(NodeId node, MontereyActiveLocation location, Dmn1NodeType type) {
		NodeRecord nodeRecord = getOrCreateNodeRecord(node, "my node name", location, type);
		activityModel.adjustForExpectedAddition(nodeRecord);
	}
	
	/**
	 * Unlike expectedAddition, this needs the node to be known already.
	 */
	void expectedRemoval(NodeId node) {
		activityModel.adjustForExpectedRemoval(getNodeRecord(node));
	}
	
	/**
	 * Synchronizes on the map, even though it is concurrent, so that a lookup cannot interleave
	 * with the check-then-put in getOrCreateNodeRecord.
	 */
	private NodeRecord getNodeRecord(NodeId node) {
		synchronized (nodeRecords) {
			NodeRecord nodeRecord = nodeRecords.get(node);
			if (nodeRecord == null) {
				throw new IllegalStateException("Unknown node: "+node);
			}
			return nodeRecord;
		}
	}

	/**
	 * The lock makes the check and the put one step, so two callers for the same node always get
	 * the same record.
	 */
	private NodeRecord getOrCreateNodeRecord(NodeId node, String name, MontereyActiveLocation location, Dmn1NodeType type) {
		synchronized (nodeRecords) {
			NodeRecord nodeRecord = nodeRecords.get(node);
			if (nodeRecord == null) {
				nodeRecord = new NodeRecord("<unknown creation id>", name, node, location);
				nodeRecord.setNodeType(type.toLegacyType());
				nodeRecords.put(node, nodeRecord);
			}
			return nodeRecord;
		}
	}
	
	/**
	 * Answers the model's legacy topology queries from the observed topology, translating segments
	 * to topics and node types to the matching node lists.
	 */
	private class CdmNetworkInfoAdapter implements LegacyCdmNetworkInfo {
		public Collection<NodeId> getAllNodes() {
			// TODO what about NATed nodes?
			return networkInfo.getAllNodes();
		}
		public Set<NodeId> getInputsToRouter(NodeId sourceNodeId) {
			// Copied into a LinkedHashSet, so the caller gets its own set in the topology's order.
			return new LinkedHashSet<NodeId>(networkInfo.getTopology().getInputsTo(sourceNodeId));
		}
		public NodeId getNodeForTopic(String topic) {
			return networkInfo.getSegmentAllocation(topic);
		}
		/**
		 * Checks run in a fixed order and the first match wins; a type that matches none of them
		 * throws IllegalArgumentException.
		 */
		public Collection<NodeId> getNodesOfType(NodeType t) {
			if (Dmn1NodeTypes.isSpare(t)) return networkInfo.getAllSpares();
			if (Dmn1NodeTypes.isLpp(t)) return networkInfo.getAllLpps();
			if (Dmn1NodeTypes.isMRouter(t)) return networkInfo.getAllMRs();
			if (Dmn1NodeTypes.isMediator(t)) return networkInfo.getAllMs();
			if (Dmn1NodeTypes.isTProxy(t)) return networkInfo.getAllTPs();
			if (Dmn1NodeTypes.isSatelliteLpp(t)) return networkInfo.getAllBots();
			throw new IllegalArgumentException("Unexpected node type: "+t);
		}
		/**
		 * The order is whatever the collection from getNodesOfType iterates in.
		 */
		public List<NodeId> getNodesOfTypeInOrder(NodeType t) {
			return new ArrayList<NodeId>(getNodesOfType(t));
		}
		public String getRollOutInstanceId(NodeId node) {
			NodeSummary nodeSummary = networkInfo.getNodeSummaries().get(node);
			if (nodeSummary != null && nodeSummary.getType() == Dmn1NodeType.SPARE) {
				return "unknown node "+node;
			} else {
				return "dummy rollout instance id for "+node;
			}
		}
		/**
		 * Takes the first target the topology returns, or null when the node has none.
		 */
		public NodeId getTargetRouter(NodeId actorNodeId) {
			Collection<NodeId> targets = networkInfo.getTopology().getTargetsOf(actorNodeId); 
			return targets.isEmpty() ? null : targets.iterator().next();
		}
		public Set<String> getTopics() {
			return new LinkedHashSet<String>(networkInfo.getAllSegments()); 
		}
		public Collection<String> getTopicsAtNode(NodeId node) {
			return networkInfo.getSegmentsAtNode(node);
		}
	}

	@Override
	public void onHandoverComplete(String transitionId) {
		// The level check avoids building the log string when FINE is off.
		if (LOG.isLoggable(Level.FINE)) LOG.fine("onHandoverComplete(id="+transitionId+")");
		activityModel.adjustForSegmentTransitionCompleted(transitionId);
	}

	@Override
	public void onHandoverStart(String transitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
		if (LOG.isLoggable(Level.FINE)) LOG.fine("onHandoverStart(id="+transitionId+", segment="+segmentName+", old="+oldMediator+", new="+newMediator+")");
		// The transition id passed here is the one onHandoverComplete later uses to close the same
		// transition.
		activityModel.adjustForSegmentTransitionBegin(segmentName, oldMediator, newMediator, transitionId);
	}

	@Override
	public void onHandoverFailure(String transitionId, String reason) {
		// Only logged; the model gets no adjustment for the failed transition here.
		LOG.info("onHandoverFailure(id="+transitionId+")");
	}

	@Override
	public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
		new WorkInProgressException();
	}

	@Override
	public void onSwitchoverStart(String transitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
		if (LOG.isLoggable(Level.FINE)) LOG.fine("onSwitchoverStart(id="+transitionId+", node="+nodeBeingReRouted+", old="+oldRouter+", new="+newRouter+")");
		// With no new router, no route transition is begun in the model, although
		// onSwitchoverComplete still passes its id on.
		if (newRouter != null) {
			activityModel.adjustForRouteTransitionBegin(nodeBeingReRouted, oldRouter, newRouter, transitionId);
		}
	}

	@Override
	public void onSwitchoverComplete(String transitionId) {
		if (LOG.isLoggable(Level.FINE)) LOG.fine("onSwitchoverComplete(id="+transitionId+")");
		// Closes the route transition begun under the same id in onSwitchoverStart.
		activityModel.adjustForRouteTransitionCompleted(transitionId);
	}

	@Override
	public void onSwitchoverFailure(String transitionId, String reason) {
		// Logged at INFO with the reason; the model is not adjusted here.
		LOG.info("onSwitchoverFailure(id="+transitionId+", reason="+reason+")");
	}

	@Override
	public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
		new WorkInProgressException();
	}
}
