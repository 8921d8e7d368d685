package com.soltator.monterey.node.api;

/**
 * Something (a message processor or error handler) that is told when it is added to a node and when
 * it is removed from it (or the node shuts down).
 */
public interface NodeAttachable {

    /**
     * Called before the object is added, with the node it joins.
     */
    void preAttach(Node node);

    void postDetach(Node node);
}
