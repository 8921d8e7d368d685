/*
 * Describes mediation workrate items, which report received requests, sent responses and sent
 * broadcasts as doubles, with a total variant and a per-segment variant. The nested helper builds
 * segment item names as the prefix, a colon and the segment, and can recognise and split such
 * names again.
 */
package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.text.MessageFormat;

public interface MediationWorkrateItem extends WorkrateItem {
    
    public double getReceivedRequestCount();
    
    public double getSentResponseCount();
    
    public double getSentBroadcastCount();
    
    public static interface MediatorTotalWorkrateItem extends MediationWorkrateItem {
        public static final String NAME = "MediatorTotalWorkrate"; 
    }
    
    public static interface SegmentWorkrateItem extends MediationWorkrateItem {
        public String getSegmentName();
    }
    
    public static class MediationWorkrateItemNames {
        private static final String SEGMENT_WORKRATE_NAME_PREFIX = "SegmentMediationWorkrate";
        private static final String SEGMENT_WORKRATE_NAME_FORMAT = SEGMENT_WORKRATE_NAME_PREFIX+":"+"{0}";
        
        public static String nameForSegment(String seg) {
            return MessageFormat.format(SEGMENT_WORKRATE_NAME_FORMAT, seg);
        }
        
        public static boolean isNameForSegment(String name) {
            return name != null && name.startsWith(SEGMENT_WORKRATE_NAME_PREFIX);
        }
        
        /**
         * Drops the prefix and one more character for the colon, so "SegmentMediationWorkrate:a"
         * gives "a". Throws on null, or on a name shorter than the prefix plus one. It does not
         * check that the prefix matches, so call isNameForSegment first.
         */
        public static String segmentFromName(String name) {
            return name.substring(SEGMENT_WORKRATE_NAME_PREFIX.length()+1);
        }
    }
}
