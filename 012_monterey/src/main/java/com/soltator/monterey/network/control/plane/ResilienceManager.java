/*
 * Chooses backup, promotion and rerouting nodes for the control plane when the topology changes or
 * a node fails. Each pick method narrows candidate node ids from the expected topology with the
 * inner NodeFilter (believed up, non-external, inside a location, explicit exclusions). It hands
 * the candidates to the ResilienceStrategy as read-only views, then checks the answer against
 * them, throwing IllegalStateException when the strategy strays. It tells the DisasterListener
 * when fewer backups than the configured replica count were found or segment state is lost. For
 * segments mid-transition it sends blocking "is segment master" queries over SimpleNodeComms to
 * find which mediator still holds state.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.comms.api.CommsException;
import com.soltator.monterey.comms.api.Message;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.network.control.api.NodeSummary;
import com.soltator.monterey.network.control.resilience.api.DisasterListener;
import com.soltator.monterey.network.control.resilience.api.ResilienceStrategy;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.deployment.ResilienceConfig;
import com.soltator.monterey.network.deployment.ResilienceMode;
import com.soltator.monterey.network.deployment.ResilienceReplicationMode;
import com.soltator.monterey.network.resilience.ResilienceProcessor;
import com.soltator.monterey.network.resilience.checkpoint.CheckpointResilienceLppProcessor;
import com.soltator.monterey.network.resilience.checkpoint.CheckpointResilienceMediationProcessor;
import com.soltator.monterey.network.resilience.lossless.LosslessResilienceLppProcessor;
import com.soltator.monterey.network.resilience.lossless.LosslessResilienceMediationProcessor;
import com.soltator.monterey.network.resilience.noop.NoopResilienceLppProcessor;
import com.soltator.monterey.network.resilience.noop.NoopResilienceMediationProcessor;
import com.soltator.monterey.node.api.Node;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.monterey.node.basic.BasicControlMessageFactory;
import com.soltator.util.Loggers;
import com.soltator.util.StringUtils;
import com.soltator.util.condition.Filter;
import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.exception.WorkInProgressException;
import com.soltator.util.executors.Callbacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no mutable state of its own; every decision reads the topology at call time, so results
 * follow the topology's latest view.
 */
public class ResilienceManager {

	private static final Logger LOG = Loggers.getLogger(ResilienceManager.class);

	private final Node node;
	/**
	 * Source of node summaries, liveness, backup lists and segment allocations; every NodeFilter
	 * step consults it.
	 */
	private final ManagementNodeExpectedTopology canonicalTopology;
	/**
	 * Mode, replication mode and replica count are read from the config once, at construction.
	 */
	private final ResilienceMode mode;
	private final ResilienceReplicationMode replicationMode;
	/**
	 * Threshold below which a backup pick is reported as insufficient; the short pick is still
	 * returned, not rejected.
	 */
	private final int numReplicas;
	private final SimpleNodeComms comms;
	private final ResilienceStrategy strategy;
	private final DisasterListener disasterListener;
	
	public ResilienceManager(Node node, ManagementNodeExpectedTopology canonicalTopology, ResilienceConfig config, SimpleNodeComms comms, 
			ResilienceStrategy strategy, DisasterListener disasterListener) {
		this.node = node;
		this.canonicalTopology = canonicalTopology;
		this.mode = config.getMode();
		this.replicationMode = config.getReplicationMode();
		this.numReplicas = config.getNumReplicas();
		this.comms = comms;
		this.strategy = strategy;
		this.disasterListener = disasterListener;
	}

	public ResilienceReplicationMode getReplicationMode() {
		return replicationMode;
	}
	
	public int getResilienceSize() {
		return numReplicas;
	}
	
