package com.soltator.monterey.network.deployment;

/**
 * Whether LPPs are rolled out as hub LPPs, which satellite LPPs connect to.
 */
public enum UseHubLpps {
    /**
     * LPPs are rolled out as hubs that satellite LPPs connect to.
     */
    TRUE,
    FALSE;
}
