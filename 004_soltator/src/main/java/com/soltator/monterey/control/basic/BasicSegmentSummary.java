/*
 * An immutable snapshot of a segment's id, display name, description, tags, parameters and
 * location constraint. It can be built from explicit values or copied from another SegmentSummary.
 * Equality compares every field, while hashing uses only the uid.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Immutable details of a segment.
 */
public final class BasicSegmentSummary implements SegmentSummary, Serializable {
    // Useful for annotating messages to/from the user regarding segments
    // e.g. Segment=s@desktop
    // or   Segment=foo.bar.WolfService$2@Marketing DB

    // Warning: If we start to have dynamically added segments, then we should really ensure that 
    // the segment-id is for the segment *incarnation* (i.e. unique id, even if been re-used)

	private static final long serialVersionUID = 1754678316975701199L;
	private String uid;
	private String name;
    private String description;
	private Set<String> tags;
	private Map<String,String> params;
	private LocationConstraint locationConstraint;
    private BasicSegmentSummary() {
	}
	
	public BasicSegmentSummary(String uid, Set<String> tags, Map<String, String> params, String name, String description, LocationConstraint locationConstraint) {
		this.uid = uid;
		// Tags are copied into a new ordered set and made read-only; params are only wrapped in a
		// read-only view, not copied.
		this.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
		this.params = Collections.unmodifiableMap(params);
		this.name = name;
		this.description = description;
		this.locationConstraint = locationConstraint;
	}
	
	public BasicSegmentSummary(SegmentSummary segment) {
		this.uid = segment.getUid();
		// Takes the source's tag and param collections as they are, without copying or wrapping
		// them.
		this.tags = segment.getTags();
		this.params = segment.getParams();
		this.name = segment.getDisplayName();
		this.description = segment.getDescription();
		this.locationConstraint = segment.getLocationConstraint();
	}
    
	@Override
    public String getUid() {
		return uid;
	}

	/**
	 * Returns the same value as getUid.
	 */
	public String getSegment() {
		return uid;
	}

	@Override
    public String getDisplayName() {
		return name;
	}

	@Override
    public Set<String> getTags() {
		return tags;
	}

	@Override
    public Map<String, String> getParams() {
		return params;
	}
	
	@Override
    public String getDescription() {
		return description;
	}

	@Override
    public LocationConstraint getLocationConstraint() {
		return locationConstraint;
	}

    @Override
    public String toString() {
		// A uid "s" with the single tag "desktop" prints as "s@[desktop]"; with no tags only the
		// uid is printed.
		return uid + (tags.isEmpty() ? "" : "@" + tags); 
	}

    @Override
    public int hashCode() {
		return uid.hashCode();
	}

    @Override
    public boolean equals(Object obj) {
		if (!(obj instanceof BasicSegmentSummary)) {
			return false;
		}
		BasicSegmentSummary o = (BasicSegmentSummary) obj;
	    // Only name and description may be null here; the other fields are compared directly.
	    return uid.equals(o.uid) && tags.equals(o.tags) && params.equals(o.params) && 
	    	equalsHandlingNull(name, o.name) && equalsHandlingNull(description, o.description) &&
            locationConstraint.equals(o.locationConstraint);
	}
	
	private boolean equalsHandlingNull(Object o1, Object o2) {
		return (o1 != null ? o1.equals(o2) : o2 == null);
	}
}