	/**
	 * Maps the resilience mode to the mediator-side processor class; the default branch is only
	 * reached if ResilienceMode has a constant not handled here.
	 */
	public Class<? extends ResilienceProcessor.MediationResilienceProcessor> getMediationResilienceClass() {
		switch (mode) {
		case NONE: return NoopResilienceMediationProcessor.class;
		case CHECKPOINT: return CheckpointResilienceMediationProcessor.class;
		case LOSSLESS: return LosslessResilienceMediationProcessor.class;
		default: throw new IllegalStateException("Unknown resistance mode: "+mode);
		}
	}
	
	/**
	 * LPP-side counterpart of the mediator switch; both switches must cover the same modes.
	 */
	public Class<? extends ResilienceProcessor.LppResilienceProcessor> getLppResilienceClass() {
		switch (mode) {
		case NONE: return NoopResilienceLppProcessor.class;
		case CHECKPOINT: return CheckpointResilienceLppProcessor.class;
		case LOSSLESS: return LosslessResilienceLppProcessor.class;
		default: throw new IllegalStateException("Unknown resistance mode: "+mode);
		}
	}

	/**
	 * Contenders are LPP backups other than the master, believed up, non-external and inside the
	 * master's location. Example: with numReplicas 2, if the strategy returns one backup, a
	 * warning is logged, onInsufficientLppResilience(master, 1, 2) is called and that one-element
	 * set is still returned.
	 */
	public Set<NodeId> pickLppBackupsFor(final NodeId master) {
		MontereyActiveLocation location = canonicalTopology.getNodeSummary(master).getMontereyActiveLocation();
		Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllLppBackups())
			.exclude(master)
			.onlyUp()
			.nonExternal()
			.onlyLocation(location)
			.nodes();
		
