package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.basic.CdmClock;
import com.soltator.monterey.location.api.MontereyActiveLocation;
import com.soltator.monterey.network.bot.BotBehaviour;
import com.soltator.monterey.network.control.wipapi.CloudProviderAccountAndLocationId;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.network.control.wipapi.DmnFuture;
import com.soltator.monterey.network.control.wipapi.LocationUtils;
import com.soltator.monterey.network.control.wipapi.TaskId;
import com.soltator.monterey.node.api.NodeId;

import java.util.Collection;
import java.util.Collections;

/**
 * The async bot plumber API over the management node's {@link ManagementNodePlumber}: rolls out
 * and configures bots, and keeps the bots' demo clock. As for {@link AsyncPlumberAdapter}, each
 * operation is started on the caller's thread and its future is done once the plumber has no
 * active transitions.
 */
class AsyncBotPlumberAdapter implements Dmn1BotPlumberInternalAsync {

    private final ManagementNodePlumber plumber;
    private final CdmClock clock;
    private final Dmn1FuturePlaceholder futures;
    private final ManagementNodeLocationInfo locationInfo;

    AsyncBotPlumberAdapter(ManagementNodePlumber plumber, CdmClock clock, Dmn1FuturePlaceholder futures, ManagementNodeLocationInfo locationInfo) {
        this.plumber = plumber;
        this.clock = clock;
        this.futures = futures;
        this.locationInfo = locationInfo;
    }

    @Override
    public DmnFuture<Collection<NodeId>> newBot(int count, CloudProviderAccountAndLocationId accountAndLocationId) {
        CloudProviderAccountAndLocationId location = accountAndLocationId;
        // A null account marks a request that named only the location.
        if (location.getAccountId() == null) {
            // only the location id given (e.g. by the web API); fill in the account
            MontereyActiveLocation activeLocation = locationInfo.getActiveLocation(location);
            // If no active location matches, the request goes on unchanged with its null account.
            if (activeLocation != null) location = LocationUtils.toAccountAndLocationId(activeLocation);
        }
        plumber.rolloutBots(count, location);
        // The future carries null, not the new bots' ids. It is done once the plumber has no
        // active transitions, including those started by other operations.
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> newBot(Collection<NodeId> nodesToUse, long workrateReportingPeriod) {
        plumber.rolloutBots(nodesToUse, workrateReportingPeriod);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public CdmClock getTime() {
        // This is the clock given at construction; this class never replaces the field.
        return clock;
    }

    /** Sets the control plane's clock and sends it to all bots. */
    @Override
    public void setTime(CdmClock newClock) {
        plumber.syncClock(newClock);
    }

    @Override
    public DmnFuture<Object> configureAllBots(BotBehaviour<?, ?> behaviour) {
        plumber.configureAllBots(behaviour);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> configureBots(Collection<NodeId> bots, BotBehaviour<?, ?> behaviour) {
        plumber.configureBots(bots, behaviour);
        return futures.newTransitionsCompleteFuture(null);
    }

    @Override
    public DmnFuture<Object> configureBot(NodeId bot, BotBehaviour<?, ?> behaviour) {
        // A single bot goes through the collection form, so both forms make the same plumber call.
        return configureBots(Collections.singleton(bot), behaviour);
    }

    /** Tells the bots to stop; the messages' receipts are not waited for. */
    @Override
    public DmnFuture<Object> stopBotActivity(Collection<NodeId> nodes) {
        plumber.stopBotActivity(nodes);
        // The future is done at once because nothing here waits for the bots or for transitions.
        return futures.newDoneFuture(null);
    }

    @Override
    public DmnFuture<?> findFuture(TaskId task) {
        // Only tasks whose futures the placeholder made can be found.
        return futures.findFuture(task);
    }
}
