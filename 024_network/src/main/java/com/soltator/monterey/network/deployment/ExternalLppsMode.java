package com.soltator.monterey.network.deployment;

/**
 * Whether client endpoints may join the network as external LPPs: not at all (NONE), alongside
 * the network's own LPPs (ALLOW), or as the only LPPs (EXCLUSIVE).
 */
public enum ExternalLppsMode {
    NONE,
    ALLOW,
    EXCLUSIVE;

    /** whether LPPs may still be rolled out inside the network */
    public boolean allowsInternalLpps() {
        // Only EXCLUSIVE leaves every LPP to external client endpoints; NONE and ALLOW keep
        // internal ones.
        return this != EXCLUSIVE;
    }
}
