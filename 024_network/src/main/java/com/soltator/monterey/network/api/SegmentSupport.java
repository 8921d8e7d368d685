package com.soltator.monterey.network.api;

import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.util.executors.Callback;

import java.util.Map;

/**
 * Lets applications add segments to the network and look up the existing ones.
 */
public interface SegmentSupport {

    /** asks the manager to add the named segment; the callback is told once it is added */
    public void addSegment(String segment, Callback callback);

    /** asks the manager to add the segment; the callback is told once it is added */
    public void addSegment(SegmentSummary segment, Callback callback);

    /** the network's segments, keyed by segment name */
    public Map<String, SegmentSummary> getSegments();
}
