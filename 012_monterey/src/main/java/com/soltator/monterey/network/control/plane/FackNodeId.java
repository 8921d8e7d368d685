package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;

/**
 * A node id made from a plain string, for nodes that are not (yet) reachable: a handle of a node
 * still being created, or a node in a test. Equal when the strings are equal.
 */
public class FackNodeId implements NodeId {

    /**
     * Fixed so that serialized ids stay compatible between builds of this class.
     */
    private static final long serialVersionUID = -3640183563441592245L;

    private final String id;

    public FackNodeId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Only another FackNodeId can be equal; a different NodeId type holding the same string is
        // not.
        return o instanceof FackNodeId && id.equals(((FackNodeId) o).id);
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the string.
        return id.hashCode();
    }
}
