/*
 * Bot setup that does nothing: initialize ignores the bot set, and both custom-parameter lookups
 * return null for every bot and segment id.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotSetup;

import java.io.Serializable;

public class DefaultBotSetup implements BotSetup {

    @Override
    public void initialize(BotSet botSet) {
        // do nothing
    }

    @Override
    public Serializable getAppCustomBotParameter(String botId) {
        return null;
    }

    @Override
    public Serializable getAppCustomBotSegmentParameter(String botId, String segmentId) {
        return null;
    }

}
