package com.soltator.monterey.network.control.policy;

import com.soltator.util.Loggers;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parameters of the node pool elasticity policy, which keeps hot-spare nodes in a location and
 * releases the spares that are not needed.
 */
public class NodePoolElasticityParameters {

    private static final Logger LOG = Loggers.getLogger(NodePoolElasticityParameters.class);

    /** Spares are released only while a location has more than this many. */
    public int minHotSpares = 1;

    /** How long a location must have seen no provisioning or roll-out before its spares count as unused. */
    public long minInactivityPeriodMillis = 5*60*1000;

    /** At most this many spares are released per second, e.g. 0.1 is one every 10 seconds. */
    public double releaseRatePerSec = 0.1;

    /** How often, in millis, the spares are checked. */
    public long checkPeriod = 500;

    public static interface HasPolicyNodePoolElasticityPreference {
        String getPreference(String key);
    }

    /**
     * Private, so instances come only from newDefault or fromPreferences.
     */
    private NodePoolElasticityParameters() {}

    public static NodePoolElasticityParameters newDefault() {
        return new NodePoolElasticityParameters();
    }

    /**
     * Reads the parameters from the preferences; a missing or malformed value keeps its default,
     * as does every value when prefs is null.
     */
    public static NodePoolElasticityParameters fromPreferences(HasPolicyNodePoolElasticityPreference prefs) {
        NodePoolElasticityParameters result = new NodePoolElasticityParameters();
        if (prefs != null) {
            // Every value is parsed as a double and then truncated, so "2.7" gives 2 hot spares
            // and "1e3" gives 1000 ms.
            result.minHotSpares = (int) parseDouble(prefs.getPreference("cdm.policy.nodePoolElasticity.minHotSpares"), result.minHotSpares);
            // The key names no unit, but the value is taken as milliseconds.
            result.minInactivityPeriodMillis = (long) parseDouble(prefs.getPreference("cdm.policy.nodePoolElasticity.minInactivityPeriod"), result.minInactivityPeriodMillis);
            result.releaseRatePerSec = parseDouble(prefs.getPreference("cdm.policy.nodePoolElasticity.releaseRatePerSec"), result.releaseRatePerSec);
            result.checkPeriod = (long) parseDouble(prefs.getPreference("cdm.policy.nodePoolElasticity.checkPeriod"), result.checkPeriod);
        }
        return result;
    }

    private static double parseDouble(String text, double defaultValue) {
        // A missing preference falls back silently; only malformed text is logged.
        if (text == null) return defaultValue;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            LOG.log(Level.WARNING, "Illegal number '"+text+"', using default "+defaultValue+": "+e);
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return "Node pool elasticity params: "
                + "minHotSpares="+minHotSpares+"; "
                + "minInactivityPeriodMillis="+minInactivityPeriodMillis+"; "
                + "releaseRatePerSec="+releaseRatePerSec+"; "
                + "checkPeriod="+checkPeriod;
    }
}
