/*
 * Value object for one node: its id, current type, optional transition info, active location,
 * name, creation id and external flag. Summaries are made directly, from a NodeRecord, or by
 * copying an existing summary through Builder, which can override only the type, name or
 * transition target. Every path ends in the seven-argument constructor. That constructor rejects a
 * null id, type, location or name, and rejects a CHANGING type that has no transition info.
 * toNodeRecord converts a summary back to the record form.
 */
package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.location.api.MontereyLocation;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.node.api.NodeId;

/**
 * Summary of information about a node.
 */
public final class NodeSummary {

    /**
     * Copy-with-changes builder: any value not set here falls back to the old summary's value in
     * build().
     */
    public static final class Builder {
        private final NodeSummary old;
        private Dmn1NodeType type;
        private String name;
        private NodeTransitionInfo transitionInfo;
        
        /**
         * old must be non-null because build() copies its id, location, creation id and external
         * flag unchanged.
         */
        public Builder(NodeSummary old) {
            if (old==null) throw new NullPointerException("Old node summary must not be null");
            this.old = old;
        }
        
        public Builder type(Dmn1NodeType val) {
            if (val==null) throw new NullPointerException("Type must not be null, when updating "+old);
            this.type = val;
            return this;
        }

        public Builder name(String val) {
            if (val==null) throw new NullPointerException("Name must not be null, when updating "+old);
            this.name = val;
            return this;
        }

        /**
         * The transition starts from the old transition's previous type if the old summary is
         * mid-transition, and otherwise from its current type. For example, old type A with no
         * transition and targetType(B) gives A→B, and if old already has A→B then targetType(C)
         * gives A→C. This does not change the type itself.
         */
        public Builder targetType(Dmn1NodeType targetType) {
            transitionInfo = new NodeTransitionInfo(
                    old.transitionInfo != null ? old.transitionInfo.getPreviousType() : old.getType(), 
                    targetType);
            return this;
        }
        
        public NodeSummary build() {
            Dmn1NodeType newType = (type != null) ? type : old.getType();
            // An explicit targetType wins, setting a new type clears any transition, and otherwise
            // the old transition is kept. Calling type(CHANGING) without targetType therefore
            // leaves the transition null, and the constructor throws.
            NodeTransitionInfo newTransitionInfo = (transitionInfo != null) ? transitionInfo : (type != null) ? null : old.transitionInfo;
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
     * Null unless the node is transitioning, and required to be non-null whenever type is
     * CHANGING.
     */
    public NodeTransitionInfo transitionInfo;

    /**
     * Defaults isExternal to false and transition info to null. creationUid may be null.
     */
    public NodeSummary(NodeId nodeId, Dmn1NodeType type, MontereyActiveLocation location, String name, String creationUid) {
        this(nodeId, type, location, name, creationUid, false);
    }

    public NodeSummary(NodeId nodeId, Dmn1NodeType type, MontereyActiveLocation location, String name, String creationUid, boolean isExternal) {
        this(nodeId, type, null, location, name, creationUid, isExternal);
    }
    
    public NodeSummary(NodeId nodeId, Dmn1NodeType type, NodeTransitionInfo transitionInfo, MontereyActiveLocation location, String name, String creationUid, boolean isExternal) {
        // creationUid is deliberately left out of the null checks. It only appears in messages,
        // and toVerboseString prints "<unknown>" for it.
        if (nodeId==null   || type==null     || location==null   || name==null) {
            throw new NullPointerException("Must not be null: id="+nodeId+"; type="+type+"; location="+location+"; name="+name+"; creationUid="+creationUid);
        } else if (type == Dmn1NodeType.CHANGING && transitionInfo == null){
            throw new NullPointerException("Transition info must not be null when changing: id="+nodeId+"; type="+type+"; location="+location+"; name="+name+"; creationUid="+creationUid);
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
        // Dmn1NodeType.valueOf throws if the record's type string does not name a constant
        // exactly. A record without transition info yields a null transition.
        this(n.getNodeId(), Dmn1NodeType.valueOf(n.getNodeType()), n.getTransitionInfo() != null ? new NodeTransitionInfo(n.getTransitionInfo()) : null, n.getMontereyActiveLocation(), n.getName(), n.getCreationId(), n.isExternal());
    }

    @Deprecated
    public NodeRecord toNodeRecord() {
        // The type and transition go back through their legacy conversions, and a null transition
        // stays null.
        NodeRecord result = new NodeRecord(getCreationUid(), getName(), getNodeId(), getMontereyActiveLocation(), isExternal());
        result.setNodeType(getType().toLegacyType());
        result.setTransitionInfo(transitionInfo != null ? transitionInfo.toLegacy() : null);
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
        // location is never null here because the constructor checks it.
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

    /** Returns a (terse) representation suitable for UI devices with limited screen real-estate */
    @Override
    public String toString() {
        // For example, the text is "<nodeId>@<location abbreviation>".
        return nodeId+"@"+location.getLocation().getAbbr();
    }

    /** Returns a more verbose representation, including creation ID etc */
    public String toVerboseString() {
        return toString()+",type="+type+",name="+name+",creationUid="+(creationUid!=null ? creationUid : "<unknown>");
    }
}
