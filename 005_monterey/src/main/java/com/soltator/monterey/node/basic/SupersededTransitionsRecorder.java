package com.soltator.monterey.node.basic;

import com.soltator.util.Loggers;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Records the ids of transitions that have been superseded by other transitions.
 */
class SupersededTransitionsRecorder {

    private static final Logger LOG = Loggers.getLogger(SupersededTransitionsRecorder.class);

    //TODO Clear this out over time
    private final Set<String> failedTransitionIds = new HashSet<String>();
    
    /**
     * Logs only the first notice for each superseded id, and the superseding id is not kept. The
     * set is unsynchronized, so callers must confine it to one thread.
     */
    public void recordSuperseded(String transitionId, String supersededTransitionId) {

        if (!failedTransitionIds.contains(supersededTransitionId)) {
            LOG.info("Notified that transition "+supersededTransitionId+" has been superseded by "+transitionId);
            failedTransitionIds.add(supersededTransitionId);
        }
    }

    public boolean isSuperseded(String id) {
        return failedTransitionIds.contains(id);
    }
    
}
