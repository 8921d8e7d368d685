package com.soltator.monterey.node.basic;

import java.util.logging.Level;

/**
 * Records marks (notable events) at a node, such as the steps of a transition, for later reporting.
 */
public interface EventRecorder {

    void mark(String message, Level level);

    /**
     * Like mark, but tags the mark with the transition it belongs to.
     */
    void markTransition(String message, Level level, String transitionId);
}
