package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.control.api.Dmn1NodeType;
import com.soltator.monterey.node.api.NodeId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives nodes display names of the form "type[(ext)].locationAbbr.counter", e.g. "LPP.us-east.3".
 * A node keeps its counter (and location and internal/external kind) until it is removed; the
 * counter is shared by all node types and is never reused.
 */
class Namer {

    /**
     * Shared by every node type, so counters are unique across types: the first node named gets 0,
     * the next 1.
     */
    private final AtomicInteger nextCounter = new AtomicInteger(0);

    private final Map<NodeId, NodeNaming> namings = new ConcurrentHashMap<NodeId, NodeNaming>();

    private static class NodeNaming {
        final int counter;
        final MontereyActiveLocation location;
        final boolean external;

        NodeNaming(int counter, MontereyActiveLocation location, boolean external) {
            this.counter = counter;
            this.location = location;
            this.external = external;
        }
    }

    /**
     * @throws IllegalStateException if the node was named before with a different location or
     *         internal/external kind
     */
    public synchronized String generateName(NodeId node, MontereyActiveLocation location, Dmn1NodeType type, boolean external) {
        NodeNaming naming = namings.get(node);
        if (naming == null) {
            // A new node, or one named again after removal, takes the next counter; a node named
            // 3, removed and named again gets the next unused number, not 3.
            naming = new NodeNaming(nextCounter.getAndIncrement(), location, external);
            namings.put(node, naming);
        } else {
            if (naming.external != external) {
                throw new IllegalStateException("Cannot change node "+node+" from "+(naming.external ? "external" : "internal")+" to "+(external ? "external" : "internal"));
            }
            // Null-safe equality: a node first named with no location must keep having none.
            if (!(naming.location == null ? location == null : naming.location.equals(location))) {
                throw new IllegalStateException("Cannot change location of node "+node+" from "+naming.location+" to "+location);
            }
        }
        String abbr = (location != null && location.getLocation() != null) ? location.getLocation().getAbbr() : null;
        return type.getLabel() + (external ? "(ext)" : "") + "." + abbr + "." + naming.counter;
    }

    /**
     * Forgets the node, so if it comes back it gets a new counter.
     */
    public synchronized void nodeRemoved(NodeId node) {
        namings.remove(node);
    }
}
