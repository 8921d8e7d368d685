package com.soltator.monterey.node.api;

import java.util.logging.Logger;

/**
 * Loggers for node-level events, by topic.
 */
public class NodeLoggers {

    /** Messages a node could not use (ignored, unreadable or unhandled). */
    public static final Logger MESSAGES = Logger.getLogger(NodeLoggers.class.getName()+".messages");

    /** Periodic reports of node resource usage. */
    public static final Logger NODE_RESOURCE_USAGE_REPORTS = Logger.getLogger(NodeLoggers.class.getName()+".resourceUsageReports");

    /**
     * Only constants here, so it is never instantiated. Logger names extend the class name (e.g.
     * ...NodeLoggers.messages), so each topic's level can be set on its own.
     */
    private NodeLoggers() {
    }
}
