package com.soltator.monterey.node.api;

import java.io.Serializable;

/**
 * The role a node has in the network (such as spare, or a changing type while a node moves
 * between roles).
 */
public interface NodeType extends Serializable {

    /** A short label for display. */
    String getDisplayAbbr();
}
