/*
 * Bundles a segment's serializable state, its metric handover state and its summary, all final.
 * The private constructor leaves three static factories as the only way to build one. These are an
 * empty start with null state and MetricHandoverState.EMPTY, a copy of the three parts of a state
 * transfer record, and a direct assembly of given parts.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.monterey.network.basic.Dmn1MessageFactory;

import java.io.Serializable;

/**
 * This class wraps the details/state needed for a migration.
 *
 */
public class SegmentProcessorState {
    private final Serializable segmentState;
    private final MetricHandoverState metricState;
    private final SegmentSummary summary;

    public static SegmentProcessorState emptyState(SegmentSummary summary) {
        return new SegmentProcessorState(null, MetricHandoverState.EMPTY, summary);
    }
    
    public static SegmentProcessorState handoverState(Dmn1MessageFactory.StateTransferRecord record) {
        return new SegmentProcessorState(record.getState(), record.getMetricState(), record.getSegmentSummary());
    }

    public static SegmentProcessorState promotionState(Serializable segmentState, MetricHandoverState metricState, SegmentSummary summary) {
        return new SegmentProcessorState(segmentState, metricState, summary);
    }

    private SegmentProcessorState(Serializable segmentState, MetricHandoverState metricsState, SegmentSummary summary) {
        this.segmentState = segmentState;
        this.metricState = metricsState;
        this.summary = summary;
    }

    /**
     * Null for an instance made by emptyState.
     */
    public Serializable getSegmentState() {
        return segmentState;
    }

    public MetricHandoverState getMetricState() {
        return metricState;
    }

    public SegmentSummary getSegmentSummary() {
        return summary;
    }
}
