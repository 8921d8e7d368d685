package com.soltator.util.collections;

import java.util.List;

/**
 * An ordered list of key/value pairs in which a key may occur more than once.
 */
public interface KeyValuePairList<K, V> extends List<KeyValuePair<K, V>> {

    /**
     * Appends the pair at the end.
     */
    public void add(K key, V value);

    /**
     * Inserts the pair at index, shifting later pairs back by one.
     */
    public void add(int index, K key, V value);

    /** The keys of all pairs with the given value, in order. */
    public List<K> findKeysOf(V value);

    /** The values of all pairs with the given key, in order. */
    public List<V> getAll(K key);

    /**
     * The indices of all pairs with the key, in ascending order.
     */
    public List<Integer> getAllIndices(K key);

    /** The value of the first pair with the key, or null if there is none. */
    public V getFirst(K key);

    /** The index of the first pair with the key, or -1. */
    public int getFirstIndex(K key);

    /**
     * The value of the last pair with the key, or null if there is none.
     */
    public V getLast(K key);

    /**
     * The index of the last pair with the key, or -1.
     */
    public int getLastIndex(K key);

    /** The keys of all pairs, in order (repeated keys repeated). */
    public List<K> keys();

    /** The values of all pairs, in order. */
    public List<V> values();

    /** Removes every pair with the key and value; returns how many were removed. */
    public int removeAll(K key, V value);

    /** Removes every pair with the key; returns how many were removed. */
    public int removeAll(K key);

    /** Removes the first pair with the key and value; returns whether there was one. */
    public boolean removeFirst(K key, V value);

    /** Removes the first pair with the key; returns its value, or null if there was none. */
    public V removeFirst(K key);

    /**
     * Removes the last pair with the key and value; returns whether there was one.
     */
    public boolean removeLast(K key, V value);

    /**
     * Removes the last pair with the key; returns its value, or null if there was none.
     */
    public V removeLast(K key);

    /** Removes every pair with the key, then adds the pair at the end. */
    public void replaceAtEnd(K key, V value);

    /**
     * Removes every pair whose key occurs in vals, then adds all of vals at the end (so the given
     * pairs replace those with the same keys).
     */
    public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals);
}