		// The contender collection is reused for validation just below, so the strategy only gets
		// an unmodifiable view of it.
		Set<NodeId> result = strategy.pickLppBackupsFor(master, Collections.unmodifiableCollection(contenders));
		// Rejects any chosen node that was not offered, so a strategy cannot place a backup on a
		// down, external or out-of-location node.
		if (!contenders.containsAll(result)) throw new IllegalStateException("Chosen backups invalid: node="+master+"; newBackups="+result+"; contenders="+contenders+"; existingBackups="+canonicalTopology.getBackupNodesFor(master));
		if (result.size() < numReplicas) {
			LOG.warning("Insufficient nodes for full lpp-backup resilience at node "+master+"; chosen backup set "+result);
			disasterListener.onInsufficientLppResilience(master, result.size(), numReplicas);
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked lpp-backups: master="+master+"; backups="+result);
		}
		return result;
	}
	
	/**
	 * Considers every up, non-external mediator, with no node excluded.
	 */
	public Map<NodeId, Set<NodeId>> pickMediatorBackupChanges() {
		return doPickMediatorBackupChanges();
	}

	/**
	 * Picks mediator backup changes, leaving the given node out of the candidates.
	 */
	public Map<NodeId, Set<NodeId>> pickAlternativeMediatorBackups(NodeId failed) {
		// The failed node is removed from the single mediator list, so it is neither a master nor
		// a contender in the new plan.
		return doPickMediatorBackupChanges(failed);
	}

	/**
	 * Each mediator is both a master and a contender for the others in its location. Example: A
	 * and B in location X, C in Y gives A→{B}, B→{A}, C→{}; if the strategy keeps C with no
	 * backups and numReplicas is 1, the listener hears onInsufficientMediatorResilience(C, 0, 1).
	 */
	private Map<NodeId, Set<NodeId>> doPickMediatorBackupChanges(NodeId... exclude) {
		Collection<NodeSummary> mediators = new NodeFilter(canonicalTopology.getAllMs())
			.onlyUp()
			.nonExternal()
			.exclude(exclude)
			.nodeSummaries();
		
		Map<NodeId, Set<NodeId>> mastersAndContenders = new LinkedHashMap<NodeId, Set<NodeId>>();
		for (NodeSummary master : mediators) {
			assert !master.isExternal() : "master="+master+"; filter should have excluded externals";

			// Filters the already-filtered mediators, so contenders inherit the up, non-external
			// and exclusion checks; only location and the master itself are removed here.
			Set<NodeId> contenders = new NodeFilter(mediators)
				.onlyLocation(master.getMontereyActiveLocation())
				.exclude(master)
				.nodes();
			mastersAndContenders.put(master.getNodeId(), Collections.unmodifiableSet(contenders));
		}
		
		// Only the masters in the returned map are validated and reported; a master the strategy
		// leaves out of the result gets no insufficiency check.
		Map<NodeId, Set<NodeId>> result = strategy.pickMediatorBackupsChanges(Collections.unmodifiableMap(mastersAndContenders));
		for (Map.Entry<NodeId, Set<NodeId>> entry : result.entrySet()) {
			NodeId master = entry.getKey();
			Set<NodeId> backups = entry.getValue();
			Set<NodeId> contenders = mastersAndContenders.get(master);
			// The strategy may only name masters that were offered to it.
			if (!mastersAndContenders.containsKey(master)) throw new IllegalStateException("Unexpected master when choosing backups: master="+master+"; newBackups="+backups+"; actualMasters="+mastersAndContenders.keySet());
			if (!contenders.containsAll(backups)) throw new IllegalStateException("Chosen backups invalid: master="+master+"; newBackups="+backups+"; contenders="+contenders+"; existingBackups="+canonicalTopology.getBackupNodesFor(master));
			// A short backup set is reported but still kept in the result.
			if (backups.size() < numReplicas) {
				LOG.warning("Insufficient nodes for full mediator-backup resilience at node "+master+"; chosen backup set "+backups);
				disasterListener.onInsufficientMediatorResilience(master, backups.size(), numReplicas);
			}
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked mediator-backup-changes: "+result);
		}
		return result;
	}
	
	/**
	 * All up, non-external LPPs are masters, and all up, non-external LPP backups are contenders.
	 */
	public Map<NodeId, Set<NodeId>> pickLppBackupChanges() {
		return doPickLppBackupChanges();
	}
	
	/**
	 * Picks lpp backup changes, leaving the given node out of the candidate backups.
	 */
	public Map<NodeId, Set<NodeId>> pickAlternativeLppBackups(NodeId failed) {
		// The failed node is removed only from the candidate backups; the master list is built
		// without the exclusion.
		return doPickLppBackupChanges(failed);
	}
	
	/**
	 * Unlike the mediator case, masters and contenders come from two separate topology lists, and
	 * the contender sets are filtered only by location.
	 */
	private Map<NodeId, Set<NodeId>> doPickLppBackupChanges(NodeId... exclude) {
		Collection<NodeSummary> lpps = new NodeFilter(canonicalTopology.getAllLpps())
			.onlyUp()
			.nonExternal()
			.nodeSummaries();

		// Exclusion before the liveness and external checks gives the same set as any other order,
		// since each step only removes ids.
		Collection<NodeSummary> lppBackups = new NodeFilter(canonicalTopology.getAllLppBackups())
			.exclude(exclude)
			.onlyUp()
			.nonExternal()
			.nodeSummaries();

		Map<NodeId, Set<NodeId>> mastersAndContenders = new LinkedHashMap<NodeId, Set<NodeId>>();

		for (NodeSummary master : lpps) {
			assert !master.isExternal() : "master="+master+"; filter should have excluded externals";

			Set<NodeId> contenders = new NodeFilter(lppBackups)
				.onlyLocation(master.getMontereyActiveLocation())
				.nodes();
			
			mastersAndContenders.put(master.getNodeId(), Collections.unmodifiableSet(contenders));
		}
		
		Map<NodeId, Set<NodeId>> result = strategy.pickLppBackupsChanges(Collections.unmodifiableMap(mastersAndContenders));
		for (Map.Entry<NodeId, Set<NodeId>> entry : result.entrySet()) {
			NodeId master = entry.getKey();
			Set<NodeId> backups = entry.getValue();
			Set<NodeId> contenders = mastersAndContenders.get(master);
			if (!mastersAndContenders.containsKey(master)) throw new IllegalStateException("Unexpected master when choosing backups: master="+master+"; newBackups="+backups+"; actualMasters="+mastersAndContenders.keySet());
			if (!contenders.containsAll(backups)) throw new IllegalStateException("Chosen backups invalid: master="+master+"; newBackups="+backups+"; contenders="+contenders+"; existingBackups="+canonicalTopology.getBackupNodesFor(master));
			// Contender sets here are not built with the master excluded, so this extra check
			// rejects a plan that makes a master its own backup.
			if (backups.contains(master)) throw new IllegalStateException("Chosen backups contains master: node="+master+"; newBackups="+backups+"; contenders="+contenders+"; existingBackups="+canonicalTopology.getBackupNodesFor(master));
			if (backups.size() < numReplicas) {
				LOG.warning("Insufficient nodes for full lpp-backup resilience at node "+master+"; chosen backup set "+backups);
				disasterListener.onInsufficientLppResilience(master, backups.size(), numReplicas);
			}
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked lpp-backup-changes: "+result);
		}
		return result;
	}
	
	/**
	 * Contenders are the topology's promotable backups of the failed mediator; a null pick means
	 * none can take over, so every segment at that node is reported lost.
	 */
	public NodeId pickPromotableMediator(NodeId failed) {
		Set<NodeId> contenders = canonicalTopology.getPromotableBackupNodesFor(failed); 
		NodeId result = strategy.pickPromotableMediator(failed, contenders);
		if (result == null) {
			disasterListener.onSegmentsStateLost(canonicalTopology.getSegmentsAtNode(failed));
		}
		
		// With no resilience there is no backup state, so the strategy is asked again among all up
		// mediators; this second pick replaces the first and gives the segments a new master even
		// though their state is gone.
		if (mode == ResilienceMode.NONE) {
			result = strategy.pickPromotableMediator(failed, new NodeFilter(canonicalTopology.getAllMs())
				.onlyUp()
				.nodes());
		}
			
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked promotable-mediator: failed="+failed+"; result="+result);
		}
		return result;
	}

	/**
	 * In NONE mode the allocated mediator is kept while believed up; otherwise the segment is
	 * reported lost and any up mediator may take it, with the allocated one passed as the failed
	 * node. Other modes first work out which mediators may still hold the segment's state.
	 */
	public NodeId pickPromotableSegmentMaster(BasicControlMessageFactory.TransitionId transitionId, String segment) {
		NodeId result;
		if (mode == ResilienceMode.NONE) {
			NodeId mDesired = canonicalTopology.getSegmentAllocation(segment);
			if (canonicalTopology.isBelievedUp(mDesired)) {
				result = mDesired;
			} else {
				disasterListener.onSegmentsStateLost(Collections.singleton(segment));
				result = strategy.pickPromotableMediator(mDesired, new NodeFilter(canonicalTopology.getAllMs())
					.onlyUp()
					.nodes());
			}
		} else {
			Collection<NodeId> contenders = identifityPotentialMastersForInFlightSegment(transitionId, segment);
			// Uses the strategy overload keyed by segment name; a null result means no contender
			// holds usable state.
			result = strategy.pickPromotableMediator(segment, contenders);
			if (result == null) {
				disasterListener.onSegmentsStateLost(Collections.singleton(segment));
			}
		}
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked promotable-segment-master: segment="+segment+"; transition="+transitionId+"; result="+result);
		}
		return result;
	}
	
	/**
	 * Unlike the mediator case, a null pick here is returned without calling the listener.
	 */
	public NodeId pickPromotableLpp(NodeId failed) {
		Set<NodeId> contenders = canonicalTopology.getPromotableBackupNodesFor(failed); 
		NodeId result = strategy.pickPromotableLpp(failed, contenders);
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked promotable-lpp: failed="+failed+"; result="+result);
		}
		return result;
	}
	
	/**
	 * Chooses candidates from the tier the failed node's traffic moves to: SATELLITE_BOT to LPPs,
	 * LPP or LPP_BACKUP to MRs, M to TPs; any other type throws. Candidates are only filtered by
	 * liveness.
	 */
	public NodeId pickAlternativeTarget(NodeId failed, Dmn1NodeType type) {
		NodeId result;
		if (type == Dmn1NodeType.SATELLITE_BOT) {
			Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllLpps()).onlyUp().nodes();
			result = strategy.pickAlternativeTarget(failed, type, contenders);
		} else if (type == Dmn1NodeType.LPP || type == Dmn1NodeType.LPP_BACKUP) {
			Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllMRs()).onlyUp().nodes();
			result = strategy.pickAlternativeTarget(failed, type, contenders);
		} else if (type == Dmn1NodeType.M) {
			Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllTPs()).onlyUp().nodes();
			result = strategy.pickAlternativeTarget(failed, type, contenders);
		} else {
			throw new IllegalStateException("Unexpected subject type for picking alternative target: type="+type+"; node="+failed);
		}
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked alternative-target: subject="+failed+"; type="+type+"; result="+result);
		}
		return result;
	}
	
	/**
	 * Replaces a router with another of the same type, so the failed node is excluded explicitly
	 * in case the topology still believes it up.
	 */
	public NodeId pickAlternativeRouter(NodeId failed, Dmn1NodeType type) {
		NodeId result;
		if (type == Dmn1NodeType.LPP) {
			Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllLpps()).onlyUp().exclude(failed).nodes();
			result = strategy.pickAlternativeLppHub(failed, contenders);
		} else if (type == Dmn1NodeType.MR) {
			Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllMRs()).onlyUp().exclude(failed).nodes();
			result = strategy.pickAlternativeMr(failed, contenders);
		} else if (type == Dmn1NodeType.TP) {
			Collection<NodeId> contenders = new NodeFilter(canonicalTopology.getAllTPs()).onlyUp().exclude(failed).nodes();
			result = strategy.pickAlternativeTp(failed, contenders);
		} else {
			throw new IllegalStateException("Unexpected router type: type="+type+"; node="+failed);
		}
		
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy picked alternative-router: failed="+failed+"; type="+type+"; result="+result);
		}
		return result;
	}
	
	/**
	 * mOld is non-null only while the segment is moving between masters. If mNew is up and holds
	 * state, it alone is returned; if it is up without state, the old master's up backups; if mNew
	 * is down and nothing is in flight, mNew's up backups; if down and in flight, one of mNew's
	 * backups is asked whether it holds state, picking mNew's or mOld's backups by that answer.
	 */
	private Collection<NodeId> identifityPotentialMastersForInFlightSegment(BasicControlMessageFactory.TransitionId transitionId, String segment) {
		NodeId mOld = canonicalTopology.getInFlightSegmentOldMaster(segment);
		NodeId mNew = canonicalTopology.getSegmentAllocation(segment);
		// Left null when nothing is in flight; it is only read on branches where mOld is non-null.
		Collection<NodeId> mOldBackups = (mOld != null) ? canonicalTopology.getPromotableBackupNodesFor(mOld) : null;
		Collection<NodeId> mNewBackups = canonicalTopology.getPromotableBackupNodesFor(mNew);

		boolean mNewIsUp = canonicalTopology.isBelievedUp(mNew);
		boolean mNewHasState = false;
		if (mNewIsUp) {
			try {
				mNewHasState = queryMediatorIfHasStateImpl(transitionId, mNew, segment);
			} catch (CommsException e) {
				// A failed query is treated as mNew being down, which sends the decision to the
				// backup branches below.
				LOG.log(Level.WARNING, "Error asking if mediator has state (assume it is down): mediator="+mNew+"; segment="+segment, e);
				mNewIsUp = false;
			}
		}

		Collection<NodeId> result;
		if (mNewHasState) {
			result = Collections.singleton(mNew);
		} else if (mNewIsUp) {
			// mNew is up but reports no state for the segment, so fall back to the old master's backups
			assert mOld != null : "not in-flight: mNewHasState="+mNewHasState+"; mNewIsUp="+mNewIsUp+"; transition="+transitionId+"; segment="+segment+"; mNew="+mNew+"; mOld="+mOld;
			result = new NodeFilter(mOldBackups).onlyUp().nodes();
		} else {
			if (mOld == null) {
				result = new NodeFilter(mNewBackups).onlyUp().nodes();
			} else if (queryMediatorBackupsIfHaveState(transitionId, mNewBackups, segment)) {
				result = new NodeFilter(mNewBackups).onlyUp().nodes();
			} else {
				result = new NodeFilter(mOldBackups).onlyUp().nodes();
			}
		}

		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Resilience-strategy identified potential masters for in-flight segment: segment="+segment+"; transition="+transitionId+"; result="+result+"; mOld="+mOld+"; mNew="+mNew+"; mNewIsUp="+mNewIsUp+"; mNewHasState="+mNewHasState+"; mOldBackups="+mOldBackups+"; mNewBackups="+mNewBackups);
		}
		return result;
	}
	
	/**
	 * Variant that turns a comms failure into "no state" instead of propagating it.
	 */
	private boolean queryMediatorIfHasState(BasicControlMessageFactory.TransitionId transitionId, NodeId mediator, String segment) {
		try {
			return queryMediatorIfHasStateImpl(transitionId, mediator, segment);
		} catch (CommsException e) {
			LOG.log(Level.WARNING, "Error asking if mediator has state (will assume not): mediator="+mediator+"; segment="+segment, e);
			return false;
		}
	}
	
	/**
	 * A random correlation id ties the reply to this request: the filter accepts only an
	 * isMasterResponse carrying the same id, so concurrent queries don't take each other's
	 * replies.
	 */
	private boolean queryMediatorIfHasStateImpl(BasicControlMessageFactory.TransitionId transitionId, NodeId mediator, String segment) {
		final String correlationId = StringUtils.makeRandomId(8);
		Callbacks.BlockingWithResult<Message> callback = new Callbacks.BlockingWithResult<Message>("is mediator master");
		final Filter<Message> filter = new Filter<Message>() {
			@Override
			public boolean accept(Message val) {
				return Dmn1MessageFactory.INSTANCE.isType("resilience.master.isMasterResponse", val) &&
						correlationId.equals(val.getHeader("correlationId"));
			}
		};
		
		Message sendMsg = Dmn1MessageFactory.INSTANCE.newIsSegmentMasterMessage(transitionId, segment, correlationId);
		comms.sendMessageExpectingResponse(sendMsg, mediator, filter, callback);
		try {
			// Waits with Integer.MAX_VALUE as the limit, so the calling thread stays blocked until
			// a reply or a failure arrives.
			Message result = callback.waitForSuccess(Integer.MAX_VALUE);
			PropertiesContext props = node.getProperties().instantiateProperties(result.getPayload());
			// The payload is read as properties; a missing or non-"true" result property parses as
			// false.
			return Boolean.parseBoolean(props.getProperty("result"));
		} catch (CommsException e) {
			// CommsException is rethrown unchanged so callers can catch it and treat the mediator
			// as down; other exceptions are wrapped by ExceptionUtils.throwRuntime.
			throw e;
		} catch (Exception e) {
			throw ExceptionUtils.throwRuntime(e);
		}
	}
	
	/**
	 * Asks backups in iteration order, skipping ones believed down; the first one that answers
	 * decides, whether true or false, and a comms failure moves on to the next.
	 */
	private boolean queryMediatorBackupsIfHaveState(BasicControlMessageFactory.TransitionId transitionId, Collection<NodeId> backups, String segment) {
		for (NodeId backup : backups) {
			if (canonicalTopology.isBelievedUp(backup)) {
				try {
					return queryMediatorIfHasStateImpl(transitionId, backup, segment);
				} catch (CommsException e) {
					LOG.log(Level.WARNING, "Error asking if mediator has state (will try next): mediator="+backup+"; segment="+segment, e);
				}
			}
		}
		throw new WorkInProgressException("No backups available: segment="+segment+"; transitionId="+transitionId+"; backups="+backups);
	}
	
	/**
	 * Chainable filter over an insertion-ordered id set; each step removes ids in place and
	 * returns this, so steps compose in any order.
	 */
	private class NodeFilter {
		private Set<NodeId> nodes;
		
		NodeFilter(Collection<?> nodes) {
			// Accepts NodeId or NodeSummary elements, converting summaries to ids; duplicates
			// collapse, and a null or other element throws IllegalArgumentException.
			this.nodes = new LinkedHashSet<NodeId>(nodes.size());
			for (Object node : nodes) {
				if (node instanceof NodeId) {
					this.nodes.add((NodeId)node);
				} else if (node instanceof NodeSummary) {
					this.nodes.add(((NodeSummary)node).getNodeId());
				} else {
					throw new IllegalArgumentException("Invalid type "+(node != null ? node.getClass().getName() : "null")+"; "+nodes);
				}
			}
		}
		
		/**
		 * Callers pass an empty varargs array when nothing is excluded, which makes this a no-op;
		 * removing an id not present changes nothing.
		 */
		NodeFilter exclude(NodeId... excluded) {
			for (NodeId e : excluded) {
				nodes.remove(e);
			}
			return this;
		}
		
		NodeFilter exclude(NodeSummary... excluded) {
			for (NodeSummary e : excluded) {
				nodes.remove(e.getNodeId());
			}
			return this;
		}
		
		/**
		 * Each remaining id is looked up in the topology, so every id must have a node summary
		 * there.
		 */
		NodeFilter nonExternal() {
			for (Iterator<NodeId> iter = nodes.iterator(); iter.hasNext(); ) {
				NodeId node = iter.next();
				if (canonicalTopology.getNodeSummary(node).isExternal()) {
					iter.remove();
				}
			}
			return this;
		}
		
		/**
		 * Keeps a node only when LocationUtils.containsLocation holds for the given location and
		 * the node's own location, in that argument order.
		 */
		NodeFilter onlyLocation(MontereyActiveLocation location) {
			for (Iterator<NodeId> iter = nodes.iterator(); iter.hasNext(); ) {
				NodeId node = iter.next();
				if (!LocationUtils.containsLocation(location, canonicalTopology.getNodeSummary(node).getMontereyActiveLocation())) {
					iter.remove();
				}
			}
			return this;
		}
		
		NodeFilter onlyUp() {
			for (Iterator<NodeId> iter = nodes.iterator(); iter.hasNext(); ) {
				NodeId node = iter.next();
				if (!canonicalTopology.isBelievedUp(node)) {
					iter.remove();
				}
			}
			return this;
		}
		
		/**
		 * Returns the live internal set, not a copy, so later changes to it show through any view
		 * built on it.
		 */
		Set<NodeId> nodes() {
			return nodes;
		}

		/**
		 * Builds a fresh list, resolving each id to its summary from the topology at call time, in
		 * filter order.
		 */
		Collection<NodeSummary> nodeSummaries() {
			Collection<NodeSummary> result = new ArrayList<NodeSummary>(nodes.size());
			for (NodeId node : nodes) {
				result.add(canonicalTopology.getNodeSummary(node));
			}
			return result;
		}
	}
}
