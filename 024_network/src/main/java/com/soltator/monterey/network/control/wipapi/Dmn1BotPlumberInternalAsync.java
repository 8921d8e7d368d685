package com.soltator.monterey.network.control.wipapi;

import com.soltator.monterey.control.apiinternal.CdmBotPlumber;
import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

/**
 * Rolls out and drives the load bots, and keeps the demo clock they run by. Each change returns
 * at once with a future of its outcome.
 */
public interface Dmn1BotPlumberInternalAsync extends CdmBotPlumber {

    /**
     * The demo clock the bots run by, as last set.
     */
    public CdmClock getTime();

    /** sets the demo clock, and tells the bots */
    public void setTime(CdmClock clock);

    /**
     * Creates count new bots at the location. The future gives the new nodes' ids.
     */
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId);

    /** rolls out bots on the given (spare) nodes */
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReportingPeriod);

    /**
     * Sends the behaviour to every bot; the future completes with the outcome.
     */
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour);

    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour);

    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour);

    public DmnFuture<Object> stopBotActivity(Collection<NodeId> bots);

    /** the future of the given task, or null if this plumber does not know of it */
    public DmnFuture<?> findFuture(TaskId task);
}
