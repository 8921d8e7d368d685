/*
 * Keeps the control side's record of one node: its fixed identity and active location, its mutable
 * name, type and external flag, a short event history, cores available and per-application
 * throughput targets. Calling setNodeType with a type that BasicNodeTypes reports as changing
 * stores the previous type in a transition record, and any other type clears it. Only the two
 * history methods are synchronized; the other accessors read and write fields without locking.
 * NullGeography is the shared placeholder geography for a node whose geography is unknown.
 */
package com.soltator.monterey.control.api;

import com.soltator.monterey.control.apiinternal.CdmGeography;
import com.soltator.monterey.control.basic.BasicNodeTypes;
import com.soltator.monterey.control.provisioning.NodeThroughputTargets;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.monterey.node.api.NodeType;
import com.soltator.util.annotation.Nullable;
import com.soltator.util.proc.ThreadStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class NodeRecord {

    /**
     * The geography of a node whose geography is not known. It stands for the root location "/",
     * so its locations regex matches only that.
     */
    public static final class NullGeography implements CdmGeography, Serializable {
        private static final long serialVersionUID = 5072390771542128806L;

        public static final NullGeography INSTANCE = new NullGeography();

        private NullGeography() {
        }

        public String getName() {
            return "Unknown";
        }

        public String getAbbr() {
            return "?";
        }

        public String getLocationRegex() {
            return "/";
        }

        /**
         * Serialization hands back the shared INSTANCE, so a deserialized copy is the same object
         * as the one in this JVM and identity comparisons still hold.
         */
        private Object readResolve() {
            return INSTANCE;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * Each record adds the value of getAddress in iteration order, which is its nodeId, so a
     * record holding a null nodeId puts a null into the result.
     */
    public static Collection<NodeId> asNodeIdList(Iterable<NodeRecord> nodeRecords) {
        List<NodeId> result = new ArrayList<NodeId>();
        for (NodeRecord nodeRecord : nodeRecords) {
            result.add(nodeRecord.getAddress());
        }
        return result;
    }
    
    /**
     * Caps the history list, so addHistory keeps at most this many of the latest events.
     */
    private static final int HISTORY_SIZE = 10;
    
    private final NodeId nodeId;
    private String name;
    private String creationId;
    private final MontereyActiveLocation activeLocation;
    private NodeType nodeType;
    private NodeThroughputTargets nodeThroughput = new NodeThroughputTargets();
    private final ArrayList<String> history;
    private NodeRecordTransitionInfo transitionInfo;
    /**
     * Holds -1 until setCoresAvailable is called.
     */
    private double coresAvailable = -1;
    private boolean isExternal;
    
    public NodeRecord(String creationId, String name, NodeId nodeId, MontereyActiveLocation location) {
        this(creationId, name, nodeId, location, false);
    }
    
    /**
     * Copies only the creation id, name, node id, active location and external flag; the node
     * type, transition info, history, throughput targets and cores available start at their
     * defaults.
     */
    public NodeRecord(NodeRecord record) {
        this(record.creationId, record.name, record.nodeId, record.activeLocation, record.isExternal);
    }
    
    public NodeRecord(String creationId, String name, NodeId nodeId, MontereyActiveLocation activeLocation, boolean isExternal) {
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

    /**
     * The transition info is set before nodeType is overwritten, so it receives the old type; for
     * example, the first call on a new record passes null as the previous type.
     */
    public void setNodeType(NodeType newNodeType) {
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
        return new StringBuilder()
                .append(ThreadStack.getSimpleClassName(getClass()))
                .append("[")
                .append(getName())
                .append("@")
                .append(getAddress())
                .append(":")
                .append(getNodeType())
                .append("]")
                .toString();
    }

    /**
     * Returns only the newest event, or an empty string when nothing has been recorded.
     */
    public synchronized String getHistory() {
        if (!history.isEmpty()) return history.get(history.size()-1);
        else return "";
    }
    
    public synchronized void addHistory(String event) {
        // Drops the oldest entries first; with ten entries, one is removed and then the new event
        // is added, so the size stays at ten.
        while (history.size() >= HISTORY_SIZE)
            history.remove(0);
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
        // putAll merges into the map that forApplication returns, so keys in values overwrite
        // matching entries and any other keys are kept.
        nodeThroughput.forApplication(appName).putAll(values);
    }
    
    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean val) {
        isExternal = val;
    }
}
