/*
 * Tracks one node as the control plane sees it. It holds the node's id, creation id, display name
 * and active location, its logical node type and any type change in progress, per-application
 * throughput targets, available cores, and a short event history. Only the history methods are
 * synchronized; all other fields are read and written without locking. setNodeType keeps the
 * transition info in step with the type.
 */
package com.soltator.monterey.control.api;

import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.provisioning.NodeThroughputTargets;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.proc.ThreadStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NodeRecord {

    /**
     * Cap on the number of history entries kept; addHistory drops the oldest entry first.
     */
    private static final int HISTORY_SIZE = 10;
    private String creationId;
    
    private final ArrayList<String> history;
    
    private final NodeId nodeId;
    private NodeThroughputTargets nodeThroughput = new NodeThroughputTargets();

    /** user-visible name of the node */
    private String name;
    private final MontereyActiveLocation activeLocation;
    
    /** monterey's logical type of the node (not JVM type) */
    private NodeType nodeType;
    
    private NodeRecordTransitionInfo transitionInfo;
    /**
     * Holds -1 until setCoresAvailable is called.
     */
    private double coresAvailable = -1;
    private boolean isExternal;
    
    /**
     * Collects each record's getAddress in iteration order; a null address is added as null, and
     * an empty input gives an empty list.
     */
    public static Collection<NodeId> asNodeIdList(Iterable<NodeRecord> nodeRecords){
        List<NodeId> result = new ArrayList<NodeId>();
        for (NodeRecord nodeRecord : nodeRecords) {
            result.add(nodeRecord.getAddress());
        }
        return result;
    }
    
    public NodeRecord(String creationId, String name, NodeId nodeId, MontereyActiveLocation location) {
        this(creationId, name, nodeId, location, false);
    }
    
    /**
     * Copies only the creation id, name, node id, location and external flag; the node type,
     * transition info, history, cores and throughput start fresh.
     */
    public NodeRecord(NodeRecord record) {
        this(record.creationId, record.name, record.nodeId, record.activeLocation, record.isExternal);
    }
    
    public NodeRecord(String creationId, String name, NodeId nodeId, MontereyActiveLocation activeLocation, boolean isExternal) {
        super();
        this.creationId = creationId;
        this.name = name;
        this.nodeId = nodeId;
        this.activeLocation = activeLocation;
        this.history = new ArrayList<String>();
        this.isExternal = isExternal;
    }
    
    public NodeId getNodeId() {
        return nodeId;
    }

    public String getCreationId() {
        return creationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable("if no node is set up there")
    public NodeId getAddress() {
        return nodeId;
    }

    public MontereyLocation getMontereyLocation() {
        return activeLocation.getLocation();
    }

    public MontereyActiveLocation getMontereyActiveLocation() {
        return activeLocation;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public void setNodeType(NodeType newNodeType) {
        // When the new type is a changing type, the previous type is saved in a new
        // NodeRecordTransitionInfo with a null second argument. Any other type clears the
        // transition, so a value set through setTransitionInfo does not survive a later
        // setNodeType call.
        if (BasicNodeTypes.isChangingType(newNodeType)) {
            transitionInfo = new NodeRecordTransitionInfo(nodeType, null);
        } else {
            transitionInfo = null;
        }
        this.nodeType = newNodeType;
    }
    
    public NodeRecordTransitionInfo getTransitionInfo() {
        return transitionInfo;
    }
    
    public void setTransitionInfo(NodeRecordTransitionInfo val) {
        this.transitionInfo = val;
    }
    
    @Override
    public String toString() {
        return ThreadStack.getSimpleClassName(getClass())+"["+getName()+"@"+getAddress()+":"+getNodeType()+"]";
    }
    
    public synchronized String getHistory() {
        // Returns only the latest event, or an empty string when no event has been added.
        if (history.isEmpty() == false) return history.get(history.size()-1);
        return "";
    }
    
    public synchronized void addHistory(String event) {
        // remove old items
        while (history.size() >= HISTORY_SIZE) history.remove(0);
        history.add(event);
    }

    public double getCoresAvailable() {
        return coresAvailable;
    }

    public void setCoresAvailable(double coresAvailable) {
        this.coresAvailable = coresAvailable;
    }
    
    public Map<String, String> getThroughputForDomain(String appName) {
        return nodeThroughput.forApplication(appName);
    }
    
    public void setThroughputForDomain(String appName, Map<String, String> values) {
        // Puts the values into the map that forApplication returns, merging rather than replacing,
        // so keys absent from values keep their old entries.
        this.nodeThroughput.forApplication(appName).putAll(values);
    }
    
    public boolean isExternal() {
        return isExternal;
    }
    
    public void setExternal(boolean val) {
        this.isExternal = val;
    }
}
