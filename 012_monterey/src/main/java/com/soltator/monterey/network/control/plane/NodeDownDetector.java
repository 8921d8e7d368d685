package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.node.api.NodeId;

import java.util.concurrent.TimeUnit;

/**
 * Watches the nodes it is told about and reports to its {@link NodeDownListener} when one of
 * them stops answering.
 */
public interface NodeDownDetector {

    /**
     * Told of each node that the detector decides is down.
     */
    public interface NodeDownListener {
        public void onNodeDown(NodeId node, String description);
    }

    /** Starts watching the given node. */
    public void addNode(NodeId node);

    /** Stops watching the given node (e.g. because it went offline cleanly). */
    public void removeNode(NodeId node);

    /** Ignores failures of the given node for the given time (e.g. while it is being released). */
    public void ignoreNodeFor(NodeId node, long time, TimeUnit units);

    /** Asks for the given node to be checked now, because something suggests it may be down. */
    public void reportSuspect(NodeId node);

    /**
     * Whether this detector has judged the given node down.
     */
    public boolean isDown(NodeId node);

    /** Stops all watching. */
    public void release();
}
