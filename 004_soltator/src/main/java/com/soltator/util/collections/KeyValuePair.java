package com.soltator.util.collections;

import java.io.Serializable;
import java.util.Map;

import com.google.common.base.Objects;

/**
 * An immutable key and value; a {@link Map.Entry} whose value cannot be set. Equal (as map entries
 * are) to any entry with equal key and value.
 */
public class KeyValuePair<K, V> implements Map.Entry<K, V>, Serializable {

    private static final long serialVersionUID = 3279815209476186853L;

    private final K key;
    private final V value;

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

    /** @throws UnsupportedOperationException always: a pair cannot be changed */
    @Override
    public V setValue(V value) {
        throw new UnsupportedOperationException("KeyValuePair is immutable");
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Map.Entry)) return false;
        Map.Entry<?, ?> o = (Map.Entry<?, ?>) obj;
        return Objects.equal(key, o.getKey()) && Objects.equal(value, o.getValue());
    }

    @Override
    public int hashCode() {
        return ((key == null) ? 0 : key.hashCode()) ^ ((value == null) ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
