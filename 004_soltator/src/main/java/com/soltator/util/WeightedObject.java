package com.soltator.util;

/**
 * An object with a weight; ordered by ascending weight.
 */
public class WeightedObject<T> implements Comparable<WeightedObject<T>> {

    private final T object;
    private final double weight;

    public WeightedObject(T object, double weight) {
        this.object = object;
        this.weight = weight;
    }

    public T getObject() {
        return object;
    }

    public double getWeight() {
        return weight;
    }

    @Override
    public int compareTo(WeightedObject<T> other) {
        // Double.compare puts NaN after every number and -0.0 before 0.0. Since equals is not
        // overridden, sorted sets treat objects with equal weights as duplicates.
        return Double.compare(weight, other.weight);
    }

    @Override
    public String toString() {
        return object + "(" + weight + ")";
    }
}
