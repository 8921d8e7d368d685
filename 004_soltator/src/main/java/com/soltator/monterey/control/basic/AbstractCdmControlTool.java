/*
 * Base control-client tool that keeps a session's node and segment caches current and fans
 * control-plane, lifecycle, load, handover, switchover, policy and segment events out to
 * registered listeners. The constructor builds the network activity model through a subclass hook
 * and registers it as a listener when it implements the lifecycle or load interfaces. Node events
 * update the session's cached node map in a fixed order relative to listener dispatch. Segment
 * additions are merged into the session's cached segment records before listeners hear of them.
 * Static helpers fill in default system properties and forward prefixed properties to new node
 * JVMs.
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

public abstract class AbstractCdmControlTool implements CdmControlClientTool, CdmControlClientAspects.NodeLifecycleChangeListener  {
    private static final Logger LOG = Loggers.getLogger(AbstractCdmControlTool.class);

    /**
     * Each listener kind is held in an unbounded LinkedBlockingQueue, so dispatch runs in
     * registration order. The weakly consistent iterators let listeners be added or removed during
     * a dispatch without ConcurrentModificationException. A null listener is rejected by the queue
     * with a NullPointerException.
     */
    protected LinkedBlockingQueue<ControlPlaneChangeListener> controlPlaneChangeListeners = new LinkedBlockingQueue<ControlPlaneChangeListener>();
    protected LinkedBlockingQueue<LocationTreeChangeListener> locationTreeChangeListeners = new LinkedBlockingQueue<LocationTreeChangeListener>();
    protected LinkedBlockingQueue<ApplicationChangeListener> applicationChangeListeners = new LinkedBlockingQueue<ApplicationChangeListener>();
    protected LinkedBlockingQueue<NodeLifecycleListener> nodeLifecycleListeners = new LinkedBlockingQueue<NodeLifecycleListener>();
    protected LinkedBlockingQueue<PoliciesChangeListener> policiesChangeListeners = new LinkedBlockingQueue<PoliciesChangeListener>();
    protected LinkedBlockingQueue<NodeLoadListener> nodeLoadListeners = new LinkedBlockingQueue<CdmControlClientAspects.NodeLoadListener>();

    /**
     * Receives the handover events; the field name differs from the listener type it holds.
     */
    private LinkedBlockingQueue<HandoverListener> migrationListeners = new LinkedBlockingQueue<HandoverListener>();
    private LinkedBlockingQueue<SwitchoverListener> switchoverListeners = new LinkedBlockingQueue<SwitchoverListener>();
	private LinkedBlockingQueue<SegmentChangeListener> segmentChangeListeners = new LinkedBlockingQueue<SegmentChangeListener>();

    protected final ControlClientSession session;
    
    /**
     * Set once by the constructor from the subclass hook and returned as the network activity
     * model set; it is also refreshed with the session's network info on each control-plane
     * change.
     */
    protected NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo networkActivityInfo;

    /**
     * Listener registration order matters: the resource-usage logger is only created when the
     * resource-usage logger is at FINE or finer, and it is queued before the activity model, so it
     * hears each lifecycle and load event first.
     */
    protected AbstractCdmControlTool(String sessionName, ControlClientSession session) {
        this.session = session;
        if (Loggers.RESOURCE_USAGE.isLoggable(Level.FINE)) {
            final ResourceUsageLogger rul = newResourceUsageLogger();
            addNodeLifecycleListener(rul);
            addLoadListener(rul);
        }
        // The abstract hook runs during this constructor, before any subclass field initializers
        // or constructor body, so implementations must not depend on subclass instance state.
        networkActivityInfo = createNodeGroupActivityModel();
        if (networkActivityInfo instanceof NodeLifecycleListener)
        	nodeLifecycleListeners.add((NodeLifecycleListener) networkActivityInfo);
        else
        	LOG.warning("AbstractCdmControlTool: Warning! networkActivityInfo is not a nodelifecyclelistener");
        if (networkActivityInfo instanceof NodeLoadListener)
        	nodeLoadListeners.add((NodeLoadListener) networkActivityInfo);
        else
        	LOG.warning("AbstractCdmControlTool: Warning! networkActivityInfo is not a nodelifecyclelistener");
    }

    @Override
    public void onControlPlaneChanged() {
        // The model is given the new network info before any listener is notified, so listeners
        // that read the model see the updated control plane.
        networkActivityInfo.setCdmNetworkInfo(getCdmNetworkInfo());
    	Iterator<ControlPlaneChangeListener> cpcli = controlPlaneChangeListeners.iterator();
        while (cpcli.hasNext()) {
            ControlPlaneChangeListener cpcl = cpcli.next();
            cpcl.onControlPlaneChanged();
        }
    }

    @Override
    public void onApplicationChanged() {
        Iterator<ApplicationChangeListener> apcli = applicationChangeListeners.iterator();
        while (apcli.hasNext()) {
            ApplicationChangeListener apcl = apcli.next();
            apcl.onApplicationChanged();
        }
    }
    
    @Override
    public void onLocationTreeChanged() {
        Iterator<LocationTreeChangeListener> ltcli = locationTreeChangeListeners.iterator();
        while (ltcli.hasNext()) {
            LocationTreeChangeListener ltcl = ltcli.next();
            ltcl.onLocationTreeChanged();
        }
    }

	protected abstract NodeGroupActivityModelSet.WithSubGroupsAndNetworkInfo createNodeGroupActivityModel();
    
	@Override
    public CdmPlumber getPlumber() {
        return session.getPlumber();
    }

    @Override
    public CdmPolicyManager getPolicyManager() {
        return session.getPolicyManager();
    }

    @Override
    public CdmActivityInfo getActivityInfo() {
        return session.getActivityInfo();
    }

    @Override
	public ControlClientSession getSession() {
        return session;
    }
    
    public String getSessionName() {
    	return getSession().getName();
    }
    
    @Override
    public List<NodeRecord> getAllNodes() {
        // Copies the cached values into a fresh list, so callers get a snapshot that later
        // provisioning or release will not change.
        return new ArrayList<NodeRecord>(getSession().getCachedNodeInfo().values());
    }
    
    @Override
	public List<NodeRecord> getNodesInLocation(final MontereyActiveLocation location) {
		// A null location matches every node, so getNodesInLocation(null) returns all cached
		// nodes; otherwise a node matches when its location equals the given location's location.
		return CollectionsUtils.filter(getAllNodes(), new Condition.ParametrisedCondition<NodeRecord>() {
			@Override public Boolean evaluate(NodeRecord item) {
				return (location!=null) ? location.getLocation().equals(item.getMontereyLocation()) : true;
			}
		});
	}
	
	@Override
    public void onNodeProvisioned(final NodeRecord node) {
		// The node is cached before onNodesChanged and the listeners run, so lookup succeeds for
		// this node inside any listener. The assert is checked only when assertions are enabled;
		// without them a duplicate provisioning silently replaces the earlier record.
		NodeRecord oldNode = getSession().getCachedNodeInfo().put(node.getNodeId(), node);
        assert oldNode == null : "provisioned node " + node + " while it already existed";
        onNodesChanged();

        for (NodeLifecycleListener listener : nodeLifecycleListeners) {
        	listener.onNodeProvisioned(node);
        }
    }
    
    @Override
    public void onNodeRolledOut(final NodeRecord node) {
    	// Rollout and revert leave the node cache unchanged; listeners are told first and
    	// onNodesChanged runs afterwards.
    	for (NodeLifecycleListener listener : nodeLifecycleListeners) {
    		listener.onNodeRolledOut(node);
    	}

    	onNodesChanged();
    }
    
    @Override
    public void onNodeReverted(NodeRecord node) {
        for (NodeLifecycleListener listener : nodeLifecycleListeners) {
            listener.onNodeReverted(node);
        }
        
        onNodesChanged();
    }
    
    @Override
    public void onNodeReleased(final NodeRecord node) {
    	// Listeners are notified while the node is still cached, so they can still resolve it
    	// through lookup; only then is the record removed.
    	for (NodeLifecycleListener listener : nodeLifecycleListeners) {
    		listener.onNodeReleased(node);
    	}
    	NodeRecord oldNode = getSession().getCachedNodeInfo().remove(node.getNodeId());
        // As in provisioning, the check runs only with assertions enabled; otherwise releasing an
        // unknown node just triggers onNodesChanged.
        assert oldNode != null : "removed node " + node + " which was not present";
        onNodesChanged();
    }

    @Override
    public void onPoliciesChanged(Map policies) {
        for (PoliciesChangeListener listener : policiesChangeListeners) {
            listener.onPoliciesChanged(policies);
        }
    }
    
    
    @Override
    @NonNull
    public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet() { 
        return networkActivityInfo; 
    }

    @Override
    public LegacyCdmNetworkInfo getCdmNetworkInfo() { 
        return session.getNetworkInfo(); 
    }
    
    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+getSessionName()+"]";
    }

    @Override
    public void onMachineLoadReport(MachineLoadReport report) {
        // Enriches the report before dispatch: if the source node is cached and reports a positive
        // core count, that count overrides the load data's. For example, a node with 4 cores sets
        // 4.0 on the load data, while an unknown node or a count of 0 leaves the report as
        // received.
        NodeRecord node = lookup(report.getSourceNodeAddress());
        if (node != null) {
            double numCores = node.getCoresAvailable();
            if (numCores > 0) {
                report.getLoadData().setCoresAvailable(numCores);
            }
        }
        for (NodeLoadListener listener : nodeLoadListeners) {
            listener.onMachineLoadReport(report);
        }
    }
    
    @Override
    public void onWorkrateReport(WorkrateReport report) {
        for (NodeLoadListener listener : nodeLoadListeners) {
            listener.onWorkrateReport(report);
        }
    }


    @Override
    public void onHandoverStart(String migrationId, String segmentName, NodeId oldMediator, NodeId newMediator) {
        for (HandoverListener listener : migrationListeners) {
            listener.onHandoverStart(migrationId, segmentName, oldMediator, newMediator);
        }
    }
    
    @Override
    public void onHandoverComplete(String migrationId) {
        for (HandoverListener listener : migrationListeners) {
            listener.onHandoverComplete(migrationId);
        }
    }
    
    @Override
    public void onHandoverFailure(String migrationId, String reason) {
        for (HandoverListener listener : migrationListeners) {
            listener.onHandoverFailure(migrationId, reason);
        }
    }

	@Override
	public void onHandoverSuperseded(String transitionId, String recoveryTransitionId, String segmentName, NodeId oldMediator, NodeId newMediator) {
			// Superseded handovers are not dispatched; callers receive
			// UnsupportedOperationException and no handover listener is told.
			throw new UnsupportedOperationException();
	}

	
	@Override
    public void onSwitchoverStart(String switchoverId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
        for (SwitchoverListener listener : switchoverListeners) {
            listener.onSwitchoverStart(switchoverId, nodeBeingReRouted, oldRouter, newRouter);
        }
    }
    
    @Override
    public void onSwitchoverComplete(String switchoverId) {
        for (SwitchoverListener listener : switchoverListeners) {
            listener.onSwitchoverComplete(switchoverId);
        }
    }
    
    @Override
    public void onSwitchoverFailure(String switchoverId, String reason) {
        for (SwitchoverListener listener : switchoverListeners) {
            listener.onSwitchoverFailure(switchoverId, reason);
        }
    }
    
    @Override
    public void onSwitchoverSuperseded(String transitionId, String recoveryTransitionId, NodeId nodeBeingReRouted, NodeId oldRouter, NodeId newRouter) {
			// As with handovers, a superseded switchover throws UnsupportedOperationException
			// rather than reaching the switchover listeners.
			throw new UnsupportedOperationException();
    }

    @Override
    public NodeRecord lookup(NodeId nodeId) {
        // A null id short-circuits to null without touching the session cache.
        if (nodeId == null)
            return null;

        NodeRecord record = getSession().getCachedNodeInfo().get(nodeId);
        return record;
    }

    @Override
    public void onError(String summary, String details, Throwable cause) {
        // Errors and warnings are only logged here, not passed to any listener.
        LOG.log(Level.SEVERE, "Management console encountered error: "+summary, cause);
    }

    @Override
    public void onNodeError(String summary, Throwable cause) {
        LOG.log(Level.SEVERE, "Management console received error: "+summary, cause);
    }

    @Override
    public void onNodeWarning(String summary, Throwable cause) {
        LOG.log(Level.WARNING, "Management console received warning: "+summary, cause);
    }
    

    public void addControlPlaneChangeListener(ControlPlaneChangeListener listener) {
        controlPlaneChangeListeners.add(listener);
    }
    
    public void removeControlPlaneChangeListener(ControlPlaneChangeListener listener) {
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

    @Override
    public void addNodeLifecycleListener(NodeLifecycleListener listener) {
        nodeLifecycleListeners.add(listener);
    }
    
    @Override
    public void removeNodeLifecycleListener(NodeLifecycleListener listener) {
        nodeLifecycleListeners.remove(listener);
    }

    @Override
    public void addPoliciesChangeListener(PoliciesChangeListener listener) {
        policiesChangeListeners.add(listener);
    }
    
    @Override
    public void removePoliciesChangeListener(PoliciesChangeListener listener) {
        policiesChangeListeners.remove(listener);
    }

    @Override
    public void addLoadListener(NodeLoadListener listener) {
    	// The explicit check gives a clearer message than the queue's own NullPointerException for
    	// a null element.
    	if (listener==null) throw new NullPointerException("Node-load listener must not be null");
        nodeLoadListeners.add(listener);
    }

    @Override
    public void removeLoadListener(NodeLoadListener listener) {
        nodeLoadListeners.remove(listener);
    }
    
    @Override
    public void addHandoverListener(HandoverListener listener) {
        migrationListeners.add(listener);
    }

    @Override
    public void removeHandoverListener(HandoverListener listener) {
        migrationListeners.remove(listener);
    }
    
    @Override
    public void addSwitchoverListener(SwitchoverListener listener) {
        switchoverListeners.add(listener);
    }

    @Override
    public void removeSwitchoverListener(SwitchoverListener listener) {
        switchoverListeners.remove(listener);
    }


    @Override 
    public void addSegmentChangeListener(SegmentChangeListener listener) {
        segmentChangeListeners.add(listener);
    }
    
    @Override
    public void removeSegmentChangeListener(SegmentChangeListener listener) {
        segmentChangeListeners.remove(listener);
    }

	
    @Override
    public SegmentRecord getSegmentRecord(String segment) {
        // Reads straight from the session's shared segment map; returns null for an unknown
        // segment identifier.
        return session.getCachedSegmentRecords().get(segment);
    }

    public Iterable<String> getAllSegmentIdentifiers() {
        // Returns the session map's key view rather than a copy, so it reflects later segment
        // additions.
        return session.getCachedSegmentRecords().keySet();
    }
    
    @Override
    public Map<String, SegmentRecord> getAllSegmentRecords() {
    	return session.getCachedSegmentRecords();
    }
    
    @Override
    public void onSegmentsAdded(SegmentRecord[] segmentAllocations) {
		// Merges by uid: a new uid stores the incoming record, while a known uid updates the
		// cached record in place, so the cached object stays the one other holders reference. For
		// example, re-adding a segment already cached keeps the old object and copies the new node
		// information into it.
		for (SegmentRecord s : segmentAllocations ) {
			if (session.getCachedSegmentRecords().get(s.getUid()) == null) {
				session.getCachedSegmentRecords().put(s.getUid(), s);
			} else {
				session.getCachedSegmentRecords().get(s.getUid()).updateNodeInformation(s);
			}
		}
		
		// Listeners receive the incoming array itself, including records that were merged into
		// existing cache entries rather than stored.
		for (SegmentChangeListener l : segmentChangeListeners)
			l.onSegmentsAdded(segmentAllocations);
	}

	@Override
    public void onSegmentChangeColour(SegmentRecord segment) {
		for (SegmentChangeListener l : segmentChangeListeners)
			l.onSegmentChangeColour(segment);
	}
	
	@Override
	public void onSegmentChangeMediator(SegmentRecord segment) {
		for (SegmentChangeListener l : segmentChangeListeners)
			l.onSegmentChangeMediator(segment);
	}
	
	@Override
    public void onSegmentChanged(SegmentRecord segment) {
		for (SegmentChangeListener l : segmentChangeListeners)
			l.onSegmentChanged(segment);
	}

    /**
     * Subclasses can override to provide different resource-usage logger.
     */
    protected ResourceUsageLogger newResourceUsageLogger() {
        // Called from the constructor, so an override runs before subclass state is initialized.
        return new ResourceUsageLogger();
    }
    
    /**
     * Logs machine usage (active node count and reported CPU load) for diagnostic purposes.
     */
    protected class ResourceUsageLogger implements NodeLifecycleListener, NodeLoadListener {

        /**
         * Net count of rolled-out nodes: each rollout adds one and each revert subtracts one,
         * while provisioning and release are ignored. For example, three rollouts followed by one
         * revert log a count of 2.
         */
        int activeNodeCount = 0;
        
        @Override public void onNodeProvisioned(NodeRecord machine) { }

        @Override public void onNodeRolledOut(NodeRecord machine) {
            activeNodeCount++;
            logNodeUsage();
        }
        
        @Override public void onNodeReverted(NodeRecord machine) {
            activeNodeCount--;
            logNodeUsage();
        }

        @Override public void onNodeReleased(NodeRecord machine) { }

        @Override public void onWorkrateReport(WorkrateReport report) { }
        
        @Override public void onMachineLoadReport(MachineLoadReport report) {
            // Logs the adjusted Java CPU percentage together with the duration it was measured
            // over, stamped with the current wall-clock millis; the message is built even when the
            // fine level is not enabled.
            MachineLoadData mld = report.getLoadData();
            NodeLoggers.NODE_RESOURCE_USAGE_REPORTS.fine(new StringBuilder()
                    .append("RESOURCE USAGE at time ")
                    .append(System.currentTimeMillis())
                    .append(": machine ")
                    .append(report.getSourceNodeAddress())
                    .append(" ")
                    .append("reported CPU load of ")
                    .append(mld.getJavaCpuTimePercentageAdjusted())
                    .append(" over ")
                    .append(mld.getJavaCpuTimeDuration())
                    .append(" ms")
                    .toString());
        }
        
        private void logNodeUsage() {
            NodeLoggers.NODE_RESOURCE_USAGE_REPORTS.fine("RESOURCE USAGE at time "+System.currentTimeMillis()+": active node count is now "+activeNodeCount);
        }
    }
    
    /**
     * Set some default properties for machines to boot properly. Defaults are set for: 
     * <ul>
     *   <li>cdm.runtime: ${user.home}/cdm-runtime
     *   <li>cdm.deploy: /opt/local/bin/deploy
     * </ul>
     */
    public static void setDefaultPropeties() {
        // Each default is applied only when the property is absent, so values given on the command
        // line win.
        if (System.getProperty("cdm.runtime")==null) System.setProperty("cdm.runtime", System.getProperty("user.home")+"/cdm-runtime");
        if (System.getProperty("cdm.deploy")==null) System.setProperty("cdm.deploy", "/opt/local/bin/deploy");
    }
    
    /**
     * For each property starting with <code>cdm.transitive.</code>, the name minus this prefix is added with 
     * the same value that this prop has (on this JVM).
     * 
     * e.g. <code>-Dcdm.transitive.foo=bar</code> will lead to <code>foo=bar</code> being passed to a new node's JVM.
     */
    @Override
    public void addPropertiesForSlaveNode(PropertiesContext pc) {
        // Walks the live system property keys; non-String keys are skipped. The prefix is stripped
        // by length, so "cdm.transitive.a.b" forwards as "a.b" with its value unchanged.
        for (Object key : System.getProperties().keySet()) {
            if (!(key instanceof String)) continue;
            if (!((String)key).startsWith("cdm.transitive.")) continue;
            
            // The value is re-read through System.getProperty, so a key whose value is not a
            // String yields null here.
            String value = System.getProperty((String)key);
            String keyTrimmed = ((String)key).substring("cdm.transitive.".length());
            pc.getProperties().add(keyTrimmed, value);
        }
    }
}
