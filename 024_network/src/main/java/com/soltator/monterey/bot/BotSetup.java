package com.soltator.monterey.bot;

import java.io.Serializable;

/**
 * An application's hook into its load bots: it is given the bot set when that is created, and
 * supplies the application's own parameters for each bot and for each bot's segments, which are
 * sent to the bots with their behaviour. An application offers one through a
 * {@link BotSetupFactory} OSGi service, named by the descriptor's bot setup service.
 */
public interface BotSetup {

    /**
     * The set of bots that a setup is initialized with.
     */
    public interface BotSet {
    }

    /**
     * Makes a new setup for each bot set (console session).
     */
    public interface BotSetupFactory {
        /**
         * initialize is called once per setup, so each call here should give a new instance for
         * its bot set.
         */
        public BotSetup newBotSetupInstance();
    }

    /**
     * Something (e.g. a console session) that holds a bot setup.
     */
    public interface HasBotSetup {
        /**
         * For the parameter getters the caller picks T. A wrong choice fails with
         * ClassCastException where the result is assigned, not in the setup.
         */
        public BotSetup getBotSetup();
    }

    /** called once, when the bot set using this setup is created */
    public void initialize(BotSet botSet);

    /** the application's parameters for the given bot, or null for none */
    public <T extends Serializable> T getAppCustomBotParameter(String botId);

    /** the application's parameters for the given bot's messages to the given segment, or null for none */
    public <T extends Serializable> T getAppCustomBotSegmentParameter(String botId, String segmentId);
}
