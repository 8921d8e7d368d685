package com.soltator.monterey.network.bot;

/**
 * The behaviour sent to bots to stop their activity: a zero rate, so the bots stay inactive.
 */
public class BotBehaviourForStopping extends BotBehaviour<Object, Object> {

    private static final long serialVersionUID = -2130592839404567322L;

    /**
     * Bots given this behaviour stay inactive until they are sent another one.
     */
    public BotBehaviourForStopping() {
        super(0, null);
    }
}
