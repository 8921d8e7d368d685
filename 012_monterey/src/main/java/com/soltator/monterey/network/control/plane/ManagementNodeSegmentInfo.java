/*
 * Holds the control plane's view of deployed segments as SegmentSummary objects keyed by segment
 * uid in a concurrent map. Segments are added one at a time, can have their location constraint
 * replaced, and are all cleared on undeploy. Readers get unmodifiable live views of the map.
 */
package com.soltator.monterey.network.control.plane;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;
import com.soltator.util.Loggers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

class ManagementNodeSegmentInfo {

    private static final Logger LOG = Loggers.getLogger(ManagementNodeSegmentInfo.class);
    private final Map<String, SegmentSummary> segmentSummaries = new ConcurrentHashMap<String, SegmentSummary>();
    
    void segmentAdded(SegmentSummary segmentSummary) {
        LOG.finer("Control plane detected segmentAdded: segment="+segmentSummary);
        // A null summary or one without a uid is rejected, and a duplicate uid raises
        // IllegalStateException, so each uid has exactly one summary.
        if (segmentSummary == null || segmentSummary.getUid() == null) {
            throw new NullPointerException("Segment must not be null: segment="+segmentSummary);
        }
        String segmentId = segmentSummary.getUid();
        if (segmentSummaries.containsKey(segmentId)) {
            throw new IllegalStateException("Notified of added segment when already exists: old="+segmentSummaries.get(segmentId)+"; new="+segmentSummary);
        }
        segmentSummaries.put(segmentId, segmentSummary);
    }
    
    void segmentLocationConstraintChanged(String segment, LocationConstraint constraint) {
        LOG.info("Control plane detected segmentLocationConstraintChanged: segment="+segment+"; constraint="+constraint);
        if (segment == null || constraint == null) {
            throw new NullPointerException("Segment and constraint must not be null: segment="+segment+"; constraint="+constraint);
        }
        // The segment must already exist; the constraint cannot create a new entry.
        if (!hasSegment(segment)) {
            throw new IllegalArgumentException("Cannot set location-constraint for unknown segment: segment="+segment+"; constraint="+constraint);
        }
        SegmentSummary old = segmentSummaries.get(segment);
        // The summary is rebuilt from the old fields with only the constraint swapped, and the new
        // object replaces the map entry.
        SegmentSummary newSummary = SegmentSummary.Factory.newInstance(old.getUid(), old.getTags(), old.getParams(), old.getDisplayName(), old.getDescription(), constraint);
        segmentSummaries.put(segment, newSummary);
    }
    
    void undeployed() {
        LOG.info("Control plane notified of clearing all segments: segments="+segmentSummaries.keySet());
        segmentSummaries.clear();
    }
    
    /**
     * These views are backed by the map, so later adds, changes and clears show through them.
     */
    public Map<String, SegmentSummary> getSegmentSummaries() {
        return Collections.unmodifiableMap(segmentSummaries);
    }

    /**
     * Returns null for an unknown segment; a null argument makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public SegmentSummary getSegmentSummary(String segment) {
        return segmentSummaries.get(segment);
    }

    public Collection<String> getAllSegments() {
        return Collections.unmodifiableCollection(segmentSummaries.keySet());
    }

    public boolean hasSegment(String segment) {
        return segmentSummaries.containsKey(segment);
    }
}
