package com.soltator.util.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import com.google.common.base.Objects;

/**
 * A {@link KeyValuePairList} backed by an {@link ArrayList}.
 */
public class KeyValuePairArrayList<K, V> extends ArrayList<KeyValuePair<K, V>> implements KeyValuePairList<K, V> {

    private static final long serialVersionUID = -5964215716151581358L;

    public KeyValuePairArrayList() {
    }

    public KeyValuePairArrayList(Collection<? extends KeyValuePair<K, V>> pairs) {
        super(pairs);
    }

    /** Makes the pair stored by {@link #add(Object, Object)}; subclasses may store a subtype. */
    protected KeyValuePair<K, V> newPair(K key, V value) {
        return new KeyValuePair<K, V>(key, value);
    }

    @Override
    public void add(K key, V value) {
        // Goes through newPair so that subclasses store their own pair type.
        add(newPair(key, value));
    }

    @Override
    public void add(int index, K key, V value) {
        add(index, newPair(key, value));
    }

    @Override
    public List<K> findKeysOf(V value) {
        List<K> result = new ArrayList<K>();
        for (KeyValuePair<K, V> pair : this) {
            // A null value matches pairs whose value is null.
            if (Objects.equal(value, pair.getValue())) result.add(pair.getKey());
        }
        return result;
    }

    @Override
    public List<V> getAll(K key) {
        List<V> result = new ArrayList<V>();
        for (KeyValuePair<K, V> pair : this) {
            if (Objects.equal(key, pair.getKey())) result.add(pair.getValue());
        }
        return result;
    }

    @Override
    public List<Integer> getAllIndices(K key) {
        List<Integer> result = new ArrayList<Integer>();
        // The indices are in ascending order.
        for (int i = 0; i < size(); i++) {
            if (Objects.equal(key, get(i).getKey())) result.add(i);
        }
        return result;
    }

    @Override
    public V getFirst(K key) {
        int i = getFirstIndex(key);
        // null is returned both when there is no pair and when the value is null; getFirstIndex
        // tells them apart.
        return (i >= 0) ? get(i).getValue() : null;
    }

    @Override
    public int getFirstIndex(K key) {
        for (int i = 0; i < size(); i++) {
            if (Objects.equal(key, get(i).getKey())) return i;
        }
        return -1;
    }

    @Override
    public V getLast(K key) {
        int i = getLastIndex(key);
        return (i >= 0) ? get(i).getValue() : null;
    }

    @Override
    public int getLastIndex(K key) {
        // Scans from the end, so the first match found is the last one in the list.
        for (int i = size() - 1; i >= 0; i--) {
            if (Objects.equal(key, get(i).getKey())) return i;
        }
        return -1;
    }

    @Override
    public List<K> keys() {
        List<K> result = new ArrayList<K>(size());
        for (KeyValuePair<K, V> pair : this) result.add(pair.getKey());
        return result;
    }

    @Override
    public List<V> values() {
        List<V> result = new ArrayList<V>(size());
        for (KeyValuePair<K, V> pair : this) result.add(pair.getValue());
        return result;
    }

    @Override
    public int removeAll(K key, V value) {
        int count = 0;
        // Removing through the iterator keeps the loop valid while elements shift.
        for (Iterator<KeyValuePair<K, V>> i = iterator(); i.hasNext();) {
            KeyValuePair<K, V> pair = i.next();
            if (Objects.equal(key, pair.getKey()) && Objects.equal(value, pair.getValue())) {
                i.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public int removeAll(K key) {
        int count = 0;
        for (Iterator<KeyValuePair<K, V>> i = iterator(); i.hasNext();) {
            if (Objects.equal(key, i.next().getKey())) {
                i.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean removeFirst(K key, V value) {
        for (Iterator<KeyValuePair<K, V>> i = iterator(); i.hasNext();) {
            KeyValuePair<K, V> pair = i.next();
            if (Objects.equal(key, pair.getKey()) && Objects.equal(value, pair.getValue())) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public V removeFirst(K key) {
        int i = getFirstIndex(key);
        return (i >= 0) ? remove(i).getValue() : null;
    }

    @Override
    public boolean removeLast(K key, V value) {
        // listIterator(size()) starts after the last element and walks backwards.
        for (ListIterator<KeyValuePair<K, V>> i = listIterator(size()); i.hasPrevious();) {
            KeyValuePair<K, V> pair = i.previous();
            if (Objects.equal(key, pair.getKey()) && Objects.equal(value, pair.getValue())) {
                i.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public V removeLast(K key) {
        int i = getLastIndex(key);
        return (i >= 0) ? remove(i).getValue() : null;
    }

    @Override
    public void replaceAtEnd(K key, V value) {
        // The new pair always ends up last, even if the key was already present.
        removeAll(key);
        add(key, value);
    }

    @Override
    public void replaceAll(KeyValuePairList<? extends K, ? extends V> vals) {
        // All keys are removed before anything is added, so several pairs in vals with the same
        // key all survive.
        for (K key : vals.keys()) {
            removeAll(key);
        }
        for (KeyValuePair<? extends K, ? extends V> pair : vals) {
            add(pair.getKey(), pair.getValue());
        }
    }
}
