package com.soltator.monterey.node.api;

import java.io.Serializable;

/**
 * Identifies a node. Implementations are value objects (equals and hashCode), and serializable so
 * they can be sent in messages.
 */
public interface NodeId extends Serializable {
}
