package com.soltator.monterey.network.bot;

import com.soltator.monterey.control.api.NodeRecord;
import com.soltator.monterey.control.controltool.ControlClientSession;
import com.soltator.monterey.control.provisioning.NodeThroughputTargets;
import com.soltator.monterey.network.control.basic.AbstractDmnControlClientSession;
import com.soltator.monterey.network.control.legacy.Dmn1NodeTypes;
import com.soltator.monterey.network.control.wipapi.Dmn1BotPlumberInternalAsync;
import com.soltator.monterey.node.api.NodeId;
import com.soltator.util.Loggers;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Console helpers for bot scripts: ready-made scripts, a rate to scale them by, and applying a
 * bot set's candidate script to the bots.
 */
public class BotScriptHelpers {

    private static final Logger LOG = Loggers.getLogger(BotScriptHelpers.class);

    private BotScriptHelpers() {
    }

    /**
     * A peak rate per bot that would load the current mediators to their target throughput if every
     * bot ran at it: mediators times the default mediator target, shared between the bots (at
     * least one of each is counted, so the rate is never zero or infinite).
     */
    public static double computeNotionalMaxBotRate(AbstractDmnControlClientSession session, BotSetConfiguration<?,?> bots) {
        // Only nodes already in the session's cached node info are counted.
        int mediators = 0;
        for (NodeRecord node : session.getCachedNodeInfo().values()) {
            if (Dmn1NodeTypes.isMediator(node)) mediators++;
        }
        int numBots = bots.getBots().size();
        // E.g. 4 mediators and 8 bots give each bot DEFAULT_M * 4 / 8. With no mediators or no
        // bots, 1 is used, so there is no zero rate and no division by zero.
        return NodeThroughputTargets.DEFAULT_M * Math.max(1, mediators) / Math.max(1, numBots);
    }

    /**
     * A script giving every bot the trading-day variance (by the time zone of its location) with
     * the given peak rate, spread evenly over all segments. The variance is set first, as the peak
     * is stored as a mean computed with the variance in force.
     */
    public static String getTradingDayScript(String peakRate) {
        // peakRate is pasted into the script unchecked, so it must already be valid script text,
        // such as a number.
        return "randomizeSeed CDM_INSTANCE;\n"
                + "bot \"*\" {\n"
                + "   variance = tradingday;\n"
                + "   peak = "+peakRate+";\n"
                + "   segment \"*\" { weight=1; }\n"
                + "}\n";
    }

    /**
     * Sends each bot its candidate behaviour (as it stands, without recomputing it from the script)
     * and marks the candidate script as applied. Bots no longer known to the set are skipped.
     */
    public static void applyScriptCandidate(ControlClientSession session, BotSetConfiguration<?,?> config) {
        // Works only with sessions that are AbstractDmnControlClientSession; any other session
        // throws ClassCastException here.
        Dmn1BotPlumberInternalAsync botPlumber = ((AbstractDmnControlClientSession) session).getBotPlumber();
        Map<String, ? extends BotBehaviour<?,?>> behaviours = config.getBotBehaviourCandidateMap();
        for (Map.Entry<String, ? extends BotBehaviour<?,?>> entry : behaviours.entrySet()) {
            NodeId address = config.getBotAddress(entry.getKey());
            if (address == null) {
                LOG.warning("Not configuring unknown bot "+entry.getKey());
                continue;
            }
            // The returned future is not awaited, so a bot may not yet run its new behaviour when
            // this method returns.
            botPlumber.configureBot(address, entry.getValue());
        }
        // This is marked even if some bots were skipped or their configuration is still pending.
        config.setScriptCandidateAsApplied();
    }
}
