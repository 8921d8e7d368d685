package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.collections.CollectionsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable description of which nodes to add in one rollout; all checks run at construction, so
 * an instance that exists has passed them.
 */
final class NodesRolloutProceduralConfiguration {
	
	/*
	* The LPPs that should be added to the network, if any.
	* If the set is not empty, then the target for all of them needs to be specified.
	*/
	public final List<NodeId> newLpps;
	
	/*
	* The Mediators that should be added to the network, if any.
	* If the set is not empty, then the target for all of them needs to be specified.
	*/
	public final List<NodeId> newMs;
	
	/*
	* The MRs that should be added to the network, if any.
	*/
	public final List<NodeId> newMrs;
	
	/*
	* The TPs that should be added to the network, if any.
	*/
	public final List<NodeId> newTps;
	
	/*
	*  The LPPs that should be added to the network to act as backups for others, if any.
	*/
	public final List<NodeId> newLppBackups;
		
	/*
	* The target for each of the LPPs/Mediators involved. Must not be null.
	*/
	public final Map<NodeId, NodeId> targets;
	
	/*
	* the period at which each node reports its workrate.
	*/
	public final long workrateReportingPeriod;
	
	/*
	* the maximum allowed variance on the reporting period.
	*/
	public final long workrateReportingPeriodVariance;

	private NodesRolloutProceduralConfiguration(Builder builder) {
		// Each list is copied from the builder's set, so later builder calls never change a built
		// configuration and duplicates given to the builder appear only once, in first-added
		// order.
		this.newLpps = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newLpps));
		this.newMrs = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newMrs));
		this.newMs = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newMs));
		this.newTps = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newTps));
		this.newLppBackups = Collections.unmodifiableList(new ArrayList<NodeId>(builder.newLppBackups));
		this.targets = Collections.unmodifiableMap(new LinkedHashMap<NodeId, NodeId>(builder.targets));
		// Fixed values; the builder offers no way to set them.
		this.workrateReportingPeriod = 1000;
		this.workrateReportingPeriodVariance = 100;
		
		// Backups are not part of this check, so a node may be both an LPP and an LPP backup.
		if (CollectionsUtils.hasOverlap(new Collection[]{newLpps, newMrs, newMs, newTps}))
			throw new IllegalArgumentException("The same node cannot be used for more than one type: "+toString());
		// Only LPPs and Mediators need a target; MRs, TPs and backups may have none. Extra map
		// entries for other nodes are accepted.
		if (!targets.keySet().containsAll(newLpps)
			|| !targets.keySet().containsAll(newMs) || targets.values().contains(null))
			throw new IllegalArgumentException("Not all LPPs/Mediators have a valid target: "+toString());
	}
	
	@Override
	public String toString() {
		// Starts with the counts, e.g. "2+1+3+0" for 2 LPPs, 1 MR, 3 Mediators and no TPs; backups
		// are not shown.
		return newLpps.size()+"+"+newMrs.size()+"+"+newMs.size()+"+"+newTps.size()+"; lpp="+newLpps+"; mr="+newMrs+"; m="+newMs+"; tp="+newTps+"; targets="+targets;
	}
	
	public static class Builder {
		private final Set<NodeId> newLpps = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newMrs = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newMs = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newTps = new LinkedHashSet<NodeId>();
		private final Set<NodeId> newLppBackups = new LinkedHashSet<NodeId>();
		private final Map<NodeId, NodeId> targets = new LinkedHashMap<NodeId, NodeId>();
		
		public NodesRolloutProceduralConfiguration build() {
			return new NodesRolloutProceduralConfiguration(this);
		}
		
		public void addLpps(Collection<NodeId> nodes) {
			this.newLpps.addAll(nodes);
		}
		
		public void addMrs(Collection<NodeId> nodes) {
			this.newMrs.addAll(nodes);
		}
		
		public void addMs(Collection<NodeId> nodes) {
			this.newMs.addAll(nodes);
		}
		
		public void addTps(Collection<NodeId> nodes) {
			this.newTps.addAll(nodes);
		}
		
		public void addLppBackups(Collection<NodeId> nodes) {
			this.newLppBackups.addAll(nodes);
		}
		
		/**
		 * A second call for the same node replaces its earlier target.
		 */
		public void setTarget(NodeId node, NodeId target) {
            targets.put(node, target);
		}
	}
}
