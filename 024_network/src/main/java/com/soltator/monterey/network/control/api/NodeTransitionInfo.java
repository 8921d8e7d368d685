package com.soltator.monterey.network.control.api;

import com.soltator.monterey.control.api.NodeRecordTransitionInfo;

import java.io.Serializable;

/**
 * For a node that is changing type: the type it had before (null if none) and the type it is
 * becoming (null if not known).
 */
public class NodeTransitionInfo implements Serializable {

    private static final long serialVersionUID = 3308616262245417376L;

    private final Dmn1NodeType previousType;
    private final Dmn1NodeType targetType;

    public NodeTransitionInfo(Dmn1NodeType previousType, Dmn1NodeType targetType) {
        this.previousType = previousType;
        this.targetType = targetType;
    }

    /** converts the legacy form */
    public NodeTransitionInfo(NodeRecordTransitionInfo legacy) {
        // A null legacy type stays null, because valueOf throws on null. A legacy name with no
        // matching Dmn1NodeType makes valueOf throw IllegalArgumentException.
        this(legacy.getPreviousType() != null ? Dmn1NodeType.valueOf(legacy.getPreviousType()) : null,
                legacy.getTargetType() != null ? Dmn1NodeType.valueOf(legacy.getTargetType()) : null);
    }

    public Dmn1NodeType getPreviousType() {
        return previousType;
    }

    public Dmn1NodeType getTargetType() {
        return targetType;
    }

    @Deprecated
    public NodeRecordTransitionInfo toLegacy() {
        return new NodeRecordTransitionInfo(
                previousType != null ? previousType.toLegacyType() : null,
                targetType != null ? targetType.toLegacyType() : null);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeTransitionInfo)) return false;
        NodeTransitionInfo other = (NodeTransitionInfo) o;
        // The types are enum constants, so identity comparison is enough. Two nulls count as
        // equal.
        return previousType == other.previousType && targetType == other.targetType;
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0, consistent with equals treating two nulls as equal.
        return 31 * (previousType != null ? previousType.hashCode() : 0) + (targetType != null ? targetType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return previousType+"->"+targetType;
    }
}
