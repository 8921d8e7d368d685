package com.soltator.monterey.network.lpp;

import com.soltator.monterey.control.workrate.api.WorkrateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts an LPP's mediation messages and times its round trips, per segment, for the LPP's
 * workrate reports: one {@link BasicLppWorkrateItem} for the whole LPP plus one
 * {@link SegmentLppWorkrateItem} per segment active in the period.
 */
public class LppMessageStatisticRecorder {

    /**
     * Counts and trip times of one segment over the current period; trip times are in nanoseconds.
     */
    private static class SegmentStats {
        long sentRequestCount;
        long receivedResponseCount;
        long receivedBroadcastCount;
        long tripCount;
        /**
         * Starts at MAX_VALUE so the first trip sets it; getMinTripTime() reports 0 while no trip
         * has been timed.
         */
        long minTripTime = Long.MAX_VALUE;
        long maxTripTime;
        long totalTripTime;

        long getMinTripTime() {
            return tripCount > 0 ? minTripTime : 0;
        }

        long getMeanTripTime() {
            // Integer division: trips of 3, 4 and 4 ns give a mean of 3, not 3.67.
            return tripCount > 0 ? totalTripTime / tripCount : 0;
        }
    }

    private Map<String, SegmentStats> stats = new HashMap<String, SegmentStats>();

    /**
     * Not synchronized itself; only the synchronized methods call it. A segment gets an entry, and
     * so a report item, only once something is counted for it.
     */
    private SegmentStats getStats(String segment) {
        SegmentStats result = stats.get(segment);
        if (result == null) {
            result = new SegmentStats();
            stats.put(segment, result);
        }
        return result;
    }

    /**
     * All public methods share this object's lock, so counting never interleaves with building a
     * report.
     */
    public synchronized void incrementSentRequestCount(String segment) {
        getStats(segment).sentRequestCount++;
    }

    public synchronized void incrementReceivedResponseCount(String segment) {
        getStats(segment).receivedResponseCount++;
    }

    public synchronized void incrementReceivedBroadcastCount(String segment) {
        getStats(segment).receivedBroadcastCount++;
    }

    /**
     * @param tripTimeNanos the round-trip time of a request to the segment, in nanoseconds
     */
    public synchronized void addNewTripTime(String segment, long tripTimeNanos) {
        SegmentStats s = getStats(segment);
        s.tripCount++;
        s.totalTripTime += tripTimeNanos;
        s.minTripTime = Math.min(s.minTripTime, tripTimeNanos);
        s.maxTripTime = Math.max(s.maxTripTime, tripTimeNanos);
    }

    /**
     * The workrate items for the statistics gathered since the last reset.
     * 
     * @param reset whether to start a new period (when reporting) or leave the statistics as they
     *   are (when only peeking)
     */
    public synchronized List<WorkrateItem> getWorkrateReports(boolean reset) {
        List<WorkrateItem> result = new ArrayList<WorkrateItem>();
        SegmentStats total = new SegmentStats();

        for (Map.Entry<String, SegmentStats> entry : stats.entrySet()) {
            SegmentStats s = entry.getValue();
            result.add(new SegmentLppWorkrateItem(entry.getKey(), s.tripCount,
                    s.getMinTripTime(), s.maxTripTime, s.getMeanTripTime(),
                    s.sentRequestCount, s.receivedResponseCount, s.receivedBroadcastCount));

            total.sentRequestCount += s.sentRequestCount;
            total.receivedResponseCount += s.receivedResponseCount;
            total.receivedBroadcastCount += s.receivedBroadcastCount;
            total.tripCount += s.tripCount;
            // The total mean is weighted by trip count: one 10 ns trip in A and three 2 ns trips
            // in B give 16 / 4 = 4 ns, not the mean of means, 6 ns.
            total.totalTripTime += s.totalTripTime;
            // Only segments with a timed trip feed the total's minimum and maximum.
            if (s.tripCount > 0) {
                total.minTripTime = Math.min(total.minTripTime, s.minTripTime);
                total.maxTripTime = Math.max(total.maxTripTime, s.maxTripTime);
            }
        }

        // The whole-LPP item goes first; the segment items after it follow HashMap order, which is
        // unspecified.
        result.add(0, new BasicLppWorkrateItem(total.tripCount,
                total.getMinTripTime(), total.maxTripTime, total.getMeanTripTime(),
                total.sentRequestCount, total.receivedResponseCount, total.receivedBroadcastCount));

        if (reset) {
            // A new map starts the next period empty; segments quiet since then drop out of later
            // reports.
            stats = new HashMap<String, SegmentStats>();
        }
        return result;
    }
}
