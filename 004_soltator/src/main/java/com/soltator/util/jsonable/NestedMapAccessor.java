package com.soltator.util.jsonable;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes values in a map of maps (as made from JSON), addressed by a path of keys.
 * Writes change the given map, creating the inner maps needed. With a Gson, values read with a
 * {@link TypedKey} that are not already of its type are converted through JSON (e.g. a map read
 * back from JSON into the class it was written from).
 */
public class NestedMapAccessor {

    /**
     * Held, not copied, so put and merge change the caller's map.
     */
    private final Map<String, Object> map;
    private final Gson jsonMapper;

    public NestedMapAccessor(Map<String, Object> map, Gson jsonMapper) {
        this.map = map;
        this.jsonMapper = jsonMapper;
    }

    /**
     * The value at the key's path, or null if there is none.
     */
    public Object get(TypedKey<?> key) {
        Object result = get(key.getPath());
        // Without a Gson the raw value is returned, whatever the key's type.
        if (result == null || jsonMapper == null) {
            return result;
        }
        Type type = key.getType();
        // Only a plain Class can be tested with isInstance; a parameterized type such as
        // List<String> is always converted through JSON.
        if (type instanceof Class && ((Class<?>) type).isInstance(result)) {
            return result;
        }
        // e.g. a LinkedHashMap of fields read from JSON becomes an instance of the key's class.
        return jsonMapper.fromJson(jsonMapper.toJsonTree(result), type);
    }

    /**
     * The raw value at the path, or null if there is none.
     */
    public Object get(String[] path) {
        Object current = map;
        for (String segment : path) {
            // A path reaching a non-map value or a missing key gives null rather than throwing; an
            // empty path gives the whole map.
            if (!(current instanceof Map)) return null;
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    public <T> void put(TypedKey<T> key, T val) {
        put(key.getPath(), val);
    }

    /**
     * Sets the value at the path, replacing whatever was there.
     */
    @SuppressWarnings("unchecked")
    public void put(String[] path, Object val) {
        Map<String, Object> current = map;
        for (int i = 0; i < path.length-1; i++) {
            Object next = current.get(path[i]);
            // A non-map value found on the way is replaced by a new map and lost.
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                current.put(path[i], next);
            }
            current = (Map<String, Object>) next;
        }
        // An empty path throws ArrayIndexOutOfBoundsException here.
        current.put(path[path.length-1], val);
    }

    /**
     * Adds the other map's entries; where both hold maps under a key they are merged in turn,
     * otherwise the other map's value wins. Inner maps are copied, not shared.
     */
    public void merge(Map<String, Object> other) {
        merge(map, other);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            Object val = entry.getValue();
            // The existing map is merged in first and the source's after, so the source wins on
            // clashes; e.g. {a:{x:1,y:2}} merged with {a:{y:3}} gives {a:{x:1,y:3}}.
            if (val instanceof Map) {
                Map<String, Object> merged = new LinkedHashMap<String, Object>();
                if (existing instanceof Map) merge(merged, (Map<String, Object>) existing);
                merge(merged, (Map<String, Object>) val);
                target.put(entry.getKey(), merged);
            } else {
                // A null or non-map value replaces whatever was there, a whole inner map included.
                target.put(entry.getKey(), val);
            }
        }
    }

    /**
     * An unmodifiable copy of the map, inner maps included.
     */
    public Map<String, Object> toUnmodifiable() {
        return toUnmodifiable(map);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toUnmodifiable(Map<String, Object> source) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object val = entry.getValue();
            // Only maps are copied; other values, lists included, are shared with the original.
            result.put(entry.getKey(), (val instanceof Map) ? toUnmodifiable((Map<String, Object>) val) : val);
        }
        return Collections.unmodifiableMap(result);
    }
}
