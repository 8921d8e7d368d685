package com.soltator.monterey.network.deployment;

/**
 * How nodes pass messages to each other: direct point-to-point sends (UNI_DIR) or through a
 * publish-subscribe broker (PUB_SUB).
 */
public enum NodeTransport {
    /**
     * Nodes send straight to each other, with no broker in between.
     */
    UNI_DIR,
    PUB_SUB;
}
