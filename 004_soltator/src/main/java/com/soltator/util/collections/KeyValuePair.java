package com.soltator.util.collections;

import java.io.Serializable;
import java.util.Map;

import com.google.common.base.Objects;

/**
 * A key and value; a {@link Map.Entry} whose value can be set. Equal (as map entries are) to any
 * entry with equal key and value.
 */
public class KeyValuePair<K, V> implements Map.Entry<K, V>, Serializable {

    private static final long serialVersionUID = 3279815209476186853L;

    private final K key;
    private V value;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    /** sets the value and returns the one it replaces */
    @Override
    public V setValue(V value) {
        V old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public boolean equals(Object obj) {
        // Any Map.Entry with equal key and value is equal, which matches the Map.Entry contract.
        if (!(obj instanceof Map.Entry)) return false;
        Map.Entry<?, ?> o = (Map.Entry<?, ?>) obj;
        return Objects.equal(key, o.getKey()) && Objects.equal(value, o.getValue());
    }

    @Override
    public int hashCode() {
        // This is the Map.Entry hash formula, so it agrees with other entries. It changes after
        // setValue, so a pair should not be changed while it sits in a hash set.
        return ((key == null) ? 0 : key.hashCode()) ^ ((value == null) ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
