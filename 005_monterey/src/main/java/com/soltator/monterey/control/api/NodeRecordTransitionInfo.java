package com.soltator.monterey.control.api;

import com.soltator.monterey.node.api.NodeType;

import java.io.Serializable;

/**
 * For a node that is changing type: the type it had before and the type it is becoming (either
 * null if not known).
 */
public class NodeRecordTransitionInfo implements Serializable {

    private static final long serialVersionUID = -7406417312004926357L;

    private final NodeType previousType;
    private final NodeType targetType;

    public NodeRecordTransitionInfo(NodeType previousType, NodeType targetType) {
        this.previousType = previousType;
        this.targetType = targetType;
    }

    public NodeType getPreviousType() {
        return previousType;
    }

    public NodeType getTargetType() {
        return targetType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeRecordTransitionInfo)) return false;
        NodeRecordTransitionInfo other = (NodeRecordTransitionInfo) o;
        // Compares null-safely: an unknown (null) type only equals another unknown type.
        return (previousType == null ? other.previousType == null : previousType.equals(other.previousType))
                && (targetType == null ? other.targetType == null : targetType.equals(other.targetType));
    }

    @Override
    public int hashCode() {
        // Multiplying by 31 makes A->B and B->A usually hash differently; a null type counts as 0,
        // so null->null hashes to 0.
        return 31 * (previousType != null ? previousType.hashCode() : 0) + (targetType != null ? targetType.hashCode() : 0);
    }

    @Override
    public String toString() {
        // An unknown type prints as null.
        return previousType+"->"+targetType;
    }
}
