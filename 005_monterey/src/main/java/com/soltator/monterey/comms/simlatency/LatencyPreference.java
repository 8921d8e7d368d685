/*
 * Encodes and parses latency tables as text made of "from:to:latency;" records. LatencPrefBuilder
 * writes records, parseLatencyString turns the text into a map ordered by LocationPair, and
 * extractLatenciesForLocation keeps only the entries that touch one location, keyed by the other
 * end. Malformed records are logged and skipped rather than failing the whole parse.
 */
package com.soltator.monterey.comms.simlatency;

import com.soltator.util.Loggers;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used to mock proximity and latency information between communication endpoints identified
 * by some sort of location. See also {@link AddressWithLocation}.
 */
public final class LatencyPreference {

    private static final String FIELD_SEPARATOR = ":";
    private static final String RECORD_SEPARATOR = ";";
    
    /**
     * An ordered pair, so (eu,us) and (us,eu) are different keys; they sort by from and then by
     * to.
     */
    public static final class LocationPair implements Comparable<LocationPair> {
        // field order is relevant if comparing locations
        public final String from;
        public final String to;
        
        public LocationPair(String from, String to) {
            if (from == null || to == null) {
                throw new IllegalArgumentException("Can't use null values");
            }
                this.from = from;
                this.to = to;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof LocationPair) {
                LocationPair other = (LocationPair) o;
                return this.from.equals(other.from) && this.to.equals(other.to);
            }
            else {
                return false;
            }
        }
        
        @Override
        public String toString() {
            return to + ":" + from;
        }
        
        @Override
        public int hashCode() {
            // Consistent with equals, since it uses the same two fields.
            return 41 * from.hashCode() + to.hashCode();
        }

        @Override
        public int compareTo(LocationPair o) {
            int ret = from.compareTo(o.from);
            if (ret == 0) {
                ret = to.compareTo(o.to);
            }
            return ret;
        }
    }
    
    public static final Logger LOG = Loggers.getLoggerForClass();
    
    public static final class LatencyPrefBuilder {
        private StringBuilder sb = new StringBuilder();
        
        /**
         * Adds one record with a trailing separator; pair (eu,us) with 50 gives "eu:us:50;". A
         * null latency writes "null", which parsing later rejects.
         */
        public void append(LocationPair pair, Integer latency) {
            sb.append(new StringBuilder(pair.from).append(FIELD_SEPARATOR)
                    .append(pair.to).append(FIELD_SEPARATOR).append(latency)
                    .append(RECORD_SEPARATOR).toString());
        }
        
        @Override
        public String toString() {
            return sb.toString();
        }
    }
    
    public static Map<LocationPair, Integer> parseLatencyString(String latencyPrefs) {
        // A later record for the same pair replaces the earlier one.
        Map<LocationPair,Integer> result = new TreeMap<LocationPair,Integer>(); // ordered
        
        if (latencyPrefs != null && latencyPrefs.length()>0) {
            // String.split drops trailing empty strings, so the final separator written by the
            // builder yields no empty record.
            for (String line : latencyPrefs.split(RECORD_SEPARATOR)) {
                // With the limit of 3, any further colons stay in the third field and make
                // parseInt fail; a record with fewer fields fails on the array index, and both are
                // caught below.
                String[] values = line.split(FIELD_SEPARATOR, 3);
                try {
                    result.put(new LocationPair(values[0], values[1]), Integer.parseInt(values[2]));
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "Invalid latency in prefs: "+line, e);
                }
            }
        }
        
        return result;
    }
    
    public static Map<String,Integer> extractLatenciesForLocation(String location, String latenciesPerLocationString) {
        Map<String,Integer> result = new HashMap<String,Integer>();
        Map<LocationPair,Integer> parsedLatencies = parseLatencyString(latenciesPerLocationString);
        
        // If both directions are present the one later in pair order wins; for location eu with
        // "eu:us:50;us:eu:70", (eu,us) puts us=50, then (us,eu) overwrites it with us=70.
        for (LocationPair pair : parsedLatencies.keySet()) {
            if (pair.from.equals(location)) {
                result.put(pair.to, parsedLatencies.get(pair));
            }
            else if (pair.to.equals(location)) {
                result.put(pair.from, parsedLatencies.get(pair));
            }
        }
        
        return result;
    }
}
