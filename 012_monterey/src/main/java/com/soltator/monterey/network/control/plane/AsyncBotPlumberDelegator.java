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
 * Passes every call to its current delegate, which the management node swaps on deploy and
 * undeploy; callers keep this object and so always reach the current application's bot plumber.
 */
class AsyncBotPlumberDelegator implements Dmn1BotPlumberInternalAsync {

    /**
     * The field is volatile so that a delegate swapped in on one thread is seen by calls on other
     * threads without locking. A call already running keeps the delegate it read.
     */
    private volatile Dmn1BotPlumberInternalAsync delegate;

    AsyncBotPlumberDelegator(Dmn1BotPlumberInternalAsync delegate) {
        this.delegate = delegate;
    }

    /**
     * Calls made after this go to the new delegate. Futures already returned stay with the old
     * one.
     */
    void setDelegator(Dmn1BotPlumberInternalAsync delegate) {
        this.delegate = delegate;
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        return delegate.newBot(count, accountAndLocationId);
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        return delegate.newBot(nodesToUse, workrateReportingPeriod);
    }

    @Override
    public CdmClock getTime() {
        return delegate.getTime();
    }

    @Override
    public void setTime(CdmClock newClock) {
        delegate.setTime(newClock);
    }

    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        return delegate.configureAllBots(behaviour);
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        return delegate.configureBots(bots, behaviour);
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour) {
        return delegate.configureBot(bot, behaviour);
    }

    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> nodes) {
        return delegate.stopBotActivity(nodes);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Only the current delegate is asked, so a task started before a swap is looked up in the
        // new delegate.
        return delegate.findFuture(task);
    }

}
