package com.soltator.monterey.control.api;

import com.soltator.monterey.node.api.NodeId;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * What the control side knows of a segment: its fixed uid, names, the node it is at, its location
 * constraint, tags, parameters and recent history. Ordered by uid.
 */
public interface SegmentRecord extends SegmentSummary, Comparable<SegmentRecord>, Serializable {

    /**
     * The uid that orders records; unlike the names, it has no setter.
     */
    String getUid();

    String getDescription();

    void setDescription(String description);

    String getDisplayName();

    void setName(String name);

    /** The node the segment is at, or null if not known. */
    NodeId getNode();

    void setNode(NodeId node);

    LocationConstraint getLocationConstraint();

    void setLocationConstraint(LocationConstraint locationConstraint);

    Set<String> getTags();

    void setTags(Set<String> tags);

    Map<String, String> getParams();

    void setParams(Map<String, String> params);

    /** The latest history event, or "" if none. */
    String getHistory();

    /**
     * The event becomes the latest, so getHistory returns it until another is added.
     */
    void addHistory(String event);

    /** Merges in what another record of the same segment knows. */
    void updateNodeInformation(SegmentRecord s);
}
