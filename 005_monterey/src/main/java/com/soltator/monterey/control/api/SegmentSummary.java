package com.soltator.monterey.control.api;

import com.soltator.monterey.control.basic.BasicSegmentSummary;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Used for summarizing details of the segment, e.g. which tags are used or parameters associated with the segment.
 * 
 * See {@link Factory} for getting instances of this class.
 */
public interface SegmentSummary extends Serializable {

    String getUid();
    
    String getDisplayName();
    
    String getDescription();
    
    Set<String> getTags();

    Map<String, String> getParams();

    LocationConstraint getLocationConstraint();
    
    public static class Factory {
        /**
         * The given tags and params are passed straight to the basic implementation.
         */
        public static SegmentSummary newInstance(String id, Set<String> tags, Map<String, String> params,
                String displayName, String description, LocationConstraint locationConstraint) {
            return new BasicSegmentSummary(id, tags, params, displayName, description, locationConstraint);
        }
        
        /**
         * Uses the id as its display name, with no tags or params, no description and no location
         * restriction.
         */
        public static SegmentSummary newInstance(String id) {
            return new BasicSegmentSummary(id, Collections.<String>emptySet(), Collections.<String,String>emptyMap(), id, null, LocationConstraint.ANY_LOCATION);
        }
    }
}
