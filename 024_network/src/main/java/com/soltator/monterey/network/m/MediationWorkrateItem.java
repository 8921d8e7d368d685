package com.soltator.monterey.network.m;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.text.MessageFormat;

/**
 * Common counters read by the mediation workrate items, in the same units wherever they are
 * merged.
 */
public interface MediationWorkrateItem extends WorkrateItem {

    /**
     * For dmn1, by default the metrics collected are:
     * 
     * - received message count (from routes, clients or container)
     * - sent response count (to routes, clients or container)
     * - sent broadcast count
     * 
     * For disambiguation of totals in the absence of subclassing, names are pointfixed even if it's not the best naming.
     * Their meanings are case depended, but the class of item will make things clear.
     */
    public double getReceivedRequestCount();

    public double getSentResponseCount();

    /** number of broadcast messages sent by the processor */
    public double getSentBroadcastCount();

    /**
     * Marker for mediator-wide totals; the NAME value matches BasicMediatorTotalWorkrateItem.NAME.
     */
    public static interface MediatorTotalWorkrateItem extends MediationWorkrateItem {
        public static final String NAME = "MediatorTotalWorkrate";
    }

    public static interface SegmentWorkrateItem extends MediationWorkrateItem {

        String getSegmentName();

    }

    public static class MediationWorkrateItemNames {

        private static final String SEGMENT_WORKRATE_NAME_PREFIX = "SegmentMediationWorkrate";
        private static final String SEGMENT_WORKRATE_NAME_FORMAT = SEGMENT_WORKRATE_NAME_PREFIX + ":{0}";

        /**
         * For example, segment "a" gives "SegmentMediationWorkrate:a".
         */
        public static String nameForSegment(String seg) {
            return MessageFormat.format(SEGMENT_WORKRATE_NAME_FORMAT, seg);
        }

        /**
         * Prefix match only, so a name with the prefix but no colon also counts.
         */
        public static boolean isNameForSegment(String name) {
            if (name != null && name.startsWith(SEGMENT_WORKRATE_NAME_PREFIX))
                return true;
            return false;
        }

        /**
         * Expects a name built by nameForSegment; a name shorter than prefix plus colon throws
         * StringIndexOutOfBoundsException.
         */
        public static String segmentFromName(String name) {
            return name.substring((SEGMENT_WORKRATE_NAME_PREFIX + ":").length());
        }
    }
}
