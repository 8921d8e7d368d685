/*
 * Keeps the session's cached node and segment records up to date as control-plane events arrive,
 * and passes each event on to the listeners registered in its per-kind queues. Node lifecycle and
 * segment callbacks change the session caches and then notify listeners; load, policy, handover
 * and switchover callbacks only forward. The constructor first registers the activity model from
 * createNodeGroupActivityModel, and a resource-usage logger when FINE logging is on, ahead of any
 * listener added later. LinkedBlockingQueue iterators are weakly consistent, so a listener added
 * or removed during dispatch causes no ConcurrentModificationException.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.apiinternal.CdmActivityInfo;
import com.soltator.monterey.control.apiinternal.CdmPlumber;
import com.soltator.monterey.control.apiinternal.CdmPolicyManager;
import com.soltator.monterey.control.apiinternal.LegacyCdmNetworkInfo;
import com.soltator.monterey.control.controltool.CdmControlClientAspects;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.ApplicationChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.ControlPlaneChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.HandoverListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.LocationTreeChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeLifecycleListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.NodeLoadListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.PoliciesChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.SegmentChangeListener;
import com.soltator.monterey.control.controltool.CdmControlClientAspects.SwitchoverListener;
import com.soltator.monterey.control.controltool.CdmControlClientTool;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeLoggers;
import com.soltator.monterey.node.api.PropertiesContext;
import com.soltator.util.Loggers;
import com.soltator.util.annotation.NonNull;
import com.soltator.util.collections.CollectionsUtils;
import com.soltator.util.condition.Condition;
import com.soltator.util.proc.MachineLoadData;
import com.soltator.util.proc.ThreadStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractCdmControlTool implements CdmControlClientTool, CdmControlClientAspects.NodeLifecycleChangeListener {

	private static final Logger LOG = Loggers.getLogger(AbstractCdmControlTool.class);
	
	/**
	 * Each queue keeps insertion order, so listeners are called in the order they were added. The
	 * same listener added twice is called twice per event.
	 */
	protected LinkedBlockingQueue<ControlPlaneChangeListener> controlPlaneChangeListeners = new LinkedBlockingQueue<ControlPlaneChangeListener>();
	protected LinkedBlockingQueue<LocationTreeChangeListener> locationTreeChangeListeners = new LinkedBlockingQueue<LocationTreeChangeListener>();
	protected LinkedBlockingQueue<ApplicationChangeListener> applicationChangeListeners = new LinkedBlockingQueue<ApplicationChangeListener>();
	protected LinkedBlockingQueue<NodeLifecycleListener> nodeLifecycleListeners = new LinkedBlockingQueue<NodeLifecycleListener>();
	protected LinkedBlockingQueue<PoliciesChangeListener> policiesChangeListeners = new LinkedBlockingQueue<PoliciesChangeListener>();
	protected LinkedBlockingQueue<NodeLoadListener> nodeLoadListeners = new LinkedBlockingQueue<NodeLoadListener>();
	private LinkedBlockingQueue<HandoverListener> migrationListeners = new LinkedBlockingQueue<HandoverListener>();
	private LinkedBlockingQueue<SwitchoverListener> switchoverListeners = new LinkedBlockingQueue<SwitchoverListener>();
    private LinkedBlockingQueue<SegmentChangeListener> segmentChangeListeners = new LinkedBlockingQueue<SegmentChangeListener>();
	
	protected final ControlClientSession session;
	
	/**
	 * Set once in the constructor and never reassigned in this class, which is why
	 * getNetworkActivityModelSet can promise a non-null result.
	 */
	protected NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo networkActivityInfo;
	
	/**
	 * createNodeGroupActivityModel runs inside this superclass constructor, before any subclass
	 * field initializers, so an implementation must not depend on its own subclass fields.
	 */
	protected AbstractCdmControlTool(String sessionName, ControlClientSession session) {
		this.session = session;
		
		// The logging level is checked only once, here. Turning on FINE later does not register
		// the logger, and turning it off later does not remove it.
		if (Loggers.RESOURCE_USAGE.isLoggable(Level.FINE)) {
			ResourceUsageLogger rul = newResourceUsageLogger();
			addNodeLifecycleListener(rul);
			addLoadListener(rul);
		}
		
		networkActivityInfo = createNodeGroupActivityModel();
		// A model that does not implement a listener interface still gets built but receives none
		// of those events; only a warning is logged.
		if (networkActivityInfo instanceof NodeLifecycleListener) {
			nodeLifecycleListeners.add((NodeLifecycleListener)networkActivityInfo);
		} else {
			LOG.warning("AbstractCdmControlTool: Warning! networkActivityInfo is not a nodelifecyclelistener");
		}
		if (networkActivityInfo instanceof NodeLoadListener) {
			// Added straight to the queue, skipping addLoadListener's null check. The instanceof
			// test already rules out null.
			nodeLoadListeners.add((NodeLoadListener)networkActivityInfo);
		} else {
			LOG.warning("AbstractCdmControlTool: Warning! networkActivityInfo is not a nodeloadlistener");
		}
	}

	public void onControlPlaneChanged() {
		// The model gets fresh network info before any listener runs, so listeners that read it
		// during the callback see the new state.
		networkActivityInfo.setCdmNetworkInfo(getCdmNetworkInfo());
		
		Iterator<ControlPlaneChangeListener> cpcli = controlPlaneChangeListeners.iterator();
		while (cpcli.hasNext()) {
			ControlPlaneChangeListener cpcl = cpcli.next();
			cpcl.onControlPlaneChanged();
		}
	}
	
	public void onApplicationChanged() {
		Iterator<ApplicationChangeListener> apcli = applicationChangeListeners.iterator();
		while (apcli.hasNext()) {
			ApplicationChangeListener apcl = apcli.next();
			apcl.onApplicationChanged();
		}
	}
	
	public void onLocationTreeChanged() {
		Iterator<LocationTreeChangeListener> ltcli = locationTreeChangeListeners.iterator();
		while (ltcli.hasNext()) {
			LocationTreeChangeListener ltcl = ltcli.next();
			ltcl.onLocationTreeChanged();
		}
	}
	
	protected abstract NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo createNodeGroupActivityModel();

	public CdmPlumber getPlumber() {
		return session.getPlumber();
	}

	public CdmPolicyManager getPolicyManager() {
		return session.getPolicyManager();
	}

	public CdmActivityInfo getActivityInfo() {
		return session.getActivityInfo();
	}

	public ControlClientSession getSession() {
		return session;
	}
	
	public String getSessionName() {
		return getSession().getName();
	}
	
	public List<NodeRecord> getAllNodes() {
		// Returns a new list copied from the cached map's values, so changing the list does not
		// change the cache.
		return new ArrayList<NodeRecord>(getSession().getCachedNodeInfo().values());
	}

	public List<NodeRecord> getNodesInLocation(final MontereyActiveLocation location) {
		return CollectionsUtils.filter(getAllNodes(), new Condition.ParametrisedCondition<NodeRecord>() {
			public Boolean evaluate(NodeRecord item) {
				// A null location matches every node. Otherwise the location must equal the node's
				// location, so a node with no location never matches a non-null one.
				return location != null ? location.getLocation().equals(item.getMontereyLocation()) : true;
			}
		});
	}


	public void onNodeProvisioned(NodeRecord node) {
		// The cache is updated before listeners and onNodesChanged run, so lookup already finds
		// the new node. With assertions disabled, a duplicate id silently replaces the old record.
		NodeRecord oldNode = getSession().getCachedNodeInfo().put(node.getNodeId(), node);
		assert oldNode == null : "provisioned node "+node+" while it already existed";

		onNodesChanged();

		for (NodeLifecycleListener listener : nodeLifecycleListeners) {
			listener.onNodeProvisioned(node);
		}
	}
	
	public void onNodeRolledOut(NodeRecord node) {
		// Roll-out and revert leave the cache unchanged. Listeners run first and onNodesChanged
		// runs last.
		for (NodeLifecycleListener listener : nodeLifecycleListeners) {
			listener.onNodeRolledOut(node);
		}

		onNodesChanged();
	}
	
	public void onNodeReverted(NodeRecord node) {
		for (NodeLifecycleListener listener : nodeLifecycleListeners) {
			listener.onNodeReverted(node);
		}

		onNodesChanged();
	}
	
	public void onNodeReleased(NodeRecord node) {
		// Listeners run while the node is still cached, so lookup still finds it during their
		// callbacks. The entry is removed only afterwards.
		for (NodeLifecycleListener listener : nodeLifecycleListeners) {
			listener.onNodeReleased(node);
		}

		NodeRecord oldNode = getSession().getCachedNodeInfo().remove(node.getNodeId());
		assert oldNode != null : "removed node "+node+" which was not present";

		onNodesChanged();
	}

	public void onPoliciesChanged(Map policies) {
		for (PoliciesChangeListener listener : policiesChangeListeners) {
			listener.onPoliciesChanged(policies);
		}
	}

	public @NonNull NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet() {
		return networkActivityInfo;
	}

	public LegacyCdmNetworkInfo getCdmNetworkInfo() {
		return session.getNetworkInfo();
	}

	@Override
	public String toString() {
		return ThreadStack.getSimpleClassName(getClass())+"["+getSessionName()+"]";
	}
	
	public void onMachineLoadReport(MachineLoadReport report) {
		NodeRecord node = lookup(report.getSourceNodeAddress());
		// A positive core count from the cached record overrides the report's own value; zero, a
		// negative count or an unknown node leaves it as is. For example, a record with 4 cores
		// sets the load data to 4 before any listener sees the report.
		if (node!=null && node.getCoresAvailable() > 0) {
			report.getLoadData().setCoresAvailable(node.getCoresAvailable());
		}
		
		for (NodeLoadListener listener : nodeLoadListeners) {
			listener.onMachineLoadReport(report);
		}
	}

	public void onWorkrateReport(WorkrateReport report) {
		for (NodeLoadListener listener : nodeLoadListeners) {
			listener.onWorkrateReport(report);
		}
	}

	public void onHandoverStart(String migrationId, String segmentName, NodeId oldMediator, NodeId newMediator) {
		for (HandoverListener listener : migrationListeners) {
			listener.onHandoverStart(migrationId, segmentName, oldMediator, newMediator);
		}
	}

	public void onHandoverComplete(String migrationId) {
		for (HandoverListener listener : migrationListeners) {
			listener.onHandoverComplete(migrationId);
		}
	}

	public void onHandoverFailure(String migrationId, String reason) {
		for (HandoverListener listener : migrationListeners) {
			listener.onHandoverFailure(migrationId, reason);
		}
	}

	public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
		throw new UnsupportedOperationException();
	}

	public void onSwitchoverStart(String switchoverId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
		for (SwitchoverListener listener : switchoverListeners) {
			listener.onSwitchoverStart(switchoverId, nodeBeingReRouted, oldRouter, newRouter);
		}
	}

	public void onSwitchoverComplete(String switchoverId) {
		for (SwitchoverListener listener : switchoverListeners) {
			listener.onSwitchoverComplete(switchoverId);
		}
	}

	public void onSwitchoverFailure(String switchoverId, String reason) {
		for (SwitchoverListener listener : switchoverListeners) {
			listener.onSwitchoverFailure(switchoverId, reason);
		}
	}

	public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
		throw new UnsupportedOperationException();
	}

	public NodeRecord lookup(NodeId nodeId) {
		// A null id returns null without touching the cache map, whatever that map does with null
		// keys.
		if (nodeId == null)
			return null;
		return getSession().getCachedNodeInfo().get(nodeId);
	}

	public void onError(String summary, String details, Throwable cause) {
		// Only the summary and cause are logged; the details argument is not written.
		LOG.log(Level.SEVERE, "Management console encountered error: " + summary, cause);
	}

	public void onNodeError(String summary, Throwable cause) {
		LOG.log(Level.SEVERE, "Management console received error: " + summary, cause);
	}

	public void onNodeWarning(String summary, Throwable cause) {
		LOG.log(Level.WARNING, "Management console received warning: " + summary, cause);
	}

	/*
	 * Listener addition/removal methods
	 */
	
	public void addControlPlaneChangeListener(ControlPlaneChangeListener listener) {
		// LinkedBlockingQueue.add throws NullPointerException for null, so every add method here
		// rejects null, with a message only in addLoadListener.
		controlPlaneChangeListeners.add(listener);
	}

	public void removeControlPlaneChangeListener(ControlPlaneChangeListener listener) {
		// Removes a single occurrence. A listener that was added twice stays registered once.
		controlPlaneChangeListeners.remove(listener);
	}

	public void addLocationTreeChangeListener(LocationTreeChangeListener listener) {
		locationTreeChangeListeners.add(listener);
	}

	public void removeLocationTreeChangeListener(LocationTreeChangeListener listener) {
		locationTreeChangeListeners.remove(listener);
	}

	public void addApplicationChangeListener(ApplicationChangeListener listener) {
		applicationChangeListeners.add(listener);
	}

	public void removeApplicationChangeListener(ApplicationChangeListener listener) {
		applicationChangeListeners.remove(listener);
	}

	public void addNodeLifecycleListener(NodeLifecycleListener listener) {
		nodeLifecycleListeners.add(listener);
	}

	public void removeNodeLifecycleListener(NodeLifecycleListener listener) {
		nodeLifecycleListeners.remove(listener);
	}

	public void addPoliciesChangeListener(PoliciesChangeListener listener) {
		policiesChangeListeners.add(listener);
	}

	public void removePoliciesChangeListener(PoliciesChangeListener listener) {
		policiesChangeListeners.remove(listener);
	}

	public void addLoadListener(NodeLoadListener listener) {
		// Rejects null explicitly so the exception says which listener kind was at fault.
		if (listener != null) {
			nodeLoadListeners.add(listener);
		} else {
			throw new NullPointerException("Node-load listener must not be null");
		}
	}

	public void removeLoadListener(NodeLoadListener listener) {
		nodeLoadListeners.remove(listener);
	}

	public void addHandoverListener(HandoverListener listener) {
		migrationListeners.add(listener);
	}

	public void removeHandoverListener(HandoverListener listener) {
		migrationListeners.remove(listener);
	}

	public void addSwitchoverListener(SwitchoverListener listener) {
		switchoverListeners.add(listener);
	}

	public void removeSwitchoverListener(SwitchoverListener listener) {
		switchoverListeners.remove(listener);
	}
	
    public void addSegmentChangeListener(SegmentChangeListener listener) {
        segmentChangeListeners.add(listener);
    }

    public void removeSegmentChangeListener(SegmentChangeListener listener) {
        segmentChangeListeners.remove(listener);
    }
    
    public SegmentRecord getSegmentRecord(String segment){
        // Segment records are keyed by their uid. An unknown uid returns null.
        return session.getCachedSegmentRecords().get(segment);
    }
        
    public Iterable<String> getAllSegmentIdentifiers() {
        return session.getCachedSegmentRecords().keySet();
    }
        
    public Map<String, SegmentRecord> getAllSegmentRecords() {
        return session.getCachedSegmentRecords();
    }
    
    public void onSegmentsAdded(SegmentRecord[] segmentAllocations) { 
        for (SegmentRecord s : segmentAllocations) {
            final String key = s.getUid();
            // A new uid stores the incoming record itself. For a known uid the existing cached
            // object is kept and only its node information is merged from the incoming one.
            if (session.getCachedSegmentRecords().get(key)==null){
                // just store the entire segment if it's not known about.
                session.getCachedSegmentRecords().put(key, s);
            } else {
                // else just update the node information on the segment.
                SegmentRecord segmentRecord = session.getCachedSegmentRecords().get(key);
                segmentRecord.updateNodeInformation(s);
            }           
        }
        // Propagate the update event to all listeners.
        for (SegmentChangeListener l : segmentChangeListeners) {
            // Listeners get the incoming array, not the cached records, so for a segment that was
            // already known they see the incoming object rather than the merged one.
            l.onSegmentsAdded(segmentAllocations);
        }
    }
    
    public void onSegmentChangeColour(SegmentRecord segment)  {        
        for (SegmentChangeListener l : segmentChangeListeners) {
            l.onSegmentChangeColour(segment);
        }
    }

    public void onSegmentChangeMediator(SegmentRecord segment) {
        for (SegmentChangeListener l : segmentChangeListeners) {
            l.onSegmentChangeMediator(segment);
        }
    }
    
    public void onSegmentChanged(SegmentRecord segment) {
        for (SegmentChangeListener l : segmentChangeListeners) {
            l.onSegmentChanged(segment);
        }
    }    

    
	/*
	 * Inner-classes for logging
	 */
	
	protected ResourceUsageLogger newResourceUsageLogger() {
		// Overridable factory used by the constructor. Because it runs during superclass
		// construction, an override sees the subclass before its fields are set.
		return new ResourceUsageLogger();
	}
	
	protected class ResourceUsageLogger implements NodeLifecycleListener, NodeLoadListener {
		/**
		 * Counts only roll-outs minus reverts, starting from zero. Provisioning and release do not
		 * change it. For example, two roll-outs and one revert log a count of 1.
		 */
		int activeNodeCount = 0;

		public void onNodeProvisioned(NodeRecord machine) {
		}

		public void onNodeRolledOut(NodeRecord machine) {
			activeNodeCount++;
			logNodeUsage();
		}

		public void onNodeReverted(NodeRecord machine) {
			activeNodeCount--;
			logNodeUsage();
		}

		public void onNodeReleased(NodeRecord machine) {
		}

		public void onMachineLoadReport(MachineLoadReport report) {
			MachineLoadData mld = report.getLoadData();
			// Logged at FINE on the node resource-usage logger, with the wall-clock time in
			// milliseconds taken when the report is handled.
			NodeLoggers.NODE_RESOURCE_USAGE_REPORTS.fine(
					"RESOURCE USAGE at time "+System.currentTimeMillis()+": machine "+report.getSourceNodeAddress()
					+" "
					+"reported CPU load of "+mld.getJavaCpuTimePercentageAdjusted()+" over "+mld.getJavaCpuTimeDuration()+" ms");
		}
	
		public void onWorkrateReport(WorkrateReport report) {
		}

		private void logNodeUsage() {
			NodeLoggers.NODE_RESOURCE_USAGE_REPORTS.fine("RESOURCE USAGE at time "+System.currentTimeMillis()+": active node count is now "+activeNodeCount);
		}
	}
	
	/**
	 * Sets defaults for the system properties cdm.runtime (under the user's
	 * home directory) and cdm.deploy, if they are not already set.
	 */
	public static void setDefaultPropeties() {
		// Each default is set only when the property is absent, so values passed on the command
		// line win.
		if (System.getProperty("cdm.runtime") == null) 
			System.setProperty("cdm.runtime", System.getProperty("user.home")+"/cdm-runtime");
		if (System.getProperty("cdm.deploy") == null) 
			System.setProperty("cdm.deploy", "/opt/local/bin/deploy");
	}
	
	public void addPropertiesForSlaveNode(PropertiesContext pc) {
		// Copies each system property whose key starts with "cdm.transitive." into the slave
		// node's properties, with that prefix removed. Non-String keys are skipped.
		Iterator iter = System.getProperties().keySet().iterator();

		while (iter.hasNext()) {
			Object key = iter.next();
			if (key instanceof String) {
				if (((String)key).startsWith("cdm.transitive.")) {
					// Properties.getProperty returns null when the stored value is not a String,
					// so such an entry is added with a null value.
					String value = System.getProperty((String)key);
					// For example, "cdm.transitive.foo.bar" becomes the key "foo.bar".
					String keyTrimmed = ((String)key).substring("cdm.transitive.".length());
					pc.getProperties().add(keyTrimmed, value);
				}
			}
		}
	}
}
