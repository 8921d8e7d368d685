package com.soltator.monterey.network.basic;

import java.util.logging.Logger;

/**
 * Named loggers for the network's cross-cutting concerns (topology changes, transitions,
 * policies, resilience, message tracing), so that each can be turned up on its own.
 */
public class DmnLoggers {

    /**
     * Every logger name starts with this prefix, so setting a level on
     * "com.soltator.monterey.network" covers them all; likewise "transitions" covers its
     * ".control", ".nodes" and ".messages" children.
     */
    private static final String PREFIX = "com.soltator.monterey.network.";

    /** nodes gaining/losing roles, routers and segments changing */
    public static final Logger DMN_TOPOLOGY = Logger.getLogger(PREFIX+"topology");

    /** transitions (rollouts, migrations, switchovers) as driven by the plumber */
    public static final Logger TRANSITIONS = Logger.getLogger(PREFIX+"transitions");
    /** transitions as seen at the management node */
    public static final Logger TRANSITIONS_AT_CONTROL = Logger.getLogger(PREFIX+"transitions.control");
    /** transitions as carried out at the network nodes */
    public static final Logger TRANSITIONS_AT_NODES = Logger.getLogger(PREFIX+"transitions.nodes");
    /** messages received while a transition is under way */
    public static final Logger MESSAGE_DURING_TRANSITION = Logger.getLogger(PREFIX+"transitions.messages");

    /** changes requested by hand (through the console or the web/JMX api) */
    public static final Logger MANUAL_CHANGES = Logger.getLogger(PREFIX+"manual");

    /** elasticity policies and their recommendations */
    public static final Logger POLICY = Logger.getLogger(PREFIX+"policy");
    /** unusual cases met by the policies */
    public static final Logger POLICY_CORNER_CASES = Logger.getLogger(PREFIX+"policy.cornercases");
    /** policy recommendations that conflict at a node */
    public static final Logger POLICY_CONFLICT_AT_NODE = Logger.getLogger(PREFIX+"policy.conflicts");

    /** backups, replication and failover */
    public static final Logger RESILIENCE = Logger.getLogger(PREFIX+"resilience");

    /** round-trip times of mediation requests */
    public static final Logger MESSAGE_RTT = Logger.getLogger(PREFIX+"messages.rtt");
    /** tracing of message receipt delays */
    public static final Logger MESSAGE_TRACING_RECEIPT_DELAY_1 = Logger.getLogger(PREFIX+"messages.receiptdelay");
    /** the eventstamps carried by traced messages */
    public static final Logger EVENTSTAMP = Logger.getLogger(PREFIX+"messages.eventstamp");

    /** the clocks of load bots */
    public static final Logger BOT_CLOCK = Logger.getLogger(PREFIX+"bots.clock");

    /**
     * Holds only constant loggers, so it is never instantiated.
     */
    private DmnLoggers() {
    }
}
