package com.soltator.monterey.network.resilience;

import com.soltator.monterey.network.api.ResilienceSupport;
import com.soltator.monterey.network.api.StateBackup;

import java.io.Serializable;

/**
 * The resilience support given to a client gateway or segment service: passes each call on to
 * the context handler of the node's resilience processor.
 */
public class ResilienceSupportImpl implements ResilienceSupport {

    private final ResilienceProcessor.ResilienceContextHandler contextHandler;

    /**
     * Every call goes to this handler, which belongs to the node's resilience processor.
     */
    public ResilienceSupportImpl(ResilienceProcessor.ResilienceContextHandler contextHandler) {
        this.contextHandler = contextHandler;
    }

    @Override
    public void checkpoint(Serializable state) {
        contextHandler.checkpoint(state);
    }

    @Override
    public void delta(StateBackup.StateDelta delta) {
        contextHandler.replicateDelta(delta);
    }

    @Override
    public boolean isCurrentPotentialDuplicate() {
        // Answered by the handler for the message being handled now.
        return contextHandler.isCurrentPotentialDuplicate();
    }
}
