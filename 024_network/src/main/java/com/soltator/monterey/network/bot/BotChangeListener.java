package com.soltator.monterey.network.bot;

/**
 * Told of changes to a bot set: bots added and removed, and bot behaviour proposed and applied.
 */
public interface BotChangeListener {

    /**
     * Called with the name of a bot that has joined the set.
     */
    public void onAdded(String botName);

    /**
     * Called with the name of a bot that has left the set.
     */
    public void onRemoved(String botName);

    /** a new behaviour script was proposed (by the given proposer, or null) */
    public void onBehaviourChangeProposed(Object proposerToken);

    /** the proposed behaviour was applied to the bots */
    public void onBehaviourChangeApplied();
}
