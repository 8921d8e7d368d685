/*
 * Holds a read-only snapshot of a segment's uid, name, description, tags, params and location
 * constraint. The field constructor copies the tags and wraps the params read-only, while the copy
 * constructor keeps whatever collections the source returns. Equality compares all six fields; the
 * hash uses only the uid.
 */
package com.soltator.monterey.control.basic;

import com.soltator.monterey.control.api.LocationConstraint;
import com.soltator.monterey.control.api.SegmentSummary;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BasicSegmentSummary implements SegmentSummary, Serializable {
    private static final long serialVersionUID = 1754678316975701199L;
    
    private String uid;
    private String name;
    private String description;
    private Set<String> tags;
    private Map<String,String> params;
    private LocationConstraint locationConstraint;
    
    /**
     * Leaves every field null.
     */
    @SuppressWarnings("unused")
    private BasicSegmentSummary() {
    }
    
    /**
     * Tags are copied in order and then wrapped. Params are only wrapped, so later changes to the
     * caller's map remain visible.
     */
    public BasicSegmentSummary(String uid, Set<String> tags, Map<String,String> params, String name, String description, LocationConstraint locationConstraint) {
        this.uid = uid;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
        this.params = Collections.unmodifiableMap(params);
        this.name = name;
        this.description = description;
        this.locationConstraint = locationConstraint;
    }
    
    /**
     * Shares the source's tag and param collections without copying them.
     */
    public BasicSegmentSummary(SegmentSummary segment) {
    	this.uid = segment.getUid();
        this.tags = segment.getTags();
        this.params = segment.getParams();
        this.name = segment.getDisplayName();
        this.description = segment.getDescription();
        this.locationConstraint = segment.getLocationConstraint();
    }
    
    public String getUid() {
        return uid;
    }
    
    /**
     * Alias for getUid.
     */
    public String getSegment() {
    	return getUid();
    }
    
    public String getDisplayName() {
        return name;
    }
    
    public Set<String> getTags() {
        return tags;
    }
    
    public Map<String,String> getParams() {
        return params;
    }
    
    public String getDescription() {
        return description;
    }
    
    public LocationConstraint getLocationConstraint() {
        return locationConstraint;
    }
    
    @Override
    public String toString() {
        // For example, uid "s1" with tags [a] prints "s1@[a]", and with no tags just "s1".
        return uid + (tags.isEmpty() ? "" : "@"+tags);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BasicSegmentSummary)) return false;
        BasicSegmentSummary o = (BasicSegmentSummary) obj;
        // Name and description may be null on either side. Uid, tags, params and location
        // constraint are compared directly through equals.
        if (uid.equals(o.uid) &&
                tags.equals(o.tags) &&
                params.equals(o.params) && 
                equalsHandlingNull(name, o.name) && 
                equalsHandlingNull(description, o.description) && 
                locationConstraint.equals(o.locationConstraint)) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean equalsHandlingNull(Object o1, Object o2) {
    	return (o1 != null) ? o1.equals(o2) : o2 == null;
    }
}
