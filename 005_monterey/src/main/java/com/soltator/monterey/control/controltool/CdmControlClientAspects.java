/*
 * Collects the callback and lookup interfaces that the control client tool is built from, inside a
 * holder class that cannot be instantiated. Listener interfaces receive events about node
 * lifecycle, load, handovers, switchovers, segments, policies, errors and queues.
 * CdmEventDispatcher pairs an add and a remove method for six of these listener kinds, while the
 * provider interfaces answer lookups of node and segment records.
 */
package com.soltator.monterey.control.controltool;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.api.SegmentRecord;
import com.soltator.monterey.control.stats.NodeGroupActivityModelSet;
import com.soltator.monterey.control.workrate.api.WorkrateReport;
import com.soltator.monterey.control.workrate.basic.MachineLoadReport;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.node.api.NodeId;

import java.util.List;
import java.util.Map;

public class CdmControlClientAspects {

    /**
     * Private so the class serves only as a namespace for its nested types.
     */
    private CdmControlClientAspects() {
    }

    /**
     * Four callbacks, each taking the NodeRecord of the node the event concerns.
     */
    public static interface NodeLifecycleListener {
        public void onNodeProvisioned(NodeRecord machine);
	    public void onNodeRolledOut(NodeRecord machine);
	    public void onNodeReverted(NodeRecord machine);
	    public void onNodeReleased(NodeRecord machine);
	    /**
	     * Every method is empty, so an instance can be registered where a listener is required but
	     * nothing should react.
	     */
	    public static class Noop implements NodeLifecycleListener {
            public void onNodeProvisioned(NodeRecord machine) {
            }
            public void onNodeReleased(NodeRecord machine) {
            }
            public void onNodeReverted(NodeRecord machine) {
            }
            public void onNodeRolledOut(NodeRecord machine) {
            }
	    }
    }
    
    public static interface NodeLifecycleChangeListener {
        public void onNodesChanged();
    }
    
    /**
     * Empty bodies for all four callbacks, so a subclass overrides only the events it needs.
     */
    public static class NodeLifecycleAdapter implements NodeLifecycleListener {
        public void onNodeProvisioned(NodeRecord machine) {}
        public void onNodeRolledOut(NodeRecord machine) {}
        public void onNodeReverted(NodeRecord machine) {}
        public void onNodeReleased(NodeRecord machine) {}
    }
    
    /**
     * Covers only node lifecycle, policy, load, handover, switchover and segment listeners; the
     * other listener types here have no register method on this interface.
     */
    public static interface CdmEventDispatcher {
        public void addNodeLifecycleListener(NodeLifecycleListener listener);
        public void removeNodeLifecycleListener(NodeLifecycleListener listener);
        public void addPoliciesChangeListener(PoliciesChangeListener listener);
        public void removePoliciesChangeListener(PoliciesChangeListener listener);
        public void addLoadListener(NodeLoadListener listener);
        public void removeLoadListener(NodeLoadListener listener);
        public void addHandoverListener(HandoverListener listener);
        public void removeHandoverListener(HandoverListener listener);
        public void addSwitchoverListener(SwitchoverListener listener);
        public void removeSwitchoverListener(SwitchoverListener listener);
        public void addSegmentChangeListener(SegmentChangeListener listener);
        public void removeSegmentChangeListener(SegmentChangeListener listener);
    }

    public static interface ApplicationChangeListener {
        public void onApplicationChanged();
    }

    public static interface LocationTreeChangeListener {
	    public void onLocationTreeChanged();
    }
    
    public static interface NodeListProvider {
        public NodeRecord lookup(NodeId nodeId);
        public List<NodeRecord> getAllNodes();
        public List<NodeRecord> getNodesInLocation(MontereyActiveLocation location);
        /**
         * Returns the activity model set with subgroups, alongside the node record lookups.
         */
        public NodeGroupActivityModelSet.WithSubGroups getNetworkActivityModelSet();
    }

    public static interface SegmentListProvider {
	    public SegmentRecord getSegmentRecord(String segmentId);
	    public Map<String, SegmentRecord> getAllSegmentRecords();
    }

    public static interface ControlPlaneChangeListener {
        public void onControlPlaneChanged();
    }

    public static interface UserOnlineListener {
        public void onUserOnline(String user, boolean online, NodeId node);
    }
    
    public static interface PoliciesChangeListener {
        /**
         * The map is raw, so its key and value types are not fixed by this signature.
         */
        public void onPoliciesChanged(Map properties);
    }
    
    public static interface SegmentChangeListener {
        /**
         * Takes an array, so several segments can be reported in one call.
         */
        public void onSegmentsAdded(SegmentRecord[] record);
        public void onSegmentChangeMediator(SegmentRecord segment);
        public void onSegmentChangeColour(SegmentRecord segment);
        public void onSegmentChanged(SegmentRecord record);
    }

    public static interface RolloutListener {
        public void onRolloutCompleted();
    }
    
    public static interface NodeLoadListener {
        /**
         * Workrate reports and machine load reports arrive through separate callbacks.
         */
        public void onWorkrateReport(WorkrateReport report);
        public void onMachineLoadReport(MachineLoadReport mar);
    }
    
    public static interface HandoverListener {
        /**
         * Only the start event carries segment and nodes; complete and failure carry just the
         * session id, so a listener needing those details must keep them keyed by session id from
         * the start event.
         */
        public void onHandoverStart(String sessionId, String segmentId, NodeId source, NodeId target);
        public void onHandoverComplete(String sessionId);
        public void onHandoverFailure(String sessionId, String msg);
        /**
         * Gives both the old and the new session id, plus the segment and nodes for the new
         * session.
         */
        public void onHandoverSuperseded(String sessionId, String newSessionId, String segmentId, NodeId source, NodeId target);
    }
    
    public static interface SwitchoverListener {
        /**
         * As with handovers, only start and superseded carry the node and the new and old pullers;
         * the other events carry the session id alone.
         */
        public void onSwitchoverStart(String sessionId, NodeId node, NodeId newPuller, NodeId oldPuller);
        public void onSwitchoverComplete(String sessionId);
        public void onSwitchoverFailure(String sessionId, String msg);
        public void onSwitchoverSuperseded(String sessionId, String newSessionId, NodeId node, NodeId newPuller, NodeId oldPuller);
    }
    
    public static interface NodeErrorListener {
        public void onNodeError(String sessionId, Throwable throwable);
        /**
         * Warnings take a message and throwable, while errors are tied to a session id.
         */
        public void onNodeWarning(String msg, Throwable t);
    }
    
    public static interface NodeQueueEventListener {
        /**
         * The queue is named by a string and the event is passed as plain text along with the
         * listening node's id.
         */
        public void onNodeQueueEvent(String queueName, NodeId listener, String event);
    }
}
