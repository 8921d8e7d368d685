/*
 * Summary of one fabric node: its id, role, active location, name, creation uid, external flag and
 * optional transition info. A summary can be built directly, from a legacy NodeRecord, or from an
 * existing summary through Builder. It can also be turned back into a NodeRecord. Every field
 * except transitionInfo is final.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;

/**
 * Contains summary information about a node in the fabric. See {@link NodeTransitionInfo} for how nodes change from type to type; see {@code Builder} for how to derive a summary with
 * an updated type, name or transition info while keeping the other parts.
 */
public final class NodeSummary {

    /**
     * Builder fields that are never set are taken from the old summary when build runs.
     */
    public static final class Builder {
        private final NodeSummary old;
        private Dmn1NodeType type;
        private String name;
        private NodeTransitionInfo transitionInfo;

        public Builder(NodeSummary old) {
            if (old == null) {
                throw new NullPointerException("Old node summary must not be null");
            }
            this.old = old;
        }

        public Builder type(Dmn1NodeType val) {
            if (val == null) {
                throw new NullPointerException("Type must not be null, when updating " + old);
            }
            this.type = val;
            return this;
        }

        public Builder name(String val) {
            if (val == null) {
                throw new NullPointerException("Name must not be null, when updating " + old);
            }
            this.name = val;
            return this;
        }

        public Builder targetType(Dmn1NodeType targetType) {
            // If the old node is already in a transition, that transition's previous type is kept,
            // so the start type is not lost. For example, an MR node given targetType(TP) records
            // MR→TP. A summary built from that and given targetType(M) records MR→M, not TP→M.
            NodeTransitionInfo oldTransitionInfo = old.transitionInfo;
            this.transitionInfo = new NodeTransitionInfo(oldTransitionInfo != null ? oldTransitionInfo.getPreviousType() : old.getType(), targetType);
            return this;
        }

        public NodeSummary build() {
            Dmn1NodeType newType = (type != null) ? type : old.getType();
            // An explicit target wins. Setting a type without a target clears the transition.
            // Setting neither keeps the old transition. So type(CHANGING) without targetType
            // clears it, and the constructor then throws NullPointerException.
            NodeTransitionInfo newTransitionInfo = (transitionInfo != null) ? transitionInfo : (type != null) ? null : old.transitionInfo;
            // The node id, location, creation uid and external flag always come from the old
            // summary unchanged.
            return new NodeSummary(old.nodeId, newType, newTransitionInfo, old.location, (name != null) ? name : old.name, old.creationUid, old.isExternal);
        }
    }

    private final NodeId nodeId;
    private final Dmn1NodeType type;
    private final MontereyActiveLocation location;
    private final String name;
    private final String creationUid;
    private final boolean isExternal;

    /**
     * This field is public and not final, so it can be reassigned after construction. The
     * constructor's check for CHANGING applies only at creation time.
     */
    public NodeTransitionInfo transitionInfo;

    /**
     * Creates a summary with no transition info and isExternal set to false.
     */
    public NodeSummary(NodeId nodeId, Dmn1NodeType type, MontereyActiveLocation location, String name, String creationUid) {
        this(nodeId, type, location, name, creationUid, false);
    }

    public NodeSummary(NodeId nodeId, Dmn1NodeType type, MontereyActiveLocation location, String name, String creationUid, boolean isExternal) {
        this(nodeId, type, null, location, name, creationUid, isExternal);
    }

    public NodeSummary(NodeId nodeId, Dmn1NodeType type, NodeTransitionInfo transitionInfo, MontereyActiveLocation location, String name, String creationUid,
            boolean isExternal) {
        // creationUid may be null; it is only included in the error text, and toVerboseString
        // prints it as <unknown>.
        if (nodeId == null || type == null || location == null || name == null) {
            throw new NullPointerException("Must not be null: id=" + nodeId + "; type=" + type + "; location=" + location + "; name=" + name + "; creationUid=" + creationUid);
        }

        // A CHANGING node must say what it is changing between. Other types may carry transition
        // info or not.
        if ((type == Dmn1NodeType.CHANGING) && (transitionInfo == null)) {
            throw new NullPointerException("Transition info must not be null when changing: id=" + nodeId + "; type=" + type + "; location=" + location + "; name=" + name + "; creationUid="
                    + creationUid);
        }

        this.nodeId = nodeId;
        this.type = type;
        this.transitionInfo = transitionInfo;
        this.location = location;
        this.name = name;
        this.creationUid = creationUid;
        this.isExternal = isExternal;
    }

    public NodeSummary(NodeRecord n) {
        // The legacy type goes through Dmn1NodeType.valueOf, so an unrecognised type throws
        // IllegalArgumentException. Legacy transition info is wrapped only when it is present.
        this(n.getNodeId(), Dmn1NodeType.valueOf(n.getNodeType()), (n.getTransitionInfo() != null) ? new NodeTransitionInfo(n.getTransitionInfo()) : null, n.getMontereyActiveLocation(),
                n.getName(), n.getCreationId(), n.isExternal());
    }

    @Deprecated
    public NodeRecord toNodeRecord() {
        // Reverses the NodeRecord constructor: the type is mapped back through toLegacyType, and
        // transition info through toLegacy.
        NodeRecord result = new NodeRecord(getCreationUid(), getName(), getNodeId(), getMontereyActiveLocation(), isExternal());
        result.setNodeType(getType().toLegacyType());
        result.setTransitionInfo((transitionInfo != null) ? transitionInfo.toLegacy() : null);
        return result;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public Dmn1NodeType getType() {
        return type;
    }

    public NodeTransitionInfo getTransitionInfo() {
        return transitionInfo;
    }

    public MontereyLocation getMontereyLocation() {
        return location.getLocation();
    }

    public MontereyActiveLocation getMontereyActiveLocation() {
        return location;
    }

    public CloudProviderAccountAndLocationId getMontereyLocationAndAccountId() {
        return LocationUtils.toAccountAndLocationId(location);
    }

    public String getName() {
        return name;
    }

    public String getCreationUid() {
        return creationUid;
    }

    public boolean isExternal() {
        return isExternal;
    }

    public String toString() {
        // Prints the node id and the location abbreviation joined by "@".
        return nodeId + "@" + location.getLocation().getAbbr();
    }

    public String toVerboseString() {
        return toString() + ",type=" + type + ",name=" + name + ",creationUid=" + (creationUid != null ? creationUid : "<unknown>");
    }
}
