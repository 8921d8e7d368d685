package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;

/**
 * Bot plumber used while no application is deployed: the clock can be read and set, every other
 * operation throws IllegalStateException, and there are no tasks to find.
 */
class NoAppBotPlumberAsync implements Dmn1BotPlumberInternalAsync {

    private final CdmClock clock;

    NoAppBotPlumberAsync(CdmClock clock) {
        this.clock = clock;
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public CdmClock getTime() {
        // Returns the held clock itself, the same object that setTime syncs.
        return clock;
    }

    /**
     * The clock field is final, so the new time is taken over by syncing the held clock, which
     * every holder of that object shares.
     */
    @Override
    public void setTime(CdmClock newClock) {
        clock.sync(newClock);
    }

    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> nodes) {
        throw new IllegalStateException("No application deployed");
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Null means the task is unknown; nothing can have been started while no application is
        // deployed.
        return null;
    }

}
