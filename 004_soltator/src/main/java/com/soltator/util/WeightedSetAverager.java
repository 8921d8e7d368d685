package com.soltator.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one value and weight per key and gives the weighted mean of the current values.
 */
public class WeightedSetAverager {

    private final String name;
    /**
     * Each array holds {value, weight}; insertion order is kept.
     */
    private final Map<Object, double[]> entries = new LinkedHashMap<Object, double[]>();
    /**
     * These running sums are updated on every put and remove, so getAverage does not scan the
     * entries.
     */
    private double weightedSum = 0;
    private double totalWeight = 0;

    public WeightedSetAverager(String name) {
        this.name = name;
    }

    /** Sets (or replaces) the value and weight for the key. */
    public synchronized void put(Object key, double value, double weight) {
        // Removing first subtracts the key's old contribution before the new one is added.
        remove(key);
        entries.put(key, new double[] {value, weight});
        weightedSum += value * weight;
        totalWeight += weight;
    }

    public synchronized void remove(Object key) {
        double[] old = entries.remove(key);
        if (old != null) {
            weightedSum -= old[0] * old[1];
            totalWeight -= old[1];
        }
    }

    public synchronized boolean contains(Object key) {
        return entries.containsKey(key);
    }

    /** The weighted mean of the values; 0 when there is no weight. */
    public synchronized double getAverage() {
        // A total weight of zero or below gives 0 rather than dividing by it.
        return (totalWeight > 0) ? weightedSum / totalWeight : 0;
    }

    @Override
    public String toString() {
        return name + "[average=" + getAverage() + "]";
    }
}
