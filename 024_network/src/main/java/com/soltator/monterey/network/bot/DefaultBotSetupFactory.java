/*
 * Factory that returns a new no-op DefaultBotSetup on each call.
 */
package com.soltator.monterey.network.bot;

import com.soltator.monterey.bot.BotSetup;

public class DefaultBotSetupFactory implements BotSetup.BotSetupFactory {
    @Override
    public BotSetup newBotSetupInstance() {
        return new DefaultBotSetup();
    }
}
